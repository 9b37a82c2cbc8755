package src.tools;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class TransposonDetectorBWA {

    private static final int _MAX_NUMBER_OF_TARGETS = 10;
    /**
     * When both -bamFile and -list are given, the single bam file is used and the list is ignored.
     */
    private static final String _USAGE = "-bamFile <path to a bam file> " +
                                            "-list <path to a path with a list of bam files (if the bamFile is given it is the one used)> " +
                                            "-target <name of MFA file to scan> " + 
                                            "-out <outputDirName>";
    private static String _SEP;
    private static final String _SAMVIEW = "/home/pubseq/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools view ";
    private static int edge;

    public TransposonDetectorBWA() {
        throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
    }

    public static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void init (String[] args) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private Map <String, String> readTargetSequences (String targetFileName, int flank) {
        throw new Error("Unresolved compilation problems: \n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
    }

    private Map <String, PrintWriter> createOutputWriters (Map <String, String> targets, String outputDirName) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private Map <String, List> detectReadsInTransposons (Map <String,String> targets, List <String> bamFiles) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void getMatesOfMatchedReads (Map <String, List> matchedReads, Map <String, PrintWriter> outputWriters, List <String> bamFiles) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private Object[] createCommand (String bamFile, String target) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private void closeOutputWriters (Map <String, PrintWriter> outputWriters) {
        throw new Error("Unresolved compilation problem: \n");
    }

}
