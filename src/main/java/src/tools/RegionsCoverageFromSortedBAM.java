/*
 * Computes the same depth statistics as the pileup-based calculator and writes one tab-separated
 * coverage file, but walks the chromosome size table in a single loop. Within that loop it
 * decides, for each chromosome, between fixed bins and regions. The chromosome's size fixes the
 * depth array, and the pileup file fills it when present. Then either consecutive inclusive bins
 * or the regions from the chromosome/start/end file are summarised. Regions take precedence over
 * bins when both are given.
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

public class RegionsCoverageFromSortedBAM {
	private static final String _USAGE = "Usage: java -jar .../RegionsCoverageFromPileupCalculator.jar" +
            " -i <pilepFilesDir> -r <regionsFileName> -o <outputDirName> -s <chromosome size file> [-n <name> optional, will be added to output name]" +
            " -bin <int > 0>";

	private static final String _SEP = File.separator;

	private static final String _SAMVIEW = "/home/appuser/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools view ";

	public static void main(String[] args) {
		RegionsCoverageFromSortedBAM rcc = new RegionsCoverageFromSortedBAM();
        rcc.execute(args);
	}

	private void execute(String[] args) {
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

		// Each flag takes the argument after it as its value; there is no -step here, so bins are
		// always adjacent and never overlap.
		for (int i=0;i<args.length;i++) {
			if (args[i].equals("-i")) pilepFilesDir = args[i+1];
			else if (args[i].equals("-o")) outputDirName = args[i+1];
			else if (args[i].equals("-r")) regionsFileName = args[i+1];
			else if (args[i].equals("-n")) name = args[i+1];
			else if (args[i].equals("-s")) chrSizeFileName = args[i+1];
			else if (args[i].equals("-bin")) binSize = Integer.parseInt(args[i+1]);
		}

		if (regionsFileName != null && binSize != 0) {
			System.out.println("Both regionsFileName and bin parameters were entered: bin will be ignored and coverage will be calculated for regions");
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
			String outFileName = outputDirName.concat(File.separator);
			// The name is the regions file's base name or genomeProfile.bin<bin>, then an optional
			// .<name>, then .coverage.
			outFileName = regionsFileName != null? outFileName.concat(new File(regionsFileName).getName()) :
                outFileName.concat("genomeProfile.bin").concat(String.valueOf(binSize));
			if (name != null) outFileName = outFileName.concat(".").concat(name);
			outFileName = outFileName.concat(".coverage");

			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));

			String pileupFileName = null;
			int[] pileup=null;

			for (Iterator it=chrSize.keySet().iterator();it.hasNext();) {
				// A leading "chr" is stripped from the size-table key before the size lookup and
				// before the later pileup and region lookups.
				chr = it.next().toString().replaceAll("chr", "");
				chrLength=chrSize.get(chr);
				
				// The chromosome "MT" is renamed "M" after its size lookup, and that name is used
				// for the pileup file and the output rows.
				if (chr.equals("MT")) chr="M";

				pileup = new int[chrLength];

				pileupFileName = pilepFilesDir.concat(File.separator).concat(chr);
				if (!new File(pileupFileName).exists()) pileupFileName = pilepFilesDir.concat(File.separator).concat("chr").concat(chr);
				// The pileup is looked up as <dir>/<chr>, then as <dir>/chr<chr>; pileupExists
				// carries the result into both output modes.
				if (!new File(pileupFileName).exists()) {
					System.out.println("Pile-up file does not exist for chromosome: " + chr);
					pileupExists=false;
				}
				else pileupExists=true;

				if (pileupExists) {
					br = new BufferedReader(new FileReader(pileupFileName));

					while ((line = br.readLine()) != null) {
						temp = line.trim().split("\t");
						
						if (temp.length < 2) {
							System.out.println("Warning: wrong line format - " + line);
							continue;
						}

						// Each line is a 1-based position and its depth, stored at index
						// position-1.
						pileup[Integer.parseInt(temp[0])-1] = Integer.parseInt(temp[1]);
					}
				}

				if (regions == null) {
					// Bin mode needs a positive bin and exits otherwise. When no pileup was found
					// the array stays zero, so bins are still written with zero depth and NaN in
					// the last column.
					if (binSize < 1) {
						System.out.println("Wrong bin size: " + binSize);
						System.exit(-1);
					}
		    		System.out.println("chr: " + chr + "  " + (chrLength/binSize) + " bins");

		    		// Each bin covers regionStart..regionEnd inclusive, and the next bin starts
		    		// one past it. With bin 100 the bins are 0..99, then 100..199.
		    		int regionStart = 0;
					int regionEnd = regionStart + binSize - 1;

					// The loop stops before a bin that would pass the chromosome end, so no
					// trailing partial bin is written; length 250 with bin 100 gives bins 0..99
					// and 100..199.
					while (regionEnd < chrLength) {
						count = 0;
				    	maxCoverage = 0;
						fracCoverage = 0;

						for (int r=regionStart;r<=regionEnd;r++) {
							coverage = pileup[r];
							
							count += coverage;
							if (coverage > maxCoverage) maxCoverage = coverage;
							fracCoverage+= (coverage>0 ? 1 : 0);
						}

						nCount = ((double)(count))/binSize;
						aCount = count/(fracCoverage);
						fracCoverage /= binSize;

						// Printed start and end are 0-based and inclusive, unlike the half-open
						// windows of the pileup calculator.
						pw.write("chr" +chr + "\t" + regionStart + "\t" + regionEnd + "\t" + count + "\t" + (float)nCount + "\t" + maxCoverage + "\t" + (float)fracCoverage + "\t" + (float)aCount + "\n");

						regionStart = regionEnd+1;
						regionEnd   = regionStart + binSize - 1;
					}
				}
				else {
					// A chromosome with no regions writes no rows in region mode.
					if ((locs = regions.get(chr)) != null) {
			    		System.out.println("chr: " + chr + "  " + locs.length + " regions");
			
						for (int l=0;l<locs.length;l++) {
							loc=locs[l];
							System.out.println("chr" +loc.toString());
							
							if (pileupExists) {
								// converting to pile-up indeces used for coverage array
								int regionStart = Math.max(1, loc.getStart())-1;
								// Start is clamped to 1 and end to the chromosome length, then
								// both shift to 0-based inclusive indices.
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
			
								nCount = ((double)(count))/(regionEnd-regionStart+1);
								// fracCoverage still counts covered positions here and is divided
								// on the next line; a region with no covered position gives aCount
								// 0/0.0, which is NaN.
								aCount = count/(fracCoverage);
								fracCoverage /= regionEnd-regionStart+1;
			
								pw.write("chr" +loc.toString() + "\t" + count + "\t" + (float)nCount + "\t" + maxCoverage + "\t" + (float)fracCoverage + "\t" + (float)aCount + "\n");
							}
							else {
								// Without a pileup, each region still gets a row with all
								// statistics zero.
								pw.write("chr" +loc.toString() + "\t0\t0.0\t0\t0.0\t0.0\n");
								System.out.println("chr" +loc.toString());
							}
						}
					}
				}
				// The reader is closed after the chromosome's rows are written.
				if (br != null) br.close();
			}
			pw.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

	}
}
