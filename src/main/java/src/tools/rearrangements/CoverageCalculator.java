/*
 * Summarises per-base coverage over listed genomic regions. The constructor stores the regions
 * file and the coverage directory in static fields. readRegions groups the tab-separated region
 * lines by chromosome. readCoverage then streams one gzipped coverage file per chromosome and
 * writes each region's minimum, mean and maximum coverage to the regions file name plus ".cov".
 * main runs these steps in that order, and init does nothing.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;

public class CoverageCalculator {
	/**
	 * These are static, so the constructor sets them and the instance methods read them; each new
	 * instance overwrites them.
	 */
	private static String _regionsFileName = null;
	private static String _coverageDirName = null;
	
	private static final String _USAGE = "...-regions < file name> -coverage <dir name>";
	
	
	/**
	 * Flags may come in any order, and each must be directly followed by its value. Unknown
	 * arguments are skipped, and a flag that is absent leaves its field null. An empty array
	 * throws with the usage text.
	 */
	public CoverageCalculator(String[] args) {
		if(args.length == 0) {
				throw new IllegalArgumentException(_USAGE);
			}
		
		for (int i=0; i < args.length; i++) {						
			if(args[i].equals("-regions")) _regionsFileName = args[i+1];
			else if(args[i].equals("-coverage")) _coverageDirName = args[i+1];
		}		
	}
	
	public static void main(String[] args){
	
		CoverageCalculator cc = new CoverageCalculator(args);
		
		cc.init();
		
		Map<String, List<GenomicLocation>> chrToRegions = cc.readRegions();
		cc.readCoverage(chrToRegions);
		
	}
	
	/**
	 * Walks each chromosome's regions in list order alongside its coverage file, taking line
	 * number p as base position p (1-based). Regions must be sorted by start and must not overlap:
	 * a region is entered only when p equals its start, and the next region is taken only after
	 * the current one's end has passed.
	 */
	private void readCoverage(Map<String, List<GenomicLocation>> chrToRegions){
		String line = null; 
		String chr = null;
		int p = 0;
		List<GenomicLocation> regions = null;
		GenomicLocation region = null;
		int maxCoverage = Integer.MIN_VALUE;
		int minCoverage = Integer.MAX_VALUE;
		int aveCoverage = 0;
		boolean IN = false;
		String[] temp = null;
		String[] info = null;
		Iterator regionsIterator = null; 
		String coverageFileName = null;
		File coverageFile = null;
		String outputFileName = _regionsFileName.concat(".cov");
		System.out.println("Outputting results in: "+outputFileName);
		System.out.println("Calculating coverage... ");
		BufferedReader br = null;
		// Appending the separator changes the static field, so running this method a second time
		// would add it twice.
		_coverageDirName = _coverageDirName.concat(File.separator);
		try{
			PrintWriter pw = new PrintWriter(new FileWriter(outputFileName));
			Iterator it = chrToRegions.keySet().iterator();
			while(it.hasNext()){
				chr = it.next().toString();
				regions = chrToRegions.get(chr);
				regionsIterator = regions.iterator();
				// Only the first region is taken here; the end-of-region branch below takes the
				// later ones.
				region = (GenomicLocation)regionsIterator.next();
				int id = region.getId();
				int start = region.getStart();
				int end = region.getEnd();
				info = region.getMisc();
								
				maxCoverage = Integer.MIN_VALUE;
				minCoverage = Integer.MAX_VALUE;
				aveCoverage = 0;
				p = 0;
				IN = false;
				// Chromosome keys 23 and 24 map to the X and Y files. Any other key is used as the
				// file name stem, so "7" gives "7.out.gz".
				if(chr.equals("23")) coverageFileName = _coverageDirName.concat("X.out.gz");
				else if(chr.equals("24")) coverageFileName = _coverageDirName.concat("Y.out.gz");
				else coverageFileName = _coverageDirName.concat(chr).concat(".out.gz");				
				coverageFile = new File(coverageFileName);
				// If a coverage file is missing or unreadable, that chromosome's regions get no
				// output line.
				if(!coverageFile.canRead()) continue;				
				System.out.println("Reading: "+coverageFileName);
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(coverageFileName))));
				while((line = br.readLine()) != null){
					p++;
					// A region covers lines start to end inclusive, and its result line is written
					// when line end+1 is read.
					if(p == start){ 
						IN = true;
					}
					else if(p == (end+1)){						
						//write
						IN = false;
						// Example: start 3, end 5 and coverages 2, 4, 6 give min 2, mean 12/3 =
						// 4.0 and max 6. The mean divides by the region length, not by the number
						// of lines seen.
						pw.write(id+"\t"+chr+"\t"+start+"\t"+end+"\t"+info[0]+"\t"+info[1]+"\t"+minCoverage+"\t"+(float)aveCoverage/(end-start+1)+"\t"+maxCoverage+"\n");
						//re-initialize
						if(regionsIterator.hasNext()) region = (GenomicLocation)regionsIterator.next();
						// When the list is exhausted, region stays the last one, so these fields
						// reload the same values.
						id = region.getId();
						start = region.getStart();
						end = region.getEnd();
						info = region.getMisc();
						
						maxCoverage = Integer.MIN_VALUE;
						minCoverage = Integer.MAX_VALUE;
						aveCoverage = 0;						
						// A region that starts right after the previous one (start = old end + 1)
						// must be entered on this same line, because the p == start test above has
						// already been passed over.
						if(p == start) IN = true;
					}
					
					if(IN){
						temp = line.split("\t");						
						// The fourth tab field of a coverage line holds the coverage value.
						int coverage = Integer.parseInt(temp[3]);
						aveCoverage += coverage;
						if(coverage > maxCoverage) maxCoverage = coverage;							
						if(coverage < minCoverage) minCoverage = coverage;
					}
				}
				br.close();
				// Flushing after each chromosome puts the results so far into the output file.
				pw.flush();
			}
			pw.close();
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println(line);
		}
	}
	
	/**
	 * Reads six-column tab-separated lines; other lines are reported and skipped. Column 1 is the
	 * chromosome key, and columns 0, 2 and 3 are parsed as integers for the location. Columns 4
	 * and 5 become the two extra strings that are later written as info[0] and info[1]. Each
	 * chromosome's list keeps file order.
	 */
	private Map<String, List<GenomicLocation>> readRegions(){
		String line = null; 
		String[] temp = null;
		//chromosome - list of regions
		Map<String, List<GenomicLocation>> chrToRegions = new HashMap<String, List<GenomicLocation>>();
				
		String chr = null;
		List<GenomicLocation> regions = null;
		BufferedReader br = null;		
		try{			
			// A ".gz" suffix selects gzip decoding.
			if(_regionsFileName.endsWith(".gz")){
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(_regionsFileName))));				
			}else{
				br = new BufferedReader(new FileReader(_regionsFileName));
			}
			
			GenomicLocation region = null;	
			while((line = br.readLine()) != null){
				temp = line.split("\t");
				if(temp.length != 6){
					System.out.println("Bad line: "+line);
					continue;
				}
				chr = temp[1];
				region = new GenomicLocation(chr, Integer.parseInt(temp[0]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]), new String[]{temp[4], temp[5]});				
				regions = chrToRegions.get(chr);
				// A list is created on a chromosome's first line, so no list in the map is ever
				// empty.
				if(regions == null){
					regions = new ArrayList<GenomicLocation>();
					chrToRegions.put(chr, regions);
				}
				regions.add(region);
			}					
			br.close();			
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println(line);
		}
		
		System.out.println("Regions added:");
		Iterator it = chrToRegions.keySet().iterator();
		while(it.hasNext()){
			chr = it.next().toString();
			System.out.println(chr+"\t"+chrToRegions.get(chr).size());
		}
		
		return chrToRegions;
	}
	
	private void init(){
		
	}

}
