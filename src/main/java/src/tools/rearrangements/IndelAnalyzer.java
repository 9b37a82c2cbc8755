/*
 * Finds runs of chromosome positions where the lengths of the paired-end tags (PETs) spanning a
 * base differ from a reference length distribution, and writes them as indel candidates or as
 * per-position statistics. main builds the object, whose constructor parses options into mostly
 * static fields; init then validates them and resolves the scanned range. execute reads the pairs,
 * loads and normalizes the length histogram, and sweeps the range position by position. The
 * normalizing step rewrites the short and long cut-offs and the chi2 bin boundaries that the sweep
 * reads, so it must run before the sweep. A separate sweep clusters overlapping single reads per
 * strand.
 */
package src.tools.rearrangements;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import src.model.GenomicLocation;
import src.tools.rearrangements.utils.StatsTables;
import src.utils.GenomicParameters;

public class IndelAnalyzer {

    private static final String _SEP = File.separator;
    /**
     * Root directory: pairs are read from its pairs subfolder and, unless -resultsDirName is
     * given, results are written beneath it.
     */
    private static String _masterDirName = null;
    /**
     * The sweeps extend this static name in place with results/indels or results/single, so after
     * one sweep it no longer holds the option's value.
     */
    private static String _resultsDirName = null;
    private static String _chr = null;
    private static String _species = null;
    private static String _chrLengthFileName = null;
    private static String _petLengthFileName = null;
    /**
     * Expected PET count: sizes the pair and single-read arrays, with two spare rows, and stops
     * the sweep once the row index passes it; init rejects zero.
     */
    private static int _nPETs = 0;
    /**
     * Upper bound of the normal PET class; longer PETs count as long. analyzePETLenghtDistribution
     * overwrites it with the first length whose cumulative probability exceeds 0.995.
     */
    private static int _maxPETLength = 5000;
    /**
     * Lower bound of the normal class; shorter PETs count as short. It is replaced by the first
     * length whose cumulative probability exceeds 0.005.
     */
    private static int _minPETLength = 0;
    /**
     * Row bound for the chi2 table lookup; the clamped chi2 value selects row round(chi2) - 1.
     */
    private static final int _chi2TableRows = 51;
    /**
     * Highest degrees of freedom looked up; with more chi2 bins than this plus one, alpha is set
     * to 1.
     */
    private static final int _chi2TableCols = 20;
    /**
     * Number of bins in each per-position coverage histogram; larger coverages fall into the last
     * bin.
     */
    private static int _coverageBinLimit = 200;
    private static int _rangeStart = 1;
    /**
     * -1 means no end was given, so init takes the chromosome length as the end.
     */
    private static int _rangeEnd = -1;
    /**
     * Window length for the per-window maxima; a window closes at each position divisible by it.
     * init resets values below 1 to 200.
     */
    private static int _binSize = 200;
    /**
     * Number of equal-probability length bins for the chi2 test; the expected count per bin is the
     * active PET count divided by this.
     */
    private static int _nChi2Bins = 10;
    private static int []_bPercentiles = new int[_nChi2Bins + 1];// PET length at each quantile boundary
    private static double []_fPercentiles = new double[_nChi2Bins + 1];// probability mass of each quantile bin
    /**
     * Length cap: the length arrays have this many entries indexed by length, readPairs drops PETs
     * at or above it, and the histogram reader stops at the first such line.
     */
    private static int _maxPETLengthThreshold = 5000; 
    /**
     * Reference probability of each PET length, with the index equal to the length, once
     * analyzePETLenghtDistribution has divided the raw counts by their total.
     */
    private static double []_lengthDist = null;
    /**
     * Running sum of _lengthDist; the K-S test compares the observed cumulative share of active
     * PETs with it.
     */
    private static double []_cumLengthDist = null; 
    
    /**
     * _verbose switches the sweep output from indel regions to one line of statistics per
     * position; _gz compresses the analyzePairs output.
     */
    private boolean _verbose = false;
    private boolean _gz = false;
    
    private static final String  _USAGE = "-masterDirName <start span file name> [-resultsDirName <results dir name>] -nPETs <number of PETs of the chromosome> -species hg18 -chr 1 [-rangeStart <number> -rangeEnd <number> -petLength <histWithPetLEngth> [-maxPETLengthThreshold <integer>] -maxPETLength [number] -minPETLength [number] -aveMinLikelihood [number] -binSize <number> -nChi2Bins <integer> [-verbose] [-gz (if set, then indels files will be gzipped)";



    /**
     * IndelAnalyzer constructor, parses the command line arguments
     * @param args command line arguments
     */
    public IndelAnalyzer(String []args) {
    	
    	String _svnid = "$Id: IndelAnalyzer.java 82412 2012-08-02 19:42:01Z jdoe $";
   	 	System.out.println(_svnid);
    	
        // With no arguments the usage is printed but construction goes on; init then stops the run
        // because the master directory is still null.
        if(args.length == 0) System.out.println(_USAGE);
        
        // Each value flag reads the next token, so a value flag given last throws
        // ArrayIndexOutOfBoundsException. Value tokens are compared as flags on the next pass and
        // match nothing unless they equal a flag; unknown tokens are ignored, and a repeated flag
        // keeps its last value.
        for(int i = 0; i < args.length; i++) {
            if(args[i].equals("-masterDirName"))
                _masterDirName = args[i + 1];
            
            else if(args[i].equals("-resultsDirName"))
                _resultsDirName = args[i + 1];
              
            else if(args[i].equals("-nPETs"))
                _nPETs = Integer.parseInt(args[i + 1]);
                
            else if(args[i].equals("-species"))
                _species = args[i + 1];
            
            else if(args[i].equals("-chrLength"))
                _chrLengthFileName = args[i + 1];
            
            else if(args[i].equals("-petLength"))
                _petLengthFileName = args[i + 1];

            else if(args[i].equals("-chr"))// chr to process
                _chr =  args[i + 1];
                
            else if(args[i].equals("-maxPETLength"))
                _maxPETLength= Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-minPETLength"))
                _minPETLength = Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-rangeStart"))
                _rangeStart = Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-rangeEnd"))
                _rangeEnd = Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-binSize"))
                _binSize = Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-maxPETLengthThreshold"))
                _maxPETLengthThreshold = Integer.parseInt(args[i + 1]);

            else if(args[i].equals("-nChi2Bins"))
                _nChi2Bins = Integer.parseInt(args[i + 1]);
            
            else if(args[i].equals("-verbose"))
                _verbose = true;
            
            else if(args[i].equals("-gz"))
                _gz = true;
            
        }
        
        // These arrays are sized after parsing so that -maxPETLengthThreshold takes effect; there
        // is one entry per PET length, from 0 to threshold - 1.
        _lengthDist = new double[_maxPETLengthThreshold];// for PETs
        _cumLengthDist = new double[_maxPETLengthThreshold];// for PETs
        // percentile arrays follow the requested number of chi2 bins
        _bPercentiles = new int[Math.max(0, _nChi2Bins) + 1];
        _fPercentiles = new double[Math.max(0, _nChi2Bins) + 1];
        
        }

    /**
     * Entry point: parses arguments, validates them and runs the analysis
     */
    public static void main(String[] args) {

        // The calls must run in this order: init needs the parsed fields and fills in _rangeEnd,
        // which bounds the sweep in execute.
        IndelAnalyzer analyzer = new IndelAnalyzer(args);
        analyzer.init();
        analyzer.execute();


    }

    /**
     * 1. Check on correctness input file names
     * 2. Resolve the analyzed region and the bin size
     */
    private void init() {
        
        // Only the readability of the directory is checked here; readPairs looks up the pairs file
        // beneath it later.
        if(_masterDirName == null || !(new File(_masterDirName).canRead()))
            throw new IllegalArgumentException("Bad pet file: "+ _masterDirName);
        
        System.out.println("Input 'master' dir name: " +  _masterDirName);
        
        if(_nPETs == 0)
        	throw new IllegalArgumentException("Number of valid PETs is not given");
        
        System.out.println("Number of valid PETs: " +  _nPETs);
        
        System.out.println("Species: " + _species);
        
        if(_chrLengthFileName != null) 
        	System.out.println("Read chrmosome lengths from the file: " + _chrLengthFileName);

        // File names are later built from this value as given, for example pairs/1 for -chr 1.
        if(_chr == null)
        	throw new IllegalArgumentException("CHR is not given - currently code process data per chromosome");
        
        if(_rangeEnd != -1)
        	System.out.println("Region: chr" + _chr + ":" + _rangeStart + "-" + _rangeEnd);
        else {
        	// With no explicit end, the end comes from the first location stored for the
        	// chromosome; a name missing from the map makes get return null, and the run fails
        	// with a NullPointerException.
        	Map<String, List<GenomicLocation>> chrToLengthMap = getChrLength();
        	_rangeEnd = chrToLengthMap.get(_chr).get(0).getEnd();
        	 // A custom -rangeStart is kept, so the scan runs from it to the chromosome end.
        	 if(_rangeStart == 1)
        		 System.out.println("Whole chromosome: chr" + _chr + ":" + _rangeStart + "-" + _rangeEnd);
             else 
            	 	System.out.println("Region: chr" + _chr + ":" + _rangeStart + "-" + _rangeEnd);
     	}
        	
           if(_petLengthFileName != null)
        	   System.out.println("PET length distribution file: " + _petLengthFileName);
        
            // A bin size of 0 would make the p % _binSize window test throw ArithmeticException,
            // and a negative one is of no use, so both are replaced by the default.
            if(_binSize < 1) {
            	System.out.println("Wrong bin size: " + _binSize + "bp - set to default 200bp");
            	_binSize = 200;
            } else
            	System.out.println("Bin size: " + _binSize + "bp");
            
            return;
    }

    /**
     * Read, analyze and process data 
    */
    private void  execute()
    {
       // Each row of PETs holds start, length and read length in file order, followed by rows of
       // zeros.
       int [][] PETs = readPairs(); 
       
       // This call fills _lengthDist with raw counts, which analyzePETLenghtDistribution then
       // turns into probabilities, so the two calls must stay in this order.
       readPETLengthDistr();// non parametric
       
       // This call replaces _minPETLength and _maxPETLength and fills _bPercentiles, all of which
       // the sweep reads, so the print below shows the derived cut-offs rather than the
       // command-line ones.
       analyzePETLenghtDistribution();
       
       System.out.println("******** minPETLength=" + _minPETLength + " maxPETLength=" + _maxPETLength);
       
       analyzePairs(PETs);
 
    }
    
    /**
     * Scans the range base by base and reports indel candidates from the PET length distribution
     */
    private void analyzePairs(int [][] PETs) 
    {
        // Indexes into PETs of the pairs whose span covers the current position; a pair stays in
        // from its start until position start + length.
        List <Integer> cover = new ArrayList<Integer>();
        List <Integer> toRemove = new ArrayList<Integer>();
        int index = 0;
        int petStart = 0;
        int petLength = 0;
        int readLength = 0;
        int ll = 0;
        int nll = 0;
        // Per position, the number of active pairs whose left or right read covers it; both counts
        // restart from zero at each position.
        int readCoverageF = 0;
        int readCoverageR = 0;
        // Three classes by length: 0 is short (below _minPETLength), 1 normal, 2 long (above
        // _maxPETLength). Counts, sums and sums of squares are kept per class so the mean and
        // spread update without rescanning.
        int []petCoverage = new int[3];
        int []sumPETLength = new int[3];
        int avePETLength =  0;
        int varPETLength =  0;
        float []sumPETLength2 = new float[3];
        // Running maxima over the current window: the three class coverages, the read coverage and
        // the score per pair.
        int []binMaxes = new int[5];
        int [][]coverageHist = new int[4][_coverageBinLimit]; // short, normal, long PETs, read coverage
        int bin = 0;
        boolean coverChanged = true;
        double chi2 = 0.0;
        int dof = 0;
        double alpha = 0.0D;
        // Count of active PETs in each chi2 length bin, with bins bounded above by _bPercentiles.
        int []dist = new int[_nChi2Bins];
        Iterator it = null;
        double petLengthProbability = 0;
        StringBuffer out = new StringBuffer("NA\n");
        StringBuffer outBin = null;
        int deltaOut = 0;
        // Candidate shifts run from -50 to 500 bp; llArray holds one score per shift, 551 entries
        // in all, at slot delta - deltaMIN.
        int deltaMIN = -50;
        int deltaMAX = 500;
        float []llArray = new float [- deltaMIN + deltaMAX + 1];
        List <Integer> llOptimalLengths = new ArrayList<Integer>();
        Float llOptimal = Float.MAX_VALUE;
        float lambda = 0;
        double total = 0;
        // Count of active PETs at each length; readPairs keeps only lengths below
        // _maxPETLengthThreshold, so every index stays in range.
        double []lengthDist = new double[_maxPETLengthThreshold];
        double cumLengthDist = 0;
        double KSStat = Double.MIN_VALUE;
        double KSD = 0D;
        double KSDA = 0D;
        double Kalpha = 0D;
        // State of the open candidate region, plus the running sum and sum of squares of the
        // lengths counted in it.
        boolean inInDel = false;
        int indelStart = 0;
        int indelEnd = 0;
        float aveIndelPETLength = 0;
        float aveIndelPETLength2 = 0;
        float sigmaIndelPETLength = 0;
        int PETsInINDelCount = 0;
        
        System.out.println("Analyzing...");
        
        try {
            // The static directory name is extended here rather than copied; the coverage.dist
            // path below relies on it now ending in results/indels.
            if(_resultsDirName == null)
                _resultsDirName = _masterDirName;

            _resultsDirName = _resultsDirName.concat(_SEP).concat("results").concat(_SEP).concat("indels");
            File resultsDir = new File(_resultsDirName);

            if(!resultsDir.exists())
                resultsDir.mkdirs();


            PrintWriter pw = null;
            // Verbose runs write <chr>.out with one line per position; other runs write
            // <chr>.indels with one line per region. -gz adds .gz and GZIP compression to either.
            if(_verbose){
            	if(_gz)
            		pw = new PrintWriter(new BufferedOutputStream( new GZIPOutputStream(new FileOutputStream(_resultsDirName.concat(_SEP).concat(_chr).concat(".out.gz")))));
            	else
            		pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".out")));
            }
            else {
            	if(_gz)
            		pw = new PrintWriter(new BufferedOutputStream( new GZIPOutputStream(new FileOutputStream(_resultsDirName.concat(_SEP).concat(_chr).concat(".indels.gz")))));
            	else
            		pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".indels")));
            }
            

            // Sweep: at each position, first drop the pairs ending here, then add the pairs
            // starting here, then recompute the statistics only if the active set changed.
            for(int p = _rangeStart; p <= _rangeEnd; p++) {
                if(p % 1000000 == 0)
                    System.out.print(".");
                coverChanged = false;
                // The sweep stops once the row index passes the expected PET count, even if the
                // range goes on.
                if(index > _nPETs)
                    break;

                // Cleared each position so that only this position's exits are collected.
                toRemove.clear();

                readCoverageF = 0;
                readCoverageR = 0;

                // Ending pairs are gathered in toRemove and removed after the loop, because
                // removing from the list during iteration would make the iterator throw
                // ConcurrentModificationException.
                it = cover.iterator();

                while(it.hasNext()) {
                    // Unboxes the stored index through its string form.
                    int tempIndex = Integer.parseInt(it.next().toString());
                    petStart = PETs[tempIndex][0];
                    petLength = PETs[tempIndex][1];
                    readLength = PETs[tempIndex][2];


                    // A pair covers start to start + length - 1, so it leaves at start + length.
                    // Every update made when it entered is undone here with the same class and bin
                    // tests; the cut-offs stay fixed during the sweep.
                    if(petStart + petLength == p) {
                        if(petLength > _maxPETLength) {
                            petCoverage[2]--;
                            sumPETLength[2] -= petLength;
                            sumPETLength2[2] -= petLength*petLength;
                        }
                        else if(petLength < _minPETLength) {
                            petCoverage[0]--;
                            sumPETLength[0] -= petLength;
                            sumPETLength2[0] -= petLength*petLength;
                        }
                        else {
                            petCoverage[1]--;
                            sumPETLength[1] -= petLength;
                            sumPETLength2[1] -= petLength*petLength;

                        }
                        toRemove.add(tempIndex);


                        // update LL
                        petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(0, petLength) )- 1];
                        // A zero probability gets a fixed penalty in place of -log(0), which would
                        // be infinite; it is the penalty added when the PET entered.
                        ll -= Math.round( (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) );

                        // Each shifted score loses the pair's term for length - delta, clamped to
                        // 1..threshold before the index is reduced by one. For example, length 300
                        // with delta 100 removes the term read from entry 199.
                        for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                        	petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(1, petLength - delta) )- 1];
                            llArray[delta -deltaMIN] -= (petLengthProbability == 0) ? 100000  : - Math.log(petLengthProbability) ;
                        }

                        // update chi2 distribution

                        for(int i = 0; i < _nChi2Bins; i++) {
                            // The pair sits in the first bin whose upper boundary is at least its
                            // length; a length above every boundary changes no bin, both here and
                            // when the pair is added.
                            if(petLength <= _bPercentiles[i]) {
                                dist[i]--;
                                break;
                            }
                        }

                        lengthDist[petLength] -= 1;

                }// end of if
                else {

                    // A pair that is not leaving still covers p: p inside its left read [start,
                    // start + readLength) counts as forward, p in its last readLength bases as
                    // reverse, and p between the reads counts for neither. For example, start
                    // 1000, length 400 and read 50 give forward at 1000..1049 and reverse at
                    // 1350..1399.
                    if(p < petStart + readLength)//  left end
                        readCoverageF++;
                   else if(p >= petStart + petLength - readLength)// right end
                        readCoverageR++;

                }
                }// end for(it)
                
             // clean up set
                if(!toRemove.isEmpty()) {
                    coverChanged = true;
                    // removeAll drops every entry equal to an index in toRemove; the indexes are
                    // unique, so exactly the ending pairs go.
                    cover.removeAll(toRemove);
                }
                

                // Rows must be sorted by start, because only rows starting exactly at p are taken
                // in; a row whose start is earlier than p holds back every row after it. The zero
                // rows after the data never match a position of 1 or more, which ends intake.
                while(PETs[index][0] == p) {
                    
                    petLength = PETs[index][1];
                    readLength = PETs[index][2];

                    // Pairs shorter than two read lengths have overlapping reads; they are passed
                    // over without entering any count.
                    if(petLength < 2 * readLength) {
                        index++;
                        continue;
                    }

                    coverChanged = true;
                    // fill array with p index
                    readCoverageF++;// single read start with left of p
                    cover.add(index);

                    // The base score ll adds round(-ln p) for each pair, reading entry min(length,
                    // threshold) - 1; a zero probability adds 100000. For example, p = 0.002 gives
                    // -ln p of about 6.2, which adds 6. Because the same rounded value is
                    // subtracted on exit, ll stays an exact integer sum.
                    petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(0, petLength) ) - 1];
                    ll += Math.round( (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) );

                    // Each shift delta adds the unrounded term for length - delta, clamped to
                    // 1..threshold, so each slot scores the active pairs with every length moved
                    // by delta.
                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                    	petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(1, petLength - delta) )- 1];
                        llArray[delta -deltaMIN] += (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) ;
                    }

                    // The class tests use the cut-offs derived from the distribution: above
                    // _maxPETLength is long, below _minPETLength is short, and everything else is
                    // normal.
                    if(petLength > _maxPETLength) {
                        petCoverage[2]++;
                        sumPETLength[2] += petLength;
                        sumPETLength2[2] += petLength*petLength;
                    }
                    else if(petLength < _minPETLength) {
                        petCoverage[0]++;
                        sumPETLength[0] += petLength;
                        sumPETLength2[0] += petLength*petLength;
                    }
                    else {
                        petCoverage[1]++;
                        sumPETLength[1] += petLength;
                        sumPETLength2[1] += petLength*petLength;

                    }

                    // update chi2 distribution
                    for(int i = 0; i < _nChi2Bins; i++) {
                        if(petLength <= _bPercentiles[i]) {
                            dist[i]++;
                            break;
                        }
                    }




                    index++;


                    lengthDist[petLength] += 1;


                }// end of while(p)

                // Statistics are rebuilt only when a pair entered or left; otherwise out keeps the
                // previous line and the region test below is skipped, so a region can open or
                // close only at such positions.
                if(coverChanged) {
                    out = new StringBuffer();
                    for(int i = 0; i < 3; i++) {
                        // With zero or one pair, the mean is the sum itself (0 or that pair's
                        // length) and the spread is 0, which avoids dividing by n - 1 = 0.
                        if(petCoverage[i] <= 1) {
                            avePETLength = sumPETLength[i];
                            varPETLength = 0;
                        }
                        else {
                            avePETLength = Math.round((float)sumPETLength[i] / petCoverage[i]);
                            // Sample standard deviation from the running sums, sqrt((sum of
                            // squares - sum * mean) / (n - 1)), truncated to int. For example,
                            // lengths 200 and 300 give sum 500, squares 130000 and mean 250, so
                            // (130000 - 125000) / 1 = 5000 and the spread is 70.
                            varPETLength = (int)Math.sqrt((sumPETLength2[i] - sumPETLength[i] * avePETLength) / (petCoverage[i] - 1));
                        }
                        out.append(petCoverage[i]).append("\t").append(avePETLength).append("\t").append(varPETLength).append("\t");
                        
                        if(binMaxes[i] < petCoverage[i])
                        	binMaxes[i] = petCoverage[i];
                    }
                    if(binMaxes[3] < readCoverageF + readCoverageR)
                    	binMaxes[3] = readCoverageF + readCoverageR;
                    
                    // Score per active pair; when no pair is active, ll has returned to 0, and the
                    // 0 / 0 gives NaN, which Math.round turns into 0.
                    nll = (int)Math.round((double)ll / (petCoverage[0] + petCoverage[1] + petCoverage[2]));

                    if(binMaxes[4] < nll)
                    	binMaxes[4] = nll;
                    
                    // find min of llArray
                    llOptimal = Float.MAX_VALUE;
                    // The lowest score over all shifts becomes llOptimal, and lambda divides the
                    // unshifted score ll by it.
                    llOptimalLengths = new  ArrayList <Integer>();

                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                        if( llArray[delta - deltaMIN] < llOptimal)
                            llOptimal = llArray[delta - deltaMIN];
                    }
                    lambda = (ll / llOptimal);

                    // Every shift that reaches the minimum is listed; deltaOut ends on the largest
                    // such shift because the loop runs upward.
                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
	                    if( llArray[delta - deltaMIN] == llOptimal) { 
	                        llOptimalLengths.add(delta);
	                        deltaOut = delta;
	                    }
	                }

                    // extract chi2 stats
                    // get expected values assuming uniformity
                    double binContent = 1.0 * 1.0 / _nChi2Bins * cover.size();
                    // The expected count per bin under the reference quantiles is active pairs
                    // divided by bins; for example, 20 pairs and 10 bins expect 2 each. Only bins
                    // with a nonzero count add (expected - observed)² / expected.
                    chi2 = 0;
                    int nonEmpty = 0;
                    for(int i = 0; i < _nChi2Bins; i++) {
                        if(dist[i] != 0) {
                            chi2 += (binContent - dist[i]) * (binContent - dist[i]) / binContent;
                            nonEmpty++;
                        }
                    }
                    // The degrees of freedom stay at bins - 1 however many bins are nonempty.
                    dof = _nChi2Bins - 1;
                    // chi2 is clamped to 1..50, so round(chi2) - 1 indexes table rows 0 to 49.
                    if(chi2 > 50)
                        chi2 = 50;

                    if(chi2 < 1)
                        chi2 = 1;
                    // get chi2 alpha from chi2 table

                    if(dof > 0 && dof <= _chi2TableCols) {
                        // alpha is one minus the table entry at row round(chi2) - 1 and column dof
                        // - 1; dof outside 1..20 has no column, so alpha is 1.
                        alpha =  1.0 - StatsTables._CHI2_TABLE[(int)Math.min(Math.round(chi2), _chi2TableRows) - 1][dof - 1];
                    }
                    else
                        alpha = 1.0;

                    // analyze K-S distribution of lengths:
                    total = cover.size();
                    // The maximum starts at the smallest positive double, so it stays positive
                    // even where the observed and reference distributions agree everywhere.
                    KSStat = Double.MIN_VALUE;

                    cumLengthDist = 0;// cumulative observed distribution

                    // K-S statistic: the largest absolute gap between the cumulative share of
                    // active pairs and the reference cumulative at each length. For example, with
                    // 10 active pairs all of length 300, the observed cumulative jumps from 0 to 1
                    // at 300, so the gap there is 1 minus the reference cumulative at 300.
                    for(int i = 0; i < _maxPETLengthThreshold; i++) {
                    	cumLengthDist += lengthDist[i] / total;
                    	KSD = cumLengthDist - _cumLengthDist[i];

                    	KSDA = Math.abs(KSD);
                    	if(KSDA > KSStat)
                    		KSStat = KSDA;
                    }
                    
                    // Critical value from column 4 of the Kolmogorov table: rows 0 to 19 for 1 to
                    // 20 pairs, rows 20, 21 and 22 for 21-25, 26-30 and 31-35 pairs, and above 35,
                    // row 23 divided by the square root of the count. With no active pair, no
                    // branch runs and Kalpha keeps its last value.
                    if(total > 35)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[23][4] /  Math.sqrt(total);
                    else if(total > 30)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[22][4];
                    else if(total > 25)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[21][4];
                    else if(total > 20)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[20][4];
                    else if(total > 0)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[(int)total - 1][4];
                    
                    
                    // After the three class triples, the line holds forward and reverse read
                    // coverage, ll, chi2, dof, alpha, lambda, the minimum shifted score, the K-S
                    // statistic and its critical value.
                    out.append(readCoverageF).append("\t").
                        append(readCoverageR).append("\t").
                        append(ll).append("\t").
                        append(chi2).append("\t").
                        append(dof).append("\t").
                        append(alpha).append("\t").
                        append(lambda).append("\t").
                        append(llOptimal).append("\t").
                        append(KSStat).append("\t").
                        append(Kalpha).append("\n"); 
                    if(!_verbose) {
	                    // Non-verbose runs build regions: a region opens at the first rebuilt
	                    // position where the K-S statistic reaches the critical value, and stays
	                    // open until a rebuilt position falls below it.
	                    if(KSStat >= Kalpha) {
	                    	if(!inInDel) {
	                    		indelStart = p;
	                    		inInDel = true; 
	                    	}
	                    	// petLength holds the last length either loop read at this position,
	                    	// so one length is counted per rebuilt position inside the region.
	                    	if(petLength <= _maxPETLengthThreshold) {
	                    		PETsInINDelCount++;
	                    		aveIndelPETLength += petLength;
	                    		aveIndelPETLength2 += petLength*petLength; 
	                    		
	                    	}
	                    }
	                    else if(inInDel) {
	                    	// The region ends at the last position before the test failed, and it
	                    	// is written only when more than two lengths were counted.
	                    	indelEnd = p-1;
	                    	inInDel = false;
	                    	
	                    	if(PETsInINDelCount > 2) {
	                    		aveIndelPETLength /= PETsInINDelCount;
	                    		// Unbiased variance from the running sums, (mean of squares -
	                    		// mean²) * n / (n - 1). For example, 300, 300 and 360 give mean
	                    		// 320 and mean of squares 103200, so (103200 - 102400) * 3 / 2 =
	                    		// 1200, a standard deviation of about 34.6.
	                    		sigmaIndelPETLength = (aveIndelPETLength2/PETsInINDelCount - aveIndelPETLength*aveIndelPETLength)*PETsInINDelCount/(PETsInINDelCount - 1);
	                    	pw.write(indelStart + "\t" + indelEnd + "\t" + aveIndelPETLength + "\t" + Math.sqrt(sigmaIndelPETLength) + "\t" + PETsInINDelCount+  "\n");
	                    	}
	                    	
	                    	// The sums reset whether or not the region was written, so counts from
	                    	// a dropped region never carry into the next one.
	                    	aveIndelPETLength = aveIndelPETLength2 = 0;
	                    	PETsInINDelCount = 0;
	                    }
                    }
                    
                }
                // Verbose runs write every position, reusing the last built line when nothing
                // changed; before the first change, that line is NA.
                if(_verbose)
                	pw.write(p + "\t" + out.toString());

                // The coverage histograms count positions, not pairs; a coverage of 199 (limit -
                // 1) or more lands in the last bin.
                for(int i = 0; i < 3; i++) {
                    bin = Math.min(petCoverage[i], _coverageBinLimit - 1);
                    coverageHist[i][bin]++;
                }
                bin = Math.min(readCoverageF + readCoverageR, _coverageBinLimit - 1);
                
                coverageHist[3][bin]++;
                
                // At each position divisible by _binSize, the five window maxima are formatted
                // into outBin and reset, so the next window starts from zero.
                if(p % _binSize == 0) {
                	outBin = new StringBuffer(String.valueOf(binMaxes[0]));
                	for(int i = 1; i < 5; i++)
                		outBin.append("\t").append(String.valueOf(binMaxes[i]));
                	outBin.append("\n");
                	binMaxes = new int[5];
                }

            }// end of for(p)
            
            
            
                            
            // Closing flushes the buffered, possibly GZIP, stream; without it the tail of the
            // output and the GZIP trailer would not be written.
            pw.close();
            
            if(_resultsDirName == null)
                _resultsDirName = _masterDirName;

            // _resultsDirName already ends in results/indels, so this writes
            // results/indels/<chr>.coverage.dist beside the chromosome's indels.
            pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".coverage.dist")));
            
            // Running sums over bins: line b gives, for each of the four histograms, the number of
            // positions with coverage at most b, and the last line equals the number of positions
            // swept.
            int []sum = new int[4];
            for(bin = 0; bin < _coverageBinLimit; bin++) {
            	for(int i = 0; i < 4; i++) {
            		sum[i] += coverageHist[i][bin];
            	}
            	pw.write(sum[0] + "\t" + sum[1] + "\t" + sum[2] + "\t" + sum[3] + "\n");
            }

            pw.close();

        }
        catch(IOException e) {
            // I/O failures are printed and the method returns normally, so execute does not see
            // them.
            e.printStackTrace();

        }

        System.out.println();

    }
    
    /**
     * Variant of analyzePairs writing uncompressed output only
     */
    private void analyzePairsSaved(int [][] PETs) 
    {
        // Runs the same sweep and statistics as analyzePairs with its own local state; only the
        // output naming and the progress interval differ.
        List <Integer> cover = new ArrayList<Integer>();
        List <Integer> toRemove = new ArrayList<Integer>();
        int index = 0;
        int petStart = 0;
        int petLength = 0;
        int readLength = 0;
        int ll = 0;
        int nll = 0;
        int readCoverageF = 0;
        int readCoverageR = 0;
        int []petCoverage = new int[3];
        int []sumPETLength = new int[3];
        int avePETLength =  0;
        int varPETLength =  0;
        float []sumPETLength2 = new float[3];
        int []binMaxes = new int[5];
        int [][]coverageHist = new int[4][_coverageBinLimit]; // short, normal, long PETs, read coverage
        int bin = 0;
        boolean coverChanged = true;
        double chi2 = 0.0;
        int dof = 0;
        double alpha = 0.0D;
        int []dist = new int[_nChi2Bins];
        Iterator it = null;
        double petLengthProbability = 0;
        StringBuffer out = new StringBuffer("NA\n");
        StringBuffer outBin = null;
        int deltaOut = 0;
        int deltaMIN = -50;
        int deltaMAX = 500;
        float []llArray = new float [- deltaMIN + deltaMAX + 1];
        List <Integer> llOptimalLengths = new ArrayList<Integer>();
        Float llOptimal = Float.MAX_VALUE;
        float lambda = 0;
        double total = 0;
        double []lengthDist = new double[_maxPETLengthThreshold];
        double cumLengthDist = 0;
        double KSStat = Double.MIN_VALUE;
        double KSD = 0D;
        double KSDA = 0D;
        double Kalpha = 0D;
        boolean inInDel = false;
        int indelStart = 0;
        int indelEnd = 0;
        float aveIndelPETLength = 0;
        float aveIndelPETLength2 = 0;
        float sigmaIndelPETLength = 0;
        int PETsInINDelCount = 0;
        
        System.out.println("Analyzing...");
        
        try {
            // The static name is extended in place here as well, so the coverage.dist path built
            // below ends in results/indels.
            if(_resultsDirName == null)
                _resultsDirName = _masterDirName;

            _resultsDirName = _resultsDirName.concat(_SEP).concat("results").concat(_SEP).concat("indels");
            File resultsDir = new File(_resultsDirName);

            if(!resultsDir.exists())
                resultsDir.mkdirs();


            PrintWriter pw = null;
            // There is no compression here: verbose runs get <chr>.out and other runs
            // <chr>.indels, whatever -gz says.
            if(_verbose){
            	pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".out")));
            }
            else
            	pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".indels")));

            for(int p = _rangeStart; p <= _rangeEnd; p++) {
                // A dot every 100000 positions, ten times as often as in analyzePairs.
                if(p % 100000 == 0)
                    System.out.print(".");
                coverChanged = false;
                if(index > _nPETs)
                    break;

                toRemove.clear();

                readCoverageF = 0;
                readCoverageR = 0;

                it = cover.iterator();

                // Exits are gathered in toRemove and applied after iteration, so the list is never
                // changed while its iterator runs.
                while(it.hasNext()) {
                    int tempIndex = Integer.parseInt(it.next().toString());
                    petStart = PETs[tempIndex][0];
                    petLength = PETs[tempIndex][1];
                    readLength = PETs[tempIndex][2];


                    // A pair leaves at start + length; its class counts, scores, chi2 bin and
                    // length count are all undone with the same tests used when it entered.
                    if(petStart + petLength == p) {
                        if(petLength > _maxPETLength) {
                            petCoverage[2]--;
                            sumPETLength[2] -= petLength;
                            sumPETLength2[2] -= petLength*petLength;
                        }
                        else if(petLength < _minPETLength) {
                            petCoverage[0]--;
                            sumPETLength[0] -= petLength;
                            sumPETLength2[0] -= petLength*petLength;
                        }
                        else {
                            petCoverage[1]--;
                            sumPETLength[1] -= petLength;
                            sumPETLength2[1] -= petLength*petLength;

                        }
                        toRemove.add(tempIndex);


                        // update LL
                        petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(0, petLength) )- 1];
                        // The rounded term subtracted here matches the one added on entry, so ll
                        // returns to exactly 0 once every pair has left.
                        ll -= Math.round( (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) );

                        for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                        	petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(1, petLength - delta) )- 1];
                            llArray[delta -deltaMIN] -= (petLengthProbability == 0) ? 100000  : - Math.log(petLengthProbability) ;
                        }

                        // update chi2 distribution

                        for(int i = 0; i < _nChi2Bins; i++) {
                            if(petLength <= _bPercentiles[i]) {
                                dist[i]--;
                                break;
                            }
                        }

                        lengthDist[petLength] -= 1;

                }// end of if
                else {

                    // Read coverage counts only positions inside the left read or inside the last
                    // readLength bases of a pair that is still active.
                    if(p < petStart + readLength)//  left end
                        readCoverageF++;
                   else if(p >= petStart + petLength - readLength)// right end
                        readCoverageR++;

                }
                }// end for(it)
                
             // clean up set
                if(!toRemove.isEmpty()) {
                    coverChanged = true;
                    cover.removeAll(toRemove);
                }
                

                // Intake needs rows sorted by start and stops at the zero rows after the data.
                while(PETs[index][0] == p) {
                    
                    petLength = PETs[index][1];
                    readLength = PETs[index][2];

                    // A pair whose reads would overlap is skipped and enters no count.
                    if(petLength < 2 * readLength) {
                        index++;
                        continue;
                    }

                    coverChanged = true;
                    // fill array with p index
                    readCoverageF++;// single read start with left of p
                    cover.add(index);

                    petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(0, petLength) ) - 1];
                    // A zero reference probability adds a fixed 100000 in place of an infinite -ln
                    // 0.
                    ll += Math.round( (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) );

                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                    	petLengthProbability = _lengthDist[Math.min(_maxPETLengthThreshold, Math.max(1, petLength - delta) )- 1];
                        llArray[delta -deltaMIN] += (petLengthProbability == 0) ? 100000 : - Math.log(petLengthProbability) ;
                    }

                    if(petLength > _maxPETLength) {
                        petCoverage[2]++;
                        sumPETLength[2] += petLength;
                        sumPETLength2[2] += petLength*petLength;
                    }
                    else if(petLength < _minPETLength) {
                        petCoverage[0]++;
                        sumPETLength[0] += petLength;
                        sumPETLength2[0] += petLength*petLength;
                    }
                    else {
                        petCoverage[1]++;
                        sumPETLength[1] += petLength;
                        sumPETLength2[1] += petLength*petLength;

                    }

                    // update chi2 distribution
                    for(int i = 0; i < _nChi2Bins; i++) {
                        if(petLength <= _bPercentiles[i]) {
                            dist[i]++;
                            break;
                        }
                    }




                    index++;


                    lengthDist[petLength] += 1;


                }// end of while(p)

                // Statistics and the region test run only at positions where the active set
                // changed.
                if(coverChanged) {
                    out = new StringBuffer();
                    for(int i = 0; i < 3; i++) {
                        if(petCoverage[i] <= 1) {
                            avePETLength = sumPETLength[i];
                            varPETLength = 0;
                        }
                        else {
                            avePETLength = Math.round((float)sumPETLength[i] / petCoverage[i]);
                            // Sum-of-squares form of the sample standard deviation, truncated to
                            // int; only classes with at least two pairs reach it.
                            varPETLength = (int)Math.sqrt((sumPETLength2[i] - sumPETLength[i] * avePETLength) / (petCoverage[i] - 1));
                        }
                        out.append(petCoverage[i]).append("\t").append(avePETLength).append("\t").append(varPETLength).append("\t");
                        
                        if(binMaxes[i] < petCoverage[i])
                        	binMaxes[i] = petCoverage[i];
                    }
                    if(binMaxes[3] < readCoverageF + readCoverageR)
                    	binMaxes[3] = readCoverageF + readCoverageR;
                    
                    nll = (int)Math.round((double)ll / (petCoverage[0] + petCoverage[1] + petCoverage[2]));

                    if(binMaxes[4] < nll)
                    	binMaxes[4] = nll;
                    
                    // find min of llArray
                    llOptimal = Float.MAX_VALUE;
                    llOptimalLengths = new  ArrayList <Integer>();

                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
                        if( llArray[delta - deltaMIN] < llOptimal)
                            llOptimal = llArray[delta - deltaMIN];
                    }
                    lambda = (ll / llOptimal);

                    for(int delta = deltaMIN; delta <= deltaMAX; delta++) {
	                    if( llArray[delta - deltaMIN] == llOptimal) { 
	                        llOptimalLengths.add(delta);
	                        deltaOut = delta;
	                    }
	                }

                    // extract chi2 stats
                    // get expected values assuming uniformity
                    double binContent = 1.0 * 1.0 / _nChi2Bins * cover.size();
                    // chi2 sums only over nonempty bins, with the expected count of active pairs
                    // divided by bins.
                    chi2 = 0;
                    int nonEmpty = 0;
                    for(int i = 0; i < _nChi2Bins; i++) {
                        if(dist[i] != 0) {
                            chi2 += (binContent - dist[i]) * (binContent - dist[i]) / binContent;
                            nonEmpty++;
                        }
                    }
                    dof = _nChi2Bins - 1;
                    if(chi2 > 50)
                        chi2 = 50;

                    if(chi2 < 1)
                        chi2 = 1;
                    // get chi2 alpha from chi2 table

                    if(dof > 0 && dof <= _chi2TableCols) {
                        // The table column is dof - 1 and the row is the clamped chi2 rounded,
                        // minus one.
                        alpha =  1.0 - StatsTables._CHI2_TABLE[(int)Math.min(Math.round(chi2), _chi2TableRows) - 1][dof - 1];
                    }
                    else
                        alpha = 1.0;

                    // analyze K-S distribution of lengths:
                    total = cover.size();
                    KSStat = Double.MIN_VALUE;

                    cumLengthDist = 0;// cumulative observed distribution

                    // The observed cumulative at each length is the count so far divided by the
                    // active total, compared with the reference cumulative.
                    for(int i = 0; i < _maxPETLengthThreshold; i++) {
                    	cumLengthDist += lengthDist[i] / total;
                    	KSD = cumLengthDist - _cumLengthDist[i];

                    	KSDA = Math.abs(KSD);
                    	if(KSDA > KSStat)
                    		KSStat = KSDA;
                    }
                    
                    // Fixed table rows serve counts up to 35; larger counts scale row 23 by 1 /
                    // sqrt(count).
                    if(total > 35)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[23][4] /  Math.sqrt(total);
                    else if(total > 30)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[22][4];
                    else if(total > 25)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[21][4];
                    else if(total > 20)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[20][4];
                    else if(total > 0)
                    	Kalpha = StatsTables._KOLMOGOROV_TABLE[(int)total - 1][4];
                    
                    
                    out.append(readCoverageF).append("\t").
                        append(readCoverageR).append("\t").
                        append(ll).append("\t").
                        append(chi2).append("\t").
                        append(dof).append("\t").
                        append(alpha).append("\t").
                        append(lambda).append("\t").
                        append(llOptimal).append("\t").
                        append(KSStat).append("\t").
                        append(Kalpha).append("\n"); 
                    if(!_verbose) {
	                    // A region opens where the K-S statistic reaches the critical value and
	                    // closes at the first rebuilt position below it.
	                    if(KSStat >= Kalpha) {
	                    	if(!inInDel) {
	                    		indelStart = p;
	                    		inInDel = true; 
	                    	}
	                    	if(petLength <= _maxPETLengthThreshold) {
	                    		PETsInINDelCount++;
	                    		aveIndelPETLength += petLength;
	                    		aveIndelPETLength2 += petLength*petLength; 
	                    		
	                    	}
	                    }
	                    else if(inInDel) {
	                    	indelEnd = p-1;
	                    	inInDel = false;
	                    	
	                    	if(PETsInINDelCount > 2) {
	                    		aveIndelPETLength /= PETsInINDelCount;
	                    		// (mean of squares - mean²) * n / (n - 1); more than two lengths
	                    		// are required, so n - 1 is at least 2.
	                    		sigmaIndelPETLength = (aveIndelPETLength2/PETsInINDelCount - aveIndelPETLength*aveIndelPETLength)*PETsInINDelCount/(PETsInINDelCount - 1);
	                    	pw.write(indelStart + "\t" + indelEnd + "\t" + aveIndelPETLength + "\t" + Math.sqrt(sigmaIndelPETLength) + "\t" + PETsInINDelCount+  "\n");
	                    	}
	                    	
	                    	aveIndelPETLength = aveIndelPETLength2 = 0;
	                    	PETsInINDelCount = 0;
	                    }
                    }
                    
                }
                if(_verbose)
                	pw.write(p + "\t" + out.toString());

                for(int i = 0; i < 3; i++) {
                    bin = Math.min(petCoverage[i], _coverageBinLimit - 1);
                    coverageHist[i][bin]++;
                }
                bin = Math.min(readCoverageF + readCoverageR, _coverageBinLimit - 1);
                
                coverageHist[3][bin]++;
                
                // The window maxima are reset every _binSize positions.
                if(p % _binSize == 0) {
                	outBin = new StringBuffer(String.valueOf(binMaxes[0]));
                	for(int i = 1; i < 5; i++)
                		outBin.append("\t").append(String.valueOf(binMaxes[i]));
                	outBin.append("\n");
                	binMaxes = new int[5];
                }

            }// end of for(p)
            
            
            
                            
            pw.close();
            
            if(_resultsDirName == null)
                _resultsDirName = _masterDirName;

            // Written under results/indels, since the static directory name was extended above.
            pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_SEP).concat(_chr).concat(".coverage.dist")));
            
            int []sum = new int[4];
            for(bin = 0; bin < _coverageBinLimit; bin++) {
            	for(int i = 0; i < 4; i++) {
            		sum[i] += coverageHist[i][bin];
            	}
            	pw.write(sum[0] + "\t" + sum[1] + "\t" + sum[2] + "\t" + sum[3] + "\n");
            }

            pw.close();

        }
        catch(IOException e) {
            e.printStackTrace();

        }

        System.out.println();

    }
    
    /**
     * Reads the PET length histogram (length, count) into _lengthDist
     */
    private void readPETLengthDistr() {
   	 
   	 String line = null;
   	 System.out.print("Reading PETs length distribution ...");
   	 String []temp = null;
   	 int PETLength = 0;
   	// A missing file name or an unparsable line stops the run. The error and the offending line
   	// are printed.
   	try{   		   
   		// Each line is length<TAB>count, and the count is stored at the index equal to the length.
   		BufferedReader brl = new BufferedReader(new FileReader(_petLengthFileName));
	       while ((line = brl.readLine()) != null) {
	           temp = line.split("\t");
	           PETLength = Integer.parseInt(temp[0]);
	           // Reading stops at the first length at or above the threshold, so any later lines,
	           // even shorter ones, are ignored; the file must be sorted by length for the whole
	           // range to load.
	           if(PETLength >= _maxPETLengthThreshold) break;
	           // Length 0 holds the downstream mates' negative lengths, which the tested PETs never
	           // include, so it stays out of the reference distribution.
	           if(PETLength > 0) _lengthDist[PETLength] = Integer.parseInt(temp[1]);
	       }
	       brl.close();
	       
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(line);
			// The exit ends the whole JVM, so no later step runs with a partial histogram.
			System.exit(-1);
		}
   	 
	 System.out.println(" done");
	}
    
    /**
     * Normalizes the PET length distribution, builds its cumulative form,
     * the chi2 bin boundaries and the min/max PET lengths
     */
    private void analyzePETLenghtDistribution()
    {
    	 int i = 0;
    	 // total is an int, so each compound addition truncates the sum; the stored counts are
    	 // whole numbers, so nothing is lost while the sum fits in an int. Entry 0 is never filled
    	 // by the reader and adds nothing.
    	 int total = 0;
    	 
    	 for(i = 0; i < _lengthDist.length; i++)
    		 total += _lengthDist[i];
	 
    	 // Entry 0 is normalized separately because the loop below starts at 1 and builds each
    	 // cumulative from the one before it.
    	 _lengthDist[0] = (float)_lengthDist[0] / total;
    	 _cumLengthDist[0] = _lengthDist[0]; 	 
    	 
    	 // boundary is each quantile bin's share of probability, for example 0.1 for 10 bins.
    	 double boundary = 1.0/_nChi2Bins;
    	 int index = 0;
    	 for(i = 1; i < _lengthDist.length; i++) {
    		 _lengthDist[i] = (float)_lengthDist[i] / total; 
    		 _cumLengthDist[i] = _cumLengthDist[i-1] + _lengthDist[i];
    		 
    		 // The mass of length i goes into the current bin before the boundary test, so a bin
    		 // includes the length that closes it.
    		 _fPercentiles[index] += _lengthDist[i];
    		 
    		 // When the cumulative first exceeds (index + 1) / bins, length i becomes that bin's
    		 // upper boundary and the next bin opens; with 10 bins, the first length whose
    		 // cumulative passes 0.1 ends bin 0. Only one boundary is set per length, even if the
    		 // cumulative jumps past several.
    		 if(_cumLengthDist[i] > boundary * (index + 1)) {
    			 _bPercentiles[index] = i; 
    			 index++;
    		 }
    		 
    	 }
    	 
    	 // The bin still open after the loop gets the threshold as its upper boundary, so it takes
    	 // every remaining length.
    	 _bPercentiles[index] = _maxPETLengthThreshold;
    	 
    	 // set min and max
    	 double min = 0.005;
    	 boolean minDone = false;
    	 double max = 0.995;
    	 boolean maxDone = false;
    	 
    	 for(i = 1; i < _lengthDist.length; i++) {
    		 if(_cumLengthDist[i] > min && !minDone) {
    			 _minPETLength = i;
    			 minDone = true;
    		 }
    		 if(_cumLengthDist[i] > max && !maxDone) {
    			 _maxPETLength = i;
    			 maxDone = true;
    		 }
    	 }

    	 
    	 double sum = 0;
    	 // Prints each bin's upper boundary, its probability and the running total.
    	 for(int j = 0; j < _nChi2Bins; j++) {
    		 sum += _fPercentiles[j];
    		 System.out.println(_bPercentiles[j] + "\t" + _fPercentiles[j] + "\t" + sum);
    		 
    	 }

     }
    


    /**
     * Reads PETs (start, length, read length) of the chromosome from the pairs file
     */
    private int[][] readPairs() {
        // The rows after the last kept PET stay all zero and act as the end marker for the sweep.
        // Keeping more lines than the array holds raises an exception that stops the run.
        int [][]PETs = new int[_nPETs + 2][3];
        String line = null;
        System.out.println("Reading PETs...");
        // The pairs file is <master>/pairs/<chr>, or that path with .gz, read through GZIP, when
        // the plain file is absent.
        String pairsFileName = _masterDirName.concat(_SEP).concat("pairs").concat(_SEP).concat(_chr);
        
        
        try {                   
        	BufferedReader br = null;
        	// A missing file throws inside the try, so it is caught below, printed, and the run
        	// stops.
        	if((new File(pairsFileName)).exists())
            	br = new BufferedReader(new FileReader(pairsFileName));
            else if((new File(pairsFileName.concat(".gz"))).exists())
            	br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(pairsFileName.concat(".gz")))));
            else
            	throw new IllegalArgumentException("File does no exist: " + pairsFileName + "(.gz)");
           
                
            String[] temp = null;
            int petIndex = 0;
            int PETLength = 0;
            while ((line = br.readLine()) != null) {
                temp = line.split("\t");
                // Lines with fewer than three tab-separated fields are reported and skipped; extra
                // fields are ignored.
                if(temp.length < 3){
                	System.out.println("Wrong format: "  + line);
                	continue;
                }
                
                PETLength = Integer.parseInt(temp[1]);
                
                // Fields are start, length and read length; a pair is kept only if its length is
                // below the threshold and at least its read length. A field that fails to parse
                // throws and stops the run.
                if(PETLength < _maxPETLengthThreshold && (PETLength >= Integer.parseInt(temp[2]))) {                
                	PETs[petIndex][0] = Integer.parseInt(temp[0]);
                	PETs[petIndex][1] = PETLength;
                	PETs[petIndex][2] = Integer.parseInt(temp[2]);
                	petIndex++;
                }
            }
            br.close();
        }
        catch (Exception e){
            // Any failure, including a missing file, prints the trace and the last line read, then
            // exits.
            e.printStackTrace();
            System.out.println(line);
            System.exit(-1);
        }
        
        System.out.println("...done");
        return PETs;
    }
    
    /*
     * Chromosome lengths from the species defaults or from the given file
     */
    private Map<String, List<GenomicLocation>> getChrLength() {
    	Map<String, List<GenomicLocation>> chrToLengthMap = null;
		// Without a length file, GenomicParameters supplies the map for _species.
		if(_chrLengthFileName == null)
			chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		else {
			File chrLengthFile = new File(_chrLengthFileName);
			// An unreadable file stops the run, since the exception leaves init.
			if(!chrLengthFile.canRead())
				throw new IllegalArgumentException("Wrong file name: " + _chrLengthFileName);
			
			chrToLengthMap = new HashMap<String, List<GenomicLocation>>();
			try {
				BufferedReader brchr = new BufferedReader(new FileReader(_chrLengthFileName));
				String line = null;
				List<GenomicLocation> gl = null;
				
				while ((line = brchr.readLine()) != null) {
					// Each line is trimmed and split on tabs into name and length; a line without
					// a length throws ArrayIndexOutOfBoundsException, which the IOException
					// handler does not catch.
					String[] temp = line.trim().split("\t");
					gl = new ArrayList<GenomicLocation>();
					// Each chromosome maps to a one-element list, and init reads that element's
					// end as the chromosome length.
					gl.add(new GenomicLocation(temp[0], 1, 1, Integer.parseInt(temp[1]), new String[0]));
					// A repeated name replaces the earlier entry.
					chrToLengthMap.put(temp[0], gl);
				}
				
				brchr.close();
				return chrToLengthMap;
			} catch (IOException e1) {
				// After a read error, the partly filled map is returned.
				e1.printStackTrace();
			}

		}
		return chrToLengthMap;		
	}

    /**
     * Finds regions covered by more than one single read on the given strand
     */
    private List<GenomicLocation> analyzeSingleReads(int[][] singleReads, String strand) {
        // Uses the same sweep pattern as for pairs: cover holds the indexes of reads spanning the
        // position, and a read leaves at start + length.
        List <Integer> cover = new ArrayList<Integer>();
        List <Integer> toRemove = new ArrayList<Integer>();
        int index = 0;
        int readStart = 0;
        int readLength = 0;
        double aveRegionReadCoverage = 0;
        // pp is the last position that had coverage above 1; a position right after it extends the
        // current region, and any gap closes it.
        int pp = -1;
        int readCoverage = 0;
        int regionStart = 0;
        int regionEnd = 0;
       int maxRegionReadCoverage = Integer.MIN_VALUE;
        Iterator it = null;
        StringBuffer out = new StringBuffer();
        GenomicLocation singleReadsCluster = null;
        List<GenomicLocation> singleReadsClusters = new ArrayList<GenomicLocation>();
        int id = 1;
        
        System.out.println("\nAnalyzing singles: range(" + _rangeStart + " " + _rangeEnd + ")");
        
        try {
            if(_resultsDirName == null)
                _resultsDirName = _masterDirName;

            // The static name is extended with results/single/, ending in a separator, so the file
            // name below is appended without one.
            _resultsDirName = _resultsDirName.concat(_SEP).concat("results").
            									concat(_SEP).concat("single").concat(_SEP);
            if(!(new File(_resultsDirName).canRead()))
                (new File(_resultsDirName)).mkdirs();

            // One file per chromosome and strand, named <chr><strand>.out.
            PrintWriter pw = new PrintWriter(new FileWriter(_resultsDirName.concat(_chr).concat(strand).concat(".out")));

            for(int p = _rangeStart; p <= _rangeEnd; p++) {
                
            	// A bar every 10,000,000 positions, and a dot at every other multiple of
            	// 1,000,000.
            	if(p % 10000000 == 0) System.out.print("|");
                else if(p % 1000000 == 0)
                    System.out.print(".");
                
                toRemove.clear();

                it = cover.iterator();

                while(it.hasNext()) {
                    int tempIndex = Integer.parseInt(it.next().toString());
                    readStart = singleReads[tempIndex][0];
                    readLength = singleReads[tempIndex][1];
                    // A read covers start to start + length - 1 and leaves at start + length.
                    if(readStart + readLength == p) {
                        readCoverage--;
                        toRemove.add(tempIndex);
                    }
                }
               // clean up set
                if(!toRemove.isEmpty()) 
                    cover.removeAll(toRemove);

                // Reads must be sorted by start; the zero rows after the data end intake, as with
                // pairs.
                while(singleReads[index][0] == p) {
                    readCoverage++;
                    cover.add(index);
                    index++;
                }

                // Only positions with more than one overlapping read count toward a region.
                if(readCoverage > 1) {
                	// ++pp advances pp before the comparison, so the test holds exactly when p
                	// directly follows the last counted position.
                	if(p == ++pp) {                		
                		regionEnd = p;
                		aveRegionReadCoverage += readCoverage;
                		if(maxRegionReadCoverage < readCoverage)
                			maxRegionReadCoverage = readCoverage;                		
                	}
                	else {
                		// On a gap, the finished region is written as start, end, strand, maximum
                		// coverage and mean coverage over its length.
                		out = new StringBuffer();
                		out.append(regionStart).append("\t").
                			append(regionEnd).append("\t").
                			append(strand).append("\t").
                			append(maxRegionReadCoverage).append("\t").
                			append(aveRegionReadCoverage / (regionEnd - regionStart + 1)).append("\n");
                		pw.write(out.toString());
                		
                		// create new GenomicLocation
                		singleReadsCluster = new GenomicLocation("", id++, regionStart, regionEnd, 
                              			new String[]{String.valueOf(maxRegionReadCoverage), String.valueOf(aveRegionReadCoverage)});
                        // The location keeps the maximum and the summed coverage as strings, not
                        // the mean written to the file.
                        singleReadsClusters.add(singleReadsCluster);

                		// The new region starts at p with its sums and maximum reset.
                		regionStart = p;
                		regionEnd = regionStart;
                		maxRegionReadCoverage = Integer.MIN_VALUE;
                		aveRegionReadCoverage = 0;
                	}
                	// pp records p so that the next position can test adjacency.
                	pp = p;
                }
            }
            
            // The region still open when the sweep ends is written after the loop.
            out = new StringBuffer();
    		out.append(regionStart).append("\t").
        			append(regionEnd).append("\t").
        			append(strand).append("\t").
        			append(maxRegionReadCoverage).append("\t").
        			append(aveRegionReadCoverage / (regionEnd - regionStart + 1)).append("\n");
            pw.write(out.toString());
            
           
		        // create new GenomicLocation
            singleReadsCluster = new GenomicLocation("", id++, regionStart, regionEnd, 
                         			new String[]{String.valueOf(maxRegionReadCoverage), String.valueOf(aveRegionReadCoverage)});
            singleReadsClusters.add(singleReadsCluster);


            pw.close();


        }
        catch(IOException e) {
            e.printStackTrace();

        }

        System.out.println();
        
        // On an I/O error, the clusters found so far are returned.
        return singleReadsClusters;

    }

    
    /**
     * Reads single reads (start, length) of the chromosome from the given folder
     */
    private int[][] readSingleReads(String folder) {
        // Rows of start and length, sized from the PET count plus two spare rows; rows after the
        // data stay zero and end the sweep.
        int [][]singleReads = new int[_nPETs + 2][2];
        String line = null;
        int index = 0;
        String[] temp = null;

        // Reads <master>/<folder>/<chr>, or the .gz file when the plain one is absent.
        String singleReadsFileName = _masterDirName.concat(_SEP)
										        		.concat(folder).concat(_SEP)
										        		.concat(_chr);
        
        System.out.println("Reading single reads from " + singleReadsFileName + "(.gz)");
       
        
        try {
        	
        	BufferedReader br = null;
        	
        	 if((new File(singleReadsFileName)).exists())
             	br = new BufferedReader(new FileReader(singleReadsFileName));
             else if((new File(singleReadsFileName.concat(".gz"))).exists())
             	br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(singleReadsFileName.concat(".gz")))));
             else
             	throw new IllegalArgumentException("File does no exist: " + singleReadsFileName + "(.gz)");
        	
            
            while ((line = br.readLine()) != null) {
                temp = line.split("\t");
                // Only lines with exactly four fields are used; the start is field 1 and the
                // length field 2, while fields 0 and 3 are not read.
                if(temp.length != 4) {
                	System.out.println("Wrong format: "  + line);
                	continue;
                }
                	
                singleReads[index][0] = Integer.parseInt(temp[1]);
                singleReads[index][1] = Integer.parseInt(temp[2]);
                index++;
            }
            br.close();
        }
        catch (Exception e) {
            // A failure does not exit here, and the rows read so far are returned.
            e.printStackTrace();
            System.out.println(line);
        }

        // The count printed is the number of rows stored.
        System.out.println("... " + index + " single reads read");
        return singleReads;
    }

 
    
}
