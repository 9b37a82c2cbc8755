package src.tools;

import static src.utils.MiscIO.pw;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

/**
 * Reads chr/start/end locations and writes the genomic sequence of each one as a FASTA-style
 * record.
 */
public class SequenceExtractor {

	private final static String _USAGE = "Usage: ... MFAGenerator.jar -i <inputFileName: <chr> <start> <end>> " +
										 " [-spec <species hg18...> -genome genomeDirName] -o outputFileName [-justStart (useful when the file just contains one coordinates, e.g. SNPs)]";  
	private final static String _SEP = File.separator;

	private String _inputFileName;
	private String _outputFileName;
	private String _genomeDirName;
	private String _species;
	private String _chr;
	private boolean _justStart;
	
	/**
	 * Extract sequences from coordinates provided in the input file and format them
	 * into the mfa format.
	 * 
	 * @param args
	 */
	public SequenceExtractor(String[] args) {
		
		// Arguments are read as flag/value pairs besides the valueless -justStart, so the count
		// must be at least 4, which is enough for -i and -o, and even without -justStart.
		if (args.length < 4 || args.length%2 == 1 && !Arrays.asList(args).contains("-justStart")) {
			System.err.println("Wrong number or parameters: " + args.length + "\n" + _USAGE);
			System.exit(1);
		}
		String arg = null;
		for (int i = 0; i < args.length; i = i + 2) {
			arg = (i + 1 < args.length) ? args[ i + 1 ] : null;
			
			if (args[ i ].equalsIgnoreCase("-i")) {
				_inputFileName = arg;
			} else if (args[ i ].equalsIgnoreCase("-spec")) {
				_species = arg;
			} else if (args[ i ].equalsIgnoreCase("-genome")) {
				_genomeDirName = arg;
			} else if (args[ i ].equalsIgnoreCase("-o")) {
				_outputFileName = args[ i + 1 ];
			} else if (args[ i ].equalsIgnoreCase("-justStart")) {
				_justStart = true;
				// The flag takes no value; a value after it, as in "-justStart true", is passed over.
				if (arg == null || arg.startsWith("-")) i--;
			} else {
				System.err.println("Wrong parameter: " + args[ i ] + "\n" + _USAGE);
				System.exit(1);
			}
		}

		// The constructor runs the whole job, so constructing the object is enough to produce the
		// output.
		this.execute();
	}
	
	public static void main(String[] args) {
		SequenceExtractor app = new SequenceExtractor(args);
	}
	
	public int execute() {
		
		// -1- read the input file chr start end
		Map<String, Map<String, List<GenomicLocation>>> loc = null;
		if (! _justStart) {
			loc = ReadTextLocationFile.read(_inputFileName, "\t");
		} else {
			loc = ReadTextLocationFile.read(_inputFileName, "\t", "chr", "start", "end", "id", 0, -1, false, null, null, null);
		}
		// Only the first chromosome's locations are used. An empty result throws NoSuchElementException here.
		Map<String, List<GenomicLocation>> idToLoc = loc.values().iterator().next();
		_chr = loc.keySet().iterator().next();
		
		this.printMFA(idToLoc);
		
		return 0;
	}

	/**
	 * Format the read sequences into MFA format.
	 * If the input file contains just start positions use one base long sequence, otherwise
	 * use provided end position. 
	 * 
	 * @param loc - Map from the sequence key to the list of relevant location (should be only one in the list).
	 */
	private void printMFA(Map<String, List<GenomicLocation>> loc) {
		int halfSeqWindow = 10; // could be set by the user if needed later on
		// The genome file is <genomeDir>/<_chr>.fa, and only its first sequence is used for every
		// location.
		try {
			LinkedHashMap<String, SequenceI> seqs = SeqIOTools.readFastaDNA(SeqIOTools.getFastaReader(_genomeDirName + _SEP + _chr + ".fa")).seqs;
			CSequence seq = new CSequence(seqs.values().iterator().next().getSequence());
			PrintWriter pw = pw(this._outputFileName);
			StringBuilder entry;
			int start = 0;
			int end = 0;
			
			String longID = null;
			GenomicLocation contentLoc = null;
			List<GenomicLocation> locList = null;
			Iterator<GenomicLocation> iter = null;
			short i = 0;
			Iterator<String> iterKey = loc.keySet().iterator();
			
			while (iterKey.hasNext()) {
				
				i = 0;
				longID = iterKey.next();
				locList = loc.get(longID);
				iter = locList.iterator();
				while (iter.hasNext())
				{
					contentLoc = iter.next();
					entry = new StringBuilder();

					// The header keeps the input coordinates as given, e.g. ">chr1_25_30".
					entry.append(">" + contentLoc.getChr() + "_" + contentLoc.getStart() + "_" + contentLoc.getEnd() + "\n");

					// extract sequence
					start = Math.max(0, contentLoc.getStart() - 1 - halfSeqWindow); 
					end = Math.min(contentLoc.getEnd() - 1, seq.getSeqChar().length - 1);
					entry.append(seq.getSeq(start, end) + "\n");

					pw.print(entry.toString());
					
					if (i%10000 == 0) {
						System.out.println(i);
					}
				}
				System.out.println(longID + "is complete");
			}
			
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unused")
	private void printInfo() {
		System.out.println("_inputFileName = " + _inputFileName);
		System.out.println("_transcriptionsDir = " + _genomeDirName);
		System.out.println("_species = " + _species);
		System.out.println("_outputFileName = " + _outputFileName);
		System.out.println("_chr = " + _chr);
		System.out.println("_justStart = " + _justStart);
	}

}
