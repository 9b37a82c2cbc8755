/*
 * Rewrites one fixedStep wig file in one of three modes: one output file per chromosome, a cut to
 * one chromosome or interval, or the whole file. Every mode can drop blocks whose highest value is
 * below a height threshold. main calls intit, which parses and checks the flags, picks the output
 * directory and opens the shared reader br, then execute, which runs one mode. Each mode copies
 * header lines up to the first line starting with "fixed", then holds one block (its fixed line
 * and value lines) and writes or drops it when the next fixed line or the end of file arrives.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

/**
 * 
 * Cuts the profiles to the user-defined region
 * Splits the profiles into separate chromosomes
 * Thresholds peaks by height
 *
 */
public class WigFileManipulator {

	/**
	 * Printed only when the species is missing; the input-file error repeats the same text inline.
	 */
	private static final String usage = "Usage:\nSplit chromosomes (and threshold)\n" +
			"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -split [-t <height threshold [positive double]>]\n" +
			"or Extract region (and threshold)\n" +
			"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -r <region:  chrABC:start-end  OR chromosome: chrABC > [-t <height threshold [positive double]>]\n" +
			"or Threshold\n" +
			"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -t <height threshold [positive double]>";
	private static final String _SEP = File.separator;
	
	/**
	 * Input path; for gzip input intit removes the compressed extension after opening, so output
	 * names are built from the shorter name.
	 */
	private String wigFileName = null;
	private String outputWigFileDir = null;
	/**
	 * Blocks are kept when their maximum value is at least this; the default 0 keeps every block,
	 * because a block's maximum starts at 0.
	 */
	private double peakHeightThreshold = 0;
	private String region = null;
	private String species = null;
	private boolean split = false;
	
	/**
	 * Opened in intit and consumed once by whichever single mode execute selects; a second mode
	 * would find it already read.
	 */
	private BufferedReader br = null;

	public static void main( String[] args )  {

		String _svnid="$Id: WigFileManipulator.java 110072 2015-05-07 02:06:31Z devuser $";
		System.out.println(_svnid);
		WigFileManipulator wre=new WigFileManipulator();
		wre.intit(args);
		wre.execute();
		
	}
	
	/**
	 * Flags taking a value read the next argument; -split stands alone. A missing or unreadable
	 * input and a missing species throw IllegalArgumentException, which main does not catch.
	 */
	private void intit(String[] args){
		
		for(int i =0; i<args.length; i++){
			if(args[i].equals("-i")) wigFileName = args[i+1];
			else if(args[i].equals("-o")) outputWigFileDir = args[i+1];
			else if(args[i].equals("-s")) species = args[i+1];
			else if(args[i].equals("-r")) region = args[i+1];
			else if(args[i].equals("-split")) split = true;
			else if(args[i].equals("-t")) peakHeightThreshold = Double.parseDouble(args[i+1]);
			
		}
		if ((wigFileName == null)||(!new File(wigFileName).canRead()))
				throw new IllegalArgumentException("Input wigFileName is not defined OR can't read : "+wigFileName+"\n" +
						"Usage:\nSplit chromosomes (and threshold)\n" +
						"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -split [-t <height threshold [positive double]>]\n" +
						"or Extract region (and threshold)\n" +
						"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -r <region:  chrABC:start-end  OR chromosome: chrABC > [-t <height threshold [positive double]>]\n" +
						"or Threshold\n" +
						"java -jar -Xmx2G WigFileThresholder.java -i <inWigFile> [-o <outWigFileDir>] -s species -t <height threshold [positive double]>");
		
		// Without -o, output goes next to the input file; a given directory that does not exist is
		// created.
		if(outputWigFileDir==null)
		{
			outputWigFileDir = new File(wigFileName).getAbsoluteFile().getParent();//use parent dir for an input file
			System.out.println(outputWigFileDir);
		}
		else if (!new File(outputWigFileDir).exists())
		{
			new File(outputWigFileDir).mkdirs();
		}
		
		if(species == null)
			throw new IllegalArgumentException("Species are not defined (mm8, hg18,..)\n"+usage);
		
		// With no split, no region and no positive threshold there is nothing to do, so the
		// process exits with status -1.
		if(( !split )&&(region == null)&&(peakHeightThreshold <= 0) )
		{
			System.out.println("Nothing is requested to be done with this file :-)");
			System.exit(-1);
		}
		
		
		// A negative threshold only gets this far alongside -split or -r, and is raised to 0 so it
		// keeps every block.
		if (peakHeightThreshold < 0) peakHeightThreshold = 0;
		
		System.out.println("Input wig file:        "+ wigFileName);
		System.out.println("Output dir name:       "+ outputWigFileDir);
		System.out.println("Species:               "+ species);
		System.out.println("Peak height threshold: "+ peakHeightThreshold);
		
		
		try {
			if (wigFileName.endsWith(".gz"))
			{
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(wigFileName))));
				wigFileName = wigFileName.replaceAll(".gz","");
			}
			else br = new BufferedReader(new FileReader(wigFileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * -split wins over -r, and -r wins over plain thresholding; exactly one mode runs.
	 */
	private void execute(){
		
		if (split)
		{
			split();
		}
		else if (region != null)
			extractRegion();
		else threshold();
	}
	
	
	/**
	 * split profiles into chromosomes
	 */
	private void split(){
		
		// Initialize variables
		String[] chromosomes = GenomicParameters.getChrs(species);
		PrintWriter pwc = null;
		String line = null;
		Map<String, PrintWriter> chrToPwMap = new HashMap<String, PrintWriter>();
		// Output names are dir/base[.htT].C, one per chromosome C from GenomicParameters.getChrs;
		// the .ht part appears only for a positive threshold.
		String outputWigFileName = outputWigFileDir.concat(_SEP).concat(new File(wigFileName).getName());
		if (peakHeightThreshold > 0)
			outputWigFileName = outputWigFileName.concat(".ht"+peakHeightThreshold);
		try {
			for(int c = 0; c<chromosomes.length; c++)
			{
				chrToPwMap.put(chromosomes[c], new PrintWriter(new FileWriter(outputWigFileName.concat("."+chromosomes[c]))));
			}
			
			//copy header to each chromosome file
			while ((( line = br.readLine() ) != null))
			{
				// Stops at the first fixed line, which stays in line and becomes the first block's
				// header; every earlier line is copied to each chromosome file.
				if ( line.startsWith("fixed"))	break;
				for(int c = 0; c<chromosomes.length; c++)
				{
					// Prefixes the track name and description with chromosome and threshold, e.g.
					// name="x" becomes name="chr1:ht5.0:x" for chromosome 1 and threshold 5.0.
					chrToPwMap.get(chromosomes[c]).write(line.replaceAll("name=\"", "name=\"chr"+chromosomes[c]+":ht"+peakHeightThreshold+":").replaceAll("description=\"", "description=\"chr"+chromosomes[c]+":ht"+peakHeightThreshold+":")+"\n");
				}
			}
			
			
			//do the job - copy profiles from the wig file
			List<String> peak = new ArrayList<String>();
			String peakChr = null;
			double peakHeight = 0;
			double ph = 0;
			String fixedLine = line;
			// peak buffers the current block's value lines and peakHeight tracks their maximum; a
			// block is judged only when the next fixed line closes it.
			while (( line = br.readLine() ) != null) {
				if ( line.startsWith("fixed"))
				{
					
					// Example with threshold 5: values 1, 3, 7 give a maximum of 7 and the block
					// is written; values 1, 2 give 2 and it is dropped.
					if (peakHeight>=peakHeightThreshold)
					{
						// The chromosome comes from the second space-separated token with
						// "chrom=chr" removed, and M is mapped to MT to match the writer keys; an
						// unmatched name throws and ends the split through the outer catch.
						peakChr = fixedLine.split(" ")[1].replaceAll("chrom=chr", "");
						if(peakChr.equals("M")) peakChr = "MT";
						pwc = chrToPwMap.get(peakChr);
						if(pwc==null)
							throw new IllegalArgumentException("Unknown chromosome name: "+peakChr);
						pwc.write(fixedLine+"\n");
						for (int i = 0; i<peak.size(); i++)
						{
							pwc.write(peak.get(i)+"\n");
						}
					}
					fixedLine=line;
					peak = new ArrayList<String>();
					peakHeight = 0;
					continue;
				}
				// Every non-fixed line after the header must parse as a number; a
				// NumberFormatException ends the mode through the outer catch.
				ph = Double.parseDouble(line);
				if ( ph > peakHeight )
					peakHeight = ph;
				peak.add(line);
			}
			br.close();
			
			// last peak
			if (peakHeight>=peakHeightThreshold)
			{
				// The loop closes a block only when a new fixed line appears, so the final block
				// is judged here with the same rule.
				peakChr = fixedLine.split(" ")[1].replaceAll("chrom=chr", "");
				if(peakChr.equals("M")) peakChr = "MT";
				pwc = chrToPwMap.get(peakChr);
				if(pwc==null)
					throw new IllegalArgumentException("Unknown chromosome name: "+peakChr);
				pwc.write(fixedLine+"\n");
				for (int i = 0; i<peak.size(); i++)
				{
					pwc.write(peak.get(i)+"\n");
				}
			}
			
			if (pwc != null) pwc.close();
			// Closes every chromosome writer, including ones that received only the header.
			Iterator<PrintWriter> cit = chrToPwMap.values().iterator();
			while(cit.hasNext())
				cit.next().close();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * move header up, and threshold peaks with low signals
	 * use whole file (no splitting into chromosomes)
	 */
	private void threshold(){

		System.out.println("Thresholding entire wig file");
		
		// Initialize variables
		PrintWriter pw = null;
		String line = null;
		String outputWigFileName = outputWigFileDir.concat(_SEP).concat(new File(wigFileName).getName());
		// Unlike the other modes, the .ht suffix is added even when the threshold is 0.
		outputWigFileName = outputWigFileName.concat(".ht"+peakHeightThreshold);
		
		try {
			pw = new PrintWriter(new FileWriter(outputWigFileName));
			
			//copy header
			while ((( line = br.readLine() ) != null))
			{
				if ( line.startsWith("fixed"))	break;
				// Header lines get only the threshold prefix, e.g. name="ht5.0:x", since the file
				// is not split.
				pw.write(line.replaceAll("name=\"", "name=\"ht"+peakHeightThreshold+":").replaceAll("description=\"", "description=\"ht"+peakHeightThreshold+":")+"\n");
			}
			
			
			//do the job - copy profiles from the wig file
			List<String> peak = new ArrayList<String>();
			double peakHeight = 0;
			double ph = 0;
			String fixedLine = line;
			while (( line = br.readLine() ) != null) {
				if ( line.startsWith("fixed"))
				{
					
					// Same keep-or-drop rule as in split, but all kept blocks go to one file in
					// input order.
					if (peakHeight>=peakHeightThreshold)
					{
						pw.write(fixedLine+"\n");
						for (int i = 0; i<peak.size(); i++)
						{
							pw.write(peak.get(i)+"\n");
						}
					}
					fixedLine=line;
					peak = new ArrayList<String>();
					peakHeight = 0;
					continue;
				}
				ph = Double.parseDouble(line);
				if ( ph > peakHeight )
					peakHeight = ph;
				peak.add(line);
			}
			br.close();
			
			// last peak
			if (peakHeight>=peakHeightThreshold)
			{
				// Flushes the final block, which no later fixed line closed.
				pw.write(fixedLine+"\n");
				for (int i = 0; i<peak.size(); i++)
				{
					pw.write(peak.get(i)+"\n");
				}
			}
			
			pw.close();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * extract peaks overlapping the region, clipped to the region boundaries
	 */
	private void extractRegion(){

		
		//parameters
		Map<String, List<GenomicLocation>> chrToLength = GenomicParameters.getChrLength(species, "\t");
		// Commas are removed first, so "chr1:1,000-2,000" becomes "chr1:1000-2000" before
		// splitting on ':' and '-'.
		region = region.replaceAll(",", "");
		String [] tempr =  region.split(":");
		// The chromosome is compared without its chr prefix and with M mapped to MT, the same form
		// used for blocks below.
		String regChr = tempr[0].replaceAll("chr","");
		if(regChr.equals("M"))
			regChr="MT";
		List<GenomicLocation> chrLocations = chrToLength.get(regChr);
		if(chrLocations==null)
			throw new IllegalArgumentException("Unknown chromosome name: "+regChr);
		
		// The chromosome length is taken as the end of the first location listed for that
		// chromosome.
		int chrLength = chrLocations.get(0).getEnd();
		int regStart;
		int regEnd; 
		
		if (tempr.length>1)
		{
			String [] startEnd = tempr[1].split("-");
			// The interval is clamped to [1, chrLength], e.g. 0-999999999 on a chromosome of
			// length 5000 becomes 1-5000; an interval still reversed after clamping throws.
			regStart = Math.max(1, Integer.parseInt(startEnd[0]));
			regEnd = Math.min(chrLength, Integer.parseInt(startEnd[1]));
			if (regStart>regEnd)
				throw new IllegalArgumentException("Correct the input: region start ("+ regStart+") > region end ("+regEnd+")");
		}
		else
		{
			// A bare chromosome name selects the whole chromosome.
			regStart = 1;
			regEnd = chrLength;
		}
	
		
		// Initialize variables
		String line = null;
		try {
			String outputWigFileName = outputWigFileDir.concat(_SEP).concat(new File(wigFileName).getName());
			// The region is appended with ':' and '-' replaced by '_', e.g. chr1:1000-2000 gives
			// base.chr1_1000_2000.
			outputWigFileName = outputWigFileName.concat("."+region.replaceAll(":", "_").replaceAll("-", "_"));
			if (peakHeightThreshold > 0)
				outputWigFileName = outputWigFileName.concat(".ht"+peakHeightThreshold);
			PrintWriter pw = new PrintWriter(new FileWriter(outputWigFileName));

			//copy header 
			while ((( line = br.readLine() ) != null))
			{
				if ( line.startsWith("fixed"))	break;
				pw.write(line.replaceAll("name=\"", "name=\""+region + ":ht" + peakHeightThreshold + ":").replaceAll("description=\"", "description=\""+region + ":ht" + peakHeightThreshold + ":")+"\n");
			}
			
			
			//do the job - copy profiles from the wig file
			List<String> peak = new ArrayList<String>();
			String peakChr=null;
			String fixedLine = null;
			int peakStart = 0;
			int peakEnd = 0;
			int actualPeakStart=0;
			int actualPeakEnd=0;
			double peakHeight = 0;
			fixedLine = line;
			String[] temp;
			
			while (( line = br.readLine() ) != null) {
				
				if ( line.startsWith("fixed"))
				{
					
					temp = fixedLine.split(" ");
					peakChr = temp[1].replaceAll("chrom=chr", "");
					peakStart = Integer.parseInt(temp[2].replaceAll("start=", ""));
					// The block end assumes one value per base: start=100 with 50 values gives
					// peakEnd 149.
					peakEnd = peakStart + peak.size()-1;
					
					if (((peakChr.equals("M") ? "MT" : peakChr).equals(regChr))&&(peakHeight>=peakHeightThreshold))
					{
						// Blocks entirely outside the interval are dropped; the same reset as
						// below is done before skipping.
						if((peakEnd<regStart)||(peakStart>regEnd)) 
						{
							fixedLine=line;
							peak = new ArrayList<String>();
							peakHeight = 0;
							continue;
						}
						
						// Clips the block to the interval: block 100 to 149 with region 120 to 200
						// gives 120 to 149, written from list indices 20 through 49 under a new
						// fixed line with start=120.
						actualPeakStart = Math.max(peakStart, regStart);
						actualPeakEnd = Math.min(peakEnd, regEnd);
						
						pw.write("fixedStep chrom=chr"+peakChr+" start="+actualPeakStart+" step=1\n");
						for (int i = actualPeakStart - peakStart; i<=actualPeakEnd-peakStart; i++)
						{
							pw.write(peak.get(i)+"\n");
						}
					}
					fixedLine=line;
					peak = new ArrayList<String>();
					peakHeight = 0;
					continue;
				}
				double ph = Double.parseDouble(line);
				if ( peakHeight < ph )
					peakHeight = ph;
				peak.add(line);
			}
			
			
			// last peak ========================================================================
			temp = fixedLine.split(" ");
			// The final block has no following fixed line to close it, so it is parsed and clipped
			// here using the same rules as in the loop.
			peakChr = temp[1].replaceAll("chrom=chr", "");
			peakStart = Integer.parseInt(temp[2].replaceAll("start=", ""));
			peakEnd = peakStart + peak.size()-1;
			
			if (((peakChr.equals("M") ? "MT" : peakChr).equals(regChr))&&(peakHeight>=peakHeightThreshold))
			{
				
				actualPeakStart = Math.max(peakStart, regStart);
				actualPeakEnd = Math.min(peakEnd, regEnd);
				
				// Same overlap test as in the loop, written as the positive condition.
				if ((peakEnd>=regStart)&&(regEnd>=peakStart))
				{
					pw.write("fixedStep chrom=chr"+peakChr+" start="+actualPeakStart+" \t step=1\n");
					for (int i = actualPeakStart - peakStart; i<=actualPeakEnd-peakStart; i++)
					{
						pw.write(peak.get(i)+"\n");
					}
				}
			}
			
			pw.close();
			br.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
