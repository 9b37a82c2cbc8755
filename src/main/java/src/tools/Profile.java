/*
 * Finds low-coverage gaps in per-chromosome pileup files and writes them all to one tab-separated
 * file. For each chromosome in the species' size table, it loads the matching pileup file, plain
 * or gzipped, into an array of coverage by position. It then scans that array for runs below the
 * coverage threshold and keeps runs at least the minimal gap width long. Output goes to
 * gaps[.name].coverage in the output folder, one line per gap giving chromosome, start and end.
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
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import src.utils.Util;

/**
 * 
 * Generates a profile from a pileup file
 * 
 */
public class Profile {

	private static final String _USAGE = "Usage: java -jar .../Profile.jar -i <pilepFilesDir> -o <outputDirName> -s <species: mm9,hg18,> " +
	"-t <threshold: coverage below threshold indicates gap> -g <int minimal gap width> [-n <name> optional, will be added to output name]";
	private static final String _SEP = File.separator;

	private static boolean doProfile = true;
	private static int profileLength = 3001;

	public static void main(String[] args) {
		Profile rcc = new Profile();
		rcc.execute(args);
	}

	private void execute(String[] args) {
		// Eight arguments means at least four option-value pairs; -n is optional.
		if (args.length < 8) {
			System.out.println(_USAGE);
			System.exit(-1);
		}
		String pilepFilesDir = null;
		String outDirName = null;
		int threshold = 0;
		int gapLengthThreshold = 0;
		String name = null;
		String species = null;

		
		for(int i = 0; i < args.length; i++) {                    
			if (args[i].equals("-i"))  		   pilepFilesDir = args[i + 1];
			else if (args[i].equals("-o"))     outDirName = args[i + 1];
			else if (args[i].equals("-g"))     gapLengthThreshold = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-t"))     threshold = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-n"))     name = args[i + 1];
			else if (args[i].equals("-s"))     species = args[i + 1];
		}		
		// Negative values are rejected, while a width of 0 keeps every gap found.
		if (threshold < 0) {
			System.out.println("Wrong threshold: " + threshold);
			System.exit(-1);
		}
		if (gapLengthThreshold < 0) {
			System.out.println("Wrong gapLengthThreshold: " + gapLengthThreshold);
			System.exit(-1);
		}
		
		if (! new File(outDirName).exists())
			new File(outDirName).mkdirs();

		String line = null;
		String[] temp = null;
		String chrSizeFileName = null;
		// Only mm9 and hg18 are accepted, and each maps to its own chromosome size file.
		if (species.equals("mm9"))
			chrSizeFileName = "Q:/projects/SOLEXA/chr_info/mm9.chrom.sizes";
		else if (species.equals("hg18"))
			chrSizeFileName = "/projects/03/genereg/projects/SOLEXA/chr_info/hg18.chrom.sizes";
		else {
			System.out.println("Wrong species: " + species);
			System.exit(-1);
		}
		Map<String, Integer> chrSize = Util.readChromosomeSizes(chrSizeFileName);
		BufferedReader br = null;
		String chr = null;
		int regionStart = 0;
		int regionEnd = 0;
		int chrLength = 0;

		try {
			String outFileName = outDirName.concat(_SEP).concat("gaps"); 
			if (name != null) outFileName = outFileName.concat(".").concat(name);
			outFileName = outFileName.concat(".coverage");
			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));
			String pileupFileName = null;
			int[] pileup = null;
			int count = 0;
			for (Iterator it = chrSize.keySet().iterator(); it.hasNext();) {
				String sizeChr = it.next().toString();
				// Size-table names lose "chr", and MT becomes M, so chrMT is read from a pileup
				// file named M.
				chr = sizeChr.replaceAll("chr", "");
				if (chr.equals("MT")) chr = "M";
				pileupFileName = pilepFilesDir.concat(_SEP).concat(chr);					
				if (new File (pileupFileName).exists())
					br = new BufferedReader(new FileReader(pileupFileName));
				else if (new File (pileupFileName.concat(".gz")).exists()) 
					br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(pileupFileName.concat(".gz")))));
				else {
					System.out.println("\nPile-up file does not exist for chromosome: " + chr);
					continue;
				}
				System.out.println("\nGenerating profile for chr " + chr);
				chrLength = chrSize.get(sizeChr);
				// Positions missing from the pileup keep coverage 0, so they fall inside gaps
				// whenever threshold is above 0.
				pileup = new int[chrLength];
				count = 0;
				while ((line = br.readLine()) != null) {
					count++;
					if (count % 100000 == 0) System.out.print(".");
					temp = line.trim().split("\t");
					if (temp.length < 2) {
						System.out.println("Warning: wrong line format - " + line);
						continue;
					}
					// Pileup positions are 1-based, so the array index is position minus 1. A
					// repeated position keeps the last value read.
					pileup[Integer.parseInt(temp[0])-1] = Integer.parseInt(temp[1]);
				}
				br.close();
				boolean inRegion = false;
				// Output coordinates are 0-based array indices, inclusive at both ends. With
				// threshold 5 and width 3, indices 10 to 14 at coverage 0 followed by 15 at 7
				// close a run of length 5, written as 10 and 14. With threshold 0, no non-negative
				// coverage ever opens a run.
				for (int i = 0; i < pileup.length; i++) {
					if (pileup[i] < threshold) {  // continue region
						if (! inRegion) {
							inRegion = true;
							regionStart = i;
							regionEnd = regionStart;
						} else 
							regionEnd = i;
					}
					else {
						if (inRegion)	{        // reached end of region
							inRegion = false;
							int regionLength = regionEnd - regionStart + 1;
							if (regionLength >= gapLengthThreshold) {
								pw.write(chr + "\t" + regionStart + "\t" + regionEnd + "\n");
							}
						}
					}
				} // for
				// region running up to the end of the chromosome
				if (inRegion && regionEnd - regionStart + 1 >= gapLengthThreshold) {
					// A gap reaching the last position has no covered position after it to close
					// it, so it is written here.
					pw.write(chr + "\t" + regionStart + "\t" + regionEnd + "\n");
				}
			} // for
			pw.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}
	
}
