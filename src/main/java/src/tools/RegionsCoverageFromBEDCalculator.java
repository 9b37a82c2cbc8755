/*
 * Builds a per-base weighted pile-up from BED intervals, one chromosome at a time, and reports
 * coverage statistics either for regions from a file or for sliding genome-wide bins. execute
 * parses the flags, resolves chromosome lengths from a size file or a species, and reads the
 * regions and BED intervals. For each BED chromosome it fills a float array and passes it to
 * calculateRegionsCoverage, which writes tab-separated lines to one shared PrintWriter. With a
 * regions file, chromosomes that have regions but no BED intervals are written afterwards with
 * zero statistics.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.Util;

public class RegionsCoverageFromBEDCalculator{

	private static final String _USAGE = 
		"Usage: java -jar .../RegionsCoverageFromBEDCalculator.jar " +
		"-b <BEDFileName> " +
		"-r <regionsFileName> " +
		"-o <outputDirName> " +
		"-s <species> [-c <name of the chromosome length file>, if species are also specified, has priority over specified species] " +
		"[-n <name> optional, will be added to output name] " +
		"-bin <int> -step <int> [-trueBED - if the file is a real BED file with 0 offset]";
	private static final String _OUT_FORMAT = "OUTPUT FORMAT\n" +
	"1. chr\n" +
	"2. Region start\n" +
	"3. Region end\n" +
	"4. Total coverage\n" +
	"5. Normalized coverage (Total /length)\n" +
	"6. Maximal coverage\n" +
	"7. Fraction of the region with coverage>0\n" +
	"8. Normilized coverage (BIS) (total coverage divaded by length of the part of the region covered >0";
	
	private static final String _SEP = File.separator;
	/**
	 * Supplies zero values for the five statistics columns of regions that have no pile-up.
	 */
	private static final String _DUMMY="\t0\t0.0\t0\t0.0\t0.0\n";
	/**
	 * When false, an interval that has a misc column adds that column's float value to each base
	 * it covers; otherwise each interval adds 1.
	 */
	private boolean _noWeight=false;
	
	public static void main(String[] args){
        String _svnid = "$Id: RegionsCoverageFromBEDCalculator.java 121481 2016-07-08 22:31:17Z jdoe $";
        System.out.println (_svnid);
		RegionsCoverageFromBEDCalculator rcc = new RegionsCoverageFromBEDCalculator();
		rcc.execute(args);
	}
	
	private void execute(String[] args){
		// Fewer than 8 arguments prints the usage and output format, then exits with -1.
		if (args.length<8){
			System.out.println(_USAGE);
			System.out.println(_OUT_FORMAT);
			System.exit(-1);
		}
		String species = null;
		String chrSizeFileName = null;
		String BEDFileName = null;
		String outputDirName = null;
		String regionsFileName = null;
		String name = null;
		int binSize = 0;
		int stepSize = 0;
		int offset = 0;
			
		for (int i=0; i<args.length; i++){
			// Every flag except -trueBED and -noWeight takes the next argument as its value.
			if (args[i].equals("-b")) BEDFileName = args[i+1];
			else if (args[i].equals("-o")) outputDirName = args[i+1];
			else if (args[i].equals("-r")) regionsFileName = args[i+1];
			else if (args[i].equals("-trueBED"))offset=1;
			else if (args[i].equals("-n")) name = args[i+1];
			else if (args[i].equals("-s")) species = args[i+1];
			else if (args[i].equals("-c")) chrSizeFileName = args[i+1];
			else if (args[i].equals("-noWeight")) _noWeight = true;
			else if (args[i].equals("-bin")){
				binSize = Integer.parseInt(args[i+1]);
				if (binSize<1){
					System.out.println("Wrong bin size: "+binSize);
					System.exit(-1);
				}
			}
			else if (args[i].equals("-step")) stepSize = Integer.parseInt(args[i+1]);
		}
		
		// Regions take precedence; resetting bin to 0 makes calculateRegionsCoverage use its
		// regions branch.
		if (regionsFileName != null && binSize != 0){
			System.out.println("Both regionsFileName and bin parameters were entered: " +
							"bin will be ignored and coverage will be calculated for regions");
			binSize = 0;
		}
		
		// A zero, negative or too-large step falls back to the bin, giving non-overlapping
		// windows; for example, bin 100 with step 150 becomes step 100.
		if (stepSize<=0 || stepSize>=binSize) stepSize = binSize;
		
		if (!(new File(outputDirName)).exists())(new File(outputDirName)).mkdirs();
		
		
		
		String line = null;
		String [] temp = null;
		Map<String, Integer> chrSize = new HashMap<String, Integer>();
		// A chromosome size file beats the species.
		if (chrSizeFileName!=null) chrSize=Util.readChromosomeSizes(chrSizeFileName);
		else if (species != null){
			Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(species);
			if (chrToLengthMap==null) {
				System.out.println("ERROR: use '-c' to give chromosome length file");
				System.exit(-1);
			}
			Iterator it = chrToLengthMap.keySet().iterator();
			while (it.hasNext()){
				String t = it.next().toString();
				// The chromosome length is the end of the first location in its list.
				chrSize.put(t, chrToLengthMap.get(t).get(0).getEnd());
			}
		}
		else {
			System.out.println("Problem: neither species nor chromosome length file are specified");
			System.exit(-1);
		}

		Map<String, GenomicLocation[]>  regions = null;
		if(regionsFileName!=null) regions = Util.readChrStartEndFile(regionsFileName);
		else if (binSize>1) System.out.println("Genome wide coverage: bin="+binSize+" step="+stepSize);
		
		Map<String, GenomicLocation[]> bed = Util.readChrStartEndFile(BEDFileName);
		
		String chr = null;
		int chrLength = 0;
		float[] pileup = null;
		String outFileName = outputDirName.concat(File.separator);
		// For example, regions file /a/r.bed with name x gives outDir/r.bed.x.coverage, while bin
		// 100 with step 50 and no regions gives outDir/genomeProfile.bin100.step50.coverage.
		outFileName = regionsFileName!=null?outFileName.concat((new File (regionsFileName)).getName()): outFileName.concat("genomeProfile.bin").concat(String.valueOf(binSize)).concat(".step").concat(String.valueOf(stepSize));
		if (name != null) outFileName = outFileName.concat(".").concat(name);
		outFileName = outFileName.concat(".coverage");
		
		GenomicLocation[] bedRegions = null;
		GenomicLocation bedRegion = null;
		float cov=1;
		try{
			PrintWriter pw = new PrintWriter (new FileWriter (outFileName));
	
			Iterator it = bed.keySet().iterator();
			while (it.hasNext()){
				chr = it.next().toString();
				if (chrSize.get(chr)==null) {
					System.out.println("No chr length information for chr "+chr);
					continue;
				}
				chrLength=chrSize.get(chr);
				System.out.println("Profiling chr "+chr+" ("+chrLength+")");
				// Slots are 0-based base positions.
				pileup = new float[chrLength+1];
				bedRegions=bed.get(chr);
				for (int r=0;r<bedRegions.length;r++){
					bedRegion=bedRegions[r];
					if ((!_noWeight)&&bedRegion.getMisc()!=null&&bedRegion.getMisc().length>0) cov=Float.parseFloat(bedRegion.getMisc()[0]);
					else cov=1;
					// The end is exclusive and clipped to chrLength. A 1-based interval 11..20
					// fills slots 10..19; with -trueBED, the offset maps the 0-based interval
					// 10..20 to the same slots.
					int start=Math.max(0, bedRegion.getStart()-1+offset);
					int end=Math.min(bedRegion.getEnd(), chrLength);
					for (int p=start;p<end;p++) pileup[p]+=cov;
				}
				calculateRegionsCoverage(pw, chr, chrLength, pileup, regions, binSize, stepSize);
				pw.flush();
			}
			//cleaning up empty chromosome with cov=0
			if (regionsFileName!=null){
				Set<String> todoChr = regions.keySet();
				todoChr.removeAll(bed.keySet());
				System.out.println("For regions on "+todoChr.size()+" chromosomes with NO coverage, output zeros.");
				it = todoChr.iterator();
				while (it.hasNext()){
					chr = it.next().toString();
					if (chrSize.get(chr)==null) {
						System.out.println("No length information for chr: "+chr+". Analysis is skipped.");
						continue;
					}
					chrLength=chrSize.get(chr);
					calculateRegionsCoverage(pw, chr, chrLength, null, regions, binSize, stepSize);
				}
			}
			pw.close();
		}
		catch (IOException e1) {
			System.out.println(line);
			e1.printStackTrace();
		}
	}
	
	private void calculateRegionsCoverage(PrintWriter pw, String chr, int chrLength, float[] pileup, Map<String, GenomicLocation[]> regions, int binSize, int stepSize){
		// A bin size below 1 selects regions mode; otherwise the chromosome is tiled with sliding
		// windows.
		if (binSize<1){
			final  GenomicLocation[] locs = regions.get(chr);
			if (locs==null) return;
			System.out.println("Output coverages for "+locs.length+ " regions on chr"+chr);
			GenomicLocation loc = null;
			if (pileup==null) {
				System.out.println("Pile-up file does not exist for chromosome: "+chr);
				for(int l=0;l<locs.length;l++){
					loc=locs[l];
					// Each line is "chr" plus the location's string form plus the zero statistics.
					pw.write("chr"+loc.toString()+_DUMMY);
				}
				pw.flush();
				return;
			}	
	
			for (int l=0;l<locs.length;l++){
				loc=locs[l];
				// 1-based inclusive region bounds become 0-based slots, clipped to 1..chrLength;
				// region 1..10 reads slots 0..9.
				int regionStart=Math.max(1, loc.getStart())-1;
				int regionEnd=Math.min(loc.getEnd(),chrLength)-1;
				double fracCoverage=0, aCount, nCount;
				float count=0, coverage=0, maxCoverage=0;
				for (int r=regionStart;r<=regionEnd;r++) {
					coverage=pileup[r];
					count+=coverage;
					if (coverage>maxCoverage) maxCoverage=coverage;
					fracCoverage+=(coverage>0)?1:0;
				}				
				// nCount is the mean depth over the region, and aCount is total depth over covered
				// bases. For example, depths 0, 2, 4 give count 6, nCount 2, aCount 3 and fraction
				// 2/3.
				nCount=(double)count/(regionEnd-regionStart+1);
				aCount=count/fracCoverage;
				fracCoverage=fracCoverage/(regionEnd-regionStart+1);
				// Column order after the location is total, mean, maximum, covered fraction, then
				// mean over covered bases.
				pw.write("chr"+loc.toString()+"\t"+count+"\t"+(float)nCount+"\t"+maxCoverage+"\t"+(float)fracCoverage+"\t"+	(float)aCount+"\n");
			}
		}
		else{
			int regionStart=0;
			// Windows start at slot 0 and are written only while they end before chrLength, so a
			// partial tail is dropped. For example, chrLength 250 with bin and step 100 gives
			// 0..99 and 100..199.
			int regionEnd=regionStart+binSize-1;
			if (pileup==null){
				System.out.println(" Pileup does NOT exist for chromosome "+chr);
				while (regionEnd<chrLength){
					pw.write("chr"+chr+"\t"+regionStart+"\t"+regionEnd+"\t0\t0.0\t0\t0.0\t0.0\n"+"\n");
					regionStart+=stepSize;
					regionEnd=regionStart+binSize-1;
				}
			}
			else {
				while (regionEnd<chrLength){
					double fracCoverage=0, aCount, nCount;
					float count=0, coverage=0, maxCoverage=0;
					for (int r=regionStart;r<=regionEnd;r++) {
						coverage=pileup[r];
						count+=coverage;
						if (coverage>maxCoverage) maxCoverage=coverage;
						fracCoverage+=(coverage>0)?1:0;
					}				
					// Every window spans exactly binSize slots, so binSize is the divisor.
					nCount=(double)count/binSize;
					aCount=count/fracCoverage;
					fracCoverage=fracCoverage/binSize;
					pw.write("chr"+chr+"\t"+regionStart+"\t"+regionEnd+"\t"+
							count+"\t"+(float)nCount+"\t"+maxCoverage+"\t"+	(float)fracCoverage+"\t"+
							(float)aCount+"\n");
					regionStart+=stepSize;
					regionEnd=regionStart+binSize-1;
				}					
			}
		}
	}
	
}
