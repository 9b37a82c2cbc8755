/*
 * Turns paired-end bisulfite alignments from an indexed BAM, with an indexed FASTA reference, into
 * per-base coverage and methylation histograms, then plots them. main reads its paths from system
 * properties, checks the reference and its .fai index, opens the readers and writers and calls
 * run. run fetches reference bases for one region (or for each header sequence). analyseRegion
 * pairs mates and fills per-base A/C/G/T/N count arrays split by the ZB tag. reportMethylation
 * reads those arrays to add to histogram fields that keep adding up across calls, so it must
 * follow analyseRegion. The plot methods then turn the histograms into curves and image files.
 */
package src.tools;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class BAM2mC {
	/**
	 * Buffer size, in bytes, for each GZIPOutputStream that main opens.
	 */
	private static final int _BUFFER_SIZE = 32768;
	/**
	 * The index order A=0, C=1, G=2, T=3, N=4 is relied on by reportMethylation and
	 * readSequenceAdjustedToReference.
	 */
	private static final byte[] _ACGTN = new byte[] { 'A', 'C', 'G', 'T', 'N' } ;
	/**
	 * Reads with mapping quality at or below this are skipped, so MAPQ 6 is the lowest kept.
	 */
	private static final int _MAPPING_QUALITY = 5;
	private int _queryLength = 1000000;									
	/**
	 * Per-base counts for reads tagged ZB=CT, keyed by base; each array has one slot per region
	 * position, slot 0 being regionStart. Rebuilt by each analyseRegion call.
	 */
	Map<Byte, int[]> _ACGTCoverageCT = null;
	Map<Byte, int[]> _ACGTCoverageGA = null;
	
	private static boolean _nonCpG =   true; // also write CHG and CHH output files
	private static boolean _gz = true;      // output file in gzip format
	
	private int _minCoverage = 3; // the minimum positional coverage of a C in the CpGs to be considered informative for methylation calculations
	private static final int MAX_FRAGMENT_SIZE = 1000;
	/**
	 * Fragment-length histogram; bin 1000 also takes every longer fragment.
	 */
	private double[] _PETLengthDistr = new double[MAX_FRAGMENT_SIZE+1];
	private static final int MAX_COVERAGE = 100;
	/**
	 * Coverage histograms; bin 100 also takes every higher coverage.
	 */
	private double[] _covPosPDF = new double[MAX_COVERAGE+1];
	private double[] _covNegPDF = new double[MAX_COVERAGE+1];
	private double[] _covPosTotalPDF = new double[MAX_COVERAGE+1];
	private double[] _covNegTotalPDF = new double[MAX_COVERAGE+1];
	private double[] _covTotalPDF = new double[MAX_COVERAGE+1];
	private static final int FRAC_5mC_NBINS = 100;
	/**
	 * Methylation-percentage histograms, one bin per whole percent from 0 to 100.
	 */
	private double[] _frac5mCPosPDF = new double[FRAC_5mC_NBINS+1];
	private double[] _frac5mCNegPDF = new double[FRAC_5mC_NBINS+1];
	
	private static String _outPlotsDirName = null;
	private static String _dataIdentifier = null;
	/**
	 * Plot format: 1 writes PNG, 2 writes SVG, any other value writes no plots.
	 */
	private int _plot = 1;
    public static void main(String[] args) {
        BAM2mC br = new BAM2mC();
 
		// Each input and output path is a system property, with a default used when the property
		// is unset.
		String bamFileName = System.getProperty("bam2mc.bam", "/projects/edcc_new/reference_epigenomes/CEMT_50/bams/Bisulfite-Seq/A54763.CEMT_50.WGBS.merged.A54763_3_lanes_dupsFlagged.bam");
        
		String genome = System.getProperty("bam2mc.genome", "/home/pubseq/genomes/9606/hg19/1000genomes/novoalign_3.01_ind/GRCh37-lite.fa");
		
		// Output files are this directory plus the prefix "test", for example ".../test.CpG.gz".
		String outFileName = System.getProperty("bam2mc.out.dir", "/home/exampleuser/novo_test/").concat("test");
        
		//check input file
        if(genome == null){
        	System.out.println("ERROR: genome MFA file name is null. Exiting...");
        	System.exit(-1);
        }else{
        	if(!(new File(genome)).exists()){
        		System.out.println("ERROR: file " + genome + " does not exist. Exiting...");
 	       		System.exit(-1);
        	}
        	// IndexedFastaSequenceFile needs the .fai index next to the FASTA for random access,
        	// so its absence is checked up front.
        	if(!(new File(genome + ".fai")).exists()){
        		System.out.println("ERROR: please index genome " + genome + " and run program again. Exiting...");
 	       		System.exit(-1);
        	}else{
        		System.out.println("INFO: Reading sequence from "+ genome);
        	}
        }
    	try{
    		// Create reference-sequence reader
    		IndexedFastaSequenceFile file = new IndexedFastaSequenceFile(new File(genome));
    		
    		// Create SAMReader
    		final SamReaderFactory srf = SamReaderFactory.make().validationStringency(ValidationStringency.LENIENT);
     		// LENIENT validation lets records with format problems through instead of failing the
     		// whole read.
     		SamReader samReader = srf.open(new File(bamFileName));
    		
    		PrintWriter pwCpG = null;
    		PrintWriter pwCHG = null;
    		PrintWriter pwCHH = null;
     		
    		// The CpG writer is always opened; the CHG and CHH writers only when _nonCpG is set,
    		// and the close calls below follow the same rule.
    		if(_gz){
    			 pwCpG = new PrintWriter(new GZIPOutputStream(new FileOutputStream(outFileName.concat(".CpG.gz")), _BUFFER_SIZE)); 
    		}else{
    			pwCpG = new PrintWriter(new FileWriter(outFileName.concat(".CpG")));
    		}
    		
    		if(_nonCpG){
    			if(_gz){
    				pwCHG = new PrintWriter(new GZIPOutputStream(new FileOutputStream(outFileName.concat(".CHG.gz")), _BUFFER_SIZE));
    				pwCHH = new PrintWriter(new GZIPOutputStream(new FileOutputStream(outFileName.concat(".CHH.gz")), _BUFFER_SIZE));
    			}else{
    				pwCHG = new PrintWriter(new FileWriter (outFileName.concat(".CHG")));
    				pwCHH = new PrintWriter(new FileWriter (outFileName.concat(".CHH")));
    			}
    		}
    		
    		// Plots go into the same directory given by bam2mc.out.dir.
    		_outPlotsDirName = System.getProperty("bam2mc.out.dir", "/home/exampleuser/novo_test/");
    		
    		// Region format is "chr", or "chr:start-end" with 1-based inclusive coordinates.
    		String region = "1:1-10000000";
    		
    		if(region != null){
    			br.run(samReader, file, pwCpG, pwCHG, pwCHH, region);
    		}else{    		
    			br.run(samReader, file, pwCpG, pwCHG, pwCHH);
    		}
    		
    		// Readers and writers are closed only on the normal path; an IOException skips these
    		// closes.
    		file.close();
			//close input bam file
			samReader.close();
			pwCpG.close();
			if(_nonCpG ){
				pwCHG.close();
				pwCHH.close();
			}
		
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Parses the region, loads its reference bases, fills the count arrays, updates the histograms
     * and writes the plots; exits the JVM if the BAM has no index or the region is bad.
     */
    private void run(final SamReader samReader, final ReferenceSequenceFile rsf, final PrintWriter pwCpG, final PrintWriter pwCHG, final PrintWriter pwCHH, String region){
		// Does the bam file have an index?
		if(!samReader.hasIndex()){
			System.out.println("Index bam file");
			System.exit(-1);
		}else{
			System.out.println("Created SAMReader");  	
		}

		SAMFileHeader header = samReader.getFileHeader();
		String chr =  null;
		int regionStart = 0;
		int regionEnd = 0;
	
		// Example: "1:1-10000000" takes the last branch, giving chr "1", start max(1,1)=1 and end
		// min(10000000, length of "1").
		if(region == null){
			System.out.println("requested region is null");
			System.exit(-1);
		 }else if(region.indexOf(':') == -1){ 	
	    	   chr = region;
		       if(header.getSequence(chr) == null){
		    	   System.out.println("Requested region chr " + chr + " does not exist in the bam file");
		    	   System.exit(-1);
		    	}
		       regionStart = 1;
		       regionEnd = header.getSequence(chr).getSequenceLength();
		    }else if(region.split(":")[1].indexOf('-') == -1){ 	   
		    	System.out.println("requested region chr does is badly formatted");
		       	System.exit(-1);
		    }else{
   	    		chr = region.split(":")[0];    	
		       	if(header.getSequence(chr) == null){
		       		System.out.println("Requested region chr " + chr + " does not exist in the bam file");
		       		System.exit(-1);
		    	}
		       	// Start is raised to at least 1 and end is capped at the sequence length; a
		       	// non-numeric start or end throws NumberFormatException.
		       	regionStart = Math.max(1, Integer.parseInt(region.split(":")[1].split("-")[0]));
		       	regionEnd = Math.min(Integer.parseInt(region.split(":")[1].split("-")[1]), header.getSequence(chr).getSequenceLength());
		}
		
		System.out.println("Region: " + region + "\t" + chr + "\t" + regionStart + "\t" + regionEnd + "\tlength: " + (regionEnd - regionStart + 1));
    	// retrieve subsequence
		byte[] rs = rsf.getSubsequenceAt(chr, regionStart, regionEnd).getBases();
		System.out.println("Sequence length : " + rs.length);
		// analyseRegion must run before reportMethylation, which reads the count arrays it builds.
		analyseRegion(samReader, chr, regionStart, regionEnd);
		reportMethylation(rs);
		
		plotPETLengthDistr();
		plotCoverageCDF();
		plotFrac5mCCDF();
		
    }
    /**
     * Streams the reads overlapping the region and pairs mates by read name, so each pair's
     * coverage is counted once.
     */
    private void analyseRegion(SamReader samReader, String chr, int regionStart, int regionEnd){
        
        int regionLength = regionEnd - regionStart + 1;
        
		// Fresh maps on each call, so counts from an earlier region or sequence do not carry over.
		_ACGTCoverageCT = new HashMap<Byte, int[]>();
		_ACGTCoverageGA = new HashMap<Byte, int[]>();
		
		for(byte DNA : _ACGTN){
        	_ACGTCoverageCT.put(DNA, new int[regionLength]);
        	_ACGTCoverageGA.put(DNA, new int[regionLength]);
        }
		
        // reads waiting for their mate, keyed by read name
        Map<String, SAMRecord> bank = new HashMap<String, SAMRecord>();
        
        // queryOverlapping also returns reads that start before regionStart or end after
        // regionEnd; calculateCoverageProfiles drops their outside positions.
        SAMRecordIterator iter = samReader.queryOverlapping(chr, regionStart, regionEnd);
        while(iter.hasNext()){ 
        	SAMRecord rec = iter.next();
        	
        	// Only proper pairs, non-duplicates and reads above the MAPQ cutoff are used; a read
        	// whose mate fails this stays in bank and is dropped when the method ends.
        	if(!rec.getProperPairFlag() || rec.getDuplicateReadFlag() || rec.getMappingQuality() <= _MAPPING_QUALITY ){
            	continue;
            }
           
            String id = rec.getReadName();        
            SAMRecord recm = bank.get(id);
            
            // The second mate seen triggers the count for the pair, and its entry is removed so
            // bank holds only mates still waiting.
            if(recm != null){
            	calculateCoverageProfiles(recm, rec, regionStart, regionEnd); 
            	bank.remove(id);
            	
            	// Mates report insert sizes of opposite sign, so the max picks the positive one;
            	// for example 250 and -250 go into bin 250, and 1500 goes into bin 1000.
            	_PETLengthDistr[Math.min(MAX_FRAGMENT_SIZE, Math.max(rec.getInferredInsertSize(), recm.getInferredInsertSize()))]++;
            }else{
            	bank.put(rec.getReadName(), rec);
            } 
        }
    	
        iter.close();
    }
    
    /**
     * Walks the reference bases of the region and adds each position's coverage, and each CpG's
     * methylation percentage, to the histogram fields.
     */
    private void reportMethylation(byte[] rs){
    	
    	// seq[i] lines up with slot i of every count array.
    	char[] seq = new String(rs).toCharArray();
    	
    	//retrieve mCpG
		int[] coverageAp = _ACGTCoverageCT.get(_ACGTN[0]);
		int[] coverageCp = _ACGTCoverageCT.get(_ACGTN[1]);
		int[] coverageGp = _ACGTCoverageCT.get(_ACGTN[2]);
		int[] coverageTp = _ACGTCoverageCT.get(_ACGTN[3]);
		
		int[] coverageAn = _ACGTCoverageGA.get(_ACGTN[0]);
		int[] coverageCn = _ACGTCoverageGA.get(_ACGTN[1]);
		int[] coverageGn = _ACGTCoverageGA.get(_ACGTN[2]);
		int[] coverageTn = _ACGTCoverageGA.get(_ACGTN[3]);

        int frac5mC = 0;
        // Stops one short of the end so seq[i+1] is in range; the last position is also left out
        // of the total-coverage histograms.
        for(int i=0; i<seq.length-1; i++){
        	int covp = coverageAp[i] + coverageCp[i] + coverageGp[i] + coverageTp[i]; 
        	// Strand coverage counts A, C, G and T but not N, so deletions and unknown bases add
        	// nothing.
        	_covPosTotalPDF[Math.min(covp, MAX_COVERAGE)]++;
        	
        	int covn = coverageAn[i] + coverageCn[i] + coverageGn[i] + coverageTn[i]; 
        	_covNegTotalPDF[Math.min(covn, MAX_COVERAGE)]++;
        	
        	_covTotalPDF[Math.min(covp + covn, MAX_COVERAGE)]++;

            if(seq[i] == 'C'){
            	if(seq[i+1] == 'G'){
            		//CpG
            		covp = coverageCp[i] + coverageTp[i];
            		// On the CT strand a C read at a reference C is methylated and a T is
            		// unmethylated, so C+T is that cytosine's informative coverage.
            		_covPosPDF[Math.min(covp, MAX_COVERAGE)]++;
            		if(covp >= _minCoverage){
            			// Example: 7 C and 3 T give covp=10 and round(0.7*100)=70, so bin 70 gets
            			// one count.
            			frac5mC = (int)Math.round((double)coverageCp[i]/covp*100.0);
            			_frac5mCPosPDF[frac5mC]++;
            		}
            		
            		// The negative-strand C of the CpG is the G at i+1: G if methylated, A if not.
            		covn = coverageAn[i+1] + coverageGn[i+1];
            		// Unlike the positive strand, the negative-strand coverage histogram here only
            		// counts positions that reach _minCoverage.
            		if(covn >= _minCoverage){
            			_covNegPDF[Math.min(covn, MAX_COVERAGE)]++;
            			frac5mC = (int)Math.round((double)coverageGn[i+1]/covn*100.0);
            			_frac5mCNegPDF[frac5mC]++;
            		}
            	}
            }
        }
    }
    
    /**
     * Runs the same analysis over every sequence in the BAM header, loading each whole sequence
     * from the reference; the histograms keep adding up across sequences and are plotted once at
     * the end.
     */
    private void run(final SamReader samReader, final ReferenceSequenceFile rsf, final PrintWriter pwCpG, final PrintWriter pwCHG, final PrintWriter pwCHH){
		// Does the bam file have an index?
		if(!samReader.hasIndex()){
			System.out.println("Index bam file");
			System.exit(-1);
		}else{
			System.out.println("Created SAMReader");  	
		}

		SAMFileHeader header = samReader.getFileHeader();
        // Each header name must also exist in the FASTA, because getSequence is called with it.
        List<SAMSequenceRecord> chrs = header.getSequenceDictionary().getSequences();

        for(SAMSequenceRecord sr : chrs){
        	String chr = sr.getSequenceName();
        	System.out.println("Analyzing..." + chr);
        	
        	int chrLength = sr.getSequenceLength();
        	
        	byte[] rs = rsf.getSequence(chr).getBases();
        	
        	analyseRegion(samReader, chr, 1, chrLength);
        	reportMethylation(rs);
        	
        }
        
		plotPETLengthDistr();
		plotCoverageCDF();
		plotFrac5mCCDF();
		
    }
    
    /**
     * Turns the five coverage histograms into cumulative fractions and writes them as two plots:
     * C/G-strand coverage and total coverage.
     */
    private void plotCoverageCDF(){

		double[] covPosCDF = new double[MAX_COVERAGE+1];
		double[] covNegCDF = new double[MAX_COVERAGE+1];
		double[] covPosTotalCDF = new double[MAX_COVERAGE+1];
		double[] covNegTotalCDF = new double[MAX_COVERAGE+1];
		double[] covTotalCDF = new double[MAX_COVERAGE+1];
		// The running sums start at bin 0 and each bin adds the one before it, so bin i counts
		// positions with coverage at most i.
		covPosCDF[0] = _covPosPDF[0];
		covNegCDF[0] = _covNegPDF[0];
		covPosTotalCDF[0] = _covPosTotalPDF[0];
		covNegTotalCDF[0] = _covNegTotalPDF[0];
		covTotalCDF[0] = _covTotalPDF[0];
		
		for(int i=1; i<=MAX_COVERAGE; i++){
			covPosCDF[i] = covPosCDF[i-1] + _covPosPDF[i];
			covNegCDF[i] = covNegCDF[i-1] + _covNegPDF[i];
			covPosTotalCDF[i] = covPosTotalCDF[i-1] + _covPosTotalPDF[i];
			covNegTotalCDF[i] = covNegTotalCDF[i-1] + _covNegTotalPDF[i];
			covTotalCDF[i] = covTotalCDF[i-1] + _covTotalPDF[i];
		}
		
		double[] x = new double[MAX_COVERAGE+1];
		for(int i=0; i<=MAX_COVERAGE; i++){
			// Each array is divided by its last bin, which becomes 1.0 only at i=MAX_COVERAGE, so
			// earlier bins still use the full total; an empty histogram gives 0/0, NaN,
			// everywhere.
			covPosCDF[i] /= covPosCDF[MAX_COVERAGE];
			covNegCDF[i] /= covNegCDF[MAX_COVERAGE];
			covPosTotalCDF[i] /= covPosTotalCDF[MAX_COVERAGE];
			covNegTotalCDF[i] /= covNegTotalCDF[MAX_COVERAGE];
			covTotalCDF[i] /= covTotalCDF[MAX_COVERAGE];
			// Points are plotted at i+1, so coverage 0 is shown at 1.
			x[i] = i+1;
		}

		SeriesPlot plot1 = new SeriesPlot(_dataIdentifier, "ECDF for C/G coverage", "Fraction of genomic positions");
		plot1.addSeries(x, covPosCDF, "C");
		plot1.addSeries(x, covNegCDF, "G");
		SeriesPlot plot2 = new SeriesPlot(_dataIdentifier, "ECDF for total coverage", "Fraction of genomic positions");
		plot2.addSeries(x, covPosTotalCDF, "pos total");
		plot2.addSeries(x, covNegTotalCDF, "neg total");
		plot2.addSeries(x, covTotalCDF, "total");
		
		try {
			// The value returned by png or svg is printed to stderr; a null _dataIdentifier puts
			// "null" in the file name via String.valueOf.
			if(_plot == 1){
				System.err.println(plot1.png(_outPlotsDirName.concat(File.separator).concat("CGCoverageCDF.").concat(String.valueOf(_dataIdentifier)).concat(".png"), 
	                480, 640));
				System.err.println(plot2.png(_outPlotsDirName.concat(File.separator).concat("totalCoverageCDF.").concat(String.valueOf(_dataIdentifier)).concat(".png"), 
						480, 640));
			}else if(_plot == 2){
				System.err.println(plot1.svg(_outPlotsDirName.concat(File.separator).concat("CGCoverageCDF.").concat(String.valueOf(_dataIdentifier)).concat(".svg"), 
		              480, 640));
				System.err.println(plot2.svg(_outPlotsDirName.concat(File.separator).concat("totalCoverageCDF.").concat(String.valueOf(_dataIdentifier)).concat(".svg"), 
						480, 640));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }
	
    /**
     * Builds the cumulative methylation-percentage curve from the positive-strand histogram only
     * and plots it.
     */
    private void plotFrac5mCCDF(){
		double[] frac5mCCDF = new double[FRAC_5mC_NBINS+1];
		
		frac5mCCDF[0] = _frac5mCPosPDF[0];
		for(int i=1; i<=FRAC_5mC_NBINS; i++){
			frac5mCCDF[i] = frac5mCCDF[i-1] + _frac5mCPosPDF[i];
		}
		double[] x = new double[FRAC_5mC_NBINS+1];
		for(int i=0; i<=FRAC_5mC_NBINS; i++){
			frac5mCCDF[i] /=frac5mCCDF[FRAC_5mC_NBINS];
			// Bins become fractions on the x axis, for example bin 70 at 0.70.
			x[i] = i/100.0;
		}
		
		SeriesPlot testPlot = new SeriesPlot(_dataIdentifier, "ECDF for fractional methylation", "Fraction of genomic positions");
		testPlot.addSeries(x, frac5mCCDF, "total");

		try {
			if(_plot == 1){
				System.err.println(testPlot.png(_outPlotsDirName.concat(File.separator).concat("frac5mCCDF.").concat(String.valueOf(_dataIdentifier)).concat(".png"), 
	                480, 640));
			}else if(_plot == 2){
				System.err.println(testPlot.svg(_outPlotsDirName.concat(File.separator).concat("frac5mCCDF.").concat(String.valueOf(_dataIdentifier)).concat(".svg"), 
		              480, 640));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }

	 /**
	  * Plots the raw fragment-length counts, not normalised; bin i is plotted at i+1.
	  */
	 private void plotPETLengthDistr(){
		double[] x = new double[_PETLengthDistr.length];
		for(int i=0; i<_PETLengthDistr.length; i++){
			x[i] = i+1;
		}
		
		SeriesPlot testPlot = new SeriesPlot(_dataIdentifier, "Inferred DNA fragment length (bp)", "Frequency");
		testPlot.addSeries(x, _PETLengthDistr, "");

		try {
			if(_plot == 1){
				System.err.println(testPlot.png(_outPlotsDirName.concat(File.separator).concat("PETDistr.").concat(String.valueOf(_dataIdentifier)).concat(".png"), 
	                480, 640));
			}else if(_plot == 2){
				System.err.println(testPlot.svg(_outPlotsDirName.concat(File.separator).concat("PETDistr.").concat(String.valueOf(_dataIdentifier)).concat(".svg"), 
		              480, 640));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }
    
    /**
     * Adds one mate pair's bases to the CT or GA count arrays, chosen by the first mate's ZB tag;
     * where the mates overlap, each position is counted once.
     */
    private void calculateCoverageProfiles(SAMRecord sr1, SAMRecord sr2, int regionStart, int regionEnd){
    	
        int regionLength = regionEnd - regionStart + 1;

    	// Each result holds a base array and a quality array, both indexed from the read's
    	// alignment start in reference coordinates.
    	Object[] temp1 = readSequenceAdjustedToReference(sr1);
        byte[] seq1 = (byte[])temp1[0];
        byte[] bq1 = (byte[])temp1[1];
        Object[] temp2 = readSequenceAdjustedToReference(sr2);
        byte[] seq2 = (byte[])temp2[0];
        byte[] bq2 = (byte[])temp2[1];
        
        // Region-relative 0-based positions; e1 and e2 are inclusive ends, so seq1[i - s1] is
        // valid for s1 <= i <= e1.
        int s1 = sr1.getAlignmentStart() - regionStart;
        int s2 = sr2.getAlignmentStart() - regionStart;
        int e1 = sr1.getAlignmentEnd() - regionStart;
        int e2 = sr2.getAlignmentEnd() - regionStart;
        
        // overlap of the two mates; in it the base with the higher quality is counted
        int os = Math.max(s1, s2);
        int oe = Math.min(e1, e2);
        // Example: s1=0, e1=99, s2=50, e2=149 give os=50, oe=99, overlap=50; 0-49 come from mate
        // 1, 50-99 from whichever mate has the higher quality there, and 100-149 from mate 2.
        int overlap = oe - os + 1;
        
        // Only "CT" and "GA" are handled; any other tag value counts nothing for the pair.
        String zb = (String)sr1.getAttribute("ZB");
		if(zb.equals("CT")){
			
			// Mates that do not overlap (for example s2=120 after e1=99, giving overlap -20) have
			// every base of both counted.
			if(overlap < 1){
	        	for(int i = s1; i <= e1; i++){
	        		if(i >= 0 && i < regionLength){
	        			_ACGTCoverageCT.get(seq1[i - s1])[i]++;
	        		}
	        	}
	        	for(int i = s2; i <= e2; i++){
	        		if(i >= 0 && i < regionLength){
	        			_ACGTCoverageCT.get(seq2[i - s2])[i]++;
	        		}
	        	}
	        	return;
	        }
	        // Only one mate can start before os, so one of these two loops never runs.
	        for(int i = s1; i < os; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageCT.get(seq1[i - s1])[i]++;
	    		}
	    	}
	    	for(int i = s2; i < os; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageCT.get(seq2[i - s2])[i]++;
	    		}	
	    	}
	    	// Every index is checked against the region so that bases outside it are dropped and
	    	// no array bound is passed.
	    	for(int i = os; i <= oe; i++ ){	
	        	if(i >= 0 && i < regionLength){
	        		// Equal qualities go to mate 1.
	        		if(bq1[i - s1] >= bq2[i - s2]){
	        			_ACGTCoverageCT.get(seq1[i - s1])[i]++;
	        		}else{
	        			_ACGTCoverageCT.get(seq2[i - s2])[i]++;
	        		}
	        	}
			}
	    	// Only the mate ending after oe has bases here; for the other one the loop does not
	    	// run.
	    	for(int i = oe + 1; i <= e1; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageCT.get(seq1[i - s1])[i]++;
	    		}	
	    	}
	    	for(int i = oe + 1; i <= e2; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageCT.get(seq2[i - s2])[i]++;
	    		}
	    	}
			
		}else if(zb.equals("GA")){
			
			if(overlap < 1){
	        	for(int i = s1; i <= e1; i++){
	        		if(i >= 0 && i < regionLength){
	        			_ACGTCoverageGA.get(seq1[i - s1])[i]++;
	        		}
	        	}
	        	for(int i = s2; i <= e2; i++){
	        		if(i >= 0 && i < regionLength){
	        			_ACGTCoverageGA.get(seq2[i - s2])[i]++;
	        		}
	        	}
	        	return;
	        }
	        for(int i = s1; i < os; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageGA.get(seq1[i - s1])[i]++;
	    		}
	    	}
	    	for(int i = s2; i < os; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageGA.get(seq2[i - s2])[i]++;
	    		}	
	    	}
	    	for(int i = os; i <= oe; i++ ){	
	        	if(i >= 0 && i < regionLength){
	        		if(bq1[i - s1] >= bq2[i - s2]){
	        			_ACGTCoverageGA.get(seq1[i - s1])[i]++;
	        		}else{
	        			_ACGTCoverageGA.get(seq2[i - s2])[i]++;
	        		}
	        	}
			}
	    	for(int i = oe + 1; i <= e1; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageGA.get(seq1[i - s1])[i]++;
	    		}	
	    	}
	    	for(int i = oe + 1; i <= e2; i++){
	    		if(i >= 0 && i < regionLength){
	    			_ACGTCoverageGA.get(seq2[i - s2])[i]++;
	    		}
	    	}
			
		}
    }
    
    /**
     * attempts to infer the actual reference sequence based on read sequence and CIGAR
     * Insertions and soft clips are skipped, deletions and skipped regions become N
     *   
     * @param rec
     * @return read bases and base qualities aligned to the reference
     */
	private Object[] readSequenceAdjustedToReference(SAMRecord rec){
            
		// Each base of the result comes from the read, or is N for a deleted or skipped reference
		// base.
		Cigar cigar    = rec.getCigar();

		if(cigar == null){
			throw new SAMException("Cannot create reference from SAMRecord with no CIGAR, read: " + rec.getReadName());
		}
		
		// The result has one slot per reference base the alignment covers.
		int outputLength = cigar.getReferenceLength();
		byte[] retSeq = new byte[outputLength];
		byte[] seq     = rec.getReadBases(); 
		
		byte[] bq     = rec.getBaseQualities(); 
		byte[] retBq = new byte[outputLength];
		
		int outIndex  = 0;
		int readIndex = 0;

		for(CigarElement cigEl : cigar.getCigarElements()){
			final int cigElLen = cigEl.getLength();
			final CigarOperator cigElOp = cigEl.getOperator();
			
			// Soft-clipped and inserted bases use up read bases but no reference slots; hard clips
			// and padding move neither index.
			if(cigElOp == CigarOperator.SOFT_CLIP || cigElOp == CigarOperator.INSERTION){
				readIndex += cigElLen;
			}else if(cigElOp == CigarOperator.SKIPPED_REGION || cigElOp == CigarOperator.DELETION){
				// Each deleted or skipped reference base becomes N with quality byte '!'.
				for(int i = 0; i < cigElLen; i++){
					retSeq[outIndex] = 'N';
					retBq[outIndex++] = '!';
				}
			}else if(cigElOp == CigarOperator.MATCH_OR_MISMATCH){
				for(int i=0; i < cigElLen; i++){
					retSeq[outIndex] = seq[readIndex];
					retBq[outIndex++] = bq[readIndex++];
				}
			}
		}

		// Any operator that is counted in the reference length but not handled above leaves slots
		// unfilled, and the check throws.
		if(outIndex != outputLength){
			throw new SAMException("Something went wrong in CIGAR uncoding, read: " + rec.getReadName());	
		}
		
		// Any base that is not an upper-case A, C, G or T becomes N, so every byte can be used as
		// a key in the count maps.
		for(int i = 0; i < retSeq.length; i++){
			byte b = retSeq[i];
			if(b != _ACGTN[0] & b != _ACGTN[1] & b != _ACGTN[2] & b != _ACGTN[3]){
				retSeq[i] = _ACGTN[4];
			}
		}
		
		// Index 0 holds the bases and index 1 holds the qualities; calculateCoverageProfiles casts
		// them back in that order.
		return new Object[]{retSeq, retBq};
	}
}
