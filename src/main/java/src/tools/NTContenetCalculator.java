package src.tools;

import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

public class NTContenetCalculator {
	/**
	 * -spec and -binSize are listed as required; the bracketed options are optional.
	 */
	private static final String _USAGE = 
			"Usage: ... MFAGenerator.jar -spec <species hg18...> -binSize <size of the bin> [-genome genomeDirName -o outputDirName -chr <chr>]";

	private static String _SEP;

	private int _binSize = 0;
	private String _outputDirName = null;
	private String _genomeDirName = null;
	private String _species = null;
	private String _chr = null;

	/**
	 * Every member below throws Error on entry, so no instance can be built and none of the fields
	 * are ever set.
	 */
	public NTContenetCalculator (String[] args) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import org.biojava.bio cannot be resolved\n"
				+ "\tSeqIOTools cannot be resolved\n");
	}

	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public int execute () {
		throw new Error("Unresolved compilation problem: \n");
	}

	@SuppressWarnings("unused")
	private void printMFA (Map<String,List<GenomicLocation>> map) {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tSeqIOTools cannot be resolved\n");
	}

	@SuppressWarnings("unused")
	private void printInfo () {
		throw new Error("Unresolved compilation problem: \n");
	}

}
