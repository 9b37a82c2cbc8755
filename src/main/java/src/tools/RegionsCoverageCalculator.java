/*
 * Computes per-region read coverage statistics and writes one tab-separated line per region. main
 * builds an instance from the command-line properties and calls execute, which loads the regions
 * and the reads and hands both to writeAverageCoverage. Regions come either from a file, used as
 * loaded, or from a database query, in which case transformChrToRegions adds 5' and 3' flanks.
 * Reads come from an eland-style directory, extended to xsetLength, or from a paired-end BED file.
 * They are sorted and can optionally be replaced by random positions. A per-base pile-up is then
 * built for every region and summarised.
 */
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
import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.Util;

/**
 * This class calculates the coverage and average coverage from a set of regions and
 * reads for a subset of the chromosomes in an annotation database.
 */
public class RegionsCoverageCalculator {

	private static final String _SEP = File.separator;
	/**
	 * Static, so every instance shares it; the constructor overwrites it, and the most recently
	 * constructed instance's properties are the ones all methods read.
	 */
	private static Properties _properties = new Properties();


	public RegionsCoverageCalculator(Properties properties){
		_properties = properties;
	}


	public static void main(String[] args) {
		RegionsCoverageCalculator dc = new RegionsCoverageCalculator(MiscIO.readProperties(args));
		dc.execute();

	}


	/**
	 * Execute is used for loading all reads and calculating the reads density per base
	 */
	private void execute() {

		// loading of the chromosome lengths
		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_properties.getProperty("species", "hg18"), "\t");


		// Both flanks default to 5000 bases. They only extend regions loaded from the database,
		// but they always appear in the output file name.
		int flank5p = Integer.parseInt(_properties.getProperty("flank5p", "5000"));
		int flank3p = Integer.parseInt(_properties.getProperty("flank3p", "5000"));
		// In the integral coverage, a base with depth d contributes max(0, d - threshold + 1), so
		// the default of 1 counts the full depth.
		int threshold = Integer.parseInt(_properties.getProperty("threshold", "1"));
		Map<String, List<GenomicLocation>> chrToOutRegions = null;
		String regionsFileName = _properties.getProperty("regionsFileName");
		if (regionsFileName != null) {
			// A regions file takes priority over the database, and its regions get no flanks.
			chrToOutRegions = Util.load_peak_from_file(regionsFileName);
		}
		else {
			chrToOutRegions = getChrToRegionsFromDB(flank5p, flank3p);
		}


		// loading of the reads from file and extending them.
		String species = _properties.getProperty("species", "hg18");
		String readsFileDirName = _properties.getProperty("readFileDirName", null);
		int xsetLength = Integer.parseInt(_properties.getProperty("xsetLength", "200"));
		String PETReadFileName = _properties.getProperty("PETReadFileName", null);
		Map<String, ArrayList<int[]>> chrToReads = readElandOrPETBed(species, readsFileDirName, xsetLength, PETReadFileName);
		chrToReads = Util.sortReads(chrToReads);


		String name = _properties.getProperty("name");

		// Boolean.valueOf returns false for a missing property, so randomisation is off unless
		// rndm is set to "true" (in any letter case).
		boolean rndm = Boolean.valueOf ((_properties.getProperty("rndm")));
		if (rndm) {
			// Random placement uses the chromosome lengths and xsetLength. The '.rndm' suffix
			// keeps this output from replacing the real-data file of the same name.
			chrToReads = Util.generateChrToRandomXsetStartsMap(chrToLengthMap, chrToReads, xsetLength);
			name = name.concat(".").concat("rndm");
		}

		// calculates and writes the average coverage.
		String outputDirName = _properties.getProperty("outputDirName");
		writeAverageCoverage(outputDirName, name, xsetLength, chrToReads, flank5p, flank3p, threshold, chrToOutRegions);
	}


	/**
	 * Reads the connection settings and the query from the properties, loads the regions per
	 * chromosome and returns them with flanks added. On SQLException it prints the trace and
	 * returns null.
	 */
	private Map<String, List<GenomicLocation>> getChrToRegionsFromDB(int flank5p, int flank3p) {
		// LOAD All THE REGIONS TO CALCULATE THE COVERAGE PROFILE.
		Map<String, List<GenomicLocation>> chrToOutRegions = null;

		// loading of the regions from the database
		try {
			String server = _properties.getProperty("server");
			String port = _properties.getProperty("port");
			String user = _properties.getProperty("user");
			String passwd = _properties.getProperty("passwd");
			String regionsDb = _properties.getProperty("regionsDb");
			String regionsQuery = _properties.getProperty("regionsQuery");
			// Deduplication of the flanked regions is on by default.
			boolean uniqueRegionsOnly = Boolean.parseBoolean(_properties.getProperty("uniqueRegionsOnly", "true"));

			Map chrToInRegions = null;

			
			chrToInRegions = Util.getChrToPeaks(server, port, user, passwd, regionsDb, regionsQuery);

			// transform the input regions to output chrToRegions (extented regions)
			chrToOutRegions = transformChrToRegions(chrToInRegions, flank5p, flank3p, uniqueRegionsOnly);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return chrToOutRegions;
	}


	/**
	 * Calculates the coverage per base and average coverage per base
	 */
	private void writeAverageCoverage(String outputDirName, String name, int xsetLength,
			Map<String, ArrayList<int[]>> chrToReads, int flank5p, int flank3p, int threshold, Map<String, List<GenomicLocation>> chrToRegions){

		File outputDir = new File (outputDirName);
		if ( !outputDir.exists() ) outputDir.mkdirs();

		// The name encodes every parameter. For example, name "x", xsetLength 200, flanks
		// 5000/5000 and threshold 1 give "x.xset200.flank5p5000.flank3p5000.thr1" inside
		// outputDirName.
		String outputFileName = outputDirName.concat(_SEP).concat(name);
		outputFileName = outputFileName.concat(".xset").concat (String.valueOf(xsetLength)).concat(".flank5p").concat (String.valueOf(flank5p)).concat(".flank3p").concat (String.valueOf(flank3p)).concat(".thr").concat(String.valueOf(threshold));

		try {
			PrintWriter pw = new PrintWriter (new FileWriter(outputFileName));

			int profilePerRegion [] = null;
			int [] readLocation = null;
			int regionLength = 0, regionId, regionStart, regionEnd,
				relXsetStart, relXsetEnd, count;
			GenomicLocation region = null;
			List<int[]> xsetStarts = null;
			String [] regionPars = null;
			int regionBaseCoverage = 0, regionMaxCoverage = 0, regionIntegralCoverage = 0;
			float regionFracCoverage = 0, regionAverageIntegralCoverage = 0;
			float ncount;
			StringBuffer out = null;

			// A chromosome that has regions but no reads is skipped, so its regions produce no
			// output line.
			Iterator<String > it = chrToRegions.keySet().iterator();
			while ( it.hasNext() ){
				String chr = it.next();
				xsetStarts = chrToReads.get(chr);
				if ( xsetStarts == null){
					continue;
				}
				// readIndex is never advanced, so each region scans the whole read list of its
				// chromosome.
				int readIndex = 0, readStartsLength = xsetStarts.size();
				List<GenomicLocation> regions = chrToRegions.get(chr);
				Iterator<GenomicLocation> rit = regions.iterator();
				while ( rit.hasNext() ){
					region = rit.next();
					regionId = region.getId();
					regionStart = region.getStart();
					regionEnd = region.getEnd();
					// Columns are id, chr, start, end, then every misc field, then the seven
					// statistics appended further down.
					out = new StringBuffer (String.valueOf(regionId));
					out.append("\t").append(region.getChr());
					out.append("\t").append(regionStart);
					out.append("\t").append(regionEnd);
					regionPars = region.getMisc();
					for (int i = 0; i < regionPars.length; i++) {
						out.append("\t").append(regionPars[i]);
					}

					// Coordinates are inclusive, so start 100 and end 109 give length 10 and a
					// 10-slot profile.
					regionLength = regionEnd - regionStart + 1;
					profilePerRegion = new int [regionLength];
					count = 0;
					for (int i = readIndex; i < readStartsLength; i++) {
						readLocation = xsetStarts.get(i);
						// only reads overlapping the region contribute
						if ( readLocation[0] <= regionEnd && readLocation[1] >= regionStart ) {
							// Read bounds are made relative to the region and clipped to it. With
							// region 100..109 and read 95..104, slots 0..4 are incremented.
							relXsetStart = Math.max(0, readLocation[0]-regionStart);
							relXsetEnd = Math.min(regionLength-1, readLocation[1]-regionStart);
							int p;
							// count is the number of overlapping reads, not bases.
							count++;
							for (p = relXsetStart; p <= relXsetEnd; p++){
								profilePerRegion[p]++;
							}
						}
					}

					// Reads per base of region; for example, 5 reads over 10 bases give 0.5.
					ncount = (float)count / regionLength;
					// Starting at Integer.MIN_VALUE makes the first profile value set the maximum.
					regionMaxCoverage = Integer.MIN_VALUE;
					regionIntegralCoverage = 0;
					regionBaseCoverage = 0;
					for (int p = 0; p < profilePerRegion.length; p++) {
						if ( profilePerRegion[p] > regionMaxCoverage ) regionMaxCoverage = profilePerRegion[p];
						// With threshold 3, a base of depth 5 adds 3 and a base of depth 2 adds 0.
						regionIntegralCoverage += Math.max(0, profilePerRegion[p]-threshold+1);
						if ( profilePerRegion[p] > 0 ) regionBaseCoverage++;
					}
					// Fraction of bases with depth above zero; this fraction does not depend on
					// threshold.
					regionFracCoverage = (float)regionBaseCoverage / (float) regionLength;
					regionAverageIntegralCoverage = (float)regionIntegralCoverage / (float) regionLength;
					out.append ("\t").append(count);
					out.append ("\t").append(ncount);
					out.append ("\t").append(regionBaseCoverage);
					out.append ("\t").append(regionFracCoverage);
					out.append ("\t").append(regionMaxCoverage);
					out.append ("\t").append(regionIntegralCoverage);
					out.append ("\t").append(regionAverageIntegralCoverage);
					pw.write(out.toString() + "\n");
				}
			}
			pw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Transforms a chromosome to a list of regions to a regions that have flanks added
	 */
	private Map<String, List<GenomicLocation>> transformChrToRegions(Map chrToInRegions, int flank5p, int flank3p, boolean uniqueRegionsOnly){
		// Builds flanked copies per chromosome into a temporary map, then optionally deduplicates
		// them.
		Map<String, List<GenomicLocation>> tempChrToOutRegions = new HashMap<String, List<GenomicLocation>>(), chrToOutRegions = null;
		String chr = null;
		List<GenomicLocation> inRegions = null;
		List<GenomicLocation> outRegions = null;

		Iterator it = chrToInRegions.keySet().iterator();
		while ( it.hasNext() ){
			chr = it.next().toString();
			inRegions = (List<GenomicLocation>) chrToInRegions.get(chr);
			outRegions = new ArrayList<GenomicLocation>();
			tempChrToOutRegions.put(chr, outRegions);

			Iterator irit = inRegions.iterator();
			while ( irit.hasNext() ){
				GenomicLocation inRegion = (GenomicLocation) irit.next();
				int start = inRegion.getStart();
				int end = inRegion.getEnd();
				String [] misc = inRegion.getMisc();

				int outRegionStart = 0, outRegionEnd = 0;
				// A strand of "-" or "-1" in the strand column swaps the flanks, because the 5'
				// side lies past the end. Start 1000, end 2000, flank5p 5000, flank3p 1000 gives
				// 0..7000 on the minus strand and -4000..3000 otherwise. Negative starts are not
				// clipped.
				String strand = inRegion.getMiscElement("strand");
				if ( strand != null && (strand.equals("-") || strand.equals("-1")) ){
					outRegionStart = start - flank3p;
					outRegionEnd = end + flank5p;
				}
				else {
					outRegionStart = start - flank5p;
					outRegionEnd = end + flank3p;
				}
				// The flanked region keeps the input's id and misc fields, so output lines still
				// carry them.
				GenomicLocation region = new GenomicLocation(chr, inRegion.getId(), outRegionStart, outRegionEnd, inRegion.getMisc());
				outRegions.add(region);
			}
		}

		if ( uniqueRegionsOnly ) {
			chrToOutRegions = new HashMap<String, List<GenomicLocation>>();
			Set<GenomicLocation> temp = null;
			Iterator it1 = tempChrToOutRegions.keySet().iterator();
			while ( it1.hasNext() ){
				chr = it1.next().toString();
				// The TreeSet drops regions that GenomicLocation's ordering treats as equal and
				// yields the remainder in that order.
				temp = new TreeSet<GenomicLocation>();
				temp.addAll(tempChrToOutRegions.get(chr));
				outRegions = new ArrayList<GenomicLocation>();
				outRegions.addAll(temp);
				chrToOutRegions.put(chr, outRegions);
			}
		}
		else {
			// Without deduplication, the lists keep input order and any duplicates.
			chrToOutRegions = tempChrToOutRegions;
		}

		return chrToOutRegions;
	}


	/**
	 * Reads the eland or PET reads.
	 *
	 * @param species				Species used to get the chromosome lengths
	 * @param readsFileDirName		Name of the folder containing the reads file
	 * @param xsetLength			Length to extend the reads to
	 * @param PETReadFileName		Name of the .bed file containing the PET reads
	 */
	public Map<String, ArrayList<int[]>> readElandOrPETBed(String species, String readsFileDirName, int xsetLength, String PETReadFileName){

		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species, "\t");
		Map<String, ArrayList<int[]>> chrToReads = null;

		// When both are set, the read directory wins over the PET file.
		if ( readsFileDirName != null ) {
			// loading of the chrToReadStarts (eland or any format)
            Map<String, int[]> chrToReadStarts = Util.getChrToXsetStartsMap(chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
			// Extending the Profile
            chrToReads = Util.ExtendReadsStarts(xsetLength, chrToReadStarts, chrToLengthMap);
		}
		else if ( PETReadFileName != null ){
			// xsetLength is not applied to PET reads.
			chrToReads = Util.getChrToPETlength(PETReadFileName, 3000);
		}
		else {
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			// With no read source configured, it prints a message and ends the JVM with status 0.
			System.exit(0);
		}
		return chrToReads;
	}
}
