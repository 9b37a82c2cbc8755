/*
 * Reads peak regions from a database and writes background regions beside them to a tab-separated
 * file. main builds the instance, and its constructor stores the properties in a static field.
 * Both execute and the static generateFlanks read that field, so the constructor must run first.
 * execute fetches a map from chromosome to peak list using the connection settings and query, then
 * passes it to generateFlanks.
 */
package src.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.MiscIO;
import src.utils.Util;

public class PeakFlanksGenerator {
	private static Properties _properties = new Properties();
	public PeakFlanksGenerator(Properties properties) {
		_properties = properties;
	}
	public static void main(String[] args) {
		PeakFlanksGenerator pfc = new PeakFlanksGenerator(MiscIO.readProperties(args));
		pfc.execute();
	}
	private void execute() {
		String server = _properties.getProperty("server");
		String port = _properties.getProperty("port");
		String user = _properties.getProperty("user");
		String passwd = _properties.getProperty("passwd");
		String regionsDb = _properties.getProperty("db");
		String regionsQuery = _properties.getProperty("query");
		Map<String, List<GenomicLocation>> chrToInRegions = null;
		try {
			chrToInRegions = Util.getChrToPeaks(server, port, user, passwd, regionsDb, regionsQuery); 
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		generateFlanks(chrToInRegions);
	}
	/**
	 * Draws peaks at random until numberOfPeaks distinct lines are collected, then writes them in
	 * sorted order. The TreeSet drops repeated lines, so a duplicate pick does not count. Map
	 * values are read here as lists of int arrays, with elements 1 and 2 widened by flanks and
	 * element 3 copied.
	 */
	private static void generateRandomisedSubset(Map peaks, int numberOfPeaks, PrintWriter pw, int flanks) {
		Random r = new Random();
		Set selectedPeaks =new TreeSet();
		while (selectedPeaks.size() < numberOfPeaks){
			// nextInt(21) + 1 gives 1 to 21. Since 20 and 21 become X and Y, the chromosomes drawn
			// are 1 to 19, X and Y.
			int chrInt = r.nextInt(21) + 1;
			String chr = String.valueOf(chrInt);
			if (chrInt == 20) chr = "X";
			else if (chrInt == 21) chr = "Y";
			List locs = (List) peaks.get(chr);
			int[] loc = (int[])locs.get(r.nextInt(locs.size()));
			StringBuffer location = new StringBuffer("\t" + chr);
			location.append("\t" + (loc[1] - flanks) + "\t" + (loc[2] + flanks) + "\t" + loc[3]);          
			selectedPeaks.add(location.toString());
		}
		Iterator it = selectedPeaks.iterator();
		while (it.hasNext())
			pw.write(it.next().toString() + "\n");
	}
	/**
	 * For each chromosome, walks its GenomicLocation list in the given order and writes flanks
	 * into the gap between each pair of consecutive entries.
	 */
	private static void generateFlanks(Map peaks) {
		int flanks = Integer.parseInt(_properties.getProperty("flanks"));
		String bkgFileName = _properties.getProperty("bkgFileName");
		int minRegionLength = Integer.parseInt(_properties.getProperty("minRegionLength"));
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(bkgFileName));
			Iterator chrit = peaks.keySet().iterator();
			while (chrit.hasNext()) {
				String chr = chrit.next().toString();
				System.out.println(chr);
				List locs = (List) peaks.get(chr);
				int fstart = 0;
				int fend = 0;
				int start = 0;
				int end = 0;
				Iterator lit = locs.iterator();
				while (lit.hasNext()) {
					GenomicLocation loc = (GenomicLocation)lit.next();
					start = loc.getStart();           
					// end is 0 for each new chromosome, so it marks the first location. The
					// flanks-long stretch ending at its start is written; for example, start 5000
					// with flanks 1000 gives 4000 to 5000.
					if (end == 0) { // first peak for this chromosome
						end = loc.getEnd();           
						pw.write("chr" + chr + "\t" + (start - flanks) + "\t" + start + "\n");
						continue;
					} else {
						fstart = end;
						fend = start;
					}
					// now we have peak and previous peak
					System.out.println("peak: chr" + chr + "\t" + loc.getStart() + "\t" + loc.getEnd());
					// The gap runs from the previous end to the current start, counted
					// inclusively. With flanks 1000 and a previous end of 5000, a start of 5800
					// gives 801, so the whole gap is written if it exceeds minRegionLength. A
					// start of 9000 gives 4001, so 5000–6000 and 8000–9000 are written.
					if ((fend - fstart + 1) <= flanks) {
						if ((fend - fstart + 1) > minRegionLength) {
							pw.write("chr" + chr + "\t" + fstart + "\t" + fend + "\n"); // if less than flanks, then take whole range 
						}
					} else {
						pw.write("chr" + chr + "\t" + (fstart) + "\t" + (fstart + flanks) + "\n"); // write from basically previous peak
						pw.write("chr" + chr + "\t" + (fend - flanks) + "\t" + (fend) + "\n");     // write to basically start of current peak
					}
					end = loc.getEnd();           
				}           
			}
			pw.close();           
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
