/*
 * Holds the settings of a command-line coverage-scanning tool in static fields, which every
 * instance and every inner-class object shares. It also declares non-static inner classes for a
 * test region, a background model, two region tests and enriched regions (ER). Control enters at
 * main, which builds one instance and calls init with the raw arguments and then run. ER orders
 * regions by chromosome name, then start, then end, so a sorted list of them follows genome
 * coordinates. The usage text documents the command-line flags and how output file names are
 * built.
 */
package src.tools;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Runs as a program through main; the inner classes are not static, so each of their objects must
 * be created through an existing instance of this class.
 */
public class FindER2_old {
	
    /**
     * Equals 1024 × 1024, so dividing a byte count by it gives mebibytes; for example, 2147483648
     * bytes / _MB = 2048.
     */
    private static final int _MB = 1048576;
    private static final String _MIS = "-1";
    private static final int _MAX_COVERAGE = 500;
    private static final int _MAX_REF = 10;
    private static final double _MIN_PVAL = 1.0e-100;
    
    /**
     * Static like the fields below it, so one value is shared by the whole program rather than
     * held per instance.
     */
    private static Runtime _runtime;
    private static double _pval_th;
    private static final String _OUT_NAME_SUFFIX = "FindER_scan";
    private static int _ref;
    private static String _inWigFileName, _outDirName, _outFileName, _outInfoFileName, _outSignalFileName;
    private static Map<String, List<int[]>> _analysisRegionsMap, _maskRegionsMap, _roiMap;

    private static int _bin, _step;
    private static double _NI, _NID2, _NID12;
    private static boolean _verbose, _printInfo;
    
    /**
     * Stores the given TestRegion and Background as references, not copies, so later changes to
     * either object are seen through tr and bkg.
     */
    class Kolmogorov_Smirnov_Test{
    	TestRegion tr;
    	Background bkg;
    	
    	public Kolmogorov_Smirnov_Test(TestRegion testRegion, Background background){
    		this.tr = testRegion;
    		this.bkg = background;
    	}
    	
    	public double getSP(){
    		// TODO: implement
    		return -1;
    	}
    	
    	public double getTestStatistic(){
    		// TODO: implement;
    		return -1;
    	}
    }
    
    class TestRegion{
    	private double[] cdf;
    	private double[] pdf;
    	private double mean;
    	private double variance;
    	private int size;
    	private int max;
    	double sum;
    	
    	/**
    	 * @param coverage - coverage profile (an array of non-negative integers)
    	 */
    	public TestRegion(int[] coverage){
    		// TODO: implement
    	}
    	public double cdf(double x){
    		return -1;
    	}
    	/**
    	 * cdf^-1(x);
    	 */
    	public double inverseCdf(double x){
    		return -1;
    	} 
    	public boolean isDiscrete(){
    		return false;
    	}
    	public double mean(){
    		return -1;
    	}
    	public double pdf(double x){
    		return -1;
    	}
    	public double random(){
    		return -1;
    	}
    	public void setSeed(long seed) {	
    	}
    	public double variance() {
    		return -1;
    	}	
    }
    
    class Background{
    	private double mean;
    	private double variance;
    	private double[] cdf;
    	private double[] pdf;
    	private double[] bhist;
    	private int[] ehist;
    	private long rseed;
    	private Random random;
    	int size;
    	
    	public Background(int[] coverage){
    		// TODO: implement
    	}
    	private int[] generateHist(int[] coverage){
    		return null;
    	}
        public void printHist(PrintWriter pw, String strand){
        	// TODO: implement
        }
    	
    	public double cdf(double v){
    		return -1;
    	}
    	public double inverseCdf(double p){
    		return -1;
    	}
    	public boolean isDiscrete(){
    		return false;
    	}
    	public double mean(){
    		return -1;
    	}
    	public double pdf(double x){
    		return -1;
    	}
    	
    	public double random(){
    		return -1;
    	}
    	public void setSeed(long seed) {	
    	}
    	public double variance() {
    		return -1;
    	}	
    }
    
   /**
    * Implements Comparable so that lists of regions can be sorted with the standard library; the
    * order looks only at coordinates.
    */
   class ER implements Comparable<ER>{
	   private String chr;
	   private int start;
	   private int end;
	   
	   private double score;
	   private double pval;
	   
	   /**
	    * This constructor leaves pval at Java's default of 0.0; use the five-argument form when a
	    * p-value is known.
	    */
	   public ER(String chr, int start, int end, double score){
		   this.chr = chr;
		   this.start = start;
		   this.end = end;
		   this.score = score;
	   }
	   
	   public ER(String chr, int start, int end, double score, double pval){
		   this.chr = chr;
		   this.start = start;
		   this.end = end;
		   this.score = score;
		   this.pval = pval;
	   }
	    
	    /**
	     * Compares chromosome name first, then start, then end, and returns 0 only when all three
	     * match; score and pval are ignored, so two regions with equal coordinates but different
	     * scores compare as equal.
	     */
	    public int compareTo(ER r){
	    	// String.compareTo is lexicographic by character, so "chr10" sorts before "chr2"
	    	// because '1' < '2', and "chrX" sorts after "chr9" because 'X' follows '9'.
	    	int comp = this.chr.compareTo(r.chr);
	    	// Only the sign of comp is used, so the result is always exactly -1, 0 or 1 rather
	    	// than the raw difference returned by String.compareTo.
	    	if(comp<0) return -1;
	    	else if (comp==0){
	    		// Example: ("chr1", 100, 500) against ("chr1", 100, 400) has equal names and
	    		// starts, so the ends decide and 500 > 400 returns 1.
	    		if(this.start<r.start) return -1;
	    		else if (this.start==r.start){
	    			if(this.end<r.end) return -1;
	    			else if(this.end==r.end) return 0;
	    			else return 1;
	    		}
	    		else return 1;
	    	}
	    	else return 1;
	    }
	    
	    public String toSignalString(){
	    	return null;
	    }
	    
	    public String toBEDString(int counter){
	    	return null;
	    }
	    
	    public String toPeakString(int counter, int summit){
	    	return null;
	    }
   }
   
   class Cramer_vonMisesTest{
	   private double[] z;
	   private double[] Pz;
	   private double CMstatistic;
	   private double N;
	   
	   /**
	    * 
	    * @param signal test region
	    * @param background
	    */
	   public Cramer_vonMisesTest(TestRegion signal, Background background){
		   
	   }
	   public double getSP(){
		   // TODO: implement
		   return -1;
	   }
	   public double getTestStatistic(){
		   //TODO: implement
		   return -1;
	   }
   }

   /**
    * An instance is created because init and run are instance methods; the arguments are passed to
    * init unchanged before run is called.
    */
   public static void main(String[] args){
	   FindER2_old nbs = new FindER2_old();
	   nbs.init(args);
	   nbs.run();
   }
   
   private void init(String[] args){
	   
   }
   
   private void initAnalysisRegionsMap(String fileName){
	   
   }
   
   private void initMaskRegionsMap(String fileName){
	   
   }
   
   private void initROIMap(String fileName){
	   
   }
   
   private void initChrLengthMap(String fileName){
	   
   }
   
   private void run(){
	   
   }

   
   private void checkMemory(){
	   
   }
   
   /**
    * The two outputERs overloads are told apart by the extra file-name argument.
    */
   private void outputERs(List<ER> ers){
	  
   }
   
   private void outputERs(List<ER> ers, String fileName){
	   
   }
   
   private Map<String, int[]> buildCoverageProfile(){
	   return null;
   }
  
   private int[] buildCoverageProfile(String chr){
	   	return null;
   }
   
   
   private List<ER> scanGenome(Map<String, int[]> signalProfile, Map<String, int[]> bkgProfile){
	  return null;
   }
   
   private List<ER> scanChr(String chr, int[] signalProfile, int[] bkgProfile){
	   return null;
   }
   
   private double[] analyseRegion(double[] bkgCDF, int start, int end, int[] chrSignalProfile){
	  return null;
   }
   
   private List<ER> scanROI(String chr, int[] signalProfile, int[] bkgProfile){
	   return null;
   }
   
   private double[] generateNBinomialBkg(int[] chrSignalProfile){
	   return null;
   }
   
   private double[] generatePoissonBkg(int[] chrSignalProfile){
	   return null;
   }
   
   private void writeProfile(Map<String, float[]> coverageMap){
	   
   }
   

   /**
    * The two maskProfile overloads take the same types in opposite order, (String, int[]) versus
    * (int[], String), so the argument order at a call site decides which one runs.
    */
   private int[] maskProfile(String chr, int[] profile){
	  return null;
   }

   
   private int[] maskProfile(int[] profile, String chr){
	   return null;
   }
   
   
   private double[] calculateDistance(double[] cdf1, double[] cdf2){
	  return null;
   }
   
   
   private int[] buildRegionCoveragePDF(int chrStart, int chrEnd, int[] chrSignalProfile){
	   return null;
   }
   
   
   private double[] buildRegionCoverageCDF(int chrStart, int chrEnd, int[] chrSignalProfile){
	   return null;
   }
   
   
   private double median(double[] data){
	   return 0;
   }
   
   private double cvm(int[] coverageProfile, Background backgound){
          return 0;	   
   }
   
	/**
	 * Declared after the methods; Java allows this, and as a static field it is shared like the
	 * other settings.
	 */
	private static Map<String, Integer> _chrLengthMap;
   
    /**
     * 1024 * 32 gives 32768 bytes, that is, 32 KiB.
     */
    private static final int _BUFFER_SIZE = 1024 * 32;
 
    /**
     * Every piece is a literal or the constant _OUT_NAME_SUFFIX, so Java treats the whole
     * concatenation as one compile-time constant. The text states that a step of zero, or one
     * larger than the bin, is set equal to the bin. It also gives the output names, such as
     * "<prefix>.FindER_scan.refREF.binBIN.stepSTEP.signal.bedGraph.gz", with REF, BIN and STEP
     * standing for the chosen reference, bin and step values.
     */
    private static final String _USAGE = "Usage:   java -jar -Xmx2G <jar location>/FindER.jar ..." +
                                        "\nParamters:" +
                                        "\n" + "         -i <full path to a WIG file>"+
                                        "\n" + "         -chr <full path to chromosome sizes file [ file format: <chr name> <chr size>]>"+
                                        "\n" + "         -r <full path analysis regions file name> [if NULL each chromosome is considered as analysis region; the background distribution is inferred individually for each analysis region]"+
                                        "\n" + "         -m <full path to file with 'TABU' regions; these regions are masked and not used for background inferral (e.g. low mappability regions); [if NULL, no masking]"+
                                        "\n" + "         -o <output folder> [if NULL, then FindER will attempt to write into the folder where WIG file is located]"+
                                        "\n" + "         -n <name> [if NULL, WIG file name prefix is used]"+
                                        "\n" + "         -bin <bin size in bp to scan> [Default: 400]" +
                                        "\n" + "         -step <step size in bp to scan>; if step size is zero, OR larger the bin size, step size is equated to bin size;  [Default: 100]" +
                                        "\n" + "         -roi <full path to 'regions of interest (ROI)' file>; instead of scanning the genome only ROI will be analysed [if NULL genomic scan]"+
                                        "\n" + "         -ref <reference coverage value for background calculation [Default: 2]" +
                                        "\n" +"         -pval <p-value threhsold [Default: 10^-9]" +
                                        "\n" +"         -print <flag to print info file with signal and background distributions> [Default: false]" +
                                        "\n" +"         -v <flag to have a verbose STDOUT outout> [Default: false]" +
                                        "\n" +"         -h <printing this help>" +
                                        "\n" +"Output:" +
                                        "\n" +"         1) Unthresholded signal bedGraph file. Score: -log10(p-value). File name: <user_provided_prefix>."+ _OUT_NAME_SUFFIX +".refREF.binBIN.stepSTEP.signal.bedGraph.gz" +
                                        "\n" +"         2) Enriched regions bedGraph (p-value thresholded). Score: rank (descending). File name: <user_provided_prefix>."+ _OUT_NAME_SUFFIX +".refREF.binBIN.stepSTEP.log10MAXPVAL.bedGraph.gz" +
                                        "\n" +"         3) [if -print option is used], info file with background cdf" +
                                        "\n"
                                        ;
}
