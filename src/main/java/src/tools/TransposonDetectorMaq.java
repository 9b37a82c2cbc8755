package src.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import src.utils.Util;

/**
 * Finds, in maq .map files aligned to a reference that holds the targets (transposons) as sequences
 * of their own, the reads that lie on a target within 300 bp of its ends, and writes their mates
 * aligned elsewhere to <output>/<target>, one "chr pos strand target pos strand length" line each
 * (the mate first, the read on the target second, then the mate's length).
 */
public class TransposonDetectorMaq {

	private static final int _MAX_NUMBER_OF_TARGETS = 10;
	/**
	 * Lists the flags: -input takes a sequence file, gzipped or plain, -target the MFA file to
	 * scan and -output the directory to write to.
	 */
	private static final String _USAGE = "-input <name of the seq file [could gzipped]> " + 
										   "-target <name of MFA file to scan> " + 
										   "-output <outputDirName>";
	
	private static String [] _MAPVIEW;

	public TransposonDetectorMaq() {
		_MAPVIEW = new String[] {System.getProperty("maq", "/home/pubseq/BioSw/Maq/maq-0.7.1_x86_64-linux/maq") + " mapview "};
	}

	/**
	 * -input is a list of .map files, one a line.
	 */
	public static void main(String[] args) {
		String inputListFileName = null;
		String targetFileName = null;
		String outputDirName = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-input")) {
				inputListFileName = args[i + 1];
			} else if (args[i].equals("-target")) {
				targetFileName = args[i + 1];
			} else if (args[i].equals("-output")) {
				outputDirName = args[i + 1];
			}
		}
		if (inputListFileName == null || targetFileName == null || outputDirName == null) {
			System.out.println(_USAGE);
			System.exit(0);
		}
		TransposonDetectorMaq td = new TransposonDetectorMaq();
		List<String> maqFiles = td.getMaqFilesToAnalyze(inputListFileName);
		Map<String, String> targets = td.readTargetSequences(targetFileName, 300);
		Map<String, PrintWriter> outputWriters = td.createOutputWriters(targets, outputDirName);
		td.getMatesOfMatchedReads(td.detectReadsInTransposons(targets, maqFiles), outputWriters, maqFiles);
		td.closeOutputWriters(outputWriters);
		System.out.println("INFO: finished");
		System.exit(0);
	}

	private List<String> getMaqFilesToAnalyze (String inputListFileName) {
		return Util.readList(inputListFileName, "\t", 1);
	}

	/**
	 * @return target -> "name pos strand" of each read (name without its /1 or /2) aligned on the
	 *         target's unmasked edges
	 */
	private Map <String, List> detectReadsInTransposons (Map <String,String> targets, List <String> maqFiles) {
		Map<String, List> matchedReads = new HashMap<String, List>();
		String line = null;
		for (String target : targets.keySet()) {
			String seq = targets.get(target);
			List<String> reads = new ArrayList<String>();
			for (String maqFile : maqFiles) {
				try {
					BufferedReader br = (BufferedReader) createCommand(maqFile, target)[0];
					while ((line = br.readLine()) != null) {
						String[] temp = line.split("\t");
						int pos = Integer.parseInt(temp[2]);
						if (seq.substring(Math.min(pos, seq.length()) - 1, Math.min(pos - 1 + Integer.parseInt(temp[13]), seq.length())).matches(".*[^N].*")) {
							reads.add(temp[0].split("/")[0] + "\t" + pos + "\t" + temp[3]);
						}
					}
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("INFO: " + reads.size() + " reads at the edges of " + target);
			matchedReads.put(target, reads);
		}
		return matchedReads;
	}

	private void getMatesOfMatchedReads (Map <String, List> matchedReads, Map <String, PrintWriter> outputWriters, List <String> maqFiles) {
		Map<String, String[]> readToTarget = new HashMap<String, String[]>();
		for (String target : matchedReads.keySet()) {
			for (Object read : matchedReads.get(target)) {
				String[] temp = read.toString().split("\t", 2);
				readToTarget.put(temp[0], new String[] {target, temp[1]});
			}
		}
		String line = null;
		for (String maqFile : maqFiles) {
			try {
				BufferedReader br = (BufferedReader) createCommand(maqFile, null)[0];
				while ((line = br.readLine()) != null) {
					String[] temp = line.split("\t");
					String[] target = readToTarget.get(temp[0].split("/")[0]);
					if (target == null || temp[1].equals(target[0])) continue;
					outputWriters.get(target[0]).write(temp[1].replaceAll("chr", "") + "\t" + temp[2] + "\t" + temp[3]
							+ "\t" + target[0] + "\t" + target[1] + "\t" + temp[13] + "\n");
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * maq mapview of the map file, its lines on the target's sequence only (chosen by awk) unless
	 * the target is null
	 */
	private Object[] createCommand (String maqFile, String target) throws IOException {
		String command = _MAPVIEW[0].concat(maqFile);
		Process p = target == null ? Runtime.getRuntime().exec(command)
				: new ProcessBuilder("sh", "-c", command + " | awk -F '\\t' -v t='" + target + "' '$2 == t'").start();
		Object[] ret = new Object[2];
		ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		return ret;
	}

	private Map <String, String> readTargetSequences (String targetFileName, int edge) {
		return new TransposonDetectorBWA().readTargetSequences(targetFileName, edge);
	}
	
	private Map <String, PrintWriter> createOutputWriters (Map <String, String> targets, String outputDirName) {
		return new TransposonDetectorBWA().createOutputWriters(targets, outputDirName);
	}
	
	private void closeOutputWriters (Map <String, PrintWriter> outputWriters) {
		new TransposonDetectorBWA().closeOutputWriters(outputWriters);
	}
	
}
