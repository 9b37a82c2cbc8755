/*
 * Declares a command-line tool whose fields describe an input file, output file, genome directory,
 * species, chromosome, id, format and BED flag; the constructor and every method throw an Error
 * when called, so none of them returns normally and no instance can be built.
 */
package src.tools.rearrangements;

import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

public class PETFilter {
	private static final String _USAGE = "Usage: ... MFAGenerator.jar -i <inputFileName>  [-spec <species hg18...> -genome genomeDirName -o outputFileName -chr <chr> -id ]";
	private static String _SEP;

	private String _inputFileName;
	private String _outputFileName;
	private String _genomeDirName;
	private String _species;
	private String _chr;
	private int _id;
	private char _format;
	private boolean _bedFile;

	public PETFilter(String[] args) {
		throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tSeqIOTools cannot be resolved\n\tSeqIOTools cannot be resolved\n");
	}

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int execute() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printMFA(Map<String, List<GenomicLocation>> map) {
		throw new Error("Unresolved compilation problems: \n\tSeqIOTools cannot be resolved\n\tSeqIOTools cannot be resolved\n");
	}

	private Map<String, List<GenomicLocation>> readRegions() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void printInfo() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
