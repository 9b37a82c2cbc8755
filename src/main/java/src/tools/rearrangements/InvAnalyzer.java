/*
 * Counts read-pair pileup clusters per chromosome. execute parses the flags and loads chromosome
 * sizes for the chosen species. For each file in the invRR subfolder, it builds a per-base pileup
 * from both reads of each pair and numbers each run of bases whose pileup exceeds the threshold.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import src.utils.Util;

public class InvAnalyzer {

	private static final String _SEP = File.separator;
	private static final String _USAGE = "-i <inputDirName> -species <hg18 for human; mm9 for mouse> -clusterThreshold <int>";
		
	public static void main(String[] args) {
		InvAnalyzer a = new InvAnalyzer();
		a.execute(args);
	}
	
	private void execute(String[] args){
		String inputDirName = null;
		String species = null;
		String chrSizeFileName = null;
		int clusterThreshold = 1;
		
		// Each flag must be followed by its value. A species other than hg18 or mm9 leaves the
		// sizes file name null.
		for (int i=0; i < args.length; i++) {
			if(args[i].equals("-i")) inputDirName = args[i+1];			
			else if(args[i].equals("-species")){
				species = args[i+1];				
				if(species.equals("hg18")) chrSizeFileName = "Q:/projects/SOLEXA/chr_info/hg18.chrom.sizes";
				else if(species.equals("mm9")) chrSizeFileName = "/projects/03/genereg/projects/SOLEXA/chr_info/mm9.chrom.sizes";				 
			}else if(args[i].equals("-clusterThreshold")) clusterThreshold = Integer.parseInt(args[i+1]);
			
		}
		
		Map<String, Integer> chrSize = Util.readChromosomeSizes(chrSizeFileName);

		String invDirName = inputDirName.concat(_SEP).concat("invRR");
		if(!(new File(invDirName)).exists()){
			System.out.println("Folder "+invDirName+" does not exist. Exiting...");
			System.exit(-1);
		}
		
		String[] files = (new File(invDirName)).list();
		String line = null;
		String[] temp = null;
		List<int[]> data = null;
		int[] pileup = null;
		int[] clusters = null;
		int clusterId = 0;
		boolean inCluster = false;
		int chrLength = 0;
		for(int f = 0; f < files.length; f++){
			System.out.println("Analyzing chromosome: "+files[f]);
			BufferedReader br = null;
			// The file name up to its first dot is the chromosome key, and that key must be
			// present in the sizes map.
			String chr = files[f].split("\\.")[0];
			try{
				chrLength = chrSize.get(chr);
				System.out.println(chrLength);
				pileup = new int[chrLength];
				clusters = new int[chrLength];				
				data = new ArrayList<int[]>();
				br = new BufferedReader(new FileReader(invDirName.concat(_SEP).concat(files[f])));
				while((line = br.readLine()) != null){
					temp = line.trim().split("\t");
					if(temp.length < 3){
						System.out.println("Warning: wrong line format - "+line);
						continue;
					}
					int readLength = Integer.parseInt(temp[2]);
					// Converts each pair to 0-based half-open intervals, where column 1 is the
					// span from the first read's start to the second read's end. Example: fields
					// 101, 500, 36 give read 1 = [100, 136) and read 2 = [564, 600).
					int start1 = Integer.parseInt(temp[0]) - 1; 
					int end1 = start1 + readLength;
					int end2 = start1 + Integer.parseInt(temp[1]);
					int start2 = end2 - readLength;					
					// A read extending past the chromosome length would index outside pileup and
					// throw.
					for(int p = start1; p < end1; p++){
						pileup[p]++;
					}
					for(int p = start2; p < end2; p++){
						pileup[p]++;
					}					
					data.add(new int[]{start1, end1, start2, end2});
				}
				br.close();
				// A cluster is a maximal run of bases with pileup strictly above the threshold;
				// with the default of 1, a base needs at least 2 reads.
				for(int p = 0; p < chrLength; p++){
					if(pileup[p] > clusterThreshold){
						if(!inCluster){
							// clusterId and inCluster are declared outside the file loop, so
							// numbering continues across chromosomes and the printed count is
							// cumulative.
							clusterId++;
							inCluster = true; 
						}
						clusters[p] = clusterId;
					}else{
						inCluster = false;
					}
				}
				System.out.println("Number of clusters: "+clusterId);
				
				br.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		
	}

}
