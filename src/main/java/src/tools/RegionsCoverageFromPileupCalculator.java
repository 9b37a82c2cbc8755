/*
 * Computes read-depth statistics from per-chromosome pileup files, either for regions listed in a
 * chromosome/start/end file or for sliding windows along every chromosome in a size file. execute
 * parses the command-line flags and reads the chromosome sizes first, and each size fixes the
 * length of the depth array built for that chromosome. Each pileup file fills that array, and then
 * the regions or windows are summed into rows of one tab-separated output file. Regions take
 * precedence over windows when both are given.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.Util;

public class RegionsCoverageFromPileupCalculator {
	private static final String _USAGE = "Usage: java -jar .../RegionsCoverageFromPileupCalculator.jar" +
            " -i <pilepFilesDir> -r <regionsFileName> -o <outputDirName> -s <chromosome size file> [-n <name> optional, will be added to output name]" +
            " -bin <int > 0>";

	private static final String _SEP = File.separator;

	public static void main(String[] args) {
		RegionsCoverageFromPileupCalculator rcc = new RegionsCoverageFromPileupCalculator();
        rcc.execute(args);
	}

	private void execute(String[] args) {
		// At least eight arguments, four flag/value pairs, are required; each flag takes the
		// argument right after it as its value, so flags may come in any order.
		if (args.length < 8) {
            System.out.println(_USAGE);
            System.exit(-1);
        }

    	String chrSizeFileName = null;
    	String pilepFilesDir = null;
    	String outputDirName = null;
    	String regionsFileName = null;
    	String name = null;
    	int binSize = 0;
    	int stepSize = 0;

		for (int i=0;i<args.length;i++) {
			if (args[i].equals("-i")) pilepFilesDir = args[i+1];
			else if (args[i].equals("-o")) outputDirName = args[i+1];
			else if (args[i].equals("-r")) regionsFileName = args[i+1];
			else if (args[i].equals("-n")) name = args[i+1];
			else if (args[i].equals("-s")) chrSizeFileName = args[i+1];
			else if (args[i].equals("-bin")) binSize = Integer.parseInt(args[i+1]);
			else if (args[i].equals("-step")) stepSize = Integer.parseInt(args[i+1]);
		}

		if (regionsFileName != null && binSize != 0) {
			System.out.println("Both regionsFileName and bin parameters were entered: bin will be ignored and coverage will be calculated for regions");
		}

		// A missing, non-positive or too large step falls back to the bin size, giving adjacent
		// non-overlapping windows; e.g. -bin 100 -step 150 becomes step 100.
		if (stepSize <= 0 || stepSize >= binSize) {
			stepSize=binSize;
		}
		
		if (!new File(outputDirName).exists()) new File(outputDirName).mkdirs();

		String line=null;
		String[] temp = null;

		Map<String, Integer> chrSize = Util.readChromosomeSizes(chrSizeFileName);
    	Map<String, GenomicLocation[]> regions = null;

    	if (regionsFileName != null) regions = Util.readChrStartEndFile(regionsFileName);
		
    	BufferedReader br=null;

    	String chr = null;
		GenomicLocation[] locs = null;
		GenomicLocation loc = null;
		int locationIndex=0;
		int count = 0;
    	int maxCoverage = 0;
    	
		int coverage = 0;
		double nCount = 0.0;
        double fracCoverage = 0;
        double aCount = 0.0;
        int chrLength = 0;
        int strand = 0;
        boolean pileupExists=true;

		try {
            // The name is the regions file's base name or genomeProfile.bin<bin>.step<step>, then
            // an optional .<name>, then .coverage; e.g. bin 100, step 50 and name s1 give
            // genomeProfile.bin100.step50.s1.coverage.
            String outFileName = outputDirName.concat(File.separator);
            outFileName = regionsFileName != null? outFileName.concat(new File(regionsFileName).getName()) :
                outFileName.concat("genomeProfile.bin").concat(String.valueOf(binSize)).concat(".step").concat(String.valueOf(stepSize));
            if (name != null) outFileName = outFileName.concat(".").concat(name);
			outFileName = outFileName.concat(".coverage");

			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));

			String pileupFileName = null;
			int[] pileup=null;
			int chrLocation = 0;

			if (regions != null) {
				for (Iterator it=regions.keySet().iterator();it.hasNext();) {
					// A leading "chr" is stripped before the size lookup, and the same stripped
					// name is used for the pileup file and to fetch the region list.
					chr = it.next().toString().replaceAll("chr", "");
					if (chrSize.get(chr) == null) {
						System.out.println("*** Unknown chromosome " + chr);
						continue;
					}
					else chrLength=chrSize.get(chr);
					// A fresh zero-filled array per chromosome means positions absent from the
					// pileup file count as zero depth.
					pileup = new int[chrLength];

					pileupFileName = pilepFilesDir.concat(File.separator).concat(chr);
					if ((locs = regions.get(chr)) == null) continue;

		    		System.out.println("chr: " + chr + "  " + locs.length + " regions");


					// Pileup files are looked up as <dir>/<chr> first, then as <dir>/chr<chr>.
					if (!new File(pileupFileName).exists()) pileupFileName = pilepFilesDir.concat(File.separator).concat("chr").concat(chr);
                    if (!new File(pileupFileName).exists()) {
                        System.out.println("Pile-up file does not exist for chromosome: " + chr);
                        // Regions of a chromosome without a pileup still get a row with all
                        // statistics zero, so each region of that chromosome appears in the
                        // output.
                        for (int l=0;l<locs.length;l++) {
        					loc=locs[l];
        					pw.write("chr" +loc.toString() + "\t0\t0.0\t0\t0.0\t0.0\n");
                        }
                        continue; // next chromosome
                    }

					br = new BufferedReader(new FileReader(pileupFileName));

					while ((line = br.readLine()) != null) {
						temp = line.trim().split("\t");
						
						if (temp.length < 2) {
							System.out.println("Warning: wrong line format - " + line);
							continue;
						}
						
						// Each line holds a 1-based position and its depth; positions past the
						// chromosome length are dropped, and the depth is stored at index
						// position-1.
						chrLocation = Integer.parseInt(temp[0]);
						if (chrLocation>chrLength) continue;

						pileup[chrLocation-1] = Integer.parseInt(temp[1]);
					}
					br.close();
	
					for (int l=0;l<locs.length;l++) {
						loc=locs[l];
						
						// converting to pile-up indeces used for coverage array
						int regionStart = Math.max(1, loc.getStart())-1;
						// Start is clamped to 1 and end to the chromosome length before both
						// become 0-based inclusive indices; region 10..12 maps to indices 9..11.
						int regionEnd   = Math.min(loc.getEnd(), chrLength)-1;
	
						count = 0;
				    	maxCoverage = 0;
						fracCoverage = 0;
	
						for (int r=regionStart;r<=regionEnd;r++) {
							coverage = pileup[r];
							
							count += coverage;
							if (coverage > maxCoverage) maxCoverage = coverage;
							fracCoverage+= (coverage>0 ? 1 : 0);
						}
	
						// Example: depths 2, 0, 4 over indices 9..11 give count 6, mean 2.0, max
						// 4, two covered positions, mean over covered positions 3.0 and covered
						// fraction 2/3. fracCoverage holds the covered-position count until it is
						// divided, so aCount must be computed first; with no covered position
						// aCount is 0/0.0, which is NaN.
						nCount = ((double)(count))/(regionEnd-regionStart+1);
						aCount = count/(fracCoverage);
						fracCoverage /= regionEnd-regionStart+1;
	
						// Row layout: "chr" plus the region's own text, then total depth, mean
						// depth, max depth, covered fraction and mean depth over covered
						// positions.
						pw.write("chr" +loc.toString() + "\t" + count + "\t" + (float)nCount + "\t" + maxCoverage + "\t" + (float)fracCoverage + "\t" + (float)aCount + "\n");
					}
				}
			} else {
                // whole genome
                System.out.println("Genome wide coverage: bin=" + binSize + " step=" + stepSize);
				// Whole-genome mode needs a positive bin, so running without -r and without -bin
				// stops here.
				if (binSize < 1) {
					System.out.println("Wrong bin size: " + binSize);
					System.exit(-1);
				}
				
				for (Iterator it=chrSize.keySet().iterator();it.hasNext();) {
					// Unlike region mode, the chromosome name is used exactly as it appears in the
					// size file.
					chr = it.next().toString();
					System.out.println(chr);
					chrLength=chrSize.get(chr);
					pileup = new int[chrLength];

					pileupFileName = pilepFilesDir.concat(File.separator).concat(chr);
					if (!new File(pileupFileName).exists()) pileupFileName = pilepFilesDir.concat(File.separator).concat("chr").concat(chr);
					if (!new File(pileupFileName).exists()) {
                        System.out.println(pileupFileName + " does NOT exist");
                        continue;
                    }
		    		System.out.println("chr: " + chr + "  " + (chrLength/binSize) + " bins");

					br = new BufferedReader(new FileReader(pileupFileName));

					while ((line = br.readLine()) != null) {
						temp = line.trim().split("\t");
						
						if (temp.length < 2) {
							System.out.println("Warning: wrong line format - " + line);
							continue;
						}
						
						chrLocation = Integer.parseInt(temp[0]);
						if (chrLocation>chrLength) continue;

						pileup[chrLocation-1] = Integer.parseInt(temp[1]);
					}
					br.close();
					
					int regionStart = 0;
					int regionEnd = regionStart + binSize;
					
					System.out.println("starting");

					// a trailing partial bin at the chromosome end is not written
					while (regionEnd <= chrLength) {
						count = 0;
				    	maxCoverage = 0;
						fracCoverage = 0;

						// Windows are half-open, covering indices regionStart to regionEnd-1, so
						// the printed start is 0-based and the printed end is exclusive.
						for (int r=regionStart;r<regionEnd;r++) {
							coverage = pileup[r];
							
							count += coverage;
							if (coverage > maxCoverage) maxCoverage = coverage;
							fracCoverage+= (coverage>0 ? 1 : 0);
						}

						nCount = ((double)(count))/binSize;
						aCount = count/(fracCoverage);
						fracCoverage /= binSize;

						// Window rows carry the chromosome, start and end, then the same five
						// statistics as region rows; each divides by binSize, which is the window
						// length here.
						pw.write("chr" +chr + "\t" + regionStart + "\t" + regionEnd + "\t" + count + "\t" + (float)nCount + "\t" + maxCoverage + "\t" + (float)fracCoverage + "\t" + (float)aCount + "\n");

						// With chrLength 250, bin 100 and step 50, the bins written are 0-100, 50-150,
						// 100-200 and 150-250.
						regionStart += stepSize;
						regionEnd = regionStart + binSize;
					}
					// The rows of each finished chromosome are flushed before the next pileup file
					// is read.
					pw.flush();
				}
			}
			pw.close();
		}
		catch (IOException e) {
			// Printing the current chromosome and the last line read shows where reading or
			// writing stopped.
			System.out.println(chr + "\t" + line);
			e.printStackTrace();
		}

	}
}
