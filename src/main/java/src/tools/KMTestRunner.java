/*
 * Every constructor and method in this class throws an Error as soon as it is entered, so it
 * computes nothing. Creating a KMTestRunner or a Patient, comparing two Patients, or calling main,
 * run or testKMTestRunner all end in that Error. Each throw carries its own fixed message text.
 */
package src.tools;

public class KMTestRunner {
	private static final int _MIN_icutoff = 10;

	/**
	 * Throwing here means no instance exists, and Patient, an inner class, needs an enclosing
	 * instance to be created.
	 */
	public KMTestRunner() {
		throw new Error("Unresolved compilation problems: \n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tStatisticalAnalysis cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tTEST_STATISTIC cannot be resolved to a variable\n\tPVALUE cannot be resolved to a variable\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n");
	}

	/**
	 * Holds an id, a time, an int event and a gene expression value and is comparable to other
	 * Patients. Its constructor and compareTo throw like the rest, so no field is ever set.
	 */
	class Patient implements Comparable<Patient> {
		private String TCGAid;
		private double time;
		private int event;
		private double geneExpression;

		public Patient(String TCGAid, double time, int event, double geneExpression) {
			throw new Error("Unresolved compilation problems: \n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tThe import javastat cannot be resolved\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tStatisticalAnalysis cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tTEST_STATISTIC cannot be resolved to a variable\n\tPVALUE cannot be resolved to a variable\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n");
		}

		public int compareTo(Patient patient) {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	/**
	 * Launching the class from the command line ends in this Error with no other output.
	 */
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void run() {
		throw new Error("Unresolved compilation problems: \n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n");
	}

	private static void testKMTestRunner() {
		throw new Error("Unresolved compilation problems: \n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tStatisticalAnalysis cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n\tTEST_STATISTIC cannot be resolved to a variable\n\tPVALUE cannot be resolved to a variable\n\tLogRankTest cannot be resolved to a type\n\tLogRankTest cannot be resolved to a type\n");
	}
}
