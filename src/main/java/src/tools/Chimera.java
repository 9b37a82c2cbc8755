/*
 * Compares the two halves of the sequence on each tab-separated input line and writes one report
 * line per input line. The constructor parses options into static fields that main then reads, so
 * it must be constructed first. Each line's fifth column is split at half its length and the same
 * 1-based window of both halves is compared by edit distance.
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
import java.util.zip.GZIPInputStream;

import src.utils.SequenceUtils;

public class Chimera {

	private static final String _USAGE = "-seqFileName <name of the seq file [could gzipped]> [-bStart <int> -bEnd <int>] [-reportFileName <full name of the report file>]";
	private static String _seqFileName = null;
	private static String _reportFileName = null;
	private static int _bStart = -1;
	private static int _bEnd = -1;

	public Chimera(String[] args) {
		if (!Arrays.asList(args).contains("-seqFileName")) {
			System.out.println(_USAGE);
			System.exit(1);
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-seqFileName")) {
				_seqFileName = args[i + 1];
				continue;
			} else if (args[i].equals("-reportFileName")) {
				_reportFileName = args[i + 1];
				continue;
			} else if (args[i].equals("-bStart")) {
				_bStart = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-bEnd")) {
				_bEnd = Integer.parseInt(args[i + 1]);
				continue;
			}
		}
		File seqFile = new File(_seqFileName);
		if (!seqFile.canRead()) {
			throw new IllegalArgumentException();
		}
		System.out.println("Analysing: ".concat(_seqFileName));
		if (_bStart == -1) {
			_bStart = 1;
		}
		System.out.println("Testing positions: ".concat(String.valueOf(_bStart)).concat(" - ").concat(String.valueOf(_bEnd)));
	}

	public static void main(String[] args) {
		Chimera c = new Chimera(args);

		try {
			BufferedReader br;
			if (_seqFileName.endsWith(".gz")) {
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(_seqFileName))));
			} else {
				br = new BufferedReader(new FileReader(_seqFileName));
			}

			PrintWriter pw;
			if (_reportFileName == null) {
				// Without -reportFileName the report goes next to the input with .report appended.
				pw = new PrintWriter(new FileWriter(_seqFileName.concat(".report")));
			} else {
				pw = new PrintWriter(new FileWriter(_reportFileName));

			}
			String line = null;
			String seq = null;
			String seq1 = null;
			String seq2 = null;
			int seql = 0;
			int gd = 0;
			int d = 0;
			int testLength = 0;
			double pr = 0;
			while ((line = br.readLine()) != null) {
				seq = line.split("\t")[4];
				seql = seq.length() / 2;
				// _bEnd is static, so when it was not given it is fixed from the first line's half
				// length and reused for every later line.
				if (_bEnd == -1) {
					_bEnd = seql;
				}
				testLength = _bEnd - _bStart + 1;
				seq1 = seq.substring(_bStart - 1, _bEnd);
				// Example: a 72-base sequence gives seql 36; with window 1-36, seq1 is bases 1-36
				// and seq2 bases 37-72.
				seq2 = seq.substring(seql + _bStart - 1, seql + _bEnd);
				d = SequenceUtils.getEditDistance(seq1, seq2);
				// Report columns: window length minus edit distance, both windows, then 1 -
				// 0.75^d, e.g. d = 2 gives 0.4375.
				pr = 1 - Math.pow(0.75, d);
				pw.write(String.valueOf(testLength - d).concat("\t").concat(seq1).concat("\t").concat(seq2).concat("\t")
						.concat(String.valueOf(pr)).concat("\n"));
			}
			br.close();
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
