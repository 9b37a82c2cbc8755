/*
 * Builds per-chromosome read-count profiles from sampled read start positions and writes them as
 * one text file per chromosome, one count per line. The constructor parses command-line flags into
 * static fields and fills in defaults; main then calls execute, which loads chromosome lengths for
 * the species, collects read starts from the "reads" subdirectory, and passes both maps to one of
 * the profile writers. Every writer shares the same settings (bin size, extension length, output
 * directory) through those static fields, so the constructor must run before any writer. Per-base
 * coverage writers and a Poisson-based random profile writer reuse the same length and read-start
 * maps.
 */
package src.tools;

import cern.jet.random.Poisson;
import cern.jet.random.engine.RandomEngine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.Util;

/**
 * All settings are static, so every instance shares them and the most recently constructed
 * instance's arguments are the ones in effect.
 */
public class ReadProfiler2 {

	private static final String _SEP = File.separator;

	/**
	 * Thrown as the message of an IllegalArgumentException when no -i directory is given.
	 */
	private static final String _USAGE = "Usage: ... ReadProfiler2.jar -i <readsDirName> [-xset <xsetLength> -dups <dups: N(d)/Y> -bin <binSize> -spec <species hg18/mm8> -rndm  -chr <chrLengthFileName>]";

	private static String _readsDirName = null;
	private static int _xsetLength = 0;
	/**
	 * Holds the character code of the first letter of the -dups value; the initial 1 matches
	 * neither 'N' nor 'Y', so an absent flag falls through to the 'N' default.
	 */
	private static int _dups = 1;
	/**
	 * Zero means unset; the constructor replaces any value below 1 with 1000.
	 */
	private static int _binSize = 0;
	private static String _species = null;
	private static boolean _random = false;
	/**
	 * Upper cap for coverage histograms: any depth above it is pooled into the last slot, so
	 * arrays sized _maxCoverage + 1 never overflow.
	 */
	private static int _maxCoverage = 1000;
	/**
	 * Optional tab-separated file of chromosome lengths; when given, it replaces the species
	 * lengths for the main profiles but not for the random ones.
	 */
	private static String _chrLengthFileName = null;
	
	/**
	 * UCSC browser header line; LENGTH is replaced with the chromosome length before writing.
	 */
	private static final String bpl = "browser position chr10:0-LENGTH";
	/**
	 * UCSC wiggle track definition line written after the browser line at the top of each
	 * BED-style profile.
	 */
	private static final String tl = "track type=wiggle_0 name=\'profile\' description=\'coverage_profile\' visibility=full maxHeightPixels=20:20:20 color=100,100,150 yLineMark=0.0 yLineOnOff=on priority=10 autoScale=off viewLimits=0:1";

	
	/**
	 * Scans arguments pairwise: each value-taking flag reads args[i+1], so such a flag given last
	 * throws ArrayIndexOutOfBoundsException, and unrecognised tokens (including the values
	 * themselves) are ignored.
	 */
	public ReadProfiler2(String[] args){

		for (int i=0; i<args.length; i++){
			
			if (args[i].equals("-i"))
				_readsDirName = args[i+1];
			
			else if (args[i].equals("-xset"))
				_xsetLength = Integer.parseInt(args[i+1]);
	
			else if (args[i].equals("-dups"))
				_dups = args[i+1].charAt(0);
	
			else if (args[i].equals("-bin"))
				_binSize = Integer.parseInt(args[i+1]);
	
			else if (args[i].equals("-spec"))
				_species = args[i+1];
	
			else if (args[i].equals("-rndm"))
				_random = true;
			
			else if (args[i].equals("-chr"))
				_chrLengthFileName = args[i+1];

		}
		
		if (_readsDirName == null)	
			throw new IllegalArgumentException(_USAGE);
		
		// Any first letter other than upper-case N or Y, e.g. "-dups yes", is replaced by 'N'.
		if (_dups != (int)'N' && _dups != (int)'Y')	{
			System.out.println("'dups' is set to default = 'N'");		
			_dups = (int)'N';
		}
		
		if (_xsetLength < 1){
			System.out.println("'xsetLength' is set to default = '200'");		
			_xsetLength = 200;		
		}

		if (_binSize < 1){
			System.out.println("'binSize' is set to default = '1000'");		
			_binSize = 1000;		
		}
		
		if (_species == null){
			System.out.println("'species' is set to default = 'hg18'");		
			_species = "hg18";		
		}
		else
			System.out.println("'species' is set to  = '" + _species + "'");
				
	}
	
	
	public static void main(String[] args) {

		ReadProfiler2 dc = new ReadProfiler2(args);
		dc.execute();
	}
	
	
	private void execute(){

		String _svnid = "$Id$";
		System.out.println(_svnid);
	
		// 0. Get Chromosome Lengths
		Map<String,List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		
		// 1. Get Sampled Reads
		Map<String,int[]> chrToReadStarts = Util.getChrToXsetStartsMap(chrToLengthMap, _readsDirName.concat(_SEP).concat("reads"), null, _xsetLength, (char)_dups, 0);
		
		// 2. Write Profiles: lengths from -chr if given, random profiles with -rndm
		if (_chrLengthFileName != null)
			writeAdaptiveLengthProfiles(MiscIO.readMap(_chrLengthFileName, "\t"), chrToReadStarts);
		else
			writeProfiles(chrToLengthMap, chrToReadStarts);
		// Runs in addition to the regular profiles, always with the species lengths, and writes to
		// a separate randomProfile folder.
		if (_random)
			writeRandomProfiles(chrToLengthMap, chrToReadStarts);
	}


	/**
	 * Counts reads per bin, placing each read at the bin of its extended midpoint, and writes one
	 * count per line to <readsDir>/profile/<chr>.profile, then prints summary statistics.
	 */
	private void writeProfiles(Map<String,List<GenomicLocation>> chrToLengthMap, Map<String,int[]> chrToReadStarts){
		
		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		
		PrintWriter pw = null;
		int chrLength;
		int nbins;
		int[] profile;
		int index;
		int[] readStarts;
		String chr;
		int[] N;
		Iterator it = chrToLengthMap.keySet().iterator();
		while (it.hasNext()){
	
			// a. genereate profile		
			chr = it.next().toString();
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			
			// Ceiling division, so a partial last bin still gets a slot: length 2500 with bin 1000
			// gives 2499/1000 + 1 = 3 bins.
			nbins = (chrLength - 1)/_binSize + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			// Chromosomes with no reads are skipped entirely, so no file or statistics are
			// produced for them.
			if (readStarts == null)
				continue;
			for (int r=0; r<readStarts.length; r++){
				// Shifts each start by half the extension minus one so the read counts where its
				// fragment centre falls: start 950, xset 200, bin 1000 gives 1049/1000 = bin 1.
				index = (readStarts[r] + _xsetLength/2 - 1)/_binSize;
				// Positions beyond the last bin are printed as "nbins index" and dropped, not
				// counted.
				if (index >= nbins)
					System.out.println(nbins + "\t" + index);
				else
					profile[index]++;
			}
			
			// b. write profile and count bins holding 1..10 reads
			N = new int [10];
			try {
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));			
				for (int p=0; p<profile.length; p++){
					
					pw.write(profile[p] + "\n");
					
	// N[n] counts bins holding exactly n+1 reads; empty bins and bins with more than ten reads are
	// not tallied.
	for (int n=0; n<N.length; n++)											
		if (profile[p] == (n+1))
			N[n]++;
					
				}
				pw.close();
			} catch (IOException e) {e.printStackTrace();}
			
			// Prints chromosome, length, read count and the expected reads per bin, e.g.
			// 1000*5000/2000000 = 2.5.
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize*readStarts.length/chrLength);
			// For Poisson-like counts, n*N[n]/N[n-1] approximates the mean per bin, so each line
			// checks the observed ratio against the expected value above; a zero N[n-1] makes the
			// division non-finite.
			for (int n=1; n<N.length; n++)
				System.out.println(N[n-1] + "\t" + N[n] + "\t" + Math.round((double)n*N[n]/N[n-1]));

		}
		
	}

	
	/**
	 * Same as writeProfiles except that each read is binned by its raw start position, with no
	 * midpoint shift, and it writes to the same file names.
	 */
	private void writeReadCountProfile(Map<String,List<GenomicLocation>> chrToLengthMap, Map<String,int[]> chrToReadStarts){

		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		
		PrintWriter pw = null;
		int chrLength;
		int nbins;
		int[] profile;
		int index;
		int[] readStarts;
		String chr;
		int[] N;
		Iterator it = chrToLengthMap.keySet().iterator();
		while (it.hasNext()){
	
			// a. genereate profile		
			chr = it.next().toString();
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			
			nbins = (chrLength - 1)/_binSize + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			if (readStarts == null)
				continue;
			for (int r=0; r<readStarts.length; r++){
				index = readStarts[r]/_binSize;
				if (index >= nbins)
					System.out.println(nbins + "\t" + index);
				else
					profile[index]++;
			}
			
			// b. write profile and count bins holding 1..10 reads
			N = new int [10];
			try {
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));			
				for (int p=0; p<profile.length; p++){
					
					pw.write(profile[p] + "\n");
					
	for (int n=0; n<N.length; n++)											
		if (profile[p] == (n+1))
			N[n]++;
					
				}
				pw.close();
			} catch (IOException e) {e.printStackTrace();}
			
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize*readStarts.length/chrLength);
			for (int n=1; n<N.length; n++)
				System.out.println(N[n-1] + "\t" + N[n] + "\t" + Math.round((double)n*N[n]/N[n-1]));

		}
		
	}
	
		
	/**
	 * Same binning as writeProfiles, but lengths come from a string map read from the -chr file,
	 * so only chromosomes listed there get profiles.
	 */
	private void writeAdaptiveLengthProfiles(Map<String,String> chrToLengthMap, Map<String,int[]> chrToReadStarts){
		
		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);
		
		PrintWriter pw = null;
		int chrLength;
		int nbins;
		int[] profile;
		int index;
		int[] readStarts;
		String chr;
		int[] N;
		Iterator it = chrToLengthMap.keySet().iterator();
		while (it.hasNext()){
	
			// a. genereate profile		
			chr = it.next().toString();
			// A non-numeric length string throws NumberFormatException and ends the run.
			chrLength = Integer.parseInt(chrToLengthMap.get(chr));
			
			nbins = (chrLength - 1)/_binSize + 1;
			profile = new int[nbins];
			
			readStarts = chrToReadStarts.get(chr);
			if (readStarts == null)
				continue;
			for (int r=0; r<readStarts.length; r++){
				// As in writeProfiles, indices past the last bin are printed rather than counted.
				index = (readStarts[r] + _xsetLength/2 - 1)/_binSize;
				if (index >= nbins)
					System.out.println(nbins + "\t" + index);
				else
					profile[index]++;
			}
			
			// b. write profile and count bins holding 1..10 reads
			N = new int [10];
			try {
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));			
				for (int p=0; p<profile.length; p++){
					
					pw.write(profile[p] + "\n");
					
	for (int n=0; n<N.length; n++)											
		if (profile[p] == (n+1))
			N[n]++;
					
				}
				pw.close();
			} catch (IOException e) {e.printStackTrace();}
			
			System.out.println(chr + "\t" + chrLength + "\t" + readStarts.length + "\t" + (double)_binSize*readStarts.length/chrLength);
			for (int n=1; n<N.length; n++)
				System.out.println(N[n-1] + "\t" + N[n] + "\t" + Math.round((double)n*N[n]/N[n-1]));

		}
		
	}


	/**
	 * Builds a per-base coverage array, then records the maximum coverage in each bin both as a
	 * plain profile and as a BED file with browser and track headers, and finally writes a
	 * cumulative distribution of bin maxima.
	 */
	private void writeMaxCoverageProfiles(Map<String,List<GenomicLocation>> chrToLengthMap, Map<String,int[]> chrToReadStarts){
		
		// a. gereate directories
		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		String outFileNameBED = outDir.getPath().concat(_SEP).concat("CHR.profile.BED");
		System.out.println("Writing profiles in folder: " + outFileName);
		
		// b. open buffers
		PrintWriter pw = null;
		PrintWriter pwb = null;
		
		// c. initilize
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		int[] coverage = new int[_maxCoverage + 1];

		int maxProfileIndex;
		int chrLength;
		int nbins;
		int maxBinCoverage;
		int binStart = 0, binEnd = 0;
		Iterator it = chrToLengthMap.keySet().iterator();

		// d. do work
		while (it.hasNext()){
	
			// i. genereate profile
			chr = it.next().toString();
			System.out.println(">> " + chr);
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			// One int per base, so memory grows with chromosome length, not with read count.
			profile = new int[chrLength];
			
			readStarts = chrToReadStarts.get(chr);
			if (readStarts == null){
				continue;
			}
			for (int r=0; r<readStarts.length; r++){
				// Reads are treated as 1-based starts extended over _xsetLength bases and clipped
				// at the chromosome end: start 1 with xset 200 fills indices 0 to 199.
				maxProfileIndex = Math.min((readStarts[r]-1 + _xsetLength), chrLength-1);
				for (int p=readStarts[r]-1; p<maxProfileIndex; p++){
					profile[p]++;
				}
			}
			
			// ii. sample profile at BINsizeALIGNMENT			
			nbins = (chrLength - 1)/_binSize + 1;
			try {
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));
				pwb = new PrintWriter(new FileWriter(outFileNameBED.replaceAll("CHR", chr)));  
				
				pwb.write(bpl.replaceAll("LENGTH", String.valueOf(chrLength)) + "\n");
				pwb.write(tl + "\n");
				
				for (int binIndex=0; binIndex<nbins; binIndex++){
					maxBinCoverage = 0;
					// Bins are aligned from position 0, and the scan covers [binIndex*binSize,
					// end) with the end clipped near the chromosome end.
					maxProfileIndex = Math.min(((1+binIndex)*_binSize), chrLength-1); // 5' aligned
					for (int profileIndex=binIndex*_binSize; profileIndex<maxProfileIndex; profileIndex++)
						if (profile[profileIndex] > maxBinCoverage)
							maxBinCoverage = profile[profileIndex];
					// This histogram is shared across all chromosomes, so the final distribution
					// is genome-wide.
					coverage[Math.min(maxBinCoverage,_maxCoverage)]++;
					pw.write(maxBinCoverage + "\n");
					binStart = binIndex*_binSize;
					// BED end is the last base of the bin, clipped to the chromosome length for
					// the final partial bin.
					binEnd = Math.min((binIndex+1)*_binSize-1, chrLength);
					pwb.write("chr" + chr + "\t" + binStart + "\t" + binEnd + "\t" + maxBinCoverage + "\n");
				}
				pw.close();
				pwb.close();
			} catch (IOException e) {e.printStackTrace();}
		}
		
		// d. find total number of bins		
		int total = 0;
		for (int i=0; i<=_maxCoverage; i++)
			total += coverage[i];
		
		// iii. assess coverage distribution 
		int cumulativeCoverage = 0;
		try {
			outFileName = outDir.getPath().concat(_SEP).concat("coverage.distribution");
			pw = new PrintWriter(new FileWriter(outFileName));
			// Writes, for each depth i, the fraction of all bins whose maximum coverage is at most
			// i; the last line is 1 when any bin was counted.
			for (int i=0; i<=_maxCoverage; i++){
				cumulativeCoverage += coverage[i];				
				pw.write(i + "\t" + (double)cumulativeCoverage/total + "\n");
			}
			pw.close();
		} catch (IOException e) {e.printStackTrace();}
		
	}

	
	/**
	 * Builds per-base coverage for each chromosome, histograms depths genome-wide (capped at
	 * _maxCoverage), and writes for each depth the number of positions at it and at or above it.
	 */
	private void writeChromosomalCoverage(Map<String,List<GenomicLocation>> chrToLengthMap, Map<String,int[]> chrToReadStarts, int xset){
		
		// a. gereate directories
		File outDir = new File(_readsDirName.concat(_SEP).concat("profile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getPath().concat(_SEP).concat("CHR.profile");
		
		System.out.println("Writing profiles in folder: " + outFileName);
		
		// b. open buffers
		PrintWriter pw = null;
		
		// c. initilize
		String chr = null;
		int[] profile = null;
		int[] readStarts = null;
		int[] chromosomalCoverage = null;
		long[] totalCoverage = new long[_maxCoverage + 1];
		int index = 0;
		
		Map<String, int[]> chrToCromosomalCoverage = new HashMap<String, int[]>();

		int maxProfileIndex;
		int chrLength;
		Iterator it = chrToLengthMap.keySet().iterator();

		// d. do work
		while (it.hasNext()){
	
			// i generate coverage
			chr = it.next().toString();
			readStarts = chrToReadStarts.get(chr);
			if (readStarts == null)
				continue;
			
			System.out.println(">> " + chr);
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			profile = new int[chrLength];
			chromosomalCoverage = new int[_maxCoverage + 1];
			
			for (int r=0; r<readStarts.length; r++){
				maxProfileIndex = Math.min((readStarts[r]-1 + _xsetLength), chrLength-1);
				for (int p=readStarts[r]-1; p<maxProfileIndex; p++){
					profile[p]++;
				}
			}
			
			// ii assess chromosomal coverage distribution
			for (int p=0; p<chrLength; p++){
				// Depths above the cap are pooled into the top slot so the index stays within the
				// arrays.
				index = Math.min(profile[p],_maxCoverage);
				chromosomalCoverage[index]++;
				totalCoverage[index]++;
			}
			chrToCromosomalCoverage.put(chr, chromosomalCoverage);
		}
		
		// e. find total number of positions		
		double total = 0;
		for (int i=0; i<=_maxCoverage; i++)
			total += totalCoverage[i];
		
		// iii. assess coverage distribution 
		try {
			outFileName = outDir.getPath().concat(_SEP).concat("coverage.dat");
			pw = new PrintWriter(new FileWriter(outFileName));

			// premiere
			pw.write("0" + "\t" + totalCoverage[0] + "\t" + total + "\n");
			
			// core: total loses each lower level in turn, leaving the positions covered i or more times
			for (int i=1; i<=_maxCoverage; i++)
				pw.write(i + "\t" + totalCoverage[i] + "\t" + (total -= totalCoverage[i-1]) + "\n");
			
			pw.close();
		} catch (IOException e) {e.printStackTrace();}
	
	}
	
	
	/**
	 * Writes a simulated profile per chromosome in which each bin's count is an independent
	 * Poisson draw whose mean matches the real data's reads per bin.
	 */
	private void writeRandomProfiles(Map<String,List<GenomicLocation>> chrToLengthMap, Map<String,int[]> chrToReadStarts){
		
		File outDir = new File(_readsDirName.concat(_SEP).concat("randomProfile"));
		if (!outDir.exists())
			outDir.mkdirs();
		String outFileName = outDir.getAbsolutePath().concat(_SEP).concat("CHR.profile");
		System.out.println("Writing profiles in folder: " + outFileName);

		// a. open buffers
		PrintWriter pw = null;
		
		// b. initialize
		String chr;
		int chrLength;
		int meanNumberPerBin;
		int totalNumberOfReads;
		Poisson poisson;
		int nbins;
	
		Iterator it = chrToLengthMap.keySet().iterator();		
		while (it.hasNext()){
	
			// c. determine total counts in chromosome
			chr = it.next().toString();
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			nbins = (chrLength - 1)/_binSize + 1;
			
			if (chrToReadStarts.get(chr) == null)
				continue;		
			totalNumberOfReads = chrToReadStarts.get(chr).length;
			// Mean reads per bin rounded to an integer: 1000*5000/2000000 = 2.5 rounds to 3.
			meanNumberPerBin = (int) Math.round((double)_binSize*totalNumberOfReads/chrLength);
			System.out.println(chr + "\t" + chrLength + "\t" + meanNumberPerBin);
			
			// d. draw random number for each bin
			poisson = new Poisson(meanNumberPerBin, RandomEngine.makeDefault());			
			try {
				pw = new PrintWriter(new FileWriter(outFileName.replaceAll("CHR", chr)));			
				// Draws exactly nbins values, so the random file has as many lines as the real
				// profile for the same chromosome.
				for (int bin=0; bin<nbins; bin++)
					pw.write(poisson.nextInt() + "\n");
				pw.close();
			} catch (IOException e) {e.printStackTrace();}
		}
	}

}
