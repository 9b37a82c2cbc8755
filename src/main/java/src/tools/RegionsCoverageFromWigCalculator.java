/*
 * Reads a fixedStep wig coverage track (gzip if the name ends in .gz) into a per-chromosome array
 * of absolute values, then reports coverage either for regions from a file or for sliding bins
 * along each chromosome. execute parses the flags, loads chromosome lengths and streams the wig.
 * Each time a block header names a new chromosome, the finished array goes to
 * calculateRegionsCoverage, which writes one row per region or bin through writeRegionCoverage or
 * its verbose variant. Both writers add every visited position to the shared static histogram
 * _covDist, which execute writes to a .covDist file at the end; region chromosomes absent from the
 * wig get zero rows.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

/***
 * This class can be used for getting (normalized) total and maximal coverages for the given regions using a wig file.
 * Wig file should be sorted in the chromosomal order; strand is not considered (the strand of the mapped reads should have been removed)
 * 
 * This class also outputs the distribution of coverage depth to a file with an extension of '.covDist' (coverage distribution). 
 * You can change the limit 'cov' of the distribution by setting a parameter '-covLim'. Default is 1000. 
 * The region coverages higher than the limit will be added to the last bin (covLim*covMul).
 * For getting more detailed distribution of the coverages, set '-covMul' an integer that is larger than 1. 
 * If 'covMul' was a, the width of each bin is 1/a. If covLim*covMul = c, you will get the distribution from the coverage = 0 upto c bins. 
 * 
 * The width of each bin is 1/covMul and the upper-limit (covLim*covMul) will again be added to the last bins.
 */
public class RegionsCoverageFromWigCalculator {
	private static final String _USAGE = "Usage: java -jar .../RegionsCoverageFromWigCalculator.jar -w <wigFileName> -r <regionsFileName> -o <outputDirName> -s <species> [-c <name of the chromosome length file>, if species are also specified, has priority over specified species] [-n <name> optional, will be added to output name] -bin <int> -step <int> [-covLim <int> [1000]] [-covMul <int>[1]] [-v <verbose output [null]]>";
	private static final String _OUT_FORMAT = "OUTPUT FORMAT (non-verbose):\n\t" +
						"Fields 1-3: chr, region start, region end\n\t" +
						"Next field(s): any 'IDs' in the region file\n\t" +
						"Following field: Normalized/average coverage (Total coverage / region length)\n\t" +
						"Last field: Maximal coverage in the region";
	private static final String _SEP = File.separator;
	/**
	 * Placeholder columns (average and max both zero) for regions on a chromosome that has no
	 * pileup; the verbose variant carries seven zero columns matching the verbose row layout.
	 */
	private static final String _DUMMY = "\t0\t0\n";
	private static final String _DUMMY_VERBOSE = "\t0\t0.0\t0\t0.0\t0.0\t0\t0\n";
	/**
	 * Static, so values set by one execute call persist into later calls in the same JVM unless
	 * the flags are given again; the same holds for _covMul and _verbose.
	 */
	private static int _covLim = 1000;
	private static int _covMul = 1; //Coverage will be multiplied by _covMul for calculating _covDist.
	//For the final calculations, coverage value will be divided by _covMul again.
	private static long[] _covDist = null;
	private static boolean _verbose = false;

	
	public static void main(String[] args) {
		String _svnid = "$Id: RegionsCoverageFromWigCalculator.java 125718 2016-12-06 04:23:24Z devuser $";
		System.out.println(_svnid);

		RegionsCoverageFromWigCalculator rcc = new RegionsCoverageFromWigCalculator();
		rcc.execute(args);
	}

	//This main method will return the name of the full path of the output.
	public static String main2(String[] args) {
		String _svnid = "$Id: RegionsCoverageFromWigCalculator.java 125718 2016-12-06 04:23:24Z devuser $";
		System.out.println(_svnid);

		RegionsCoverageFromWigCalculator rcc = new RegionsCoverageFromWigCalculator();
		return rcc.execute(args);
	}


	/**
	 * Returns the path of the .coverage file; it is returned even when an IOException stopped
	 * processing early.
	 */
	private String execute(String[] args) {
		// Fewer than eight tokens cannot hold the four required flag/value pairs, so usage is
		// printed and the process exits.
		if(args.length < 8) {
			System.out.println(_USAGE);
			System.out.println(_OUT_FORMAT);
			System.exit(-1);
		}
		String species = null;
		String chrSizeFileName = null;
		String wigFileName = null;
		String outputDirName=null;
		String regionsFileName=null;
		String name = null;
		int binSize = 0;
		int stepSize = 0;

		// Each flag reads the token after it as its value; tokens that match no flag, including
		// those values, are passed over.
		for(int i=0; i<args.length; i++) {
			if(args[i].equals("-w")) {
				wigFileName = args[i+1];
			} else if(args[i].equals("-o")) {
				outputDirName = args[i+1];
			} else if(args[i].equals("-r")) {
				regionsFileName = args[i+1];
			} else if(args[i].equals("-n")) {
				name = args[i+1];
			} else if(args[i].equals("-s")) {
				species = args[i+1];
			} else if(args[i].equals("-c")) {
				chrSizeFileName = args[i+1];
			} else if(args[i].equals("-bin")) {
				binSize = Integer.parseInt(args[i+1]);
				if(binSize < 1) {
					System.out.println("Wrong bin size: " + binSize);
					System.exit(-1);
				}
			} else if(args[i].equals("-step")) {
				stepSize = Integer.parseInt(args[i+1]);
			} else if(args[i].equals("-covLim")) {
				_covLim = Integer.parseInt(args[i+1]);
			} else if(args[i].equals("-covMul")) {
				_covMul = Integer.parseInt(args[i+1]);
				if(_covMul < 1) {
					System.out.println("Odd value for coverage multiplyer: " + _covMul + ". Set to default (1)");
					_covMul = 1;
				}
			} else if(args[i].equals("-v")) {
				_verbose = true;
			}
		}
		// Out-of-range limits fall back to 1000 before _covDist is sized, since the array length
		// depends on _covLim.
		if(_covLim < 1 || _covLim > 1000000) {
			System.out.println("Strange max coverage value: " + _covLim + " Set to default: 1000");
			_covLim = 1000;
		} 
		_covDist = new long[_covLim*_covMul+1];
		// A regions file takes precedence over bins, and setting binSize to 0 is what makes
		// calculateRegionsCoverage choose region mode.
		if(regionsFileName != null && binSize != 0) {
			System.out.println("Both regionsFileName and bin parameters were entered: bin will be ignored and coverage will be calculated for regions");
			binSize = 0;
		} if(stepSize <= 0 || stepSize >= binSize) {
			stepSize = binSize;
		} if(!new File(outputDirName).exists()) {
			new File(outputDirName).mkdirs();
		}

		String line = null;
		String[] temp = null;

		Map<String, Integer> chrSize = new HashMap<String, Integer>();
		if(chrSizeFileName != null) {
			chrSize = Util.readChromosomeSizes(chrSizeFileName); 
		} else if(species != null) {
			// Each chromosome's length is taken from the end of the first location listed for it.
			Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species);
			if(chrToLengthMap == null) {
				System.out.println("ERROR: use '-c' to give chromosome length file");
				System.exit(-1);
			}
			Iterator it = chrToLengthMap.keySet().iterator();
			while(it.hasNext()) {
				String t = it.next().toString();
				chrSize.put(t, chrToLengthMap.get(t).get(0).getEnd());	
			}
		} else {
			System.out.println("Problem: neither species nor chromosome length file are specified");
			System.exit(-1);
		}

		Set<String> chrInRegions = null;
		Map<String, GenomicLocation[]> regions = null;
		if(regionsFileName != null) {
			regions = Util.readChrStartEndFile(regionsFileName);
			chrInRegions = regions.keySet();
			System.out.println(chrInRegions.size());
		} else if(binSize > 0) {
			System.out.println("Genome wide coverage: bin=" + binSize + " step=" + stepSize);
			chrInRegions = chrSize.keySet();
		}

		String chr = null;
		String chrc = null;
		int chrLength = 0;
		double[] pileup = null;
		int startOfTheBlock = 0;
		// Starting at -1 converts the 1-based wig start to a 0-based array index: with start=100
		// and step=1, the first value lands in pileup[99].
		int offset = -1; // offset will be automatically increased following the pileup lines of the block.
		Set<String> doneChr = new TreeSet<String>();
		int step = 1;
		int end = 0;

		String outFileName = outputDirName.concat(File.separator); 
		outFileName = regionsFileName != null ? outFileName.concat(new File(regionsFileName).getName()) : outFileName.concat("genomeProfile.bin").concat(String.valueOf(binSize)).concat(".step").concat(String.valueOf(stepSize));
		if(name != null) {
			outFileName = outFileName.concat(".").concat(name);
		}
		boolean okChromosome=true;
		String skippedChr = "";
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(outFileName.concat(".coverage")));

			BufferedReader br = null;
			if(wigFileName.endsWith(".gz")) {
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(wigFileName))));
			} else {
				br = new BufferedReader(new FileReader(wigFileName));
			}
			
			/** Example of wig
			fixedStep  chrom=chr1  start=4770000  step=1
			-5.01
			-5.02
			...
			fixedStep  chrom=chr1  start=5220000  step=1
			-5.08
			...
			 */

			while((line = br.readLine()) != null) {
				// Header tokens are read by position after splitting on single spaces: index 1
				// holds chrom=, 2 start= and 3 step=.
				if(line.startsWith("fix")) { //new wig block starts!
					temp = line.trim().split(" ");
					// Names are normalised by dropping "chr" and mapping "MT" to "M", so "chrMT"
					// and "chrM" both become "M" and match region keys stored without the prefix.
					chrc = temp[1].split("=")[1].replaceAll("chr", "").replaceAll("MT", "M");
					// A header for a different chromosome re-enables processing, so a skip
					// decision only lasts while blocks of the same chromosome keep coming.
					if(!chrc.equals(chr)) {
						okChromosome = true;
					}
					if(chrInRegions.contains(chrc)) {
						if(chrSize.get(chrc) == null) {
							System.out.println("No length information for chr: " + chrc + ". Analysis is skipped.");
							okChromosome = false;
							continue;
						}
						okChromosome = true;

						if(chr == null) {
							chr = chrc;
							chrLength = chrSize.get(chr);
							System.out.println("Profiling chr " + chr + " (" + chrLength + ")");
							pileup = new double[chrLength+1];
							doneChr.add(chr);

						} else if(!chr.equals(chrc)) {
							chrLength = chrSize.get(chr);
							this.calculateRegionsCoverage(pw, chr, chrLength, pileup, regions, binSize, stepSize);
							pw.flush();
							chr = chrc;
							chrLength = chrSize.get(chr);
							System.out.println("Profiling chr " + chr + " (" + chrLength + ")");
							pileup = new double[chrLength+1];
							doneChr.add(chr);
						}
						startOfTheBlock = Integer.valueOf(temp[2].split("=")[1]);
						if(startOfTheBlock < 1) startOfTheBlock = 1;
						step = Integer.valueOf(temp[3].split("=")[1]);
						offset = -1; // offset will be automatically increased following the pileup lines of the block.
					} else {
						// The message is printed only for the first block of each run of skipped
						// blocks on the same chromosome.
						if(okChromosome && !skippedChr.equals(chrc)) {
							System.out.println("Skipping analysis on chr " + chrc + " because this chr was not included in the region file");
						}
						skippedChr = chrc;
						okChromosome = false;
					}
					continue;
				} else if(line.startsWith("track") || !okChromosome) {
					continue;
				}
				// Each data line fills step positions, clamped to the chromosome length; with
				// start=100, step=5 and offset=4, the line covers indices 104..108.
				end = Math.min(startOfTheBlock + offset + step, chrLength);
				for(int i=startOfTheBlock+offset; i<end; i++) {
					// Blank lines write nothing but still advance offset, leaving those positions
					// at zero.
					if(!line.trim().equals("")) {
						pileup[i] = Math.abs(Double.valueOf(line.trim()).doubleValue());
					}
				}
				offset+=step; 
			} 

			br.close();
			if(chr != null) doneChr.add(chr);
			// The last chromosome read is never followed by a new header, so it is finalised here.
			this.calculateRegionsCoverage(pw, chr, chrLength, pileup, regions, binSize, stepSize);
			if(regions != null) {
				Set<String> todoChr = regions.keySet();
				// Removing through the key-set view also deletes the done chromosomes from
				// regions, so the remaining entries are exactly the chromosomes that still need
				// zero rows.
				todoChr.removeAll(doneChr);
				System.out.println("For regions on " + todoChr.size() + " chromosomes with NO coverage, output zeros.");
				Iterator it = todoChr.iterator();
				while(it.hasNext()) {
					chr = it.next().toString();
					if(chrSize.get(chr) == null) {
						System.out.println("No length information for chr: " + chr + ". Analysis is skipped.");
						continue;
					}
					chrLength = chrSize.get(chr);
					// A null pileup makes calculateRegionsCoverage write placeholder zero rows for
					// every region.
					this.calculateRegionsCoverage(pw, chr, chrLength, null, regions, binSize, stepSize);
				}
			}

			pw.flush();
	
			pw = new PrintWriter(new FileWriter(outFileName.concat(".covDist")));
			long tot = 0;
			// Each row holds the coverage value (bin index divided by _covMul), its position count
			// and the running total; with _covMul=2, bin 7 is printed as 3.5.
			for(int i=0; i<=_covLim*_covMul; i++) {
				tot += _covDist[i];
				pw.write((float)i/_covMul + "\t" + _covDist[i] + "\t" + tot + "\n");
			}
			pw.close();
		} catch(IOException e) {
			System.out.println(line);
			e.printStackTrace();
		}
		return outFileName.concat(".coverage");
	}




	/**
	 * Region mode is chosen when binSize is below 1; otherwise windows of binSize positions start
	 * at index 0 and advance by stepSize while the window end stays below chrLength, so a trailing
	 * partial window is not written. E.g. chrLength 1000, bin 300, step 100 gives windows 0-299 up
	 * to 700-999.
	 */
	private void calculateRegionsCoverage(PrintWriter pw, String chr, int chrLength, double[] pileup, Map<String, GenomicLocation[]> regions, int binSize, int stepSize) {
		if(binSize < 1) {
			GenomicLocation[] locs = regions.get(chr);
			// Chromosomes without regions produce no output.
			if(locs == null) return;
			System.out.println("Output coverages for " + locs.length + " regions on chr" + chr);
			int regionStart = 0;
			int regionEnd = 0;
			GenomicLocation loc = null;

			if(_verbose) {
				if(pileup == null) {
					System.out.println("Pile-up file does not exist for chromosome: " + chr);
					for(int l=0; l<locs.length; l++) {
						loc = locs[l];
						pw.write("chr" + loc.toString() + _DUMMY_VERBOSE);
					}
					pw.flush();
					return;
				}
				for(int l=0; l<locs.length; l++) {
					loc = locs[l];
					// Region coordinates are treated as 1-based and clamped to the chromosome,
					// then shifted to array indices; a region 100-200 reads pileup[99..199], 101
					// positions, while the row keeps the original coordinates.
					regionStart = Math.max(1, loc.getStart())-1 ;
					regionEnd = Math.min(loc.getEnd(), chrLength)-1 ;
					writeRegionCoverageVerbose(pw, pileup, loc.toString(), regionStart, regionEnd);
				}
			} else {
				if(pileup == null) {
					System.out.println("Pile-up file does not exist for chromosome: " + chr);
					for(int l=0; l<locs.length; l++) {
						loc = locs[l];
						pw.write("chr" + loc.toString() + _DUMMY);
					}
					pw.flush();
					return;
				}
				for(int l=0; l<locs.length; l++) {
					loc = locs[l];
					regionStart = Math.max(1, loc.getStart())-1 ;
					regionEnd = Math.min(loc.getEnd(), chrLength)-1 ;
					writeRegionCoverage(pw, pileup, loc.toString(), regionStart, regionEnd);
				}
			}
			return;
		} 
		
		int regionStart = 0;
		int regionEnd = regionStart+binSize-1;
		// Without a pileup each window gets a placeholder row using the same window stepping as
		// the computed rows.
		if(pileup == null) {
			System.out.println(" Pileup does NOT exist for chromosome " + chr);
			if(_verbose) {
				while(regionEnd < chrLength) {
					pw.write("chr"+ chr + "\t" + regionStart + "\t" + regionEnd + _DUMMY_VERBOSE + "\n");
					regionStart = regionStart + stepSize;
					regionEnd = regionStart+binSize-1;
				}
			} else {
				while(regionEnd < chrLength) {
					pw.write("chr"+ chr + "\t" + regionStart + "\t" + regionEnd + _DUMMY + "\n");
					regionStart = regionStart + stepSize;
					regionEnd = regionStart+binSize-1;
				}
			}
			return;
		}

		if(_verbose) {
			while(regionEnd < chrLength) {
				// Bin rows are labelled with the 0-based array indices of the window, not 1-based
				// positions.
				writeRegionCoverageVerbose(pw, pileup, chr.concat("\t").concat(String.valueOf(regionStart)).concat("\t").concat(String.valueOf(regionEnd)), regionStart, regionEnd);
				regionStart = regionStart + stepSize;
				regionEnd = regionStart+binSize-1;
			}
		} else {
			while(regionEnd < chrLength) {
				writeRegionCoverage(pw, pileup, chr.concat("\t").concat(String.valueOf(regionStart)).concat("\t").concat(String.valueOf(regionEnd)), regionStart, regionEnd);
				regionStart = regionStart + stepSize;
				regionEnd = regionStart+binSize-1;
			}
		}

	}










	/**
	 * Writes the average (total divided by region length) and maximum coverage for one index range
	 * of the pileup; a range with length below 1 is only reported on the console and yields no
	 * row.
	 */
	private void writeRegionCoverage(PrintWriter pw, double[] pileup, String loc, int regionStart, int regionEnd) {
		double coverage;
		double totalCoverage = 0;
		double maxCoverage = 0;
		int regionLength = regionEnd-regionStart+1;

		StringBuffer out = new StringBuffer("chr");
		out.append(loc);

		if(regionLength < 1) {
			System.out.println("Region has zero (or negative)length: " + regionLength + "(" + regionStart + " ~ " + regionEnd + ") ; " + out.toString());
			return;
		}
		for(int r=regionStart; r<=regionEnd; r++) {
			coverage = pileup[r];
			// Values below _covLim go to the rounded bin coverage*_covMul+0.5, so with _covMul=2 a
			// coverage of 3.3 gives 7.1 and lands in bin 7; anything at or above the limit goes to
			// the last bin.
			if(coverage < _covLim) {
				_covDist[(int)(coverage*_covMul+0.5)]++;
			} else {
				_covDist[_covLim*_covMul]++;
			}
			totalCoverage += coverage;
			if(coverage > maxCoverage) maxCoverage = coverage;
		}
		out.append("\t").append(totalCoverage/regionLength);
		out.append("\t").append(maxCoverage);
		out.append("\n"); 
		pw.write(out.toString());
	}








	/**
	 * Writes min, mean, max, the 5th, 50th and 95th percentile and the mean over covered positions
	 * for one index range, updating _covDist the same way as writeRegionCoverage.
	 */
	private void writeRegionCoverageVerbose(PrintWriter pw, double[] pileup, String loc, int regionStart, int regionEnd) {
		double coverage;
		double coveredLength = 0;
		double totalCoverage = 0;
		double maxCoverage = 0;
		// Starts above any value so the first position always replaces it; regionLength is at
		// least 1 past the guard, so the sentinel is never written.
		double minCoverage = Double.MAX_VALUE;
		int regionLength = regionEnd-regionStart+1;
		StringBuffer out = new StringBuffer("chr");
		out.append(loc);
		if(regionLength < 1) {
			System.out.println("Region has zero (or negative)length: " + regionLength + "(" + regionStart + " ~ " + regionEnd + ") ; " + out.toString());
			return;
		}
		// A copy of the region's values is kept so it can be sorted for percentiles without
		// disturbing the pileup.
		double[] regionProfile = new double[regionLength];
		for(int r=regionStart; r<=regionEnd; r++) {
			coverage = pileup[r];
			if(coverage < _covLim) {
				_covDist[(int)(coverage*_covMul+0.5)]++;
			} else {
				_covDist[_covLim*_covMul]++;
			}
			totalCoverage += coverage;
			regionProfile[r-regionStart] = coverage;
			if(coverage > maxCoverage) {
				maxCoverage = coverage;
			} 
			if(coverage < minCoverage) {
				minCoverage = coverage;
			}
			coveredLength += coverage > 0 ? 1 : 0;
		}
		double meanCoverage = totalCoverage/regionLength;
		// Averages only over positions with coverage above zero: values 0, 2, 0, 4 give 6 / 2 = 3,
		// while the plain mean is 1.5.
		double fracCoverage = coveredLength > 0 ? totalCoverage/coveredLength : 0;
		Arrays.sort(regionProfile);
		// Percentile index is the rounded rank minus one, floored at 0; for 20 positions this
		// gives indices 0, 9 and 18.
		int per5 = Math.max(0, (int)(regionLength*0.05 + 0.5)-1);
		int per50 = Math.max(0, (int)(regionLength*0.50 + 0.5)-1);
		int per95 = Math.max(0, (int)(regionLength*0.95 + 0.5)-1);
		out.append("\t").append(minCoverage);
		out.append("\t").append(meanCoverage);
		out.append("\t").append(maxCoverage);
		out.append("\t").append(regionProfile[per5]);
		out.append("\t").append(regionProfile[per50]);
		out.append("\t").append(regionProfile[per95]);
		out.append("\t").append(fracCoverage);
		out.append("\n");
		pw.write(out.toString());
	}

}
