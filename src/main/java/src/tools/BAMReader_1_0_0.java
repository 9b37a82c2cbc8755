package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class BAMReader_1_0_0 {
	private static final String _USAGE="Usage:   java -jar -Xmx2G <jar location>/BAM2WIG.jar -bamFile <bam file name (BAM file has to be coordinate sorted!)> -out <output folder> \n"
            + "Options: -q <int> min read quality [0]>\n"
            + "         -f <int> required flag, 0 for unset [0] (e.g. -f 2 : take only proper pairs)\n"
            + "         -F <int> filtering flag, 0 for unset [0] (e.g. -F 512 exclude chastity filtered reads). NOTE: if bit '4' is not set (unmapped reads), it will be added automatically, i.e. '512'->'516'\n"
            + "         -s strand specific library, generates two wig files [null]\n"
            + "         -t include pairs with reads on different chromosomes [null]. NOTE: if '-s' option is used, reads maybe be assigned to the wrong strand\n"
            + "         -i include pairs with reads in the same orientation [null].  NOTE: if '-s' option is used, reads maybe be assigned to the wrong strand\n"
            + "         -j considering junction reads only [null]. NOTE: the wig file(s) will contain coverage only for first or last base of the exons\n"
            + "         -jb considering junction reads only [null]. The output will be a bedGraph junctions file: <chr> <intron_start> <intron_end> <coverage>\n"
            + "         -n name prefix of the wig file [original bam file name]\n"
            + "         -cs ChIP-seq version (SET=single end)[null]\n"
            + "         -x <int> - an average fragment length used for fixed length of the read extension [0].\n"
            + "            <int,int,int> - parameters of the triangular distribution (min,mean,max) [0,0,0].\n"
            + "            Option used for ChIP-seq (SET) only. In the second case the resulting WIG file has float values.\n"
            + "         -cp ChIP-seq version (PET=paired end)[null]\n"
            + "         -mn lower limit for the PET fragment length [0, no limit]. Shorter fragments are ignored. Used for ChIP-seq (PET) only\n"
            + "         -mx upper limit for the PET fragment length [1000]. Longer fragments are ignored. Used for ChIP-seq (PET) only\n"
            + "         -fraction <float 0-1> generates wig for a random fraction of reads [1]\n"
            + "         -p <string> [chr], prefix added to the chromosome in the fixStep line in the wig file: fixedStep chrom=<prefix><chr from the bam file> start=...\n"
            + "         -covLim <integer> [1000]; specifing limit of the coverage histogram distribution \n"
            + "         -chr <string> [null] - name of the file with cromosome naming conversion; if not null, it is used to generate chr names in the wig file\n"
            + "         -bis N - option for the Bisulfite calls extraction, with N being the field number in the thfile with methylation string\n"
            + "         -samtools <string>, full PATH to the location of the samtools [/home/shared/BioSw/samtools/samtools-0.1.16/samtools]\n"
            + "         -h this help\n";

        /** Species map based on chr1 length */
        private static final Map<Integer,String> _CHR1_LENGTH_SPECIES_MAP = new HashMap<Integer, String>();
        static{
            // Keys are exact chr1 lengths in bp; a header with any other chr1 length matches no
            // entry.
            _CHR1_LENGTH_SPECIES_MAP.put(197_195_432, "mm9");
            _CHR1_LENGTH_SPECIES_MAP.put(195_471_971, "mm10");
            _CHR1_LENGTH_SPECIES_MAP.put(249_250_621, "hg19");
            _CHR1_LENGTH_SPECIES_MAP.put(248_956_422, "hg38");
        }
        /** Half of the nominal fragment length used for the basis coverage profile, see _FRAGMENT_COVERAGE_PROFILE */
        private static final int _HALF_NOMINAL_FRAGMENT_LENGTH = 75;
        /**
         * At distance d from the center the curve is 1/(1+(2d/75)^2). That gives 0.5 at d = 37.5
         * and 0.2 at d = 75, so the width at half height is 75 bp.
         */
        private final static double _CAUCHY_COEF = 2;
        private final static double _CAUCHY_SPREAD = 75;
        /** Cauchy-shaped coverage profile of a nominal fragment */
        private static final double[] _FRAGMENT_COVERAGE_PROFILE;
        static{
            // 151 entries for distances -75..75 around index 75, with value 1 at index 75 and 0.2
            // at both ends.
            _FRAGMENT_COVERAGE_PROFILE = new double[2*_HALF_NOMINAL_FRAGMENT_LENGTH + 1];
            for(int i=0;i<=2*_HALF_NOMINAL_FRAGMENT_LENGTH;i++){
                _FRAGMENT_COVERAGE_PROFILE[i]=1/(1+Math.pow(_CAUCHY_COEF*(i-_HALF_NOMINAL_FRAGMENT_LENGTH)/_CAUCHY_SPREAD, 2));
            }
        }
	/** Get the distance distribution up to 1000 bp */
	private static final int _MAX_DISTANCE = 1000;
	private static final int _BUFFER_SIZE = 32*1024;
	private static final String _SEP = File.separator;
	/**
	 * Splitting on the operation letters leaves only the lengths: '5S20M' gives ['5','20'].
	 * generateCGProfiles reads the letters back from the CIGAR by offset. Letters outside this set
	 * are not separators.
	 */
	private static final Pattern _PATTERN_CIGAR = Pattern.compile("[MIDSHN]+");
	/** Upper limit of the fragment length evaluated from the read start distances */
	private static final int _MAX_EVALUATED_FRAGMENT = 500;
	/** Half-width of the smoothing window used in the fragment length evaluation */
	private static final int _SMOOTH_RANGE=10;
	
	/** default samtools location */
	protected String _samtools = "/home/shared/BioSw/samtools/samtools-0.1.16/samtools";
	/** name of the input bam fie */
	protected String _bamFileName = null;
	/** output dir */
	private String _outDirName = null;
	/** name of the file with BAM-->UCSC chromosome names*/
	private String _bam2UCSCChrFileName = null;
	/** bam to UCSC chr names map */
	private Map<String, String> _bam2UCSCChrNamesMap = null;
	/** minimal mapping quality (samtools -q) */
	private String _q = null;
	/** required flag (samtools -f) */
	private String _f = null;
	/** chromosome region requested */
	private String _rChr = null;
	/** region requested */
	private String _region = null;
	/** bin start/end region start/end (bp) */
	protected int _rStartIndex, _rEndIndex, _rStart, _rEnd;
	/** filtering flag (samtools -F) */
	private int _F = 0;
	/** include translocations */
	private boolean _include_transl = false;
	/** include inversions */
	private boolean _include_inv = false;
	/**
	 * Output file base name; init appends the filter settings to it.
	 */
	private String _name = null;

	/** bin size (bp) */
	private int _bin = 200;
	/** default is PET file, SET if set */
	private boolean _se = false;
	/** SET fragment length */
	private int _xset = 175;
	/** minimal PET fragment length to be included. 75 by default */
	private int _minPET=75;
	/** maximum PET fragment length to be included. 1000 by default */
	private int _maxPET=1_000;
	/** take only this fraction of reads */
	private float _fraction = 1;

	private Map<String, Integer> _chrToChrLength  = null;
	/** Total length of the chromosomes processed */
	private long _totalGenomeLength = 0L;
	/**
	 * SEQ length of the first alignment, as read by info().
	 */
	private int _readLength = 0;
	/** Species based on chr1 */
	private String _species = null;

	/** stores regions and read counts processed */
	private Map<String, Integer> regionsToCountMap = new HashMap<String, Integer>();
	/**
	 * Holds a running sum while a PET map is built and the rounded mean afterwards.
	 */
	private int _avePETlength = 0;
	private int _fragmentCount = 0;


	/**
	 * Keyed by PET length, from _minPET to _maxPET inclusive.
	 */
	private Map<Integer, float[]> _bindingProfileMap = null;
	private float[] _bindingProfile = null;

	/**
	 * Used by main, which calls init to set the fields and then calls info itself.
	 */
	public BAMReader_1_0_0() {
	}

	/**
	 * Constructor
	 * @param bamFileName
	 * @param samtools
	 */
	public BAMReader_1_0_0(String bamFileName, String samtools) {
		String svnid = "$Id: BAMReader_1_0_0.java 125718 2016-12-06 04:23:24Z jdoe $";
		System.out.println("INFO: SVN version, compile time >>> " + svnid);

		_bamFileName = bamFileName;
		System.out.println("INFO: analyzing bam file >>> " + _bamFileName);
		// null keeps the default samtools path.
		if(samtools != null) _samtools = samtools;
		System.out.println("INFO: using samtools >>> " + _samtools);
		// Reads chromosome lengths and read length from the header. An unreadable BAM ends the
		// process.
		info();
	}

	/**
	 * Constructor with samtools filter options
	 * @param F
	 * @param f
	 * @param q
	 * @param bamFileName
	 * @param samtools
	 */
	public BAMReader_1_0_0(int F, String f, String q, String bamFileName, String samtools) {
		String svnid = "$Id: BAMReader_1_0_0.java 125718 2016-12-06 04:23:24Z jdoe $";
		System.out.println("INFO: SVN version, compile time >>> " + svnid);

		_F = F;
		_f = f;
		_q = q;
		_bamFileName = bamFileName;
		System.out.println("INFO: analyzing bam file >>> " + _bamFileName);
		if(samtools != null) _samtools = samtools;
		System.out.println("INFO: using samtools >>> " + _samtools);
		info();
	}

	/**
	 * Constructor with samtools filter options and PET length limits
	 * @param F
	 * @param f
	 * @param q
	 * @param min_pet
	 * @param max_pet
	 * @param bamFileName
	 * @param samtools
	 */
	public BAMReader_1_0_0(int F, String f, String q, int min_pet, int max_pet, String bamFileName, String samtools) {
		String svnid = "$Id: BAMReader_1_0_0.java 125718 2016-12-06 04:23:24Z jdoe $";
		System.out.println("INFO: SVN version, compile time >>> " + svnid);

		_F = F;
		_f = f;
		_q = q;
		_minPET = min_pet;
		_maxPET = max_pet;
		_bamFileName = bamFileName;
		System.out.println("INFO: analyzing bam file >>> " + _bamFileName);
		if(samtools != null) _samtools = samtools;
		System.out.println("INFO: using samtools >>> " + _samtools);
		info();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String svnid = "$Id: BAMReader_1_0_0.java 125718 2016-12-06 04:23:24Z jdoe $";
		System.out.println("INFO: SVN version, compile time >>> " + svnid);

		// Order matters: init sets the BAM name, info needs it to read the header, and run needs
		// the chromosome lengths from info.
		BAMReader_1_0_0 br = new BAMReader_1_0_0();
		br.init(args);
		br.info();
		br.run();
		System.exit(0);
	}

	private void run() {
		System.out.println("Running..");
		// -region must be given, because _region goes straight to the region parser. Only the
		// count array, slot 0, is written; the null file name is replaced inside printCountArray.
		printCountArray(null, (int[])generateFragmentCountArray(_region, _se, _xset, _bin, _fraction)[0]);
	}
	/**
	 * Initialization
	 */
	private void init(String[] args){
		// Fewer than four arguments cannot hold -bamFile and -out with their values, so usage is
		// printed and the exit status is 0.
		if(args.length < 4 || args[1].equals("-h")){
			System.out.println(_USAGE);
			System.exit(0);
		}
		for(int i=0; i<args.length; i++){
			// Options that take a value read args[i+1] without advancing i, so each value is also
			// compared against the option names. A value-taking option must not be the last
			// argument.
			if(args[i].equals("-bamFile")) _bamFileName = args[i+1];
			else if(args[i].equals("-out")) _outDirName = args[i+1];
			else if(args[i].equals("-q")) _q = args[i+1];
			else if(args[i].equals("-f")) _f = args[i+1];
			else if(args[i].equals("-F")) _F = Integer.parseInt(args[i+1]);
			else if(args[i].equals("-region")) _region = args[i+1];
			else if(args[i].equals("-bin")) _bin = Integer.valueOf(args[i+1]);
			else if(args[i].equals("-fraction")) {
				// A fraction of 0 or less stops the process; anything above 1 is clamped to 1.
				_fraction = Float.parseFloat(args[i+1]);
				if(_fraction <= 0) {
					System.out.println("Subsample fraction requested <= 0. Exiting...");
					System.exit(-1);
				} else if(_fraction > 1){
					System.out.println("Subsample fraction requested > 1. Setting to 1");
					_fraction = 1;
				}
			}
			else if(args[i].equals("-t")) _include_transl = true;
			else if(args[i].equals("-i")) _include_inv = true;
			else if(args[i].equals("-n")) _name = args[i+1];
			else if(args[i].equals("-cs")) _se = true;
			else if(args[i].equals("-x")) _xset = Integer.parseInt(args[i+1]);
			else if(args[i].equals("-mn")) _minPET = Integer.parseInt(args[i+1]);
			else if(args[i].equals("-mx")) _maxPET = Integer.parseInt(args[i+1]);
			else if(args[i].equals("-chr")) _bam2UCSCChrFileName = args[i+1];
			else if(args[i].equals("-samtools")) _samtools = args[i+1];
		}
		if(_bamFileName == null){ 
			System.out.println("BAM file (" + _bamFileName + ") is not defined / can't be read");
			System.exit(0);
		}else if(!new File(_bamFileName).canRead()){ 
			System.out.println("Can't be read BAM file: " + _bamFileName); 
			System.exit(0);
		}else System.out.println("Reading BAM file: " + _bamFileName);
		if(_outDirName == null){ 
			System.out.println("Output dir is not defined");
			System.exit(0);
		}else System.out.println("Output WIG file into: " + _outDirName);
		// The default name is the BAM file name with its .bam part removed by a regular
		// expression. The steps below append the filter settings: sample.bam with -q 10 and no -F
		// becomes sample.q10.F4.PET.
		if(_name == null) _name = new File(_bamFileName).getName().replaceAll(".bam", "");
		if(_q != null) _name = _name.concat(".q").concat(_q);
		if(_f != null) _name = _name.concat(".f").concat(_f);
		// if flag is not set or set but doesn't includes bit '4' (reads unmapped)
		char[] flagBits = Integer.toBinaryString(_F).toCharArray();
		int flagBitsLength = flagBits.length;
		// toBinaryString writes no leading zeros, so fewer than 3 digits means _F < 4; otherwise
		// the third digit from the right is the bit of value 4. 512 is '1000000000', so 4 is added
		// to give 516; 516 stays as it is.
		if( flagBitsLength < 3 || flagBits[flagBitsLength-3] == '0'){
			_F += 4;
			System.out.println("Flag is adjusted: F=" + _F + " ( added 4 to exclude unmapped reads)");
		}
		_name = _name.concat(".F").concat(String.valueOf(_F));
		if(_include_transl) _name = _name.concat(".t");
		if(_include_inv) _name = _name.concat(".i");
		if(_fraction < 1) _name = _name.concat(".r_").concat(String.valueOf(_fraction));
		if(_se)_name = _name.concat(".SET_").concat(String.valueOf(_xset));
		else _name = _name.concat(".PET");

		// An unreadable conversion file leaves the name map null and prints a warning.
		if(_bam2UCSCChrFileName != null && !(new File(_bam2UCSCChrFileName).canRead())){
			System.out.println("Wrong BAM --> UCSC chromosome conversion file: " + _bam2UCSCChrFileName + ". Use chromosome names from BAM.");
		}else if(_bam2UCSCChrFileName != null){
			_bam2UCSCChrNamesMap = new HashMap<String, String>();
			try{
				BufferedReader br = new BufferedReader(new FileReader(_bam2UCSCChrFileName));
				String line = null;
				String[] temp = null;
				while((line = br.readLine()) != null){	
					temp = line.trim().split("\t");
					// Each line needs two tab-separated fields after trimming, and a repeated BAM
					// name keeps its last mapping. Only IOException is caught here.
					_bam2UCSCChrNamesMap.put(temp[0], temp[1]);
				}
				br.close();
			}catch(IOException e){ e.printStackTrace();}
		}
	}	
	/**
	 * Creates map of the fragment center locations of reads (SET) or pairs (PET) in the given region 'region'
	 * with the number of fragments at each location
	 * @param region - region to extract data
	 * @param se - either SET or PET fragment type
	 * @param xset - configured mean fragment length
	 * @param fraction - {0,1) a fraction of the total genome reads to use for profile generation
	 * @return map of the fragment center locations with the correspondent coverage
	 */
	public Map<Integer, Integer> generateCenterLocationsMap(String region, boolean se, int xset, float fraction){
		if(se){
			// Exact comparison: init clamps values above 1 to 1, so 1 is the value that takes the
			// unsampled path.
			return (fraction==1)?generateSETCenterLocationsMap(region, xset):generateSETCenterLocationsMap(region, xset, fraction); 
		}else{
			return (fraction==1)?generatePETCenterLocationsMap(region):generatePETCenterLocationsMap(region, fraction);
		}		
	}
	
	/**
	 * Creates map of the fragment edge locations of reads (SET) or pairs (PET) in the given region 'region'
	 * with the number of fragments at each location
	 * @param region - region to extract data
	 * @param se - either SET or PET fragment type
	 * @param xset - configured mean fragment length
	 * @param fraction - {0,1) a fraction of the total genome reads to use for profile generation
	 * @return map of the fragment edge locations with the correspondent coverage
	 */
	public Map<Integer, Integer> generateEdgeLocationsMap(String region, boolean se, int xset, float fraction){
		if(se){
			return (fraction==1)?generateSETEdgeLocationsMap(region):generateSETEdgeLocationsMap(region, fraction); 
		}else{
			return (fraction==1)?generatePETEdgesLocationsMap(region):generatePETEdgesLocationsMap(region, fraction);
		}		
	}

	
	/**
	 * Creates coverage profile from the fragments of reads (SET) or pairs (PET) in the given region 'region',
	 * each fragment spread by the binding profile
	 * @param region - region to extract data
	 * @param se - either SET or PET fragment type
	 * @param xset - configured mean fragment length
	 * @param fraction - {0,1) a fraction of the total genome reads to use for profile generation
	 * @return array with coverage of all the fragments
	 */
	public float[] generateCoverageProfile(String region, boolean se, int xset, float fraction){
		if(se){
			// Binding profiles are built on first use and kept for the life of the object.
			if(_bindingProfile == null) generateBindingProfile(xset);
			return (fraction==1)?generateSETCoverageProfile(region, xset):generateSETCoverageProfile(region, xset, fraction); 
		}else{ 
			if(_bindingProfileMap == null) generateBindingProfileMap();
			return (fraction==1)?generatePETCoverageProfile(region):generatePETCoverageProfile(region, fraction);
		}
	}

	/** Creates binding profile for the evaluation of the fragment coverage profile */
	private void generateBindingProfile(int xset){
		// Built once, for the xset of the first call. Later calls reuse it even with a different
		// xset, and the SET profiles read it at indexes 0..xset-1.
		_bindingProfile = new float[xset];
		float total = 0;
		int half = (int)Math.floor(xset/2.);
		// base is the curve one step beyond the left end, at distance half+1. Subtracting it
		// leaves the ends small but positive, since every |i-half| is at most half. For xset 175,
		// half is 87, base is about 0.154, the end values about 0.003 and the center about 0.846.
		// Dividing by the total then makes the profile sum to 1.
		float base = 1/(1+(float)Math.pow(_CAUCHY_COEF*(-1 - half)/_CAUCHY_SPREAD, 2));
		for(int i=0;i<xset;i++){
			_bindingProfile[i] = 1/(1+(float)Math.pow(_CAUCHY_COEF*(i-half)/_CAUCHY_SPREAD, 2)) - base;
			total += _bindingProfile[i];
		}
		for(int i=0;i<xset;i++){ _bindingProfile[i] /= total; }
	}

	/**
	 * Creates from _minPET to _maxPET binding profiles for the evaluation of the fragment coverage profile */
	private void generateBindingProfileMap(){
		_bindingProfileMap = new HashMap<Integer, float[]>();
		float[] bindingProfile = null;
		float total = 0;
		float base = 0;
		int half = 0;
		// One profile per accepted length, _minPET to _maxPET inclusive. With the defaults
		// 75..1000 that is 497,725 floats, about 2 MB. Lengths outside the range have no entry.
		for(int j=_minPET;j<=_maxPET;j++){
			bindingProfile = new float[j];
			total = 0;
			half = (int)Math.floor(j/2.);
			base = 1/(1+(float)Math.pow(_CAUCHY_COEF*(-1 - half)/_CAUCHY_SPREAD, 2));
			for(int i=0;i<j;i++){
				bindingProfile[i] = 1/(1+(float)Math.pow(_CAUCHY_COEF*(i-half)/_CAUCHY_SPREAD, 2)) - base;
				total += bindingProfile[i];
			}
			for(int i=0;i<j;i++){ bindingProfile[i]/=total; }
			_bindingProfileMap.put(j, bindingProfile);
		}
	}
	
	/**
	 * Creates coverage profile from the fragments of reads (SET) or pairs (PET) in the given region 'region'.
	 * Params <partitionIndex, partition> are used to withheld some of the fragments
	 * @param region - region to extract data
	 * @param se - either SET or PET fragment type
	 * @param xset - configured mean fragment length
	 * @param partitionIndex - index of the partition to use
	 * @param partition - partition index of each fragment
	 * @return array with coverage of all the fragments
	 */
	public float[] generateCoverageProfile(String region, boolean se, int xset, int partitionIndex, int[] partition){
		if(se){
			if(_bindingProfile == null) generateBindingProfile(xset);
			return generateSETCoverageProfile(region, xset, partitionIndex, partition); 
		}else{
			if(_bindingProfileMap == null) generateBindingProfileMap();
			return generatePETCoverageProfile(region, partitionIndex, partition);
		}		
	}
	private float[] generateSETCoverageProfile(String region, int xset, int partitionIndex, int[] partition) {
		System.out.println("TODO: not implemeneted yet");
		System.exit(-1);
		return null;
	}
	
	/**
	 * For each accepted fragment of partition partitionIndex, adds the binding profile for its
	 * exact length across the fragment's span.
	 */
	private float[] generatePETCoverageProfile(String region, int partitionIndex, int[] partition){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		float[] profile = new float[rLength];
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int count=0;
		int PETlength = 0;
		int fragmentCounter=0;
		float[] bindingProfile = null;
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			// -X makes samtools print column 2 as flag letters. Every reverse-strand test on
			// temp[1] looks for 'r' in that text, so those tests depend on this option. Commands
			// without -X, as in generateCGProfiles, get the numeric flag.
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				// Column 9 is the signed template length. Only the leftmost mate of a pair carries
				// a positive value, so the length test also keeps one record per fragment. Column
				// 4 (POS) is then the fragment's leftmost base, and the fragment spans
				// POS..POS+length-1.
				PETlength = Integer.parseInt(temp[8]);
				if(!(PETlength>_minPET && PETlength<=_maxPET))continue;
				fragmentCounter++;
				// partition is indexed from 0 in the order fragments pass the length filter, and
				// needs an entry for every such fragment. Only fragments assigned exactly
				// partitionIndex are added.
				if(partition[fragmentCounter-1] != partitionIndex) continue;
				bindingProfile = _bindingProfileMap.get(PETlength);
				fragmentStart = Integer.parseInt(temp[3]);
				for(int l=0; l<PETlength;l++){
					// fragmentStart - _rStart + l turns a 1-based coordinate into an index from
					// the region start, so POS equal to _rStart maps to 0. Bases outside the
					// region are dropped while the rest of the fragment still counts.
					if(fragmentStart-_rStart+l < 0 || fragmentStart-_rStart+l >= profile.length) continue;
					profile[fragmentStart-_rStart+l]+=bindingProfile[l];
				}
			}
			br.close();
			System.out.println(" " + count + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return profile;
	}
	
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the PET approach for the region specified <region>.
	 * Reads are subsampled with the given fraction.
	 * @param region - region to process
	 * @param fraction - [0, 1) fraction of the full genome reads to process
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generatePETCenterLocationsMap(String region, float fraction) {
		List<Integer> centers = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		int index = 0;
		int PETlength=0;
		Random r = new Random();
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				// Each record is kept with probability fraction. Random is unseeded, so repeated
				// runs select different reads.
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(!(PETlength>_minPET && PETlength<=_maxPET))continue;
				fragmentCenter = Integer.parseInt(temp[3])+PETlength/2-1;
				centers.add(fragmentCenter);
				countFragments++;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		Collections.sort(centers);
		// Same run-length counting as the unsampled builder, and it also needs at least one
		// sampled center.
		Map<Integer, Integer> centersAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = centers.iterator();
		fragmentCenter = it.next();
		while(it.hasNext()){
			int nextFragmentCenter = it.next();
			if(nextFragmentCenter == fragmentCenter){
				nc++;
			}else{
				centersAndCounts.put(fragmentCenter, nc);
				nc = 1;
			}
			fragmentCenter=nextFragmentCenter;
		}
		centersAndCounts.put(fragmentCenter, nc);
		System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments + 
						   ", location: " + centers.get(0) + " - " + centers.get(centers.size()-1));
		return centersAndCounts;
	}
		
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the PET approach for the region specified <region>.
	 * @param region - region to process
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generatePETCenterLocationsMap(String region) {
		List<Integer> centers = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		int PETlength=0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(PETlength>_minPET && PETlength<=_maxPET){
					// Holds the running sum of accepted lengths until the division after the loop.
					_avePETlength+=PETlength;
					fragmentCenter = Integer.parseInt(temp[3])+PETlength/2-1;
					centers.add(fragmentCenter);
					countFragments++;
				}
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// The sum becomes the rounded mean: lengths 150 and 151 give 151. With no fragments, 0.0/0
		// is NaN and Math.round gives 0; the empty check below then exits.
		_avePETlength = (int)Math.round((double)_avePETlength/countFragments);
		// Keyed by the region string exactly as given; getTotal must be called with the same
		// string.
		regionsToCountMap.put(region, countFragments);
		Collections.sort(centers);
		if(centers.size() == 0){
			System.out.println("ERROR: problem likely using PET approach to single-end data, use '-SE' flag. Exiting...");
			System.exit(-1);
		}
		// The sorted values are run-length counted into an insertion-ordered map, so keys come out
		// ascending: [5,5,7] gives {5=2, 7=1}. The first it.next() needs at least one value.
		Map<Integer, Integer> centersAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = centers.iterator();
		fragmentCenter = it.next();
		while(it.hasNext()){
			int nextFragmentCenter = it.next();
			if(nextFragmentCenter == fragmentCenter){
				nc++;
			}else{
				centersAndCounts.put(fragmentCenter, nc);
				nc = 1;
			}
			fragmentCenter=nextFragmentCenter;
		}
		centersAndCounts.put(fragmentCenter, nc);
		System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments + 
						   ", location: " + centers.get(0) + " - " + centers.get(centers.size()-1));
		return centersAndCounts;
	}
	
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the PET approach for the region specified <region> of the fragment edges.
	 * Fragments are taken from the edge, not the center
	 * @param region - region to process
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generatePETEdgesLocationsMap(String region) {
		List<Integer> edges = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentEdge = 0;
		int count = 0;
		int countFragments=0;
		int PETlength=0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(PETlength>_minPET && PETlength<=_maxPET){
					_avePETlength+=PETlength;
					fragmentEdge = Integer.parseInt(temp[3]);
					edges.add(fragmentEdge);
					countFragments++;
				}
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		_avePETlength = (int)Math.round((double)_avePETlength/countFragments);
		regionsToCountMap.put(region, countFragments);
		Collections.sort(edges);
		if(edges.size() == 0){
			System.out.println("ERROR: problem likely using PET approach to single-end data, use '-SE' flag. Exiting...");
			System.exit(-1);
		}
		Map<Integer, Integer> edgesAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = edges.iterator();
		fragmentEdge = it.next();
		while(it.hasNext()){
			int nextFragmentEdge = it.next();
			if(nextFragmentEdge == fragmentEdge){
				nc++;
			}else{
				edgesAndCounts.put(fragmentEdge, nc);
				nc = 1;
			}
			fragmentEdge=nextFragmentEdge;
		}
		edgesAndCounts.put(fragmentEdge, nc);
		System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments + 
						   ", location: " + edges.get(0) + " - " + edges.get(edges.size()-1));
		return edgesAndCounts;
	}

	
	/**
	 * Creates Map <{fragment positions, fragment counts} for the PET approach for the region specified <region> of the fragment edges.
	 * @param region - region to process
	 * @param fraction - [0, 1) fraction of the full genome reads to process
	 * @return map with {fragment positions, fragment counts}
	 */
	private Map<Integer, Integer> generatePETEdgesLocationsMap(String region, float fraction) {
		List<Integer> edges = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentEdge = 0;
		int count = 0;
		int countFragments=0;
		int PETlength=0;
		Random r = new Random();
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(PETlength>_minPET && PETlength<=_maxPET){
					_avePETlength+=PETlength;
					fragmentEdge = Integer.parseInt(temp[3]);
					edges.add(fragmentEdge);
					countFragments++;
				}
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		_avePETlength = (int)Math.round((double)_avePETlength/countFragments);
		regionsToCountMap.put(region, countFragments);
		Collections.sort(edges);
		if(edges.size() == 0){
			System.out.println("ERROR: problem likely using PET approach to single-end data, use '-SE' flag. Exiting...");
			System.exit(-1);
		}
		Map<Integer, Integer> edgesAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = edges.iterator();
		fragmentEdge = it.next();
		while(it.hasNext()){
			int nextFragmentEdge = it.next();
			if(nextFragmentEdge == fragmentEdge){
				nc++;
			}else{
				edgesAndCounts.put(fragmentEdge, nc);
				nc = 1;
			}
			fragmentEdge=nextFragmentEdge;
		}
		edgesAndCounts.put(fragmentEdge, nc);
		System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments + 
						   ", location: " + edges.get(0) + " - " + edges.get(edges.size()-1));
		return edgesAndCounts;
	}

	
	/**
	 * Generates the PET coverage map for the given region
	 * @param region to process
	 * @return fragment coverage array
	 */
	private float[] generatePETCoverageProfile(String region){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		float[] profile = new float[rLength];
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int count=0;
		int countFragments = 0;
		int PETlength = 0;
		float[] bindingProfile = null;
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				// A length equal to _minPET is kept here, unlike the strict test in the count and
				// map builders. The profile map has an entry for that length.
				if(!(PETlength>=_minPET && PETlength<=_maxPET))continue;
				countFragments++;
				bindingProfile = _bindingProfileMap.get(PETlength);
				fragmentStart = Integer.parseInt(temp[3]);
				for(int l=0; l<PETlength;l++){
					if(fragmentStart-_rStart+l < 0 || fragmentStart-_rStart+l >= profile.length) continue;
					profile[fragmentStart-_rStart+l]+=bindingProfile[l];
				}
			}
			br.close();
			System.out.println(" " + countFragments + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// Returns null, not an empty array, when no fragment passed; callers must check for it.
		if(countFragments==0) return null;
		return profile;
	}

	/**
	 * Generates the PET coverage map for the given region and fraction
	 * @param region to process
	 * @param fraction to use for PET subsampling
	 * @return fragment coverage array
	 */
	private float[] generatePETCoverageProfile(String region, float fraction){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		float[] profile = new float[rLength];
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int count=0;
		int countFragments = 0;
		int PETlength = 0;
		float[] bindingProfile = null;
		Random r = new Random();
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(!(PETlength>=_minPET && PETlength<=_maxPET)) continue;
				bindingProfile = _bindingProfileMap.get(PETlength);
				fragmentStart = Integer.parseInt(temp[3]);
				for(int l=0; l<PETlength;l++){
					if(fragmentStart-_rStart+l < 0 || fragmentStart-_rStart+l >= profile.length) continue;
					profile[fragmentStart-_rStart+l]+=bindingProfile[l];
				}
				countFragments++;
			}
			br.close();
			System.out.println(" " + countFragments + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		if(countFragments==0) return null;
		return profile;
	}
	
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the SET approach for the region specified <region>,
	 * with reads subsampled with the given fraction
	 * @param region to process
	 * @param xset - fragment length
	 * @param fraction to use for subsampling
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generateSETCenterLocationsMap(String region, int xset, float fraction) {
		List<Integer> centers = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		// xset/2 is integer division before 0.5 is added, so this equals xset/2: 175 gives 87.
		int halfXset = (int)(xset/2+0.5);
		Random r = new Random();
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("INFO: PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				// A (-) read ends at POS + read length - 1, so its fragment, extended xset bases
				// leftward, starts at POS + read length - xset. POS 1000, read length 50 and xset
				// 175 give 875..1049, with center 875+87-1 = 961. The read length is the single
				// value taken from the first record.
				if(temp[1].indexOf("r") != -1) fragmentStart = Integer.parseInt(temp[3])+_readLength-xset;
				else fragmentStart = Integer.parseInt(temp[3]);
				fragmentCenter = fragmentStart + halfXset - 1;
				centers.add(fragmentCenter);
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		regionsToCountMap.put(region, countFragments);
		Collections.sort(centers);
		// Same run-length counting; at least one record must have been sampled.
		Map<Integer, Integer> centersAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = centers.iterator();
		fragmentCenter = it.next();
		while(it.hasNext()){
			int nextFragmentCenter = it.next();
			if(nextFragmentCenter == fragmentCenter){
				nc++;
			}else{
				centersAndCounts.put(fragmentCenter, nc);
				nc = 1;
			}
			fragmentCenter=nextFragmentCenter;
		}
		centersAndCounts.put(fragmentCenter, nc);
		return centersAndCounts;
	}

	
	/**
	 * Generates the SET coverage map for the given region <region> and size of the fragment, <xset> for each read 
	 * that extends to the given size from the read's edge.<br><br>
	 * 
	 * Each extended read is spread by the binding profile
	 * @param region - region to process
	 * @param xset - fragment length
	 * @return - fragment coverage array
	 */
	private float[] generateSETCoverageProfile(String region, int xset){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		float[] profile = new float[rLength];
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int count=0;
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				if(temp[1].indexOf("r") != -1) fragmentStart = Integer.parseInt(temp[3])+_readLength-xset;
				else fragmentStart = Integer.parseInt(temp[3]);
				for(int l=0; l<xset;l++){
					if(fragmentStart-_rStart+l < 0 || fragmentStart-_rStart+l >= profile.length) continue;
					profile[fragmentStart-_rStart+l]+=_bindingProfile[l];
				}
			}
			br.close();
			System.out.println(" " + count + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// Returns null when the stream had no records.
		if(count==0) return null;
		return profile;
	}

	/**
	 * Generates the SET coverage map for the given fragment length, <xset>, for each read extended to this size in one
	 * of the direction depending on the strand. Each extended read is spread by the binding profile
	 * @param region
	 * @param xset
	 * @param fraction
	 * @return
	 */
	private float[] generateSETCoverageProfile(String region, int xset, float fraction){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		float[] profile = new float[rLength];
		Random r = new Random();
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int count=0;
		int countFragments=0;
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				countFragments++;
				temp = s.split("\t");
				if(temp[1].indexOf("r") != -1) fragmentStart = Integer.parseInt(temp[3])+_readLength-xset;
				else fragmentStart = Integer.parseInt(temp[3]);
				for(int l=0; l<xset;l++){
					if(fragmentStart-_rStart+l < 0 || fragmentStart-_rStart+l >= profile.length) continue;
					profile[fragmentStart-_rStart+l]+=_bindingProfile[l];
				}
			}
			br.close();
			System.out.println(" " + countFragments + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		// This sampled variant returns the array even when nothing was sampled.
		return profile;
	}

	/**
	 * Generates the SET fragment map for the given region <region> and length of the fragment, <xset>.
	 * The map stores information only about fragment location
	 * @param region - region to process
	 * @param xset - fragment length
	 * @return - fragment coverage array
	 */
	public int[] generateSETCenterLocations(String region, int xset){
		initRegion(region);
		int rLength = _rEnd - _rStart + 1;
		int[] profile = new int[rLength];
		String[] temp = null;
		String s = null;
		int fragmentCenter = 0;
		int fragmentStart = 0;
		int count=0;
		int countFragments=0;
		int halfXset = (int)(xset/2+0.5);
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				if(temp[1].indexOf("r") != -1) fragmentStart = Integer.parseInt(temp[3])+_readLength-xset;
				else fragmentStart = Integer.parseInt(temp[3]);
				fragmentCenter = fragmentStart + halfXset - 1;
				// The array is indexed by the center's offset from _rStart; centers outside the
				// region are dropped.
				if(fragmentCenter < _rStart || fragmentCenter > _rEnd) continue;
				profile[fragmentCenter-_rStart]++;
				countFragments++;
			}
			br.close();
			System.out.println(" " + countFragments + " fragments.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return profile;
	}

	/**
	 * Generates the binding profile given the frequency profile of the fragment center,
	 * summing the neighbourhood of every occupied position
	 * @param profile - frequency profile of the fragment center
	 * @param flank - margin downstream and upstream
	 * @return binding profile
	 */
	public int[] generateBindingProfile(int[] profile, int flank){
		// For each occupied position, the counts at offsets -flank..flank around it are added into
		// bProfile. Offset 0 is skipped and then set to the integer mean of its two neighbours, so
		// flank must be at least 1. profile [1,2,0,3] with flank 1 gives [1,1,2].
		int[] bProfile = new int[2*flank+1];
		int c = 0;
		for(int i=0;i<profile.length;i++){
			if(profile[i]>0){
				for(int j=-flank;j<=flank;j++){
					if(i+j < 0 || i+j >=profile.length || j==0) continue;
					bProfile[flank+j]+=profile[i+j];					
				}	
			}
			bProfile[flank] = (bProfile[flank-1]+bProfile[flank+1])/2;
		}
		return bProfile;
	}


	/**
	 * Creates Map <{fragment positions, fragment coverage} for the SET approach for the region specified <region>.
	 * PETs are not taken into account
	 * @param region - region to process
	 * @param xset - fragment length
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generateSETCenterLocationsMap(String region, int xset) {
		List<Integer> centers = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentStart = 0;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		int halfXset = (int)(xset/2+0.5);
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("INFO: PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				if(temp[1].indexOf("r") != -1) fragmentStart = Integer.parseInt(temp[3])+_readLength-xset;
				else fragmentStart = Integer.parseInt(temp[3]);
				fragmentCenter = fragmentStart + halfXset - 1;
				centers.add(fragmentCenter);
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		regionsToCountMap.put(region, countFragments);
		Collections.sort(centers);
		// Same run-length counting; the region must yield at least one record.
		Map<Integer, Integer> centersAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = centers.iterator();
		fragmentCenter = it.next();
		while(it.hasNext()){
			int nextFragmentCenter = it.next();
			if(nextFragmentCenter == fragmentCenter){
				nc++;
			}else{
				centersAndCounts.put(fragmentCenter, nc);
				nc = 1;
			}
			fragmentCenter=nextFragmentCenter;
		}
		centersAndCounts.put(fragmentCenter, nc);
		return centersAndCounts;
	}
	
	
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the SET approach for the region specified <region>.
	 * All fragments are not centered
	 * @param region - region to process
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generateSETEdgeLocationsMap(String region) {
		List<Integer> edges = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentEdge = 0;
		int count = 0;
		int countFragments=0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("INFO: PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				// The edge of a (-) read is taken at POS + read length, one past its last base:
				// POS 1000 with length 50 gives 1050.
				if(temp[1].indexOf("r") != -1) fragmentEdge = Integer.parseInt(temp[3])+_readLength;
				else fragmentEdge = Integer.parseInt(temp[3]);
				edges.add(fragmentEdge);
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		regionsToCountMap.put(region, countFragments);
		Collections.sort(edges);
		// Same run-length counting of edges; at least one record is needed.
		Map<Integer, Integer> edgesAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = edges.iterator();
		fragmentEdge = it.next();
		while(it.hasNext()){
			int nextFragmentEdge = it.next();
			if(nextFragmentEdge == fragmentEdge){
				nc++;
			}else{
				edgesAndCounts.put(fragmentEdge, nc);
				nc = 1;
			}
			fragmentEdge=nextFragmentEdge;
		}
		edgesAndCounts.put(fragmentEdge, nc);
		return edgesAndCounts;
	}
	
	/**
	 * Creates Map <{fragment positions, fragment coverage} for the SET approach for the region specified <region>.
	 * All fragments are not centered
	 * @param region - region to process
	 * @param fraction
	 * @return map with {fragment positions, fragment coverage}
	 */
	private Map<Integer, Integer> generateSETEdgeLocationsMap(String region, float fraction) {
		List<Integer> edges = new ArrayList<Integer>();
		String[] temp = null;
		String s = null;
		int fragmentEdge = 0;
		int count = 0;
		int countFragments=0;
		Random r = new Random();
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("INFO: PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				if(temp[1].indexOf("r") != -1) fragmentEdge = Integer.parseInt(temp[3])+_readLength;
				else fragmentEdge = Integer.parseInt(temp[3]);
				edges.add(fragmentEdge);
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		regionsToCountMap.put(region, countFragments);
		Collections.sort(edges);
		Map<Integer, Integer> edgesAndCounts = new LinkedHashMap<Integer, Integer>();
		int nc = 1;
		Iterator<Integer> it = edges.iterator();
		fragmentEdge = it.next();
		while(it.hasNext()){
			int nextFragmentEdge = it.next();
			if(nextFragmentEdge == fragmentEdge){
				nc++;
			}else{
				edgesAndCounts.put(fragmentEdge, nc);
				nc = 1;
			}
			fragmentEdge=nextFragmentEdge;
		}
		edgesAndCounts.put(fragmentEdge, nc);
		return edgesAndCounts;
	}
	
	/**
	 * Generates the array of the fragment starts count for a given region <region> depending on the type of the fragment, <se>,
	 * and the bin <bin> requested
	 * @param region
	 * @param se
	 * @param xset - fragment length
	 * @param bin
	 * @param fraction - subsampling fraction. 1 = no subsampling
	 * @return
	 */
	public Object[] generateFragmentCountArray(String region, boolean se, int xset, int bin, float fraction){
		if(se){
			return fraction==1?generateSETCountArray(region, xset, bin):generateSETCountArray(region, xset, bin, fraction);
		}else{
			return fraction==1?generatePETCountArray(region, bin):generatePETCountArray(region, bin, fraction);
		}		
	}


	/**
	 * Estimates bin size from the distribution of distances between fragments
	 * @param region
	 * @return suggested bin size
	 */
	public int findBin(String region, boolean chip_seq_se, float fraction){
		int[] dist = fraction==1?generateDistanceDistribution(region, chip_seq_se):generateDistanceDistribution(region, chip_seq_se, fraction);
		double maxDelta = 0;
		int imax = 0;
		double[] distPI = new double[_MAX_DISTANCE];
		double delta = 0;
		// Index _MAX_DISTANCE holds every distance of 1000 or more and is left out of the suffix
		// sums, so distPI[i] counts the distances from i to 999.
		distPI[_MAX_DISTANCE-1] = dist[_MAX_DISTANCE-1];
		for(int i=_MAX_DISTANCE-2;i>=0;i--){
			distPI[i] = distPI[i+1]+dist[i];
		}
		for(int i=0;i<_MAX_DISTANCE;i++){
			// delta is the straight line falling from 1 to 0 minus the share of distances that are
			// at least i. The bin is the i where that share lies furthest below the line. If every
			// distance is 10, the share drops to 0 at i = 11, which gives the largest delta, about
			// 0.989.
			if(maxDelta < (delta =  1 - (double)i/(_MAX_DISTANCE-1) - distPI[i]/distPI[0])){
				imax = i; 
				maxDelta = delta;
			}
		}
		// If no distance is below 1000, distPI[0] is 0 and every delta is NaN. NaN never beats
		// maxDelta, so imax stays 0 and the process exits.
		if(imax < 1){
			System.out.println("\nERROR: inferred bin size " + imax + " is WRONG. Exiting..."); System.exit(-1);
		}else System.out.println(" inferred bin size " + imax + " (bp). [will be used to bin 'signal' and 'input']\n");
		return imax;
	}
	/**
	 * Estimates bin size from the distribution of distances between fragments of the given partitions
	 * @param region
	 * @param partition
	 * @param partitionIndex
	 * @return suggested bin size
	 */
	public int findBin(String region, boolean chip_seq_se, int partitionIndex, int[] partition){
		int[] dist = generateDistanceDistribution(region, chip_seq_se, partitionIndex, partition);
		double maxDelta = 0;
		int imax = 0;
		double[] distPI = new double[_MAX_DISTANCE];
		double delta = 0;
		distPI[_MAX_DISTANCE-1] = dist[_MAX_DISTANCE-1];
		for(int i=_MAX_DISTANCE-2;i>=0;i--){
			distPI[i] = distPI[i+1]+dist[i];
		}
		for(int i=0;i<_MAX_DISTANCE;i++){
			if(maxDelta < (delta =  1 - (double)i/(_MAX_DISTANCE-1) - distPI[i]/distPI[0])){
				imax = i; 
				maxDelta = delta;
			}
		}
		// This variant returns 0 in that case instead of exiting.
		return imax;
	}

	/**
	 * Estimates bin size as a given percentile of the distance distribution
	 * @param region
	 * @param percentile
	 * @return selected bin size
	 */
	public int findBin(String region, float percentile, boolean chip_seq_se, float fraction){
		int[] dist = fraction==1?generateDistanceDistribution(region, chip_seq_se):generateDistanceDistribution(region, chip_seq_se, fraction);		
		double[] cdf = new double[dist.length];
		cdf[0] = dist[0];
		int i = 0;
		for(i=1;i<dist.length;i++){
			cdf[i] = cdf[i-1]+dist[i];	
		}
		for(i=0;i<dist.length;i++){
			// Returns the first index whose cumulative count exceeds the given share of all
			// distances, overflow bin included. With percentile 1 no index exceeds the total, and
			// the result is dist.length, 1001.
			if(cdf[i] > cdf[dist.length-1]*percentile) break;
		}
		return i;
	}

	/**
	 * Generates fragment start distance distribution for whatever type of fragment(s): SET or PET
	 * @param region
	 * @param chip_seq_se
	 * @return array of distances between two consecutive fragment centers (PET) or (+) read starts (SET)
	 */
	private int[] generateDistanceDistribution(String region, boolean chip_seq_se){
		initRegion(region);
		int[] dist = new int[_MAX_DISTANCE+1];
		String[] temp = null;
		String s = null;
		int readStart=0, readStartSaved=0;
		int PETlength = 0;
		BufferedReader br = null;
		Object[] std = null;
		_fragmentCount = 0;
		try {
			// want to make sure that we're getting fragments, not reads
			if(!chip_seq_se){ // want PETs
				System.out.print("INFO: generating distance distribution between fragment starts ... ");
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					temp = s.split("\t");
					PETlength = Integer.parseInt(temp[8]);
					if(!(PETlength>_minPET && PETlength<=_maxPET)) continue;
					readStart = Integer.parseInt(temp[3])+PETlength/2-1;
					// The absolute difference is taken because records are sorted by POS, and the
					// center of a longer fragment can lie past that of the next record.
					// readStartSaved starts at 0, so the first value is the first center itself
					// and usually lands in the overflow bin.
					int d = Math.abs(readStart-readStartSaved);
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
					_fragmentCount++;
				}			
			}else{
				System.out.print("INFO: generating distance distribution between (+) reads starts ... ");
				int Fsaved = _F;
				// samtools gets -F with 16 added, so it drops reverse-strand reads. _F is restored
				// once the stream has been read; only createCommand sees the raised value.
				_F+=16; // exclude reverse strand reads
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					temp = s.split("\t");
					readStart = Integer.parseInt(temp[3]);
					// The input is coordinate sorted and only (+) reads remain, so d is not
					// negative here.
					int d = readStart-readStartSaved;
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
					_fragmentCount++;
				}
				_F = Fsaved;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}		
		}catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return dist;
	}
	
	/**
	 * Generates fragment start distance distribution with PET subsampling
	 * @param region
	 * @param fraction
	 * @return array of distances between two consecutive fragment centers (PET) or (+) read starts (SET)
	 */
	private int[] generateDistanceDistribution(String region, boolean chip_seq_se, float fraction){
		initRegion(region);
		int[] dist = new int[_MAX_DISTANCE+1];
		String[] temp = null;
		String s = null;
		int readStart=0, readStartSaved=0;
		int PETlength = 0;
		BufferedReader br = null;
		Object[] std = null;
		Random r = new Random();
		try {
			// want to make sure that we're getting fragments, not reads
			if(!chip_seq_se){ // want PETs
				System.out.print("INFO: generating distance distribution between fragment starts ... ");
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					if(r.nextFloat() > fraction) continue;
					temp = s.split("\t");
					PETlength = Integer.parseInt(temp[8]);
					if(!(PETlength>_minPET && PETlength<=_maxPET)) continue;
					readStart = Integer.parseInt(temp[3])+PETlength/2-1;
					int d = Math.abs(readStart-readStartSaved);
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
				}			
			}else{
				System.out.print("INFO: generating distance distribution between (+) reads starts ... ");
				int Fsaved = _F;
				_F+=16; // exclude reverse strand reads
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					if(r.nextFloat() > fraction) continue;
					temp = s.split("\t");
					readStart = Integer.parseInt(temp[3]);
					int d = readStart-readStartSaved;
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
				}
				_F = Fsaved;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}		
		}catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return dist;
	}

	/**
	 * Generates fragment distance distribution for the fragments in partitions up to <partitionIndex>
	 * @param region
	 * @param partition
	 * @param partitionIndex
	 * @return array of distances between two consecutive fragment centers (PET) or (+) read starts (SET)
	 */
	private int[] generateDistanceDistribution(String region, boolean chip_seq_se, int partitionIndex, int[] partition){
		initRegion(region);
		int[] dist = new int[_MAX_DISTANCE+1];
		String[] temp = null;
		String s = null;
		int readStart=0, readStartSaved=0;
		int PETlength = 0;
		// Starts at -1 so the first fragment reads partition[0]. For PET, partition is indexed in
		// the order fragments pass the length filter; for SET, in record order. All partitions up
		// to and including partitionIndex are kept, while the coverage variant keeps
		// partitionIndex alone.
		int fragmentCount=-1;
		BufferedReader br = null;
		Object[] std = null;
		int count = 0;
		try {
			// want to make sure that we're getting fragments, not reads
			if(!chip_seq_se){ // want PETs
				System.out.println("INFO: Generating distance distribution between fragment centers ...");
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					if(count++%1_000_000 == 0) System.out.print(".");
					temp = s.split("\t");
					PETlength = Integer.parseInt(temp[8]);
					if(!(PETlength>_minPET && PETlength<=_maxPET)) continue;
					fragmentCount++; 
					if(partition[fragmentCount] > partitionIndex) continue;
					readStart = Integer.parseInt(temp[3])+PETlength/2-1;
					int d = Math.abs(readStart-readStartSaved);
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
				}			
			}else{
				System.out.println("INFO: Generating distance distribution between (+) reads starts ...");
				int Fsaved = _F;
				_F+=16; // exclude reverse strand reads
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					if(count++%1_000_000 == 0) System.out.print(".");
					fragmentCount++;
					if(partition[fragmentCount] > partitionIndex) continue;
					temp = s.split("\t");
					readStart = Integer.parseInt(temp[3]);
					int d = readStart-readStartSaved;
					readStartSaved = readStart;
					dist[d>_MAX_DISTANCE?_MAX_DISTANCE:d]++;
				}
				_F = Fsaved;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}		
		}catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return dist;
	} 

	/**
	 * Outputs one-dimensional array of fragment counts into a text file
	 * @param outFileName - replaced by <out dir>/<name>
	 * @param counts
	 */
	public void printCountArray(String outFileName, int[] counts){
		// The argument is replaced: output always goes to <out dir>/<name> as built in init, one
		// count per line. Write errors are printed and not rethrown.
		outFileName = _outDirName.concat(_SEP).concat(_name);
		try{
			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));
			System.out.println("INFO: outputting info into " + outFileName);
			for(int c=0;c<counts.length;c++){
				pw.write(counts[c] + "\n");
			}
			pw.close();
		}catch(IOException e){ e.printStackTrace();}
	}

	public Map<String, Integer> getChrToChrLengthMap(){
		return _chrToChrLength;
	}

	public long getTotalGenomeLength(){
		return _totalGenomeLength;
	}
	
	public int getReadLength(){
		return _readLength;
	}
	
	public String getSpecies(){
		if(_chrToChrLength == null) info();
		return _species;
	}

	/** returns number of fragments for given region <region> and fragment type <se>*/
	public int getFragmentCount(String region, boolean chip_seq_se){
		// Counted for each call, so every region gets its own count.
		countFragments(region, chip_seq_se);
		return _fragmentCount;
	}

	/**
	 * PET counts pairs within the length limits through their positive template length; SET counts
	 * (+) reads only.
	 */
	private  void countFragments(String region, boolean chip_seq_se) {
		String[] temp = null;
		String s = null;
		int PETlength = 0;
		BufferedReader br = null;
		Object[] std = null;
		_fragmentCount = 0;
		try {
			// want to make sure that we're getting fragments, not reads
			if(!chip_seq_se){ // want PETs
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					temp = s.split("\t");
					PETlength = Integer.parseInt(temp[8]);
					if(!(PETlength>_minPET && PETlength<=_maxPET)) continue;
					_fragmentCount++;
				}			
			}else{
				int Fsaved = _F;
				_F+=16; // exclude reverse strand reads
				std = createCommand(_samtools.concat(" view "), _bamFileName, region);
				br = (BufferedReader)std[0];
				while((s=br.readLine()) != null){
					_fragmentCount++;
				}
				_F = Fsaved;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}		
		}catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Extract information (chromosome names and lengths) from the bam file
	 */
	private void info(){
		String s = null;
		String[] temp = null;
		Object[] std = null;
		String chr = null;
		
		try{
			// check if bamfile is readable
			if (_bamFileName == null || !(new File(_bamFileName).canRead())) {
				System.out.println("ERROR: wrong bam file path " + _bamFileName + ". Exiting...");
				System.exit(-1);
			}

			// The '-h' option makes createCommand leave out filters and region, so the header and
			// the first alignment come from the whole file.
			std = createCommand(_samtools.concat(" view -h"), _bamFileName, null);
			BufferedReader br = (BufferedReader)std[0];
			_chrToChrLength  = new HashMap<String, Integer>();
			while((s = br.readLine()) != null){
				if(s.startsWith("@SQ")){
					temp = s.split("\t");
					chr = temp[1].replaceAll("SN:", "");
					// @SQ lines must carry SN in field 2 and LN in field 3. Each length is also
					// added to _totalGenomeLength.
					_chrToChrLength.put(chr, Integer.valueOf(temp[2].replaceAll("LN:", "")));
					_totalGenomeLength += _chrToChrLength.get(chr);
				} else if(!s.startsWith("@")){
					// now get the read length
					_readLength = s.split("\t")[9].length();
					// The read length is the SEQ length of the first alignment and is used for
					// every later (-) strand shift. Reading stops here.
					break;
				}
			}
			// The species is known from the length of chr1 ('1' or 'chr1'); null if none matches.
			_species = _CHR1_LENGTH_SPECIES_MAP.get(_chrToChrLength.containsKey("1") ? _chrToChrLength.get("1") : _chrToChrLength.get("chr1"));
			System.out.println("INFO: generated chromosome length map for " + _chrToChrLength.size() + " chromosomes");
			System.out.println("INFO: read length " + _readLength + " bp");
			br.close();
		}catch(IOException e){ e.printStackTrace();}
	}
	/**
	 * Generates the array of the fragment count for a given region <region> and bin <bin> for PET dataset
	 * @param region - region to build count array for
	 * @param bin - size
	 * @return array with fragment counts and array with the mean fragment center offset within each bin
	 */
	private Object[] generatePETCountArray(String region, int bin) {
		initRegionI(region, bin);
		int[] countProfile = new int[_rEndIndex - _rStartIndex + 1];
		int[] cgProfile = new int[_rEndIndex - _rStartIndex + 1];
		String[] temp = null;
		String s = null;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		int index = 0;
		int PETlength=0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("INFO: PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(!(PETlength>_minPET && PETlength<=_maxPET))continue;
				// Center example: POS 1000 with length 200 gives 1099, the 100th base of
				// 1000..1199. Length 201 also gives 1099 because of integer division. The bin
				// index divides the absolute coordinate, so 1099 with bin 200 goes to index 5 with
				// offset 99. Centers outside the region are dropped, and bins count from the region's
				// first bin.
				fragmentCenter = Integer.parseInt(temp[3])+PETlength/2-1;
				if(fragmentCenter < _rStart || fragmentCenter > _rEnd) continue;
				index = (fragmentCenter-1)/bin;
				countProfile[index-_rStartIndex]++;
				cgProfile[index-_rStartIndex]+=fragmentCenter-index*bin;
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		for(int i=0;i<=_rEndIndex-_rStartIndex;i++){
			// Each bin's offset sum becomes the mean offset, rounded half up: offsets 10 and 15
			// give 12.5 and then 13. An empty bin divides 0.0 by 0, giving NaN, which the int cast
			// turns into 0.
			cgProfile[i]=(int)((double)cgProfile[i]/countProfile[i]+0.5);
		}
		return new Object[]{countProfile, cgProfile};
	}

	/**
	 * Generates the array of the fragment count for a given region <region> and bin <bin> for PET dataset
	 * @param region - region to build count array for
	 * @param bin - size
	 * @param fraction - subsampling fraction
	 * @return array with fragment counts and array with the mean fragment center offset within each bin
	 */
	private Object[] generatePETCountArray(String region, int bin, float fraction) {
		initRegionI(region, bin);
		int[] countProfile = new int[_rEndIndex - _rStartIndex + 1];
		int[] cgProfile = new int[_rEndIndex - _rStartIndex + 1];
		Random r = new Random();
		String[] temp = null;
		String s = null;
		int fragmentCenter = 0;
		int count = 0;
		int countFragments=0;
		int index = 0;
		int PETlength=0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			System.out.println("PETs with length smaller the " + _minPET+ "bp and greater than " + _maxPET + "bp will be discarded");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				temp = s.split("\t");
				PETlength = Integer.parseInt(temp[8]);
				if(!(PETlength>_minPET && PETlength<=_maxPET))continue;
				fragmentCenter = Integer.parseInt(temp[3])+PETlength/2-1;
				if(fragmentCenter < _rStart || fragmentCenter > _rEnd) continue;
				index = (fragmentCenter-1)/bin;
				countProfile[index-_rStartIndex]++;
				cgProfile[index-_rStartIndex]+=fragmentCenter-index*bin;
				countFragments++;
			}
			br.close();
			System.out.println("\nINFO: total number of fragments (after filtering, including PET length) " + countFragments);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		for(int i=0;i<=_rEndIndex-_rStartIndex;i++){
			cgProfile[i]=(int)((double)cgProfile[i]/countProfile[i]+0.5);
		}
		return new Object[]{countProfile, cgProfile};
	}
	
	/**
	 * Generates the array of the fragment count for a given region <region> depending on the
	 * size of the read length and bin. The bin corresponds the center of the fragment
	 * @param region
	 * @param bin - fixed bin size
	 * @return array with fragment count and the mean fragment center offset within each bin
	 */
	private Object[] generateSETCountArray(String region, int xset, int bin) {
		initRegionI(region, bin);
		int cpLength = _rEndIndex - _rStartIndex + 1;
		int[] countProfile = new int[cpLength];
		int[] cgProfile = new int[cpLength];
		int halfXset = (int)(xset/2+0.5);
		String[] temp = null;
		String s = null;
		int count = 0;
		int fragmentCenter = 0;
		int index = 0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				int readStart;
				if(temp[1].indexOf("r") != -1) readStart = Integer.parseInt(temp[3])+_readLength-xset;
				else readStart = Integer.parseInt(temp[3]);
				fragmentCenter = readStart+halfXset-1;
				if(fragmentCenter < _rStart || fragmentCenter > _rEnd) continue;
				index = (fragmentCenter-1)/bin;
				countProfile[index-_rStartIndex]++;
				cgProfile[index-_rStartIndex]+=fragmentCenter-index*bin;
			}
			br.close();
			System.out.println("\nINFO: total number of reads (after filtering) " + count);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("ERROR: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		for(int i=0;i<=_rEndIndex-_rStartIndex;i++){
			cgProfile[i]=(int)((double)cgProfile[i]/countProfile[i]+0.5);
		}
		return new Object[]{countProfile, cgProfile};
	}
	/**
	 * Generates the array of the fragment count for a given region <region> depending on the
	 * size of the read length and bin. The bin corresponds the center of the fragment
	 * @param region
	 * @param bin - fixed bin size
	 * @param fraction - subsampling fraction
	 * @return array with fragment count and the mean fragment center offset within each bin
	 */
	private Object[] generateSETCountArray(String region, int xset, int bin, float fraction) {
		initRegionI(region, bin);
		int[] countProfile = new int[_rEndIndex - _rStartIndex + 1];
		int[] cgProfile = new int[_rEndIndex - _rStartIndex + 1];
		int halfXset = (int)(xset/2+0.5);
		String[] temp = null;
		String s = null;
		int count = 0;
		int fragmentCenter = 0;
		int index = 0;
		Random r = new Random();
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction)continue;
				temp = s.split("\t");
				int readStart;
				if(temp[1].indexOf("r") != -1) readStart = Integer.parseInt(temp[3])+_readLength-xset;
				else readStart = Integer.parseInt(temp[3]);
				fragmentCenter = readStart+halfXset-1;
				if(fragmentCenter < _rStart || fragmentCenter > _rEnd) continue;
				index = (fragmentCenter-1)/bin;
				countProfile[index-_rStartIndex]++;
				cgProfile[index-_rStartIndex]+=fragmentCenter-index*bin;
			}
			br.close();
			System.out.println("\nINFO: total number of reads (after filtering) " + count);
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("ERROR: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		for(int i=0;i<=_rEndIndex-_rStartIndex;i++){
			cgProfile[i]=(int)((double)cgProfile[i]/countProfile[i]+0.5);
		}
		return new Object[]{countProfile, cgProfile};
	}

	/**
	 * Prints, for each (+) read start, the distance to the median of the (-) read starts
	 * found within the following 600 bp
	 * @param region
	 */
	public void evaluateFragmentLengthDistribution(String region){
		Object[] countProfiles = generateReadStartCountArray(region);
		int[] countProfileP = (int[])countProfiles[0];
		int[] countProfileN = (int[])countProfiles[1];
		double a = 0;
		double n = 0;
		double nm = 0;
		int jm=0;
		int of1 = 1;
		int of2 = 600;
		// For each occupied (+) position i, jm is the first (-) position in i+1..i+599 where the
		// running count reaches half of that window's total, i.e. the window median. Each (+) read
		// at i prints one '@ i distance' line. An empty window sets jm to i+1 but prints nothing.
		for(int i=0;i<countProfileP.length;i++){
			if(countProfileP[i] > 0){
				a=0; n=0; nm=0;
				// find jm
				for(int j=i+of1;j<i+of2 && j<countProfileN.length;j++){ n+=countProfileN[j];} // computes n
				for(int j=i+of1;j<i+of2 && j<countProfileN.length;j++){ 
					nm+=countProfileN[j]; 
					if(nm >= n/2){
						jm = j;
						break;
					}
				}
				// print the input
				if(n > 0){
					for(int m=0;m<countProfileP[i];m++){
						System.out.println("@\t" + i + "\t" + (jm - i));
					}
				}
			}
		}
	}



	protected Object[] generateReadStartCountArray(String region){
		initRegion(region);
		int rSize = _rEnd - _rStart + 1;
		int[] countProfileP = new int[rSize];
		int[] countProfileN = new int[rSize+1];
		try {
			System.out.println("INFO: Generating 'reads start count' array for " + _bamFileName);
			String[] temp = null;
			String s = null;
			int count = 0;
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				int readStart = Integer.parseInt(temp[3])-_rStart+1;
				// With readStart counted from the region start (1 at _rStart), (+) reads count at
				// readStart-1 and (-) reads at readStart + read length - 1, one past their last
				// base, so the (-) index minus the (+) index is the fragment length. Reads reaching
				// outside the region are left out.
				if(temp[1].indexOf("r") != -1){ if(readStart+_readLength-1 >= 0 && readStart+_readLength-1 < countProfileN.length) countProfileN[readStart+_readLength-1]++; }
				else if(readStart >= 1) countProfileP[readStart-1]++;
			}
			br.close();
			System.out.println("\nINFO: total number of reads (after filtering) " + count + ".");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("ERROR: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return new Object[]{countProfileP,countProfileN};
	}
	
	protected Object[] generateReadStartCountArray(String region, float fraction){
		Random r = new Random();
		initRegion(region);
		int rSize = _rEnd - _rStart + 1;
		int[] countProfileP = new int[rSize];
		int[] countProfileN = new int[rSize+1];
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			String[] temp = null;
			String s = null;
			int count = 0;
			int countf = 0;
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(r.nextFloat()>fraction) continue;
				countf++;
				temp = s.split("\t");
				int readStart = Integer.parseInt(temp[3])-_rStart+1;
				if(temp[1].indexOf("r") != -1){ if(readStart+_readLength-1 >= 0 && readStart+_readLength-1 < countProfileN.length) countProfileN[readStart+_readLength-1]++; }
				else if(readStart >= 1) countProfileP[readStart-1]++;
			}
			br.close();
			System.out.println("\nINFO: total number of reads (after filtering) sampled " + countf + " out of " + count + " processed.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("ERROR: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return new Object[]{countProfileP,countProfileN};
	}

	/**
	 * Evaluates average fragment length as the highest peak of the smoothed distribution of the distances
	 * between (+) and (-) read starts
	 * @param region
	 * @param fraction: subsampling fraction
	 * @return evaluated fragment length
	 */
	public int evaluateFragmentLength(String region, float fraction){
		int fragmentLength=0;
		Object[] countProfiles = fraction>=1?generateReadStartCountArray(region):generateReadStartCountArray(region, fraction);
		int[] countProfileP = (int[])countProfiles[0];
		int[] countProfileN = (int[])countProfiles[1];
		int[]  distance= new int[_MAX_EVALUATED_FRAGMENT];
		for(int i=0;i<countProfileP.length-_MAX_EVALUATED_FRAGMENT;i++){
			if(countProfileP[i] == 0) continue;
			// Only presence counts: each pair of occupied (+) and (-) positions adds 1, whatever
			// their read counts. Distances below read length + 25 are not counted. The outer loop
			// bound keeps j below the array length.
			for(int j=i+_readLength+25;j<i+_MAX_EVALUATED_FRAGMENT;j++){
				if(countProfileN[j] == 0) continue;
				distance[j-i-1]++;
			}
		}
		double test = -1;
		double s = 0;
		for(int k=_readLength+25+_SMOOTH_RANGE;k<_MAX_EVALUATED_FRAGMENT-_SMOOTH_RANGE;k++){
			s=0;
			for(int m=k-_SMOOTH_RANGE;m<=k+_SMOOTH_RANGE;m++){ s+=distance[m]; }
			// Strict > keeps the first of equal window sums, and k+1 turns the index back into the
			// distance j-i. With read length 50 the result lies between 86 and 490. With no pairs
			// at all every sum is 0, so the first k gives 86. If read length + 35 reaches 490, the
			// loop does not run and 0 is returned.
			if(s>test){ test=s; fragmentLength=k+1; }
		}
		return fragmentLength;
	}


	/***
	 * Creates A, T, G and C profiles for the given region, methylation info for each strand.<br><br>
	 * 
	 * This routine doesn't account for insertions
	 * @param region
	 * @param bis, separate info for each C
	 * @param pbat PBAT protocol, strands are inverted<br><br>
	 * 
	 * Returns GA, CT conversion profiles even if the single strand protocol is applied
	 */
	public Object[] generateCGProfiles(String region, boolean bis, boolean pbat) {
		if(_fraction < 1) System.out.println("Subsample option is not implemented for this sets of paramters");
		initRegion(region);
		String[] temp = null;
		// init count arrays
		int size = _rEnd - _rStart + 1;
		int[] profileA = new int[size];
		int[] profileC = new int[size];
		int[] profileG = new int[size];
		int[] profileT = new int[size];
		System.out.println("INFO: Count array is reserved");
		int count=0;
		int countp=0;
		int countm=0;
		String line = null;
		int index = -1;
		int offset = 0;
		int position = 0;
		String readSequence = null;
		String readSequenceProcessed = null;
		String insert = null;
		int[] binFlag = null;
		char[] flag = null;
		try{
			// No -X here, because column 2 must be the numeric flag for the bit parsing below.
			Object[] std = createCommand(_samtools.concat(" view "), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while( (line = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = line.split("\t");
				flag = Integer.toBinaryString(Integer.parseInt(temp[1])).toCharArray();
				// binFlag[k] is bit k of the numeric flag: bit 4 is 16 (reverse), bit 5 is 32
				// (mate reverse), bit 6 is 64 (first in pair) and bit 7 is 128 (second in pair).
				// The 12 slots hold flags up to 4095.
				binFlag = new int[12];
				// get the binary from the right
				for(int i=0;i<flag.length;i++){
					binFlag[i] = Integer.parseInt(String.valueOf(flag[flag.length-1-i]));
				}
				// for the second read in pair the strand bits are inverted
				if(bis){
					// With bis, a second-in-pair read has its own strand bit flipped, and a
					// first-in-pair read has its mate-strand bit flipped.
					if(binFlag[7] == 1) binFlag[4] = 1-binFlag[4];
					if(binFlag[6] == 1) binFlag[5] = 1-binFlag[5];
				}
				// get read sequence, and adjust for possible indel's, as given by the cigar string
				readSequence = temp[9];
				String[] cigar = _PATTERN_CIGAR.split(temp[5]);
				offset=0; position = 0;
				readSequenceProcessed = ""; // top init for each read, see below
				for(int i=0;i<cigar.length;i++){
					insert = "";
					try{
						// offset steps over each length's digits and then its letter, so '5S20M'
						// reads 'S' at 1 and 'M' at 4.
						offset+=cigar[i].length();
						char inCigar = temp[5].charAt(offset++);
						if(inCigar == 'H' || inCigar == 'I'){ // hard clip or insertion
							if(i == 0) continue;
							position+=Integer.parseInt(cigar[i]);
						}else if(inCigar == 'S'){ // soft clip
							// A soft clip sets position to its own length. Only a leading one
							// matters, since nothing follows a trailing one.
							position = Integer.parseInt(cigar[i]);
						}else if(inCigar == 'M'){ // matches
							readSequenceProcessed = readSequenceProcessed.concat(readSequence.substring(position, position+Integer.parseInt(cigar[i])));
							position+=Integer.parseInt(cigar[i]);
						}else if(inCigar == 'D' || inCigar == 'N'){ // deletions or skipped matches (introns)
							// Deletions and skipped regions consume no read bases, so position
							// stays put. The N fill keeps readSequenceProcessed aligned with the
							// reference from POS onward.
							for(int in=0;in<Integer.parseInt(cigar[i]);in++){
								insert = insert.concat("N");
							}
							readSequenceProcessed=readSequenceProcessed.concat(insert);
						}
					}catch(Exception e){
						e.printStackTrace(); System.out.println(line); System.exit(-1);
					}
				}
				// get the relative to the region start
				int rScanStart = Math.max(0, _rStart-Integer.valueOf(temp[3]));
				int rScanEnd = Math.min(readSequenceProcessed.length()-1, _rEnd-Integer.valueOf(temp[3]));
				int shift = Math.max(0, Integer.valueOf(temp[3]) - _rStart);
				// add counts to the corresponding read position, if it's within region;
				// for PBAT the strand assignment is inverted
				if(!pbat){
					for(int i=rScanStart;i<=rScanEnd;i++){
						// C and T are counted for a forward first read or a reverse second read; A
						// and G for the other two cases. Reads with neither bit 6 nor bit 7 are
						// not counted.
						if( (binFlag[6]==1 && binFlag[4]!=1) || (binFlag[7]==1 && binFlag[4]==1)){
							if(readSequenceProcessed.charAt(i) == 'C') profileC[shift-rScanStart+i]++;
							else if(readSequenceProcessed.charAt(i) == 'T') profileT[shift-rScanStart+i]++;
						}else if((binFlag[6]==1 && binFlag[4]==1) || ((binFlag[7]==1 && binFlag[4]!=1))){
							if(readSequenceProcessed.charAt(i) == 'A') profileA[shift-rScanStart+i]++;
							else if(readSequenceProcessed.charAt(i) == 'G') profileG[shift-rScanStart+i]++;
						}
					}// for
				}else{
					// PBAT swaps the two strand groups.
					for(int i=rScanStart;i<=rScanEnd;i++){
						if((binFlag[6]==1 && binFlag[4]==1) || ((binFlag[7]==1 && binFlag[4]!=1))){
							if(readSequenceProcessed.charAt(i) == 'C') profileC[shift-rScanStart+i]++;
							else if(readSequenceProcessed.charAt(i) == 'T') profileT[shift-rScanStart+i]++;
						}else if( (binFlag[6]==1 && binFlag[4]!=1) || (binFlag[7]==1 && binFlag[4]==1)){
							if(readSequenceProcessed.charAt(i) == 'A') profileA[shift-rScanStart+i]++;
							else if(readSequenceProcessed.charAt(i) == 'G') profileG[shift-rScanStart+i]++;
						}
					}// for
				}
			} // while lines
			br.close();
			if(std[1] != null){
				while((line=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("ERROR: " + line);
				}
				((BufferedReader)std[1]).close();
			}
		}catch(IOException e){ e.printStackTrace();System.out.println(line); System.exit(-1);
		}
		System.out.print("\nINFO: " + countp + " (+) fragments reads and " + countm + " (-) fragments reads\n");
		return new Object[]{profileA, profileC, profileG, profileT};
	}

	
	/***
	 * Create a command, available samtools options are included automatically
	 * @param command, this string should be a literal command as would be typed in the basic of the 'samtools', e.g. 'samtools -view
	 * @param bamFileName
	 * @param region
	 * @return Object array, readers 
	 * @throws IOException
	 */
	protected Object[] createCommand(String command, String bamFileName, String region) throws IOException{
		// filter options and region are not applied to the header request
		if(command.indexOf("-h") == -1){
			// The '-h' test covers the whole command built so far, including the samtools path.
			// Only the header request from info() passes it, and for that request the quality,
			// flag and region arguments are left off.
			if(_q != null) command = command.concat(" -q ").concat(_q);
			if(_f != null) command = command.concat(" -f ").concat(_f);
			// -F is always appended. The SET distance and count scans raise _F by 16 just before
			// calling here, and the value is read at this moment.
			command = command.concat(" -F ").concat(String.valueOf(_F));
		}
		command = command.concat(" ").concat(bamFileName);
		if(region != null && command.indexOf("-h") == -1) command = command.concat(" ").concat(region);
		System.out.println("INFO: running command >> " + command);
		// Runtime.exec(String) splits the command on whitespace, so the samtools path, the BAM
		// name and the region must contain no spaces. The process is not waited for; the end of
		// its stdout marks completion.
		Process p = Runtime.getRuntime().exec(command);
		// Slot 0 is stdout and slot 1 is stderr. Both are always set, and callers read stdout to
		// the end before draining stderr.
		Object[] ret = new Object[2];
		ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		return ret;
	}
	
	/**
	 * Initializes region
	 */
	protected void initRegion(String region){
		// Accepted forms are 'chr' (whole chromosome), 'chr:start-end' and 'chr:end' (start 1).
		// Coordinates are 1-based and inclusive. The chromosome must appear in the header map
		// filled by info().
		String[] temp = region.split(":");
		_rChr = temp[0];
		int chrLength = _chrToChrLength.get(_rChr);
		_rStart = 1;
		_rEnd = chrLength;
		if(temp.length > 1){
			temp = temp[1].split("-");
			if(temp.length == 2){
				_rStart = Integer.parseInt(temp[0]);
				_rEnd = Integer.parseInt(temp[1]);
				// A start beyond the end stops the process with status -1.
				if(_rStart > _rEnd){
					System.out.println("ERROR: wrong region " + region + "(start > end). Exiting ...");
					System.exit(-1);
				}
			}else if(temp.length == 1){
				_rStart = 1;
				_rEnd = Integer.parseInt(temp[0]);
			}
		}
	}
	
	/**
	 * Initializes region and its bin indexes
	 */
	private void initRegionI(String region, int bin){
		String[] temp = region.split(":");
		_rChr = temp[0];
		int chrLength = _chrToChrLength.get(_rChr);
		_rStart = 1;
		_rEnd = chrLength;
		if(temp.length > 1){
			temp = temp[1].split("-");
			if(temp.length == 2){
				_rStart = Integer.parseInt(temp[0]);
				_rEnd = Integer.parseInt(temp[1]);
			}else if(temp.length == 1){
				_rStart = 1;
				_rEnd = Integer.parseInt(temp[0]);
			}
		}
		// When the end does not exceed the start, only a message is printed, and the bin indexes
		// keep the values from the previous call.
		if(_rEnd > _rStart){
			_rStartIndex = (_rStart-1)/bin;
			// chr1:1-1000 with bin 200 gives start index 0 and end index 999/200 = 4. The count
			// arrays then hold 5 bins, covering bases 1..1000.
			_rEndIndex = (_rEnd-1)/bin;	
		}else System.out.println("ERROR: wrong region " + region);	
	}
	
	/**
	 * Returns total read counts after filters has been applied for a given region
	 * @param region
	 * @return total for a given region
	 */
	public int getTotal(String region){
		// -1 marks a region not yet processed by a map builder; keys are the exact region strings.
		if(regionsToCountMap.get(region) == null){
			System.out.println("ERROR: total count for region " + region + " is not yet defined.");
			return -1;
		}else return regionsToCountMap.get(region);
	}
	
	/** Returns average PET fragment length*/
	public int getAFL(){
		// Stays 0 until a PET center or edge map builder has stored its mean length here.
		return _avePETlength;
	}
	
	/**
	 * Creates list of the locations of the mappable PETs in the given region <region> and PET length <PETlength>,
	 * i.e. the location in the read name matches the read start exactly.
	 * @param PETLength
	 * @param region
	 * @return list of points in the order of the bam file
	 */
	public List<Integer> generatePETMappableLocations(int PETLength, String region){
		List<Integer> mappableLocations = new LinkedList<Integer>();
		String[] temp = null;
		String s = null;
		int location = 0;
		int count = 0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				// Keeps records of exactly PETLength whose read name has, as its second
				// ':'-separated field, a number equal to POS + 99. Names without that field throw.
				if(Integer.parseInt(temp[8]) != PETLength) continue; // wrong fragment length discarded
				location = Integer.parseInt(temp[0].split(":")[1]);
				if(location != Integer.parseInt(temp[3])+99) continue; // not an exact match, discarded
				mappableLocations.add(location);
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		System.out.println();
		return mappableLocations;		
	}

	/**
	 * Generates list of unmappable regions for a given fragment length, <PETLength> and region, <region>*/
	public List<int[]> generatePETUnmappableRegions(int PETLength, String region){
		List<int[]> unMappableLocations = new LinkedList<int[]>();
		String[] temp = null;
		String s = null;
		int location = 0;
		int count = 0;
		int lastMappable = 0;
		int nextMappable = 0;
		try {
			System.out.println("INFO: Generating 'count' array for " + _bamFileName);
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				temp = s.split("\t");
				if(Integer.parseInt(temp[8]) != PETLength) continue; // wrong fragment length discarded
				location = Integer.parseInt(temp[0].split(":")[1]);
				if(location == Integer.parseInt(temp[3])+99) nextMappable = location; // exact match
				// Each gap is stored as {lastMappable, nextMappable-1}. Exact matches at 1, 2 and
				// 5 give one entry, {2, 4}. A record that is not exact leaves nextMappable as it was.
				if(nextMappable > lastMappable+1){
					unMappableLocations.add(new int[]{lastMappable, nextMappable-1});
				}
				lastMappable = nextMappable;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		System.out.println();
		return unMappableLocations;		
	}

	/**
	 * Generates PET length distribution for a given region
	 * @param region, if chr system would assume 1 to the chr length 
	 * @param maxPETLength
	 * @return PET length distribution
	 */
	public int[] generatePETLengthDistribution(String region, int maxPETLength){
		String chr = region.split(":")[0];
		// Checked before samtools runs, so a chromosome missing from the header yields null and a
		// warning.
		if(!_chrToChrLength.containsKey(chr)){
			System.out.println("WARNING: chr=" + chr + " is not in the bam file. Skipping it ...");
			return null;
		}
		int[] PETLengthArray = new int[maxPETLength+1];
		String[] temp = null;
		String s = null;
		int PETLength = 0;
		try{
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s = br.readLine()) != null){
				temp = s.split("\t");
				PETLength = Integer.parseInt(temp[8]);
				// Only positive lengths, i.e. leftmost mates, count. Length L goes to index L-1,
				// and anything past maxPETLength lands at index maxPETLength. With 1000, length
				// 1000 sits at 999, while 1001 and 5000 both go to 1000.
				if(PETLength> 0) PETLengthArray[Math.min(PETLength-1, maxPETLength)]++;
			}
			br.close();
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		}catch(IOException e){ e.printStackTrace();System.exit(-1);
		}
		return PETLengthArray;
	}

	public void scanForAdapters(String adapter, int minAdapterLength){// not implemented
	}

	
}
