package src.tools;

import java.util.Map;

import src.model.GenomicLocation;

/**
   Enumerates locations defined in the given regions file by
   methylation level defined in the given wig file.
 */
public class SMEnumerator {
   
    /**
     * The -n value is added to the output file names. -t selects a total profile, Y or N,
     * defaulting to N.
     */
    private static final String _USAGE = "Usage: java -jar .../lib/SMEnumerator.jar -w <wigFileName> -r <regionsFileName> -o <outputDirName> -s <species> [-n <name> - will be added to the output files name -t <total profile, Y/N, default N]";

    private static String _wigFileName;
    private static String _regionsFileName;
    private static String _outputDirName;
    private static Map<String, Integer> _chrSize;
    private static Map<String, int[]> _data;
    private static String _genomeDirName;
    private static int _motifLength;
   
    public SMEnumerator() {
	throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tSeqIOTools cannot be resolved\n");
    }

    public static void main(String[] args) {
	throw new Error("Unresolved compilation problem: \n");
    }

    private void init(String[] args) {
	throw new Error("Unresolved compilation problem: \n");
    }
    
    private void execute() {
	throw new Error("Unresolved compilation problem: \n");    
    }
    
    private void printData() {
	throw new Error("Unresolved compilation problem: \n");
    }
    
    private String getGenomicSequence(String chr) {  
	throw new Error("Unresolved compilation problem: \n\tSeqIOTools cannot be resolved\n");
    }

    private void enumerateRegions(String chr, int motifLength, float[] values, Map<String, GenomicLocation[]> regionsByChr) {
	throw new Error("Unresolved compilation problem: \n");
    }


}
