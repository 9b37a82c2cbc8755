/*
 * Builds a per-base coverage profile for one chromosome from a tab-separated PET file of chr,
 * start and end, and prints the highest coverage. It then prints, for each coverage value from 0
 * upward, how many bases have it. intit must run before execute, because execute uses the file
 * name and chromosome it sets.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

/** Determine coverage from PETs
 */

public class PETCoverageCalculator {

	private String _petFileName = null;
	/**
	 * Never set from the command line, so chromosome lengths always come from the hg18 table.
	 */
	private String _species = "hg18";
	private String _chr = null;

	private static final String usage = "java -jar -Xmx1G .../CoverageCalculator.jar -i <peak_file> -chr <chromosome of the PETs>; output will be <peak_file.cov>";
	
	public static void main(String[] args) {
		String _svnid = "$Id$";
		System.out.println(_svnid);
		
		PETCoverageCalculator pc = new PETCoverageCalculator();
		pc.intit(args);
		pc.execute();
	}
	
	/** parse the command line arguments */
	private void intit(String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-i")) {
				_petFileName = args[i+1];
			} else if (args[i].equals("-chr")) {
				_chr = args[i+1];
			} 
		}	

		// A missing -i or an unreadable file stops the run with the usage text.
		if (_petFileName == null || (!new File(_petFileName).canRead())) {
			throw new IllegalArgumentException("Input peakFileName is not defined OR can't read : " + _petFileName + "\n" + usage);
		} else {
			System.out.println("Input PET file: ".concat(_petFileName));
		}
		if (_chr == null) {
			throw new IllegalArgumentException("Chromosome (-chr) is not defined\n" + usage);
		}

	}
	
	/** execute */
	private void execute () {
		
		Map<String,List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		// The end of the chromosome's first location is used as its length. A chromosome absent
		// from the table makes get return null and throws NullPointerException.
		int chrLength = chrToLengthMap.get(_chr).get(0).getEnd();
				
		int[] profile = new int[chrLength];
		int maxCoverage = 0;
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(_petFileName));
			
			String line = null;
			int petStart = 0;
			int petEnd = 0;
			
			String[] temp = null;
			
			while ((line = br.readLine()) != null) {
				
				temp = line.split("\t");
				
				// Every line must lie on the -chr chromosome, or the run aborts.
				if (!temp[0].equals(_chr)) {
					throw new IllegalArgumentException("Chr in PET and file name don't match");
				}
				
				petStart = Integer.parseInt(temp[1]);
				petEnd = Integer.parseInt(temp[2]);
				
				// Coordinates are 1-based and inclusive, in either order. Both 10,12 and 12,10
				// increment indexes 9, 10 and 11.
				if (petStart < petEnd) {
					for (int p = petStart-1; p < petEnd; p++) {
						profile[p] += 1;
						if (profile[p] > maxCoverage) {
							maxCoverage = profile[p];
						}
					}
				} else {
					for (int p = petEnd - 1; p < petStart; p++) {
						profile[p] += 1;
						if (profile[p] > maxCoverage) {
							maxCoverage = profile[p];
						}
					}
				}
			}
			
			System.out.println(maxCoverage);
			
			br.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The histogram is indexed by coverage and sized maxCoverage+1, so index 0 counts
		// uncovered bases.
		int[] hist = new int[maxCoverage + 1];
		
		for (int p = 0; p < chrLength; p++) {
			hist[profile[p]] += 1;
		}
		
		double sum = 0;
		
		for (int h = 0; h <= maxCoverage; h++) {
			// Prints every coverage from 0 to the maximum, including those with a count of 0.
			System.out.println(h + "\t" + hist[h]);
		}
	}
	
}
