package src.tools;

/**
 * Locates sequence motifs in a genome MFA file
 */
public class MotifLocator {
	
	/**
	 * Motifs are given as one comma-separated argument, and reverse complement search is off
	 * unless -RC is given.
	 */
	private static final String _USAGE = "Usage: ... MotifLocator.jar "
		+ "-motif <Input Motif1,Input Motif2,.. comma separated>  -spec <species hg18...> [-genomeMFA genomeFileName] -o outputDirName -RC <search reverse complement as well, default DON'T search>";
		
	private static String _SEP;
	private String _motifsString;
	private String[] _motifs;
	private String[] _motifsRC;
	private String _outputDirName;
	private String _species;
	private String _genomeMFAFileName;
	private boolean _RC;
	
	public MotifLocator(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tThe import org.biojava.bio cannot be resolved\n\tSeqIOTools cannot be resolved\n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	public int execute() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void printMotfsLocations() {
		throw new Error("Unresolved compilation problem: \n\tSeqIOTools cannot be resolved\n");
	}

	private void printMotfsLocations2() {
		throw new Error("Unresolved compilation problems: \n\tSequenceIterator cannot be resolved to a type\n\tSeqIOTools cannot be resolved\n\tSequence cannot be resolved to a type\n");
	}

	private void printInfo() {
		throw new Error("Unresolved compilation problem: \n");
	}	
}
