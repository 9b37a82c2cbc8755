/*
 * Measures how detection of a set of genomic regions depends on read depth. Reads are extended to
 * fixed-length xsets. A per-chromosome coverage threshold is taken from background bins that touch
 * no region, and regions whose mean coverage reaches that threshold count as detected. main parses
 * options and loads chromosome lengths, regions and xsets, then executeNRegions runs detection on
 * the full data and repeats it on random read fractions from 0.1 to 0.9, reporting mean and
 * standard deviation of true and false positive counts. Both the background and region passes walk
 * each chromosome's position-ordered xsets through the shared cursor _xsetIndex, so bins and
 * regions must be visited in increasing position.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsSaturationCalculator {
	
	private static final String _SEP = File.separator;
	private static final String _USAGE = "Usage: ... RegionsSaturationCalculator.jar -regions <regionsFileName> -reads <readsDirName> -output <outDirName> -xset <xsetLength> -dups <dups: N(d)/Y> -species <species hg18/mm8> -pValue <float> -bkgBinSize <int - size of the bin for background calc> (default 1000) -name <name of the library> [-outputBck - optinal, if present than background distribution is output] -threshold 2 -Nran 10 (default 5)";
	/**
	 * Together with _FRACTION this gives subsampling fractions 0.1 to 0.9, since the loop runs i =
	 * 1..9; the full set, 1.0, is reported separately without resampling.
	 */
	private static final int _N_FRACTIONS = 10;
	private static final float _FRACTION = 0.1F;
	
	/**
	 * Cursor into the current chromosome's xset list, shared by calculateBackgroundDistribution2
	 * and calculateRegionCoverage; callers reset it to 0 per chromosome and
	 * calculateRegionCoverage only moves it forward.
	 */
	private int _xsetIndex = 0;

	/**
	 * Each value option reads the token after it, -outputBck is a bare flag, and tokens matching
	 * no option are skipped. No option sets PETsFileName, so reads can only come from the -reads
	 * directory.
	 */
	public static void main(String[] args) {
		
		if (args.length==0 || args[0].equals("-h")){
			System.out.println("Wrong set of parameters: "+_USAGE);
			System.exit(-1);
		}
		RegionsSaturationCalculator dc = new RegionsSaturationCalculator();

		/** Command line arguements (inputs) */
		String species = null;
		String regionsFileName = null;
		String readFilesDirName = null;
		String outputDirName = null;
		String name = "name";
		char dups = ' ';
		int xset = 150;
		int threshold = 1;
		float p_valueThreshold = .01F;
		String PETsFileName = null;
		int bkgBinSize = 1000;
		boolean outputBck = false;
		int nRandomizations = 5;

		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-reads")) {
				readFilesDirName = args[i+1];
				if(readFilesDirName == null) {throw new IllegalArgumentException(_USAGE);}
			}
			else if(args[i].equals("-regions")) {
				regionsFileName = args[i+1];
				if(regionsFileName == null) {throw new IllegalArgumentException(_USAGE);}
			}
			else if(args[i].equals("-output")) {
				outputDirName = args[i+1];
				if(outputDirName == null) {throw new IllegalArgumentException(_USAGE);}
				else {
					// The directory is created during parsing so the later .bck, .threshold,
					// .regions and .res writers can open files in it.
					File outputDir = new File(outputDirName);
					if(!outputDir.exists()){outputDir.mkdirs();}
				}
			}
			else if(args[i].equals("-xset")) {
				String x = args[i+1];
				if(x == null) {throw new IllegalArgumentException("xset == null\n"+_USAGE);}
				xset = Integer.parseInt(x);
				// getChrToXSETsMap also rejects lengths of 1 or less, so 0 and 1 pass here but
				// fail when reads are loaded.
				if(xset < 0 || xset > 10000) {throw new IllegalArgumentException("xset = " + xset + " bad value");}
			}
			else if(args[i].equals("-dups")) {
				String d = args[i+1];
				if(d == null) {throw new IllegalArgumentException("dups == null\n"+_USAGE);}
				dups = d.charAt(0);
			}
			else if(args[i].equals("-species")) {
				species = args[i+1];
				if(species == null) {throw new IllegalArgumentException("species == null\n"+_USAGE);}
			}
			
			else if(args[i].equals("-pValue")) {
				p_valueThreshold = Float.valueOf(args[i+1]);
				if(p_valueThreshold < 0 || p_valueThreshold > 1) {throw new IllegalArgumentException("pValue \n"+_USAGE);}
			}
			else if(args[i].equals("-bkgBinSize")) {
				bkgBinSize = Integer.valueOf(args[i+1]);
				if(bkgBinSize < 1 ) {throw new IllegalArgumentException("Background bin size \n"+_USAGE);}
			}
			else if(args[i].equals("-outputBck")) {
				outputBck = true;
			}
			else if(args[i].equals("-name")) {
				name = args[i+1];
			}
			else if(args[i].equals("-threshold")){
				threshold = Integer.parseInt(args[i+1]);
			}
			else if(args[i].equals("-Nran")){
				nRandomizations = Integer.parseInt(args[i+1]);
			}
			
		}

		
		// The key set of this table decides which chromosomes the background pass visits, while
		// region detection visits the chromosomes of the regions file.
		Map<String,List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species, "\t");
		Map<String, List<GenomicLocation>> chrToRegions = Util.load_peak_from_file(regionsFileName);
		// With a reads directory given, reads load in duplicate mode 'N', giving one xset per
		// line.
		Map<String,ArrayList<int[]>> chrToXsets = dc.readElandOrPETBed(chrToLengthMap, readFilesDirName, xset, PETsFileName);
		dc.executeNRegions(chrToLengthMap, chrToXsets, chrToRegions, readFilesDirName, xset , 
				PETsFileName, threshold, p_valueThreshold, outputDirName, name, bkgBinSize, nRandomizations, outputBck);
		
	}
	
	/**
	 * Tiles each chromosome into bins starting at multiples of binLength and records, for every
	 * bin that holds at least one xset and overlaps no region, its summed coverage; empty bins
	 * never enter the background. The chromosome threshold is the (1 - p_valueThreshold) quantile
	 * of per-base bin coverage, and the key "ave" holds the mean of those thresholds for
	 * chromosomes lacking their own.
	 */
	private Map<String, Float> calculateBackgroundDistribution2(
			Map<String, List<GenomicLocation>> chrToLengthMap,
			Map<String, ArrayList<int []>> chrToXsets,
			Map<String, List<GenomicLocation>> chrToRegions, int binLength,
			int xset, String PETsFileName, int threshold,
			float p_valueThreshold, String outputDirName, String name, boolean outputBck) {
		
		Map<String,Float> integralsThresholds = new HashMap <String, Float>();
		List<GenomicLocation> regions = null;
		List<GenomicLocation> list = null;
		String chr = null;
		int chrLength = 0;
		int xsetIndex = 0;
		int regionIndex = 0;
		int regionStart = 0;
		int regionEnd = 0;
		List<int[]> integrals = null;
		float [] integralsArray = null;
		int index = 0;
		int nBins = 0;
		int currentBin = 0;
		int nextBin = 0;
		int nXsets = 0;
		int[] xsetLocation = null;
		float integralsThreshold = 0;
		float aveIntegralsThreshold = 0;
		PrintWriter pw = null;
		// Bin values go to the .bck file only when outputBck is set; the subsample runs pass
		// false.
		if(outputBck){
		try {
			pw = new PrintWriter(new FileWriter(outputDirName.concat(_SEP).concat(name).concat(".bck")));
		} catch (IOException e) {e.printStackTrace();}
		}
		// A chromosome contributes only with a length entry, xsets and regions; otherwise no
		// threshold is stored and detection falls back to "ave".
		for (Iterator it = chrToLengthMap.keySet().iterator(); it.hasNext();) {
			integrals = new ArrayList <int []>();
			chr = (String) it.next();
			list = chrToLengthMap.get(chr);
			if(list == null) continue;
			List<int[]> xsets = chrToXsets.get(chr);
			if(xsets == null) continue;
			nXsets = xsets.size();
			_xsetIndex = 0;
			regions = chrToRegions.get(chr);
			if(regions == null) continue;
			regionIndex = 0;
			boolean inRegion = false;
			// Each pass takes the first unconsumed xset, finds the bin containing its start and
			// lets calculateRegionCoverage consume the xsets overlapping that bin. Example:
			// binLength 1000 and xset start 2450 give bin 2000-2999.
			while(_xsetIndex < nXsets) {
				xsetLocation = xsets.get(_xsetIndex);
				int xsetStart = xsetLocation[0];
				int xsetEnd = xsetLocation[1];
				nextBin = (int)Math.floor((double)xsetStart / binLength);
				int start = nextBin*binLength;
				int end = start+binLength-1;
				// loop over the regions to verify which ones overlap the bin
				for(int ri = regionIndex; ri < regions.size(); ri++){
					regionStart = regions.get(ri).getStart();
					regionEnd = regions.get(ri).getEnd();
					if(regionEnd < start){
						continue;
					}
					else{ 
						// A region starting before the bin end overlaps it. The bin is not added,
						// and the region is kept for the bins after this one.
						if(regionStart < end){inRegion=true; regionIndex = ri;}
						else{regionIndex = ri;}
						break;
					}
					
				}
				// The xsets of a bin overlapping a region are passed over without being added.
				if(inRegion){inRegion = false; calculateRegionCoverage(threshold, start, end, xsets);}
				else{
					int binAverageIntegralCoverage = calculateRegionCoverage(
							threshold, start, end, xsets);
					// Stores the bin start with its summed overlap length; it is divided by
					// binLength only when building the sorted array.
					integrals.add(new int[]{start,binAverageIntegralCoverage});
					currentBin = nextBin;
				}	
			}
			
			// sort integrals to find the (1 - p-value) percentile
			if(integrals == null || integrals.isEmpty()){continue;}
			int integralsSize = integrals.size();
			integralsArray = new float[integralsSize];
			index = 0;
			for(Iterator ita = integrals.iterator(); ita.hasNext();){
				// Dividing by binLength turns summed overlap into mean depth per base, the unit
				// calculateRegionCoverages compares against.
				integralsArray[index++]=(float)((int[])ita.next())[1]/binLength;
			}
			Arrays.sort(integralsArray);
			// calculate the threshold coverage
			int p_valueIndex = (int)(integralsSize*(1-p_valueThreshold));
			// Example: 200 bins and p-value 0.01 give index (int)(200*0.99) = 198 in ascending
			// order, so the threshold is the second-largest bin value.
			integralsThreshold = integralsArray[p_valueIndex];
			integralsThresholds.put(chr,integralsThreshold);
			// Summed here and divided after the loop by the number of chromosomes that stored a
			// threshold.
			aveIntegralsThreshold += integralsThreshold;
			if(outputBck){
			for(Iterator itai = integrals.iterator(); itai.hasNext();){
				int[] t = (int[])itai.next();
				pw.write(chr+"\t"+t[0]+"\t"+((float)t[1]/binLength)+"\n");
			}
			}
		}
		// The mean is taken before "ave" itself is added, so it counts only chromosome entries.
		aveIntegralsThreshold /= integralsThresholds.size(); 
		integralsThresholds.put("ave", aveIntegralsThreshold);
		System.out.println("Ave threshold: "+aveIntegralsThreshold);
		if(outputBck){
		if(pw != null) pw.close();
		try {
			// The file name carries the p-value; it lists each chromosome threshold plus the "ave"
			// line.
			pw = new PrintWriter(new FileWriter(outputDirName.concat(_SEP).concat(name).concat(".").concat(String.valueOf(p_valueThreshold).concat(".").concat("threshold"))));
			for(Iterator itt = integralsThresholds.keySet().iterator(); itt.hasNext();){
				chr = (String)itt.next();
				pw.write(chr+"\t"+integralsThresholds.get(chr).toString()+"\n");
			}
			 pw.close();
		} catch (IOException e) {
			e.printStackTrace();
			}
		System.out.println("Done ");
		}
		return integralsThresholds;
	}

	/**
	 * Detection on the full data fixes the reference set; then for each fraction one random
	 * subsample yields background thresholds and nRandomizations further subsamples are tested
	 * against them and compared with the reference.
	 */
	private void executeNRegions(Map<String, List<GenomicLocation>> chrToLengthMap, Map<String,ArrayList<int[]>> chrToXsets,
			Map<String, List<GenomicLocation>> chrToRegions, String readsFileDirName, int xsetLength, String PETfileName, int threshold,
			float p_valueThreshold, String outputDirName, String name, int bkgBinSize, int nRandomizations, boolean outputBck) {
		// Starts as every region ID; after the full pass the detected ones are removed. IDs are
		// compared as strings, so equal IDs on different chromosomes count once.
		Set <String>nonDetectedIds = new TreeSet<String>();
		// build the list of all IDs
		for(Iterator it = chrToRegions.values().iterator(); it.hasNext();){
			List <GenomicLocation>regions = (List<GenomicLocation>)it.next();
			for(Iterator rit = regions.iterator();rit.hasNext();){
				GenomicLocation region = (GenomicLocation) rit.next();
				nonDetectedIds.add(String.valueOf(region.getId()));
			}
		}
		
		System.out.println("Background coverage calculation");
		Map<String, Float> integralsThrsholds = calculateBackgroundDistribution2(chrToLengthMap, chrToXsets, chrToRegions, bkgBinSize, xsetLength, PETfileName, threshold, p_valueThreshold, outputDirName, name, outputBck);
		System.out.println("Region coverage calculation");
		// Giving the output directory makes this full-data pass write .regions and .regionsPassed;
		// the subsample passes give null and write nothing.
		Map <String, Float>regionIdToCoverage = calculateRegionCoverages(chrToRegions, chrToXsets, threshold, integralsThrsholds, outputDirName, name);
		Set <String> detectedIds = new TreeSet<String>(regionIdToCoverage.keySet());
		int NdetectedIds = detectedIds.size(); 
		nonDetectedIds.removeAll(detectedIds);
		int NnonDetectedIds = nonDetectedIds.size();
		System.out.println("Detected: "+NdetectedIds+"\tNot detected: "+NnonDetectedIds);
		
		float fraction = 0;
		Map<String, ArrayList<int[]>> chrToXsetsFrac = null;
		Map<String, Float> regionIdToCoverageFrac = null;
		Set <String> testIds = null;
		float TP = 0;
		float FP = 0;
		float TP2 = 0;
		float FP2 = 0;
		// One unseeded Random serves all subsamples, so results differ from run to run.
		Random r = new Random();
		Map <String,Float>integralsThrsholdsFrac = null;
		try{
			PrintWriter pw = new PrintWriter(new FileWriter(outputDirName.concat(_SEP).concat(name).concat(".res")));
			int i;
			for(i = 1; i < _N_FRACTIONS; i++){
				TP = 0;
				FP = 0;
				TP2 = 0;
				FP2 = 0;
				fraction = _FRACTION * i;
				chrToXsetsFrac = null;
				// Thresholds for this fraction come from this single subsample, while the
				// detection runs below draw fresh ones, so background and detection use different
				// reads.
				chrToXsetsFrac = Util.getRandomFraction(chrToXsets, fraction, r);
				integralsThrsholdsFrac = calculateBackgroundDistribution2(chrToLengthMap, chrToXsetsFrac, chrToRegions, bkgBinSize, xsetLength, PETfileName, threshold, p_valueThreshold, outputDirName, name, false);
				regionIdToCoverageFrac = null;
				for(int j = 0; j < nRandomizations; j++){
					chrToXsetsFrac = Util.getRandomFraction(chrToXsets, fraction, r);
					regionIdToCoverageFrac = calculateRegionCoverages(chrToRegions, chrToXsetsFrac, threshold, integralsThrsholdsFrac, null, null);
					testIds = new TreeSet<String>(regionIdToCoverageFrac.keySet());
					// False positives are regions detected in the subsample but not in the full
					// data; every other detected region counts as a true positive.
					testIds.removeAll(detectedIds);
					int fp = testIds.size();
					FP += fp;
					// Sums and sums of squares give the mean and sample standard deviation after
					// the loop.
					FP2 += fp*fp;
					int tp = regionIdToCoverageFrac.size()-fp;
					TP += tp;
					TP2 += tp*tp;
				}
				TP/=nRandomizations;
				FP/=nRandomizations;
				// Sample deviation from the sums is sqrt((sum x^2 - n*mean^2)/(n-1)). Example: tp
				// counts 8 and 10 with n = 2 give mean 9, sum of squares 164 and sqrt((164 -
				// 162)/1) ≈ 1.41.
				float sigTP = (float)Math.sqrt(((TP2-nRandomizations*TP*TP)/(nRandomizations-1)));
				float sigFP = (float)Math.sqrt(((FP2-nRandomizations*FP*FP)/(nRandomizations-1)));
				System.out.println(fraction+"\t"+TP+"\t"+sigTP+"\t"+FP+"\t"+sigFP);
				// Each .res row holds fraction, mean TP, its deviation, mean FP and its deviation.
				pw.write(fraction+"\t"+TP+"\t"+sigTP+"\t"+FP+"\t"+sigFP+"\n");
				
			}
			System.out.println(fraction+"\t"+NdetectedIds+"\t0\t0\t0\n");
			// This row stands for the full read set, so its counts come from the first detection
			// run, with no false positives and zero deviation.
			pw.write("1.0\t"+NdetectedIds+"\t0\t0\t0\n");
			System.out.println("Detected: "+NdetectedIds+"\tNot detected: "+NnonDetectedIds);
			pw.close();
		}catch(IOException e){e.printStackTrace();}
		
	}


	/**
	 * Returns, keyed by region ID string, the mean per-base coverage of each region reaching its
	 * chromosome's threshold, or "ave" when the chromosome has none. Regions on chromosomes
	 * without xsets are skipped and so never detected.
	 */
	private Map<String, Float> calculateRegionCoverages(
			Map<String, List<GenomicLocation>> chrToRegions,
			Map<String,ArrayList<int[]>> chrToXsets,
			int threshold, Map<String,Float> integralsThrsholds, 
			String outputDirName, String name) {
		Map <String, Float>RegionIdToCoverage = new HashMap <String, Float>();
		GenomicLocation region = null;
		List<int[]> xsets = null;
		String [] regionPars = null;
		int regionId = 0;
		int regionStart = 0;
		int regionEnd = 0;
		float regionAverageIntegralCoverage = 0;
		StringBuffer out = null;
		float integralsThrshold = 0;
		String chr = null;
		PrintWriter pw = null;
		PrintWriter pwp = null;
		try {
			if(outputDirName != null){
				pw = new PrintWriter(new FileWriter(outputDirName.concat(File.separator).concat(name).concat(".regions")));
				pwp = new PrintWriter(new FileWriter(outputDirName.concat(File.separator).concat(name).concat(".regionsPassed")));
			}
			for (Iterator<String> it = chrToRegions.keySet().iterator(); it.hasNext();) {
				chr = it.next().toString();
				if(integralsThrsholds.get(chr) != null){integralsThrshold = integralsThrsholds.get(chr);}
				else{integralsThrshold = integralsThrsholds.get("ave");}
				xsets = chrToXsets.get(chr);
				if(xsets ==null){continue;}
				// Regions are processed in list order from a reset cursor, so xsets consumed for
				// one region are not seen by the next.
				_xsetIndex = 0;
				List<GenomicLocation> regions = chrToRegions.get(chr);
				if(regions ==null){continue;}
				for(Iterator<GenomicLocation> rit = regions.iterator(); rit.hasNext();){
					region = rit.next();
					regionId = region.getId();
					regionStart = region.getStart();
					regionEnd = region.getEnd();
					int regionLength = regionEnd - regionStart +1;
					// Example: 400 summed overlap bases over a 200-base region give 2.0.
					regionAverageIntegralCoverage = 
						(float)calculateRegionCoverage(threshold, regionStart, regionEnd, xsets)/regionLength;
					if(pw != null )pw.write(chr+"\t"+regionStart+"\t"+regionEnd+"\t"+regionAverageIntegralCoverage+"\n");
					// The comparison is >=, so a region exactly at the threshold counts as
					// detected.
					if(regionAverageIntegralCoverage >= integralsThrshold){
						RegionIdToCoverage.put(String.valueOf(regionId),regionAverageIntegralCoverage);
						if(pwp != null)pwp.write(chr+"\t"+regionStart+"\t"+regionEnd+"\t"+regionAverageIntegralCoverage+"\n");;
					}
				}
			}
			if(pw != null)pw.close();
			if(pwp != null)pwp.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		return RegionIdToCoverage;
	}

	/**
	 * From the cursor on, sums the region bases covered by each overlapping xset, so stacked xsets
	 * add up as a depth integral. Xsets ending before the region are consumed and skipped; the
	 * first xset past the region stops the walk and stays unconsumed. Overlapping xsets are
	 * consumed, so one spanning two consecutive regions counts only for the first.
	 */
	private int calculateRegionCoverage(int threshold, int regionStart, int regionEnd, List xsets) {
	int regionLength = regionEnd-regionStart+1;
	int xsetStart = 0;
	int xsetEnd = 0;
	int relXsetStart = 0;
	int relXsetEnd = 0;
	int[] xsetLocation = null;
	int regionIntegralCoverage = 0;
	int xsetSize = xsets.size();
	boolean ok = false;
	
	while(_xsetIndex < xsetSize) {
		xsetLocation = (int[]) xsets.get(_xsetIndex);
		xsetStart = xsetLocation[0];
		xsetEnd = xsetLocation[1];
		
		// checked if read is to the right of region
		if(regionEnd < xsetStart && !ok) {
			return 0;
		}
		
		if((regionStart <= xsetEnd) && (regionEnd >= xsetStart)) {
			ok = true;
			// Clips the xset to region-relative positions 1..regionLength. Example: region 100-199
			// and xset 150-300 give 51..100, adding 50 bases.
			relXsetStart = Math.max(1,xsetStart - regionStart + 1); 
			relXsetEnd = Math.min(regionLength,xsetEnd - regionStart + 1);
			regionIntegralCoverage +=  (relXsetEnd - relXsetStart + 1);
			_xsetIndex++;
		} 
		else if(regionStart > xsetEnd) {_xsetIndex++; continue;}
		else {
				// Reached only after an overlap, because an xset past the region with no prior
				// overlap already returned at the first check.
				if(ok){ok = false;
				return regionIntegralCoverage;
				}
			} // read is past the region after overlapping reads - stop 

	
	} // end while

return regionIntegralCoverage;
	}
	
		
	/**
	 * Read the reads (from the reads directory or a PET file) into a map of
	 * chromosome to xsets
	 * 
	 * @param chrToLengthMap
	 * @param readsFileDirName
	 * @param xsetLength
	 * @param PETReadFileName
	 * @return
	 */
	public Map<String,ArrayList<int[]>> 
	readElandOrPETBed(Map<String, List<GenomicLocation>> chrToLengthMap, 
			String readsFileDirName, int xsetLength,
			String PETReadFileName) {
		
		Map<String,ArrayList<int[]>> chrToReads = null;
			
		// Call the program to read the reads and to build the arrays
		if(readsFileDirName != null ){
			// Directory reads use duplicate mode 'N', every read file and a multi-read threshold
			// of 0.
			chrToReads = getChrToXSETsMap(chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
		}
		
		else if(PETReadFileName != null ){
			chrToReads = Util.getChrToPETlength(PETReadFileName,4000);
		}
		
		else {
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			System.exit(0);
		}
		
		return chrToReads;
		
	}
	
	/**
	 * Read chromosome file and calculate the xsets for each OR only the reads in 
	 * selectedReadsFileName. If selectedReadsFileName = null, or "" than all of the reads
	 * in the readsFileDirName directory should be read.
	 */
	public static Map<String,ArrayList<int[]>> 
	getChrToXSETsMap(
			Map<String, List<GenomicLocation>> chrToLengthMap, 
			String readsFileDirName, 
			String selectedReadsFileName,
			int xsetLength,
			char dups, 
			int multiReadsCountThreshold) {
		
		if (chrToLengthMap == null) {
			throw new IllegalArgumentException("chrToLengthMap=" + chrToLengthMap);
		}
		if(readsFileDirName == null) {
			throw new IllegalArgumentException("readsFileDirName=" + readsFileDirName);
		}
		if(xsetLength <= 1) {
			throw new IllegalArgumentException("xsetLength=" + xsetLength);
		}
		if("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		
		if(multiReadsCountThreshold < 0) {
			throw new IllegalArgumentException("multiReadsCountThreshold=" + multiReadsCountThreshold);
		}
		
		File readsFileDir = new File(readsFileDirName);
		
		if(!readsFileDir.canRead()) {
			throw new IllegalArgumentException("The directory - " + readsFileDirName + " - does not exist");
		}
		
		File [] readsFiles = readsFileDir.listFiles();
		
		System.out.println("Reading reads from " + readsFileDirName);
		
		Map<String,ArrayList<int[]>> chrToXSETs = new HashMap<String,ArrayList<int[]>>();
		
		File readsFile = null;
		String readsFileName = null;
		
		String line = null;
		ArrayList<int []> XSETs = null;
		String [] xtemp = null;
		String chr = null;
		List<GenomicLocation> list = null;
		int chrLength = 0;
		int xStart = 0;
		int xEnd = 0;
		double totalNumberOfReads = 0;
		
		boolean readOk = false;
		
		for(int f = 0; f < readsFiles.length; f++) {
			
			readsFile = readsFiles[f];
			readsFileName = readsFile.getName();
			readOk = false;
			// With a selected name only that file is read; with null or empty, every file is.
			if(selectedReadsFileName != null && !selectedReadsFileName.equals("") && readsFileName.equals(selectedReadsFileName)) {
				readOk = true;
			}
			
			else if(selectedReadsFileName == null || selectedReadsFileName.equals("")) {
				readOk = true;
			}
			
			if(readsFileName.contains(".reads") && readOk) {
				XSETs = new ArrayList<int []>();
				xtemp = readsFileName.split("\\.|_");
				// The chromosome is the second-to-last token of the name split on '.' or '_', so
				// lib_chr5.reads gives chr5; files for chromosomes missing from the length table
				// are ignored.
				chr = xtemp[xtemp.length-2];
				list = chrToLengthMap.get(chr);
				if(list != null) {
					// The chromosome length is the end of the first location listed for it and
					// bounds the xsets.
					chrLength = list.get(0).getEnd();
					try {
						
						BufferedReader br = new BufferedReader(new FileReader(readsFile));
						
						while((line = br.readLine()) != null) {
							// Each line holds tab-separated position, strand and copy count.
							String [] temp = line.split("\t");
							
							// Plus-strand reads extend forward from the position, others backward
							// to it: with xsetLength 150, position 1000 gives 1000-1149 on + and
							// 851-1000 otherwise.
							if(temp[1].equals("+")) {
								xStart = Integer.parseInt(temp[0]);
								xEnd = xStart + xsetLength - 1;
							} else {
								xEnd = Integer.parseInt(temp[0]);
								xStart = xEnd - xsetLength + 1;
							}
							
							// Clipping keeps xsets within 1..chrLength, so reads near either end
							// yield shorter xsets.
							xStart = Math.max(1,xStart);
							xEnd = Math.min(chrLength,xEnd);						
							
							// Any parse failure jumps to the catch below before the list is
							// stored, so that chromosome gets no xsets.
							int multi = Integer.parseInt(temp[2]);
							if(dups == 'N') {
								
								// No duplicate mode
								XSETs.add(new int[]{xStart, xEnd});
							} else if(dups == 'Y') {
								// Duplicate mode: one xset per read copy
								for(int i = 0; i < multi; i++) {
									XSETs.add(new int[]{xStart, xEnd});
								}
							}
					
							// Counts input lines, not xsets, so copies added in 'Y' mode do not
							// raise it.
							totalNumberOfReads++;
						}
						// The cursor-based coverage walk needs each list in position order, which
						// is why it is sorted before storing.
						XSETs = Util.sortReads(XSETs);
						// A later file for the same chromosome replaces the earlier list rather
						// than adding to it.
						chrToXSETs.put(chr, XSETs);
						br.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		System.out.println("Total number of reads: " + totalNumberOfReads);
		
		return chrToXSETs;
	}
	
 }
