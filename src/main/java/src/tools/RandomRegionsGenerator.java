/*
 * Writes a given number of random fixed-length regions of a species' genome to
 * random_regions.<n>.<length>.txt in the output folder, one chromosome, start and end per line.
 * init reads the options into static fields and resets an out-of-range count or length to its
 * default. execute then picks each region's chromosome with probability proportional to its length
 * and draws a uniform start inside it.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

public class RandomRegionsGenerator {
	private static String _outputDirName = null;
    private static String _species = null;

    private static int _nRegions = 500;
    private static int _regLength = 1000;
    /**
     * Built from the field values when the class loads, before main parses any option, so it
     * always shows 500 and 1000 whatever -n and -l set.
     */
    private static final String _USAGE = "-o <full name of the output directory> -s <species, e.g. mm9, hg19, etc> [-n <number of regions, default "
                    .concat(String.valueOf(_nRegions))
            .concat("> -l <region length, default ").concat(String.valueOf(_regLength)).concat(">] \n-h <gives a description of the tool>");

    public static void main(String[] args){
        String svnid = "$Id: RandomRegionsGenerator.java 110072 2015-05-07 02:06:31Z devuser $";
        System.out.println(svnid);
        RandomRegionsGenerator rrg = new RandomRegionsGenerator();
        rrg.init(args);
        rrg.execute();
    }

    private void init(String[] args) {
        try{
            for(int i = 0; i < args.length; i++){
                if (args[i].equals("-n")){
                    _nRegions = Integer.parseInt(args[i + 1]);
                } else if(args[i].equals("-o")){
                    _outputDirName = args[i + 1];
                } else if (args[i].equals("-s")){
                    _species = args[i + 1];
				} else if (args[i].equals("-l")){
					_regLength = Integer.parseInt(args[i + 1]);
				} else if (args[i].equals("-h")){
					System.out.println(_USAGE);
				}
			}
		}catch (Exception e){
			// A malformed option, such as a missing value or a non-numeric count, stops parsing
			// here but keeps the values already read.
			System.out.println(_USAGE); // exception - print usage
		}			

		// Both -s and -o are required; without them the IllegalArgumentException carries the usage
		// text.
		if(_species != null && _outputDirName != null){
			if(!new File(_outputDirName).exists()){
				new File(_outputDirName).mkdirs();
			}
			// Values outside 1 to 1000000 are reset to the default rather than set to the nearest
			// bound.
			if(_nRegions < 1){
				System.out.println("Input number of regions should be positive. Set to default.");
				_nRegions = 500;
			}
			if(_nRegions > 1000000){
				System.out.println("Input number of regions is too large (max is 1000000): " + _nRegions + " Set to default.");
				_nRegions = 500;
			}
			if(_regLength < 1){
				System.out.println("Region length should be positive. Set to default.");
				_regLength = 1000;
			}
			if(_regLength > 1000000){
				System.out.println("Region length is too large (max is 1000000): " + _regLength + " Set to default.");
				_regLength = 1000;
			}
			System.out.println("Number of regions: " + _nRegions);
			System.out.println("Region length: " + _regLength);
			System.out.println("Output directory: " + _outputDirName);
			System.out.println("Species: " + _species);
		} else {
			throw new IllegalArgumentException("Not all input parameters specified".concat("\n").concat(_USAGE));
		}
	}

	private void execute() {
		Map<String, List<GenomicLocation>> temp = GenomicParameters.getChrLength(_species, "\t");

		Map<String, Integer> chrToLengthMap = new HashMap<String, Integer>();
		// insertion order must be kept: values are cumulative fractions
		Map<String, Double> chrToFractionMap = new LinkedHashMap<String, Double>();
		long genomeLength = 0;
		int index = 0;
		String chr = null;
		for(Iterator it = temp.keySet().iterator(); it.hasNext();){
			chr = it.next().toString();
			// The end of the first location listed for a chromosome is taken as that chromosome's
			// length.
			int chrLength = temp.get(chr).get(0).getEnd();
			chr = chr.replace("chr", "");
			genomeLength += chrLength;
			chrToLengthMap.put(chr, chrLength);
			// Stores the running total, which the next loop divides by genomeLength. Lengths 300
			// then 100 give 300 and 400, then 0.75 and 1.0.
			chrToFractionMap.put(chr, (double)genomeLength);
		}

		for(Iterator it = chrToFractionMap.keySet().iterator(); it.hasNext();){
			chr = it.next().toString();
			chrToFractionMap.put(chr, chrToFractionMap.get(chr)/(double)genomeLength);
		}

		Random r = new Random();
		try{
			PrintWriter pw = new PrintWriter(new FileWriter(new File(_outputDirName, "random_regions.".concat(String.valueOf(_nRegions)).concat(".").concat(String.valueOf(_regLength)).concat(".txt"))));
			while(_nRegions > 0){
				double frac = r.nextDouble();
				// Takes the first chromosome whose cumulative fraction reaches frac; with 0.75 and
				// 1.0, frac 0.8 picks the second. The last fraction is exactly 1.0 and frac is
				// below 1, so a non-empty map always yields a chromosome.
				for(Iterator it = chrToFractionMap.keySet().iterator(); it.hasNext();){
					chr = it.next().toString();
					if(chrToFractionMap.get(chr) >= frac) break;
				}
			int chrLength = chrToLengthMap.get(chr);
			// The start is uniform over 1 to chrLength.
			int start = r.nextInt(chrLength) + 1 ;
			int end;
			// A region running past the chromosome is shifted back to end on its last base. With
			// chrLength 2000, length 1000 and start 1500, the region becomes 1001 to 2000.
			if((end = start + _regLength - 1) > chrLength){
				end = chrLength;
				start = end - _regLength + 1;
				// This happens only when the chromosome is shorter than the region length. It ends
				// the whole loop, so fewer regions than requested may be written.
				if(start < 1) break;
			}
			pw.write(chr + "\t" + start + "\t" + end + "\n");
			// The static count is used up as regions are written.
			_nRegions--;
		}
		pw.close();
		} catch (IOException e){
			e.printStackTrace();
		}
	}
}
