package src.tools;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class TransposonDetector {
    
    private static final int _MAX_NUMBER_OF_TARGETS = 10;
    private static final int _EDGE = 300;
    /**
     * Lists the flags: -input takes a sequence file, gzipped or plain, and -target the MFA file to
     * scan.
     */
    private static final String _USAGE = "-input <name of the seq file [could gzipped]> -target <name of MFA file to scan> ";
    
    public TransposonDetector() {
        throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
    }
    
    public static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private Map<String, String> readTargetSequences (String targetFileName) {
        throw new Error("Unresolved compilation problems: \n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
    }

    private List<String> readExportFileNames (String exportListFileName) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void scan (List<String> exportFileNames, Map<String, String> targets, String outputDirName) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void findPair (int edge, PrintWriter writer, Map<String, String> reads, Map<String, String> mates) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private Object[] matchTarget (String read, Map<String, String> targets) {
        throw new Error("Unresolved compilation problem: \n");
    }
}
