package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.model.Peak;
import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.Util;

//TODO Define fivePrime, center and threePrime in the external class (model point)
//TODO Add strand calculation directly for the SGR files.
public class TSSProfiler {
	
	private final static String _SEP = File.separator;
	/**
	 * Static, so each new instance replaces the properties seen by all instances.
	 */
	private static Properties _properties = new Properties();

	/**
	 * These values match the relativePosition setting and also choose the output file suffix.
	 */
	private final static int _5PRIME = -1; // 5 prime strand location flag
	private final static int _CENTER = 0; // fragment center location flag
	private final static int _3PRIME = 1; // 3 prime strand location flag
	
	public TSSProfiler(Properties properties) {
		_properties = properties;
	}
	
	public static void main( String[] args ) {
									
		TSSProfiler dc = new TSSProfiler(MiscIO.readProperties(args));
		dc.execute();
	}
	
	/**
	 * 1. Read PET or Eland file. 
	 * 2. Read file with chromosome length.
	 * 3. Establish profile using specified flanks. Count all the reads in the corresponding region (requires: - , wig, sorted, no check).
	 * 4. Write profile. 
	 */
	private void execute() {
		int profileSize = 0;
		int[] profile = null;
		
		// Get properties
		String species = _properties.getProperty("species", "hg18");
		Map<String, List<GenomicLocation>> chrLength = GenomicParameters.getChrLength(species, "\t");

		// Read eland or PET file
		String readsFileDirName = _properties.getProperty("readFileDirName", null);
		// Defaults: extended read length 200, gap 0.
		int xsetLength = Integer.parseInt(_properties.getProperty("xsetLength", "200"));
		int gapLength = Integer.parseInt( _properties.getProperty("gapLength", "0"));
		String PETReadFileName = _properties.getProperty("PETReadFileName", null);
		Map<String, ArrayList<int[]>> chrToReads = readElandOrPETBed(
				species, readsFileDirName, gapLength, xsetLength, PETReadFileName);
		
		
		// Database connection parameters.
		String server = _properties.getProperty("server");
		String port = _properties.getProperty("port");
		String user = _properties.getProperty("user");
		String passwd = _properties.getProperty("passwd");
		String name = _properties.getProperty("name");

		// Obtain regions data (regions database)
		int flank5p = Integer.parseInt(_properties.getProperty("flank5p", "5000"));
		int flank3p = Integer.parseInt(_properties.getProperty("flank3p", "5000"));
		// Positions whose per-region count is below this value are not added to the total.
		int threshold = Integer.parseInt(_properties.getProperty("threshold", "1"));
		
		// Get regions list: establish centar position and strand (include flanks) using setting
		Map<String, List<GenomicLocation>> chrToOutRegions = null;
		// exp has no default and must be "regions" or "peaks".
		String exp = _properties.getProperty("exp");
		
		// relative center location specified in configuration file (-1 - 5'; 0 - center; +1 - 3')
		int relativePosition = Integer.parseInt( _properties.getProperty("relativePosition", "0")); 
		if (exp.equals("regions")) {
			Map chrToInRegions = null;
			String regionsDb = _properties.getProperty("regionsDb");
			String regionsQuery = _properties.getProperty("regionsQuery");
			try {
				chrToInRegions = Util.getChrToPeaks(
						server, port, user, passwd, regionsDb, regionsQuery);
				
				// Obtain transcription start sites
				chrToOutRegions = transformChrToRegions(
						chrToInRegions, flank5p, flank3p, relativePosition);

			} catch (SQLException e) {
				e.printStackTrace();
				System.exit(1);
			}
    	} else if (exp.equals("peaks")) {
			Map chrToPeaks = null;
			String peaksDb = _properties.getProperty("peaksDb");
			String peaksQuery = _properties.getProperty("peaksQuery");
			boolean usePeakMax = Boolean.valueOf(_properties.getProperty("usePeakMax", "false"));
			// The peaks branch requires both settings; the regions branch does not check its own.
			if (peaksDb == null || peaksQuery == null) {
				throw new IllegalArgumentException("peaksDb=" + peaksDb + " peaksQuery=" + peaksQuery);
			}
			try {
				chrToPeaks = Util.getChrToPeaks(
						server, port, user, passwd, peaksDb, peaksQuery);
				
				// Obtain center of each peak flanked by user defined left and right flanks.
				chrToOutRegions = chrToPeakDerivedRegions(chrToPeaks, flank5p, flank3p, usePeakMax);

			} catch (SQLException e) {
				e.printStackTrace();
				System.exit(1);
			}
    	} else {
    		System.out.println("Unknown exp type:" + exp);
    	}
		
		// Sort reads for further efficient counting
		chrToReads = Util.sortReads(chrToReads);
		
		// Establish profile (regional data)
		profileSize = flank5p + 1 + flank3p;
		profile = profile(chrToReads, profileSize, threshold, chrToOutRegions);
		
		// Write profile to specified dir
		String outputDirName = _properties.getProperty("outputDirName");
		// The database property "name" also becomes the base name of the output file.
		writeProfile(relativePosition, xsetLength, outputDirName, name, flank5p, flank3p, threshold, profile);
		writeReadCount();
	}

	public Map<String, ArrayList<int[]>> readElandOrPETBed(
			String species, String readsFileDirName,
			int gapLength, int xsetLength, String PETReadFileName) {
		
		Map<String, ArrayList<int[]>> chrToReads = null;
		
		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species, "\t");
		
		// readFileDirName takes precedence when both are set. If neither is set the program exits
		// with status 0.
		if (readsFileDirName != null) {
			Map<String, int[]> chrToReadStarts = Util.getChrToXsetStartsMap(
					chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
			chrToReads = Util.ExtendReadsStarts(xsetLength, chrToReadStarts, chrToLengthMap);
		} else if (PETReadFileName != null) {
        	chrToReads = Util.getChrToPETlength(PETReadFileName, 3000);
		} else {
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			System.exit(0);
		}

		return chrToReads;
	}
	
	private void writeReadCount() {
		
	}

	/** 
	 * Write profile to file: profile count for each position (use center location)
	 */
	private void writeProfile(
			int relativePosition, int xsetLength, String outputDirName, String name,
			int flank5p, int flank3p, int threshold, int[] profile) {
		
		try {
			File outputDir = new File(outputDirName);
			if (! outputDir.exists()) {
				outputDir.mkdirs();
			}
			// For example: <dir>/name.center.xset200.flank5p5000.flank3p5000.thr1.
			String outputFileName = outputDirName.concat(_SEP).concat(name); 
			// The flag is validated here only after the profile has been computed; an invalid
			// value throws before the file is opened.
			switch (relativePosition) {
			case _5PRIME: outputFileName = outputFileName.concat(".5prime"); break;
			case _CENTER: outputFileName = outputFileName.concat(".center"); break;
			case _3PRIME: outputFileName = outputFileName.concat(".3prime"); break;
			default:
				throw new IllegalArgumentException("Wrong region centar location flag (-1 - 5'; 0 - center; +1 - 3'");
			}
			outputFileName = outputFileName.concat(".xset").concat(String.valueOf(xsetLength)).concat(".flank5p").concat(String.valueOf(flank5p)).concat(".flank3p").concat(String.valueOf(flank3p)).concat(".thr").concat(String.valueOf(threshold));
			System.out.println("Writing results: " + outputFileName);
			PrintWriter pw = new PrintWriter(new FileWriter(outputFileName));
			for (int p = 0; p < profile.length; p++) {
				pw.write(String.valueOf(profile[p]) + "\n");
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Obtain profile for each chromosome result is looked as integer or float array corresponding. 
	 * to the chromosome length
	 */
	public Map<String, int[]> profilePerChr(
			Map<String, ArrayList<int[]>> chrToReads, Map<String, List<GenomicLocation>> chrToLengthMap) {
	
		Map<String, int[]> profilePerChr = new HashMap<String, int[]>();
		Iterator<String> iterChr = chrToLengthMap.keySet().iterator();
		String chr = null;
		GenomicLocation region = null;
		
		while (iterChr.hasNext()) {
			chr = iterChr.next();
			// The first location listed for each chromosome is treated as its full extent.
			region = chrToLengthMap.get(chr).get(0);
			profilePerChr.put(chr, profilePerRegion(chrToReads, region));
		}
		return profilePerChr;
	}
	
	/**
	 * Establish read profile scrolling along chromosomes. result is looked as integer or float array 
	 * corresponding to the chromosome length. Only per region counts at or above the threshold are added.
	 * 
	 * !!! it does not implement sliding window
	 * 
	 * @param chrToReads
	 */
	private int[] profile(Map<String, ArrayList<int[]>> chrToReads, int profileSize,
						  int threshold, Map<String, List<GenomicLocation>> chrToRegions) {
	
		int[] profile = new int[profileSize];
		int[] profilePerRegion = null;
		String chr = null;
		List<GenomicLocation> regions = null;
		Iterator<GenomicLocation> rit = null;
		GenomicLocation region = null;
		Iterator<String> it = chrToRegions.keySet().iterator();
		while (it.hasNext()) {
			chr = it.next();
			ArrayList<int[]> reads = chrToReads.get(chr);
			// Chromosomes without reads add nothing to the profile.
			if (reads == null) {
				continue;
			}
			regions = chrToRegions.get(chr);
			rit = regions.iterator();
			while (rit.hasNext()) {
				region = rit.next();
				profilePerRegion = profilePerRegion(chrToReads, region);
				
				// make it array operation. 
				for (int p = 0; p < profile.length; p++) {
					// The threshold applies to each position of each region separately, not to the
					// summed profile.
					if (profilePerRegion[p] >= threshold) {
						profile[p] += profilePerRegion[p];
					}
				}
			}
		}
		
		return profile;
	}
	
	// TODO Establish meta profile
	
	// TODO Implement the outside end extension. 
	// Now reads should be extended before they are input to the unified profile framework.
	/**
	 * Obtain profile for the whole region specified.
	 * If the region extend beyond the chr the above assumed the last position is used.
	 * 
	 * @param chrToReads - chromosomes read map (single reads with length extension)
	 * @param region - region definition
	 * 
	 * @return profile array
	 * 
	 */
	public int[] profilePerRegion(Map<String, ArrayList<int[]>> chrToReads, GenomicLocation region) {

		// Returns null when the chromosome has no reads.
		int[] profilePerRegion = null;
		String chr = region.getChr();

		ArrayList<int[]> reads = chrToReads.get(chr);
		if (reads == null) {
			return profilePerRegion;
		}
		int readIndex = 0;
    	int readsLength = reads.size();
    	// Region coordinates are inclusive, so start 1000 and end 1010 give length 11.
    	int regionStart = region.getStart();
    	int regionLength = region.getEnd() - regionStart + 1;

    	// determine strand first
    	String strandStr = region.getMiscElement("strand");
    	if (strandStr == null) {
			System.out.println("Strand is not provided for " + region.getId() + "--" + region.getChr() + ":" + region.getStart() + "-" + region.getEnd());
    	}
    	// Forward unless the strand is "-" or "-1". A missing strand is reported and treated as
    	// forward.
    	int strand = +1;
    	if (strandStr != null && (strandStr.equals("-") || strandStr.equals("-1"))) {
    		strand = -1;
    	}

    	profilePerRegion = new int[regionLength];
    	int[] location = null;
    	int relReadStart = 0; // Relative locations compare to the regions start (used to put in the interval range) 
    	int relReadEnd = 0; 
    	boolean found = false; 
    	
    	for (int i = readIndex; i < readsLength; i++) {
    		location = reads.get(i);
    		relReadStart = location[ 0 ] - regionStart;
    		relReadEnd = location[ 1 ] - regionStart;

    		if (relReadStart <= regionLength && relReadEnd >= 0) {
    			if (! found) {
    				readIndex = i;
    			}
    			found = true;
    			// Establish if the part of read or the whole read fit in the region
    			int profileStart = 0;
    			int profileEnd = 0;
    			// Covers the read's relative positions [start, end), clipped to the region. Region
    			// start 1000 with read 995..1003 gives indices 0..2.
    			if (strand >= 0) { // add read, but it could enters the region on the right and its, start could be before the region start
    				profileStart = Math.max(0, relReadStart);
    				profileEnd = Math.min(regionLength, relReadEnd);
    			} else { // take into account cases with the beginning outside the region to the left and end inside the region (reverse - forward flank)
    				// Mirrored so that index 0 is the region's end, i.e. the 5' side of a
    				// reverse-strand region. Length 11 with relative read 8..12 gives indices
    				// 0..2.
    				profileStart = regionLength - Math.min(regionLength, relReadEnd);
    				profileEnd = regionLength - Math.max(0, relReadStart);
    			}
    			
    			// calculate profile, using possibbly a precalculated positionLengthSum (OFF so far)
    			for (int p = profileStart; p < profileEnd; p++) {
   					profilePerRegion[p]++; 
    			}
    		} else {
    			// Reads are sorted by start, so after the first overlapping read, the first read
    			// that starts past the region ends the scan.
    			if (found == true && relReadStart > regionLength) {
    				break;
    			}
    		}
    	}
    	
    	return profilePerRegion;
	}
	
	/**
	 * Obtain center location of the regions and apply flanking operation to generate new set of regions.
	 * 
	 * @param chrToInRegions
	 * @param flank5p
	 * @param flank3p
	 * @param relativePosition
	 * @return
	 */
	private Map<String, List<GenomicLocation>> transformChrToRegions(Map chrToInRegions, int flank5p, int flank3p, int relativePosition) {

		System.out.println("Transcripts derived regions");
		Map<String, List<GenomicLocation>> tempChrToOutRegions = new HashMap<String, List<GenomicLocation>>();
		String chr = null;
		List<GenomicLocation> inRegions = null;
		List<GenomicLocation> outRegions = null;
		
		Iterator it = chrToInRegions.keySet().iterator();
		while (it.hasNext()) {
			chr = it.next().toString();
			inRegions = (List<GenomicLocation>) chrToInRegions.get(chr);
 			outRegions = new ArrayList<GenomicLocation>();
 			tempChrToOutRegions.put(chr, outRegions);

 			Iterator irit = inRegions.iterator();
 			while (irit.hasNext()) {
 				GenomicLocation inRegion = (GenomicLocation) irit.next();
 				int start = inRegion.getStart();
 				int end = inRegion.getEnd();
 				
 		    	// determine strand first
 				String strandStr = inRegion.getMiscElement("strand");
 				if (strandStr == null) {
 					System.out.println("Strand not provided for " + inRegion.getId()
 							+ "--" + inRegion.getChr() + ":" + inRegion.getStart() + "-" + inRegion.getEnd());
 				}
 				int strand = +1;
 				if (strandStr != null && (strandStr.equals("-") || strandStr.equals("-1"))) {
 					strand = -1;
 				}

 				int outRegionStart = 0;
 				int outRegionEnd = 0; 
 				int outRegionCenter = 0;
 				
 				switch (relativePosition) {
				// On the reverse strand the region's end is its 5' end, so the 5' flank extends to
				// the right of end.
				case _5PRIME:
					if (strand >= 0) { // forward strand
						outRegionStart = start - flank5p;
						outRegionEnd = start + flank3p; 
					} else {
						outRegionStart = end - flank3p;
						outRegionEnd = end + flank5p; 
					}
					break;
				case _CENTER:
					// Integer division: start 100 and end 201 give center 150.
					outRegionCenter = (start + end)/ 2;
					// Forward with flanks 50/30 around center 150 gives 100..180. Reverse gives
					// 120..200, keeping the 5' flank on the right.
					if (strand >= 0) { // forward strand
						outRegionStart = outRegionCenter - flank5p;
						outRegionEnd = outRegionCenter + flank3p; 
					} else { // reverse strand
						outRegionStart = outRegionCenter - flank3p;
						outRegionEnd = outRegionCenter + flank5p; 
					}
					break;
				case _3PRIME:
					if (strand >= 0) {
						outRegionStart = end - flank5p;
						outRegionEnd = end + flank3p;
					} else { // reverse strand
						outRegionStart = start - flank3p;
						outRegionEnd = start + flank5p;
					}
 					break;
 				default:
					throw new IllegalArgumentException("Wrong region centar location flag (-1 - 5'; 0 - center; +1 - 3'");
 				}
 				
 				// The misc map is carried over so profilePerRegion can still read the strand.
 				GenomicLocation region = new GenomicLocation(
 						chr, inRegion.getId(), outRegionStart, outRegionEnd, inRegion.getMiscMap());
 				outRegions.add(region);
 			}
		}

		Map<String, List<GenomicLocation>> chrToOutRegions = new HashMap<String, List<GenomicLocation>>();
		Set<GenomicLocation> temp = null;
		it = tempChrToOutRegions.keySet().iterator();
		while (it.hasNext()) {
			chr = it.next().toString();
			// The TreeSet orders regions by their natural order and keeps only one of any regions
			// that compare equal.
			temp = new TreeSet<GenomicLocation>();
 			temp.addAll(tempChrToOutRegions.get(chr));
 			outRegions = new ArrayList<GenomicLocation>();
 			outRegions.addAll(temp);
 			chrToOutRegions.put(chr, outRegions);
		}
		
		return chrToOutRegions;
	}
	
	// TODO test it version A and then update version B or options.
	/**
	 * Extends regions with specified flanks on the both sides (use max or somit from the peak for flank calculation) 
	 *   
	 * @param chrToPeaks
	 * @param flank5p
	 * @param flank3p
	 * @param usePeakMax
	 * @return
	 */
	private Map<String, List<GenomicLocation>> chrToPeakDerivedRegions(Map chrToPeaks, int flank5p, int flank3p, boolean usePeakMax) {

		System.out.println("Peaks derived regions");
		Map<String, List<GenomicLocation>> chrToRegions = new HashMap<String, List<GenomicLocation>>();
		List<GenomicLocation> regions = null;
		List<Peak> peaks = null;
		Iterator it = chrToPeaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next().toString();
			peaks = (List<Peak>) chrToPeaks.get(chr);
 			regions = new ArrayList<GenomicLocation>();
 			chrToRegions.put(chr, regions);

 			Iterator pit = peaks.iterator();
 			while (pit.hasNext()) {
 				Peak peak = (Peak) pit.next();
 				int peakMax = 0;
 				if (usePeakMax) {
 					// getMaxPos is used as an offset from the peak start.
 					peakMax = peak.getStart() + peak.getMaxPos();
 				} else { // use geometric center (for broad or noisy peaks)
 					peakMax = (peak.getStart() + peak.getEnd()) / 2;
 				}
 				// No strand handling here: the 5' flank is always on the left. Regions are neither
 				// sorted nor de-duplicated.
 				int regionStart = peakMax - flank5p;
 				int regionEnd = peakMax + flank3p; 
 				GenomicLocation region = new GenomicLocation(
 						chr, peak.getId(), regionStart, regionEnd, peak.getMiscMap());
 				regions.add(region);
 			}
		}
		return chrToRegions;
	}
		
}
