/*
 * Compares two read sets region by region: it builds coverage profiles for each set and writes
 * their Pearson correlation and mean coverage for every region. execute parses the command-line
 * flags into instance fields, loads the regions and both read sets, and sorts each by chromosome.
 * Each read set comes either from a single-end read directory, with reads extended to a fixed
 * length, or from a PET BED file. calculateProfiles bins each region's per-base coverage, reverses
 * minus-strand regions and weights both profiles, and write turns each pair into one tab-separated
 * output line. The fields are filled by execute before any other method reads them.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsProfileCorrelator {
	private static final String _HELP = "RegionsProfileCorrelator v0.9"
			+ "This program takes:" + "1) a set of regions (with possibly strand information)"
			+ "2) Files with reads or a BED file from PETs"
			+ "and calculates read profiles for each of the regions."
			+ "If the strand information is provided it is taken into account in profile calculation (for -1 strand profile is inverted)";
	
	private static final String _USAGE = "Parameters: \n"
		+"\t-h < HELP info>\n"
		+"\t-regions <Complete PATH the the regions file. File format : chr, start, end, strand[1,-1] (tab separated). Regions can overlap and have different length. Strand is optinal>\n"
		+"\t-sets1 <Complete PATH to the reads dir (single end)>\n"
		+"\t-xset1 <XSET length>\n"
		+"\t-pets1 <Complete PATH of the PETs BED file>\n"
		+"\t-sets2 <Complete PATH to the reads dir (single end)>\n"
		+"\t-xset2 <XSET length>\n"
		+"\t-pets2 <Complete PATH of the PETs BED file>\n"
		+"\t[-bin <bin size; that is in optional parameter]>\n"
		+"\t-species <UCSC genome assembly code [e.g. one of hg18,mm9,WS190,etc]>\n"
		+"\t-out <Complete PATH of the output file name>\n"
		+"\t[Please note that it is either (-sets" +
				",-xset) or (-pets) parameters are used]> ";
	private String _regionsFileName = null;
	private String _species = null;
	private String _readsFileDirName1 = null;
	private String _PETReadFileName1 = null;
	/**
	 * Read extension length for set 1; it stays 200 unless -xset1 is given.
	 */
	private int _xsetLength1 = 200;
	private String _readsFileDirName2 = null;
	private String _PETReadFileName2 = null;
	private int _xsetLength2 = 200;
	/**
	 * Bin width in bases, so the default of 1 gives one bin per base; it must be at least 1,
	 * because zero makes the integer division in calculateProfiles throw ArithmeticException.
	 */
	private int _bin = 1;
	/**
	 * Running totals of raw coverage over every region processed, one for each read set, added to
	 * after each region in calculateProfiles.
	 */
	private double _sumOfRegionIntegrals1 = 0;
	private double _sumOfRegionIntegrals2 = 0;
	private String _outputFileName = null;
	
	public static void main(String[] args) {
		RegionsProfileCorrelator rp = new RegionsProfileCorrelator();
		rp.execute(args);
	}
	
	/**
	 * Each recognised flag takes the next argument as its value, so a flag given last throws
	 * ArrayIndexOutOfBoundsException. Unknown tokens are skipped, and a repeated flag keeps its
	 * last value.
	 */
	private void execute(String[] args) {
		if(args.length == 0) {
			throw new IllegalArgumentException(_HELP + "\n" + _USAGE);
		}
		for(int i = 0; i < args.length; i++) {
			// -h prints only the help text, not the usage, and ends the program with status 0.
			if(args[i].equals("-h")) {
				System.out.println(_HELP);
				System.exit(0);
			} else if(args[i].equals("-regions")) {
				_regionsFileName = args[i + 1];
			} else if(args[i].equals("-species")) {
				_species = args[i + 1];
			} else if(args[i].equals("-sets1")) {
				_readsFileDirName1 = args[i + 1];
			} else if(args[i].equals("-pets1")) {
				_PETReadFileName1 = args[i + 1];
			} else if(args[i].equals("-xset1")) {
				_xsetLength1 = Integer.parseInt(args[i + 1]);
			} else if(args[i].equals("-sets2")) {
				_readsFileDirName2 = args[i + 1];
			} else if(args[i].equals("-pets2")) {
				_PETReadFileName2 = args[i + 1];
			} else if(args[i].equals("-xset2")) {
				_xsetLength2 = Integer.parseInt(args[i + 1]);
			} else if(args[i].equals("-out")) {
				_outputFileName = args[i + 1];
			} else if(args[i].equals("-bin")) {
				_bin = Integer.parseInt(args[i + 1]);
			} 
		}
		// Regions and reads are sorted before profiling because the scan in calculateProfiles
		// stops at the first read starting past a region and resumes from earlier indexes.
		Map<String, List<GenomicLocation>> chrToRegions = readRegions(_regionsFileName);
		chrToRegions = Util.sortGenomicLocations(chrToRegions);
		// Each set uses its own directory, extension and PET options, but the species is shared by
		// both.
		Map<String, ArrayList<int[]>> chrToReads1 = readElandOrPETBed(_species, _readsFileDirName1, _xsetLength1, _PETReadFileName1);
		chrToReads1 = Util.sortReads(chrToReads1);
		Map<String, ArrayList<int[]>> chrToReads2 = readElandOrPETBed(_species, _readsFileDirName2, _xsetLength2, _PETReadFileName2);
		chrToReads2 = Util.sortReads(chrToReads2);
		Map<String, Object[]> profiles = calculateProfiles(chrToRegions, chrToReads1, chrToReads2);
		
		// write the output
		write(profiles, _outputFileName);
	}
	
	private Map<String, List<GenomicLocation>> readRegions(String regionsFileName) {
		// A null name or an unreadable file fails here, before any reads are loaded.
		if(regionsFileName == null || !new File(regionsFileName).canRead()) {
			throw new IllegalArgumentException("Wrong regions file name: " + regionsFileName);
		}
		// read the regions
		return Util.load_peak_from_file(regionsFileName);
	}
	
	/**
	 * Returns a map from region name to {weighted binned profile 1, weighted binned profile 2,
	 * {mean coverage 1, mean coverage 2}}; regions with the same name overwrite each other.
	 */
	private Map<String, Object[]> calculateProfiles(Map<String, List<GenomicLocation>> chrToRegions, 
			Map<String, ArrayList<int[]>> chrToReads1,
			Map<String, ArrayList<int[]>> chrToReads2){
		System.out.println("Calculating profiles...");
		Map<String, Object[]> profiles = new HashMap<String, Object[]>();
		float regionIntegral1 = 0, regionIntegral2 = 0;
		float w1 = 0, w2 = 0;
		int[] profilePerRegion1 = null, profilePerRegion2 = null;
		int regionLength = 0;
		int regionStrand = 1;
		String regionStrandString = null;
		String regionName = null;
		GenomicLocation region = null;
		List<int[]> xsetStarts1 = null, xsetStarts2 = null;
		boolean inRegion = false;
		int readListLength1 = 0, readListLength2 = 0;
		int readIndex1 = 0, readIndex2 = 0;
		int binValue = 0;
		// A chromosome missing from either read set is skipped whole, so none of its regions
		// appear in the output.
		for(String chr : chrToRegions.keySet()){
			xsetStarts1 = chrToReads1.get(chr);
			if(xsetStarts1 == null){
				continue;
			}
			readListLength1 = xsetStarts1.size();
			xsetStarts2 = chrToReads2.get(chr);
			if(xsetStarts2 == null){
				continue;
			}
			readListLength2 = xsetStarts2.size(); 
			List<GenomicLocation> regions = chrToRegions.get(chr);
			// The read indexes restart at zero for each chromosome and carry over between regions
			// on the same chromosome.
			readIndex1 = 0;
			readIndex2 = 0;
			for(Iterator<GenomicLocation> rit = regions.iterator(); rit.hasNext();) {
				region = rit.next();
				int regionStart = region.getStart();
				int regionEnd = region.getEnd(); //[regionStart, regionEnd]
				// The strand is misc_0, "null" when the column is absent. Only "-" and "-1" mean
				// minus strand; anything else counts as plus.
				regionStrandString = String.valueOf(region.getMiscMap().get("misc_0"));
				if(regionStrandString.equals("-") || regionStrandString.equals("-1")){
					regionStrand = -1;
				}
				else{
					regionStrand = 1;
				}
				// An optional name column is placed before the coordinates with a tab, adding one
				// output column. An unnamed region on chr1 from 100 to 199 gets the key
				// "chr1_100_199".
				regionName = region.getMiscMap().get("misc_1");
				if(regionName == null){
					regionName = chr.concat("_").concat(String.valueOf(regionStart)).concat("_").concat(String.valueOf(regionEnd));
				}
				else{
					regionName = regionName.concat("\t").concat(chr).concat("_").concat(String.valueOf(regionStart)).concat("_").concat(String.valueOf(regionEnd));
				}
				// Coordinates are inclusive, so start 100 and end 199 give 100 positions.
				regionLength = regionEnd - regionStart + 1;
				profilePerRegion1 = new int[regionLength];
				profilePerRegion2 = new int[regionLength];
				inRegion = false;
				// The scan starts at the first read that overlapped an earlier region on this
				// chromosome rather than at zero. It breaks at the first read starting after
				// regionEnd.
				for(int i = readIndex1; i < readListLength1; i++){
					int[] readLocation = xsetStarts1.get(i);
					// Closed-interval overlap, clipped to the region. Region 100..199 with read
					// 90..140 increments relative positions 0 through 40.
					if(readLocation[0] <= regionEnd && readLocation[1] >= regionStart){
						int relXsetStart = Math.max(0, readLocation[0] - regionStart);
						int relXsetEnd = Math.min(regionLength - 1, readLocation[1] - regionStart);
						// Only the first overlapping read moves readIndex1, so the next region
						// rescans from there.
						if(!inRegion){
							readIndex1 = i;
							inRegion = true;
						}
						for(int p = relXsetStart; p <= relXsetEnd; p++){
							profilePerRegion1[p]++;
						}
					}
					else if(readLocation[0] > regionEnd){
						break;
					}
				}
				inRegion = false;
				for(int i = readIndex2; i < readListLength2; i++){
					int[] readLocation = xsetStarts2.get(i);
					if(readLocation[0] <= regionEnd && readLocation[1] >= regionStart){
						int relXsetStart = Math.max(0, readLocation[0] - regionStart);
						int relXsetEnd = Math.min(regionLength - 1, readLocation[1] - regionStart);
						if(!inRegion){
							readIndex2 = i;
							inRegion = true;
						}
						for(int p = relXsetStart; p <= relXsetEnd; p++){
							profilePerRegion2[p]++;
						}
					}
					else if(readLocation[0] > regionEnd){
						break;
					}
				}	
				// binnedProfileLength is the index of the last bin. For example, length 100 with
				// bin 10 gives bins 0..9, and a partial tail such as length 105 adds bin 10 with 5
				// positions.
				int binnedProfileLength = (regionLength - 1)/_bin;
				float[] binnedProfilePerRegion1 = new float[binnedProfileLength+1];
				float[] binnedProfilePerRegion2 = new float[binnedProfileLength+1];
				int index, j;
				regionIntegral1 = 0;
				regionIntegral2 = 0;
				// use the region strand information, to properly "flip" the profile if needed
				if(regionStrand >= 0){
					for(index = 0; index <= binnedProfileLength; index++){
						binValue = 0;
						// The upper limit is capped at regionLength, so the last bin may hold
						// fewer than _bin positions.
						for(j = index * _bin; j < Math.min(regionLength, (index + 1) * _bin); j++){
							binValue += profilePerRegion1[j]; 
						}
						binnedProfilePerRegion1[index] = binValue;
						regionIntegral1 += binValue;
					}
					for(index = 0; index <= binnedProfileLength; index++){
						binValue = 0;
						for(j = index * _bin; j < Math.min(regionLength, (index + 1) * _bin); j++){
							binValue += profilePerRegion2[j]; 
						}
						binnedProfilePerRegion2[index] = binValue;
						regionIntegral2 += binValue;
					}
					
				}
				else{
					// For minus-strand regions, bin index is stored at binnedProfileLength -
					// index, so the region end comes first; the integrals are the same as on the
					// plus strand.
					for(index = 0; index <= binnedProfileLength; index++){
						binValue = 0;
						for(j = index * _bin; j < Math.min(regionLength, (index + 1) * _bin); j++){
							binValue += profilePerRegion1[j]; 
						}
						binnedProfilePerRegion1[binnedProfileLength - index] = binValue;
						regionIntegral1 += binValue;
					}
					for(index = 0; index <= binnedProfileLength; index++){
						binValue = 0;
						for(j = index * _bin; j < Math.min(regionLength, (index + 1) * _bin); j++){
							binValue += profilePerRegion2[j]; 
						}
						binnedProfilePerRegion2[binnedProfileLength - index] = binValue;
						regionIntegral2 += binValue;
					}					
				}
				// Each profile is scaled by the other set's share of the region total, so both
				// weighted totals become equal. Integrals 30 and 10 give w1 0.25 and w2 0.75, and
				// both totals become 7.5. If both integrals are 0, float 0/0 makes the weights and
				// profiles NaN.
				w1 = regionIntegral2/(regionIntegral1 + regionIntegral2);
				w2 = regionIntegral1/(regionIntegral1 + regionIntegral2);
				for(index = 0; index <= binnedProfileLength; index++){
					binnedProfilePerRegion1[index] *= w1;
					binnedProfilePerRegion2[index] *= w2;
				}
				_sumOfRegionIntegrals1 += regionIntegral1;
				_sumOfRegionIntegrals2 += regionIntegral2;
				// The means are unweighted coverage per base; an integral of 30 over 100 positions
				// gives 0.3.
				profiles.put(regionName, new Object[]{binnedProfilePerRegion1, binnedProfilePerRegion2, new float[]{regionIntegral1/regionLength, regionIntegral2/regionLength}});
			}
		}
		return profiles;
	}
	
	/**
	 * Writes one line per region: the name, the Pearson value of the two weighted profiles, and
	 * the two mean coverages. Lines follow HashMap iteration order, which is unspecified. An
	 * IOException is printed and not rethrown.
	 */
	private void write(Map<String, Object[]> profiles, String outputFileName) {
		System.out.println("Writing results...");
		// getAbsoluteFile lets a bare file name resolve its parent to the working directory; a
		// parent that does not exist throws here.
		if(outputFileName == null || !new File(outputFileName).getAbsoluteFile().getParentFile().exists()) {
			throw new IllegalArgumentException("Wrong output file name" + outputFileName);
		}
		File outputFile = new File(outputFileName).getAbsoluteFile();
		if(!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdirs();
		}	
		String regionName = null;
		float[] binnedProfilePerRegion1 = null, binnedProfilePerRegion2 = null, regionIntegrals = null;
		Object[] temp = null;
		double chi2 = 0, pearson = 0;
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(outputFileName));
			for(Iterator it = profiles.keySet().iterator(); it.hasNext(); ){
				regionName = it.next().toString();
				temp = profiles.get(regionName); 
				binnedProfilePerRegion1 = (float[])temp[0];
				binnedProfilePerRegion2 = (float[])temp[1];
				regionIntegrals = (float[])temp[2];
				// Pearson correlation is unchanged by multiplying a profile by a positive
				// constant, so for nonzero integrals the weights do not change this value.
				pearson = Util.pearson(binnedProfilePerRegion1, binnedProfilePerRegion2);
				pw.write(regionName + "\t" + pearson + "\t" + regionIntegrals[0] + "\t" + regionIntegrals[1] + "\n");
			} 
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns a map from chromosome to read intervals. The read directory takes precedence when
	 * both options are set. Chromosome lengths come from GenomicParameters for the species.
	 */
	public Map<String, ArrayList<int[]>> readElandOrPETBed(String species, String readsFileDirName, int xsetLength, String PETReadFileName){
		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species, "\t");
		Map<String, ArrayList<int[]>> chrToReads = null;
		if(readsFileDirName != null){
			Map<String, int[]> chrToReadStarts = Util.getChrToXsetStartsMap(chrToLengthMap, readsFileDirName, null, xsetLength,'N',0);
			// extend reads to xset length
			chrToReads = Util.ExtendReadsStarts(xsetLength, chrToReadStarts, chrToLengthMap);
		}
		else if(PETReadFileName != null){
			chrToReads = Util.getChrToPETlength(PETReadFileName, 3000);
		}
		else{
			// Neither source given: the message goes to standard error and the program exits with
			// status 0.
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			System.exit(0);
		}
		return chrToReads;
	}
	
}
