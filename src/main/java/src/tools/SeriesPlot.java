package src.tools;

import java.awt.Dimension;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.graphics2d.svg.SVGGraphics2D;
import org.jfree.graphics2d.svg.SVGUtils;

// --------------------------------------
// generate a series plot
// --------------------------------------

public class SeriesPlot{
	
	public XYSeriesCollection dataset;
	public String title;
	public String xLabel;
	public String yLabel;
	
	/*
	 * Add an X,Y series to be plotted.
	 */
	public SeriesPlot addSeries( double[] x, double[ ] y, String name ) throws IllegalArgumentException {
		int n = x.length;
		// Length check happens before any point is added, so a mismatch leaves the dataset
		// unchanged.
		if (n!=y.length) {
			throw new IllegalArgumentException("__LENGTH_MISMATCH_IN_PLOTTING__");
		}
		XYSeries series = new XYSeries(name);
		for ( int i=0; i<n; i++) { series.add(x[i],y[i]); }
		dataset.addSeries(series);
		return this;
	}

	/*
	 * Add a Y series to be plotted; X means autoincrement.
	 */
	public SeriesPlot addSeries( float [] y, String name) throws IllegalArgumentException {
		XYSeries series = new XYSeries(name);
		// X values are the array indices 0..n-1, e.g. {5,7} becomes (0,5),(1,7).
		for ( int i=0; i<y.length; i++) { series.add(i,y[i]); }
		dataset.addSeries(series);
		return this;
	}

	/*
	 * Add an already generated XYSeries.
	 */
	public SeriesPlot addSeries(XYSeries series) {
        dataset.addSeries(series);
        return this;
    }

	///////////////////////////////////////////////////////////////////
	// Constructors
    ///////////////////////////////////////////////////////////////////

	/**
	 * Generate a new series plot. 
	 * 
	 * @param title chart title
	 * @param xLabel X axis label
	 * @param yLabel Y axis label
	 */
	public SeriesPlot( String title, String xLabel, String yLabel ) {
		this.title  = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		dataset = new XYSeriesCollection();
	}

	public SeriesPlot( ) {
		// Placeholder title and axis labels; the public fields can be overwritten before output.
		this("__TITLE__","__XLABEL__","__YLABEL__");
	}

	///////////////////////////////////////////////////////////////////
	// Outputting
    ///////////////////////////////////////////////////////////////////
	
	/**
	 * Generate a JFreeChart for the series.
	 * 
	 * @return JFreeChart plot for output as
	 */
	public JFreeChart generate() {
		// A new chart is built on every call, so series added after an earlier png/svg call appear
		// in the next image.
		return ChartFactory.createXYLineChart(
	            title,               // chart title
	            xLabel,              // x axis label
	            yLabel,              // y axis label
	            dataset,             // data
	            PlotOrientation.VERTICAL,
	            true,                // include legend
	            true,                // tooltips
	            false                // urls
	        );		
	}	

	/**
	 * Write a PNG image of the series plot to the file system.
	 * 
	 * @param fname
	 * @param width
	 * @param height
	 * @return path generated
	 * @throws IOException
	 */
	public String png( String fname, int width, int height ) throws IOException {
		JFreeChart chart = generate();
	    FileOutputStream outfile = new FileOutputStream(fname);
	    // The whole PNG is encoded in memory before anything is written to the file.
	    byte[ ] imageBytes= EncoderUtil.encode(chart.createBufferedImage(width,height),"png"); 
	    outfile.write(imageBytes);
	    outfile.close();	    
		return fname;
	}

	/**
	 * Write an SVG image of series plot to the file system.  The extension
	 * of `fname` should maybe end with ".svg".
	 * 
	 * @param fname
	 * @param width
	 * @param height
	 * @return path generated
	 * @throws IOException
	 */
	public String svg( String fname, int width, int height ) throws IOException {
		JFreeChart chart = generate();		
		SVGGraphics2D image = new SVGGraphics2D(width,height);
		// Draws the chart into a width x height rectangle at the origin, matching the SVG canvas
		// size.
		chart.draw(image,new java.awt.Rectangle(new Dimension(width,height)));

		String svgStr = image.getSVGElement();
		image.dispose();
	    java.io.File graphicsFile = new java.io.File(fname);
	    // The false argument writes plain SVG text without gzip compression.
	    SVGUtils.writeToSVG(graphicsFile,svgStr,false); // write SVG	    
	    return fname;
	}

	///////////////////////////////////////////////////////////////////
    
	/**
	 * Simple test case of SeriesPlot
	 * 
	 * @return
	 * @throws IOException
	 */
	public static Boolean test() throws IOException {
		double[] x = new double[]{1.0,2.0,3.0,4.0,5.0,6.0};
		double[] y = new double[]{1.0,4.0,9.0,16.0,25.0,36.0};
		
		SeriesPlot testPlot = new SeriesPlot("title","xLabel","yLabel");
		// Plotting x against itself gives the straight line y = x; the next series gives y = x
		// squared.
		testPlot.addSeries(x,x,"straight_line");
		testPlot.addSeries(x,y,"squares");
		// Width 480 and height 640, so the image is taller than wide.
		System.err.println(testPlot.png("test.png",480,640));
		
		return true;
	}
	
	public static void main( String[ ] args ) throws Exception {
		test();
	}
	
}
