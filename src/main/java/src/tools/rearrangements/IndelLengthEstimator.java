/*
 * Estimates a single length shift for a set of read pairs by maximum likelihood. It loads an
 * empirical pair-length distribution and then reads each pair's length. For every shift d from -50
 * to 3000, it sums -log P(length + d) over all pairs and reports the d with the smallest sum. The
 * input paths are fixed in main.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class IndelLengthEstimator {

	public static void main(String[] args) {
		
		String PETsFileName = "Q:/projects/SOLEXA/1000genomes/yoruba/pairs/test";
		String PETLengthFileName = "Q:/projects/SOLEXA/1000genomes/yoruba/pairs/PETLength.dist";		
		BufferedReader br= null;
		try{
			if(PETLengthFileName.endsWith(".gz")){
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(PETLengthFileName))));				
			}else{
				br = new BufferedReader(new FileReader(PETLengthFileName));
			}
			String line = null;
			String[] temp = null;
			// LinkedHashMap keeps file order; if a length appears twice, the later probability
			// replaces the earlier one.
			Map<Integer, Double> petLengthDistr = new LinkedHashMap<Integer, Double>();
			double total = 0;
			// The distribution file is read twice, first for the total and then for the
			// probabilities. reset only works if the file is shorter than this mark limit in
			// characters.
			br.mark(10000000);
			while((line = br.readLine())!=null){
				temp = line.split("\t");
				// Lines are "length<TAB>count". Only lengths under 5000 are used, and counts are
				// normalised to probabilities: counts 30 and 70 give 0.3 and 0.7.
				if(temp.length == 2 && Integer.parseInt(temp[0]) < 5000){
					total += Double.parseDouble(temp[1]);
				}
			}
			System.out.println(total);
			br.reset();
			
			double p = 0;
			int l = 0;
			while((line = br.readLine())!=null){
				temp = line.split("\t");
				if(temp.length == 2 && Integer.parseInt(temp[0]) < 5000){
					l = Integer.parseInt(temp[0]);
					p = Double.parseDouble(temp[1])/total;
					petLengthDistr.put(l, p);
				}
			}
			br.close();
			
			if(PETsFileName.endsWith(".gz")){
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(PETsFileName))));				
			}else{
				br = new BufferedReader(new FileReader(PETsFileName));
			}
			
			// Every line's pair length is scored; the array grows as lines come.
			int nPETs = 10;
			int[] PETLength = new int[nPETs];
			int index = 0;
			while((line = br.readLine()) != null){
				temp = line.split("\t");
				if(index == PETLength.length) PETLength = Arrays.copyOf(PETLength, 2*index);
				// The pair length is the second tab field of each line.
				PETLength[index++] = Integer.parseInt(temp[1]);
			}
			br.close();
			nPETs = index;
			
			double minll = Double.MAX_VALUE;
			double minlld = 0;
			int mind = -50, maxd = 3000;
			// One slot per shift, indexed by d - mind.
			double[] lla = new double[maxd-mind+1];
			// Example: one pair of length 200 with P(250) = 0.5 gives ll = -ln 0.5 ≈ 0.693 at d =
			// 50.
			for(int d = mind; d <= maxd; d++){
				double ll = 0;
				for(int i = 0; i<nPETs;i++){
					// A length missing from the distribution, such as 5000 or more, has
					// probability 0, like a length counted 0 times.
					if(petLengthDistr.get(PETLength[i]+d) != null){
						double petLengthProbability = petLengthDistr.get(PETLength[i]+d);						
						ll += -Math.log(petLengthProbability);
					} else ll = Double.POSITIVE_INFINITY;
				}
				// The strict comparison keeps the smallest d among ties. If every ll is infinite,
				// minll stays Double.MAX_VALUE and minlld stays 0. With no pairs, every ll is 0
				// and d = -50 wins.
				if(ll < minll){
					minll = ll;
					minlld = d;
				}
				lla[d-mind] = ll;
				System.out.println(d+"\t"+ll);
			}
			System.out.println("Best shift: "+minlld+"\t"+minll);
		}catch(IOException e){
			e.printStackTrace();
		}
		

	}

}
