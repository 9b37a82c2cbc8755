/*
 * Builds per-base read coverage for each chromosome and cuts out a profile for every region on it.
 * execute reads chromosome sizes and regions through Util, then takes each file in the reads
 * directory as one chromosome and extends every read to the -xset length along its strand. It
 * writes each region's coverage, reversed for strand -1, as one line of <out>/<regions
 * name>.profile, and sums all regions position by position into a .totalProfile file. readRegions,
 * writeCoverage and readElandOrPETBed form a second path: regions are grouped in lists with a
 * strand entry, and read intervals are clipped into each region and summed in bins of _bin bases.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsProfiler {
    private static final String _HELP = "RegionsProfiler v0.9"+
		"This program takes:" +
		"1) a set of regions (with possibly strand information)" +
		"2) Files with reads or a BED file from PETs" +
		"and calculates read profiles for each of the regions."+
		"If the strand information is provided it is taken into account in profile calculation "+
		"(for -1 strand profile is inverted)";
    /**
     * Appended to _HELP in the exception execute throws when it gets no arguments; execute itself
     * reads the flags -reads, -out, -regions, -species and -xset.
     */
    private static final String _USAGE = "Parameters: \n" +
		"\t-h < HELP info>\n" +
		"\t-regions <Complete PATH the the regions file. File format : chr, start, end, strand[1,-1] (tab separated). Regions can overlap and have different length. Strand is optinal>\n" +
		"\t-sets <Complete PATH to the reads dir (single end)>\n" +
		"\t-xset <XSET length>\n" +
		"\t-pets <Complete PATH of the PETs BED file>\n" +
		"\t[-bin <bin size; that is in optional parameter]>\n" +
		"\t-species <UCSC genome assembly code [e.g. one of hg18,mm9,WS190,etc]>\n" +
		"\t-out <Complete PATH of the output file name>\n" +
		"\t[Please note that it is either (-sets,-xset) or (-pets) parameters are used]> ";
    private String _readsDirName=null;
    private String _regionsFileName=null;
    private String _species = null;
    private String _outputDirName=null;
    private int _xsetLength=200;
    /**
     * Number of consecutive bases writeCoverage sums into each output value; 1 writes every base.
     */
    private int _bin=1;

    public static void main(String[] args) {
        RegionsProfiler rp = new RegionsProfiler();
        rp.execute(args);	
    }

    /**
     * Parses flags, then does all work in one pass per reads file; the output directory must
     * already exist, since FileWriter does not create it.
     */
    private void execute(String[] args) {
	// With no arguments at all, the help and usage text come back in an IllegalArgumentException
	// rather than being printed.
	if (args.length == 0) {
	    throw new IllegalArgumentException(_HELP + "\n" + _USAGE);
	}
	int xset=200;
	// Each flag takes the following argument as its value; unknown flags are ignored, and a flag
	// given last throws ArrayIndexOutOfBoundsException.
	for(int i=0; i<args.length; i++) {
	    if (args[i].equals("-reads")) {
		_readsDirName = args[i+1];
	    } else if (args[i].equals("-out")) {
		_outputDirName = args[i+1];
	    } else if (args[i].equals("-regions")) {
		_regionsFileName = args[i+1];
	    } else if (args[i].equals("-species")) {
		_species = args[i+1];
	    } else if (args[i].equals("-xset")) {
		// Reads are extended to this many bases; it stays 200 when -xset is absent.
		xset = Integer.parseInt(args[i+1]);
	    }
	}

	//calculations starts  here
	//read chromosome length
	Map<String, Integer> chrSize = Util.readChromosomeSizesForSpecies(_species);
	//read input regions
	Map<String, GenomicLocation[]> chrToRegions = Util.readChrStartEndFile(_regionsFileName);
	//read reads names
	File readsDir = new File(_readsDirName);
	// A missing or non-directory path prints a message and ends the JVM with status -1.
	if (!readsDir.isDirectory()) {
	    System.out.println("Wrong reads directory: " + _readsDirName);
	    System.exit(-1);
	}
	// Every entry is treated as a reads file, and its chromosome is taken from its name.
	String[] readFileNames = readsDir.list();

	//calculate profile per chromosome
	String chr=null;
	String[] temp=null;
	BufferedReader br = null;
	String line=null;
	GenomicLocation[] regions=null;
	int s,e,p;
	int[] profile=null;
	String rID="";
	StringBuffer out=null;

	//generate output file names
	String outputFileName = _outputDirName + File.separator + new File(_regionsFileName).getName() + ".profile";

	//total profile length is taken from the first region and grows to the longest region summed
	GenomicLocation x = (chrToRegions.values().iterator().next())[0];

	// Sized from the first region of whichever chromosome the map yields first, e.g. a region
	// 101..300 gives 200 slots; the region loop enlarges it for longer regions.
	int[] totalProfile = new int[x.getEnd() - x.getStart()+1];

	try {
	    PrintWriter pw = new PrintWriter(new FileWriter(outputFileName));
	    for(int i = 0; i < readFileNames.length; i++) {
		// The chromosome is the second-to-last dot-separated part of the name, so "sample.12.txt"
		// gives "12"; it must equal a key of the regions map, and a name without a dot ends the
		// whole run through the catch below.
		temp = readFileNames[i].split("\\.");
		chr = temp[temp.length-2];
		regions = chrToRegions.get(chr);
		// Files for chromosomes with no regions are skipped before any reading.
		if (regions == null || regions.length == 0) {
		    continue;
		}
		System.out.println("chr: " + chr + "\t" + regions.length);

		// A chromosome absent from the sizes map makes the unboxing throw NullPointerException,
		// which ends the run in the catch.
		int chrLength = chrSize.get(chr);
		// Index p-1 holds coverage of base p; a fresh array per file keeps chromosomes from
		// mixing.
		profile = new int[chrLength + 1];

		//read reads as intervals
		System.out.println("Calculating chromosome profile...");
		br = new BufferedReader(new FileReader(_readsDirName + File.separator + readFileNames[i]));
		while((line = br.readLine()) != null) {
		    // Each line is position, tab, strand. A "+" read covers s..s+xset-1, clipped to the
		    // chromosome end. Any other strand treats the position as the read's end and covers
		    // e-xset+1..e, clipped at base 1. With xset 200, "+" at 1000 covers 1000..1199 and "-"
		    // at 1000 covers 801..1000.
		    temp = line.trim().split("\t");
		    if (temp[1].equals("+")) {
			s = Integer.parseInt(temp[0]);
			e = Math.min(chrLength,s+xset-1);
		    } else {
			e = Integer.parseInt(temp[0]);
			s = Math.max(1,e-xset+1);
		    }
		    // Increments indices s-1..e-1, i.e. bases s through e inclusive.
		    for(p = s - 1; p < e; p++ ) {
			profile[p]++;
		    }
		}
		
		//extract profile per region
		System.out.println("Generating region profiles...");
		int rStart=0, rEnd=0, rStrand=1;
		int offset = 0;//offset to total profile
		for(int r = 0; r < regions.length; r++) {
		    rStart = regions[r].getStart();
		    rEnd = regions[r].getEnd();
		    // Regions reaching outside 1..chrLength are neither written nor added to the total.
		    if (rStart < 1 || rEnd > chrLength) continue;
		    // Growing to the longest region keeps every offset in range; shorter regions add only
		    // to the leading slots.
		    if (rEnd - rStart + 1 > totalProfile.length) totalProfile = Arrays.copyOf(totalProfile, rEnd - rStart + 1);
		    rStrand = 1;
		    // The first extra column, when present, is the strand as an integer; any value other
		    // than 1 is handled as reverse.
		    if (regions[r].getMisc().length > 0) {
			rStrand = Integer.parseInt(regions[r].getMisc()[0]);
		    }
		    if (regions[r].getMisc().length > 1) {
			// A second extra column becomes the line's leading ID followed by a tab.
			rID = regions[r].getMisc()[1].concat("\t");
		    }
		    out = new StringBuffer(rID);
		    offset = 0;
		    // Forward regions are read left to right and others right to left, so offset 0 of the
		    // total is always the region's strand-aware start; e.g. reverse region 11..20 puts
		    // base 20 at offset 0.
		    if (rStrand == 1) {
			for(p = rStart - 1; p < rEnd; p++) {
			    out.append(profile[p] + " ");
			    totalProfile[offset++]+= profile[p];
			}
		    } else {
			for(p = rEnd - 1; p >= rStart - 1; p--) {
			    out.append(profile[p] + " ");
			    totalProfile[offset++]+=profile[p];
			}
		    }
		    out.append("\n");
		    pw.write(out.toString());
		}
		// Flushing per file lets finished chromosomes reach disk before the next file is read.
		pw.flush();
	    }

	    //total profile
	    System.out.println("Writing total profile");
	    // The summed profile goes to a second file beside the first, one value per line in offset
	    // order.
	    outputFileName = _outputDirName + File.separator + new File(_regionsFileName).getName() + ".totalProfile";
	    pw = new PrintWriter(new FileWriter(outputFileName));
	    for(int i = 0; i < totalProfile.length; i++) {
		pw.write(totalProfile[i] + "\n");
	    }


	    br.close();
	    pw.close();
	    
	    return;
	} catch(Exception ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Groups tab-separated chr, start, end[, strand] lines into one list per chromosome in file
     * order. Regions get consecutive ids from 1, and the strand is stored in a misc map under
     * "strand", which writeCoverage parses.
     */
    private Map<String,List<GenomicLocation>> readRegions(String regionsFileName) {
	// A null or unreadable file is rejected before anything is opened.
	if ((regionsFileName == null) ||(!(new File(regionsFileName).canRead())) ) {
            throw new IllegalArgumentException("Wrong regions file name: " + regionsFileName);
	}
	Map<String, List<GenomicLocation>> chrToRegions = new HashMap<String, List<GenomicLocation>>();
	int id = 1;
	try {
	    System.out.print("Reading regions from " + regionsFileName + " ... ");
	    BufferedReader br = new BufferedReader(new FileReader(regionsFileName));
	    Map<String, String> misc = null;
	    String[] temp = null;
	    String line = null;
	    String chr = null, strand = "0";
	    int start, end;
	    GenomicLocation region = null;
	    
	    List<GenomicLocation> regions = null;
	    while ((line=br.readLine()) != null) {
		temp = line.split("\t");
		chr = temp[0];
		start = Integer.parseInt(temp[1]);
		end = Integer.parseInt(temp[2]);
		// Only lines with exactly four columns set the strand; it is "0" until the first such
		// line.
		if (temp.length == 4)
		    strand = temp[3];
		misc = new HashMap<String, String>();
		misc.put("strand", strand);
		region = new GenomicLocation(chr, id++, start, end, (HashMap) misc);
		// Lists are created on first use, so only chromosomes that appear in the file become keys.
		regions = chrToRegions.get(chr);
		if (regions == null) {
		    regions = new ArrayList<GenomicLocation>();
		    chrToRegions.put(chr, regions);
		}
		regions.add(region);
	    }
	    br.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// id starts at 1 and is incremented once per region, so id-1 is the count read.
	System.out.print((id-1) + " regions read\n");
	return chrToRegions;
    }

    /**
     * For every chromosome that has both regions and reads, clips each read interval (inclusive
     * start and end) into each region. It writes id, chr, start, end, strand and the binned
     * coverage as one line. The scan assumes reads and regions are each ordered by start.
     */
    private void writeCoverage(Map<String, List<GenomicLocation>> chrToRegions,
			       Map<String, ArrayList<int[]>> chrToReads,
			       String outputFileName) {
	// A null name or a parent directory that does not exist is rejected here.
	if ((outputFileName == null) ||(!(new File(outputFileName).getParentFile().exists() ))) {
            throw new IllegalArgumentException("Wrong output file name" + outputFileName);
	}
	File outputFile = new File(outputFileName);
	if (!outputFile.getParentFile().exists()) {
	    outputFile.getParentFile().mkdirs();
	}
	try {
	    PrintWriter pw = new PrintWriter(new FileWriter(outputFileName));
	    int[] profilePerRegion = null;
	    int regionStart, regionEnd, regionLength, regionStrand = 1;
	    GenomicLocation region = null;
	    String chr = null;
	    List<int[]> xsetStarts = null;
	    int readIndex = 0, readListLength = 0, regionId;
	    int[] readLocation = null;
	    int count;
	    int relXsetStart, relXsetEnd;
	    int binValue = 0;//subsequent bins value added into this variable
	    StringBuffer out = null;
	    for (Iterator it = chrToRegions.keySet().iterator(); it.hasNext();) {
		chr =(String) it.next();
		//mapped reads
		xsetStarts = chrToReads.get(chr);
		// Regions on chromosomes with no reads produce no output line.
		if (xsetStarts == null) {
		
		    continue;}
		readListLength = xsetStarts.size();
		// readIndex restarts per chromosome and then advances to each region's first overlapping
		// read, so a later region never rescans reads that end before the earlier region started.
		readIndex = 0;
		List<GenomicLocation> regions = chrToRegions.get(chr);
		for(Iterator rit = regions.iterator(); rit.hasNext(); ) {
		    region = (GenomicLocation) rit.next();
		    regionId = region.getId();
		    regionStart = region.getStart();
		    regionEnd = region.getEnd();
		    // The strand entry must parse as an integer; a NumberFormatException is not caught by
		    // the IOException handler below.
		    regionStrand = Integer.parseInt(region.getMiscMap().get("strand").toString());
		    out = new StringBuffer(String.valueOf(regionId)); 
		    out.append("\t" + region.getChr() );
		    out.append("\t" + regionStart);
		    out.append("\t" + regionEnd);
		    out.append("\t" + regionStrand);
		    regionLength = regionEnd - regionStart + 1;
		    profilePerRegion = new int[regionLength];
		    count = 0;
		    for(int i = readIndex; i < readListLength; i++) {
			readLocation = xsetStarts.get(i);
			if (readLocation[0] <= regionEnd && readLocation[1] >= regionStart) {
			    // Relative bounds are 0-based with an exclusive end: region 100..199 and read
			    // 150..349 give 50..100, so indices 50..99 are incremented.
			    relXsetStart = Math.max(0, readLocation[0] - regionStart); 
			    relXsetEnd = Math.min(regionLength, readLocation[1] - regionStart + 1);
			
			    // The first overlapping read becomes the starting point for the next region's
			    // scan.
			    if (++count == 1) {
				readIndex = i;
			    }
			    for(int p = relXsetStart; p < relXsetEnd; p++) {
				profilePerRegion[p]++;
			    }
			} else if (readLocation[0] > regionEnd) {
			    break;
			}
		    }
		    // Forward (or 0) strand: bins run left to right and a trailing partial bin is dropped;
		    // length 10 with _bin 3 gives sums of 0..2, 3..5 and 6..8, leaving index 9 out.
		    if (regionStrand >= 0) {
			binValue = 0;
			for(int j = 0; j < _bin; j++) {
			    binValue += profilePerRegion[j];
			}
			out.append("\t" + binValue);
			for(int p = _bin; p <= regionLength - _bin; p+=_bin) {
			    binValue = 0;
			    for(int j = p; j < p+ _bin; j++) {
				binValue += profilePerRegion[j];
			    }
			    out.append("," + binValue);
			}
		    } else {
			// Reverse strand: bins run right to left from the end, dropping the partial bin at the
			// start; length 10 with _bin 3 gives 7..9, 4..6 and 1..3, leaving index 0 out.
			binValue = 0;
			for(int j = regionLength - _bin; j < regionLength ; j++) {
			    binValue += profilePerRegion[j];
			}
			out.append("\t" + binValue);
			for(int p = regionLength - 2*_bin; p >= 0; p-=_bin) {
			    binValue = 0;
			    for(int j = p; j < p+ _bin; j++) {
				binValue += profilePerRegion[j];
			    }
			    out.append("," + binValue);
			}
		    }
		   
		    pw.write(out.toString() + "\n");
		}
	    }
	    pw.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    
    /**
       In case of reads start file return positions:<br>
       positive reads: start, start + xsetSize - 1; negative: end-xsetSize + 1, end<br>
       PET: start, end (both ends included)
    */
    public Map<String,ArrayList<int[]>> readElandOrPETBed(String species, String readsFileDirName, int xsetLength, String PETReadFileName){
	// Takes chromosome lengths with a tab separator and builds intervals either from a single-end
	// reads directory or, when no directory is given, from a PET BED file; the directory wins when
	// both are set.
	Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species, "\t");
	Map<String,ArrayList<int[]>> chrToReads = null;
	if (readsFileDirName!=null){
	    Map<String, int[]> chrToReadStarts = Util.getChrToXsetStartsMap(chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
	    chrToReads=Util.ExtendReadsStarts(xsetLength, chrToReadStarts, chrToLengthMap);
	}
	else{
	if (PETReadFileName!=null){
	    chrToReads= Util.getChrToPETlength(PETReadFileName, 3000);
	}
	else {
	    // Neither source given: prints the message and exits with status 0.
	    System.err.println("Must specify either the readFileDirName or PETReadFileName");
	    System.exit(0);
	}
	}
	return(chrToReads);
    }
}
