package src.tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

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
		throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private List<String> getMaqFilesToAnalyze (String inputListFileName) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Map <String, List> detectReadsInTransposons (Map <String,String> targets, List <String> maqFiles) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void getMatesOfMatchedReads (Map <String, List> matchedReads, Map <String, PrintWriter> outputWriters, List <String> maqFiles) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Object[] createCommand (String maqFile, String target) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	private Map <String, String> readTargetSequences (String targetFileName, int edge) {
		throw new Error("Unresolved compilation problems: \n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}
	
	private Map <String, PrintWriter> createOutputWriters (Map <String, String> targets, String outputDirName) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void closeOutputWriters (Map <String, PrintWriter> outputWriters) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
}
