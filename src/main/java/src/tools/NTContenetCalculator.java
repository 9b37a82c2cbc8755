/*
 * Counts A, C, G, T and all other letters in fixed-size bins along each chromosome's FASTA
 * sequence and writes one tab-separated table per chromosome. The constructor parses flags, and
 * execute validates them, limits the chromosome map to one chromosome when -chr is given, creates
 * the output folder and writes the tables. Each flag takes its value from the next argument.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.io.SeqIOTools;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.MiscIO;

public class NTContenetCalculator {
	private static final String _USAGE = 
			"Usage: ... MFAGenerator.jar -spec <species hg18...> -binSize <size of the bin> [-genome genomeDirName -o outputDirName -chr <chr>]";

	/**
	 * Static, but set by the constructor, which printMFA relies on to build file names.
	 */
	private static String _SEP;

	private int _binSize = 0;
	private String _outputDirName = null;
	private String _genomeDirName = null;
	private String _species = null;
	private String _chr = null;

	/**
	 * The genome folder (default <species>) holds chr<chr>.fa; the output folder defaults to the
	 * working folder.
	 */
	public NTContenetCalculator (String[] args) {
		_SEP = File.separator;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-spec")) {
				_species = args[i+1];
			} else if (args[i].equals("-binSize")) {
				_binSize = Integer.parseInt(args[i+1]);
			} else if (args[i].equals("-genome")) {
				_genomeDirName = args[i+1];
			} else if (args[i].equals("-o")) {
				_outputDirName = args[i+1];
			} else if (args[i].equals("-chr")) {
				// Every "chr" is stripped, so "chr7" and "7" both become "7". The file names built
				// later as chr<chr> then carry one prefix.
				_chr = args[i+1].replaceAll("chr", "");
			}
		}
		if (_genomeDirName == null) _genomeDirName = _species;
		if (_outputDirName == null) _outputDirName = ".";
	}

	public static void main(String[] args) {
		NTContenetCalculator c = new NTContenetCalculator(args);
		System.exit(c.execute());
	}

	public int execute () {
		// Returns -1, which main passes on as the exit status, when no species or a bin size of
		// zero or less is given.
		if (_species == null || _binSize <= 0) {
			System.out.println(_USAGE);
			return -1;
		}
		printInfo();
		Map<String,List<GenomicLocation>> map = GenomicParameters.getChrLength(_species, "\t");
		// Removing keys from keySet removes those entries from the map. A -chr value that is not
		// among the keys leaves the map empty, so nothing is written.
		if (_chr != null) map.keySet().retainAll(Collections.singleton(_chr));
		new File(_outputDirName).mkdirs();
		printMFA(map);
		System.out.println("INFO: finished");
		return 0;
	}

	/**
	 * Writes <outputDir>/chr<chr>.NTcontent: per bin "chr<chr> start end A C G T N" (1-based,
	 * inclusive; N counts any other letter), the last bin ending at the chromosome's end.
	 */
	private void printMFA (Map<String,List<GenomicLocation>> map) {
		for (String chr : map.keySet()) {
			String fileName = _genomeDirName + _SEP + "chr" + chr + ".fa";
			System.out.println("INFO: reading " + fileName);
			try {
				String seq = SeqIOTools.readFastaDNA(MiscIO.br(fileName)).nextSequence().seqString().toUpperCase();
				PrintWriter pw = new PrintWriter(new FileWriter(_outputDirName + _SEP + "chr" + chr + ".NTcontent"));
				pw.write("#chr\tstart\tend\tA\tC\tG\tT\tN\n");
				// For example, a length of 250 with bin 100 gives rows 1-100, 101-200 and 201-250.
				for (int start = 0; start < seq.length(); start += _binSize) {
					int end = Math.min(start + _binSize, seq.length());
					int[] counts = new int[5];
					for (int p = start; p < end; p++) {
						// indexOf returns 0 to 3 for A, C, G and T and -1 otherwise, so N and any
						// other letter go to slot 4. Lowercase bases were already uppercased.
						int nt = "ACGT".indexOf(seq.charAt(p));
						counts[nt < 0 ? 4 : nt]++;
					}
					pw.write("chr" + chr + "\t" + (start + 1) + "\t" + end);
					for (int count : counts) pw.write("\t" + count);
					pw.write("\n");
				}
				pw.close();
			} catch (Exception e) {
				// A chromosome that fails is reported, and the loop continues with the next one.
				e.printStackTrace();
			}
		}
	}

	private void printInfo () {
		System.out.println("INFO: species " + _species + ", bin " + _binSize + ", genome " + _genomeDirName
				+ ", output " + _outputDirName + (_chr == null ? "" : ", chr " + _chr));
	}

}
