/*
 * Holds the settings of a command-line scan over a BAM file: fixed limits as static constants,
 * parsed options and output file names as instance fields, and a usage text that lists each option
 * with its default in brackets. Region data is kept in maps from a string key to a list of int
 * arrays, the same shape that readChrStartEndFile returns. Byte arrays keyed by string are kept in
 * _chrMapMap, and the Background constructor and generateMappability both take a byte mask.
 * Background is an inner class rather than a static one, so each of its objects is tied to an
 * enclosing FindER2 instance.
 */
package src.tools;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FindER2 {
	private static final String _I = "INFO";
	private static final String _W = "WARNING";
	private static final String _E = "ERROR";
	
	private static final int _MAX_COVERAGE = 500;
	private static final int _MAX_BIN_SIZE = 200;
	private static final int _MIN_BIN_SIZE = 3;
	private static final int _MIN_NUM_BINS = 10;
	
	private static final int _BUFFER_SIZE = 32768;
	
	private static final float _MAP_THRESHOLD = 160.0f;
	
	/**
	 * _MAX_CHECK_FORWARD is the only public constant, so code outside this class can read it as
	 * FindER2._MAX_CHECK_FORWARD; every other constant here is private.
	 */
	public static final int _MAX_CHECK_FORWARD = 10;
	private static final String _OUT_NAME_SUFFIX = "/FindER_scan.";
	private static final String _MAP_SUFFIX = ".q5.unmapped.gz";
	private int _minER;
	private double _fdr;	
	
	private String _q; // read quality
	private String _f; // sam flag
	private int _F;
	private int _xset;
	private int _bin;
	private float _pctl;
	private String _bamFileName;
	private String _outDirName;
	private String _outERFileName;
	private String _outInfoFileName;
	private String _outSignalFileName;
	private String _outBinarySignalFileName;
	/**
	 * _analysisRegionsMap and _roiMap have the type that readChrStartEndFile returns: each string
	 * key maps to its own list of int arrays.
	 */
	private Map<String,List<int[]>> _analysisRegionsMap;
	private Map<String,List<int[]>> _roiMap;
	private Map<String,byte[]> _chrMapMap;
	private boolean _chip_seq_se;
	private boolean _NB;
	private boolean _input; // is 'true' when the input bam fie is considred as a control slice ChiP-seq
	private boolean _verbose;
	private boolean _info;
	private Map<String,Integer> _chrLengthMap;
	private long _genomeLength;
	private String _samtools;	
	private float _fraction;
	
	/**
	 * The -F default of 1028 in this text is the sum of the SAM flag bits 4 (unmapped) and 1024
	 * (duplicate), which matches the note that unmapped and duplicated reads are filtered. The
	 * suggested 1540 adds bit 512 (failed quality checks) to that sum: 1028 + 512 = 1540. The -f
	 * example value 2 is the SAM bit for a read mapped in a proper pair.
	 */
	private static final String _USAGE = 
		  "Usage:   java -jar -Xmx12G <jar location>/FindER.jar {parameters}...\n"
		+ "Parameters:\n"		
		+ "         -q <int>; min read quality [5, multimapped reads/pairs are discareded]>\n"
		+ "         -f <int>; required flag, 0 for unset [0] (e.g. -f 2 : take only proper pairs)\n"
		+ "         -F <int>; filtering flag, 0 for unset [1028, unmapped and duplicated reads/fragments are filtered] (e.g. if chastity failed reads to be filtered out use F=1540\n"
		+ "         -i <string>; full path to a input BAM file\n"
		+ "         -o <output folder>\n"
		+ "         -cs <>; if single-end ChIP-seq data is analyzed [null]\n"
		+ "         -xset <int, >0 >; - an average fragment length (AFL) used for fixed length of the read extension [By default AFL will be evaluated by FindER from the data]\n"
		+ "         -r <string>; - full path analysis regions file name, the background distribution is inferred individually for each analysis region. [By default FindER uses individual chromosomes]\n"
		+ "         -m <string>; full path to the folder with mappability files [By default FindER will ignore mappability information, but this introduces uncertainty]\n"
		+ "         -chr <string> [null] - name of the file with cromosome naming conversion; if not null, it is used to generate chr names in the wig file\n"
		+ "         -FDR <float, 0:1> [0.05]\n"
		+ "         -bin <int, >0> [Evaluated by FindER]\n"
		+ "         -pctl <float, 0:1> [0.5], parameter used in FindER evaluation of the analysis bin\n"
		+ "         -minER <int, >0> [200], Minimal size of enriched region [ER]\n"
		+ "         -samtools <string>, full PATH to the location of the samtools [/home/sampleuser/BioSw/samtools/samtools-0.1.16/samtools]\n"
		+ "         -fraction <float, 0:1> [1], fraction of reads to be sub-sampled\n"
		+ "         -v <> flag to have a verbose STDOUT outout [null]\n"
		+ "         -info <> flag to output info [null]\n"
		+ "         -h <printing this help>\n"
		+ "Output:\n"
		+ "         1) Information file .info\n"
		+ "         2) Enriched regions bed (FDR controlled)\n"
		;
	
	public FindER2() {
		throw new Error("Unresolved compilation problems: \n\tThe import jsc cannot be resolved\n\tThe public type FindER2 must be defined in its own file\n\tThe method evaluateFragmentLength(String, float) is undefined for the type BAMReader\n\tDistribution cannot be resolved to a type\n");
	}
	
	/**
	 * Because Background is not declared static, it can only be created through a FindER2
	 * instance. Its code can also read that instance's fields, such as _NB or _verbose, without a
	 * reference being passed in.
	 */
	class Background {
		
		private double mean;
		private double variance;
		/**
		 * sint, bint and L have package access, unlike the private fields around them. This means
		 * other classes in src.tools can read them directly, not only FindER2.
		 */
		double sint; // signal integral in the region	
		double bint; // background integral in the region
		
		private double[] scdf;
		private double[] spdf; // shifted background pdf used for random signal generation
		private double[] bcdf; // integral background cdf in the region
		private double[] bpdf; // background pdf across region
		
		private double[] bhist; // background
		private double[] bhist1; // background normalized to the signal
		private double[] ehist; // background extended to signal length
		private double[] ehist1; // background extended to signal length normalized to the signal
		private double[] shist; // signal histogram
		private double[] shist1; // signal histogram normalized to total coverage
		private long rseed;
		private Random random;
		
		int L;
		
		private int ref0; // integer corresponding to a reference index in the reference map
		
		public Background(int[] slice,byte[] mapMask) {
			throw new Error("Unresolved compilation problems: \n\tThe import jsc cannot be resolved\n\tThe public type FindER2 must be defined in its own file\n\tThe method evaluateFragmentLength(String, float) is undefined for the type BAMReader\n\tDistribution cannot be resolved to a type\n");
		}
				
		private double[] buildBkgHistP(double[] hist, int L) { 
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private double[] buildBkgHistNB(double[] hist, int L) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		private double[] generateHist(int[] slice,byte[] mapMask) {
			throw new Error("Unresolved compilation problem: \n");
		}	
		
		private double[] generateHist(int[] slice) {
			throw new Error("Unresolved compilation problem: \n");
		}

		private double findHistIntegral(double[] hist) {
			throw new Error("Unresolved compilation problem: \n");
		}			
		
		private int findMaxCoverage(int[] vec) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		// remap from the present coordinate (i) to it's original coordinate before extension
		private int index(int i) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void printInfo(PrintWriter out, String chrom) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double cdf(double value) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double inverseCdf(double p) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public boolean isDiscrete() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double mean() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double pdf(double i) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double random() {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public void setSeed(long seed) {
			throw new Error("Unresolved compilation problem: \n");
		}
		
		public double variance() {
			throw new Error("Unresolved compilation problem: \n");
		}
	}
	
	/**
	 * main is the only static method in FindER2. init, run and the other helpers are instance
	 * methods, so each of them needs a FindER2 object to be called on.
	 */
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void init(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void checkBAMFileName() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void checkOutDirName() {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void run() {
		throw new Error("Unresolved compilation problem: \n\tThe method evaluateFragmentLength(String, float) is undefined for the type BAMReader\n");
	}
	
	private byte[] generateMappability(int start, int end, byte[] mapMask) {
		throw new Error("Unresolved compilation problem: \n");
	}
			
	private String regionString(String chrom, int[] region) {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	private double FDRprocedure(double[] pval, double[] qval, double fdr) { 
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private int[] FDRprocedure_OLD(double[] pval, double[] qval, double fdr) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void initChrMapMap(String chrMapFileName) {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	private void initAnalysisRegionsMap(String roiFileName) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private Map<String,List<int[]>> readChrStartEndFile(String fileName) {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	private void initROIMap(String roiFileName) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private long getTotalGenomeSize() {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	private void printIWE(String type, String out) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
}
