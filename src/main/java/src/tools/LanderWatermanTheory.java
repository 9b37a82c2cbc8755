package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import src.utils.Util;

/**
 * Generates data for the Lander-Waterman theory 
 * creates expected tag count frequency given actual number of tags
 */
public class LanderWatermanTheory {
	public static void main(String[] args) {
		if (args.length != 1) {
			throw new IllegalArgumentException("Usage: java -jar LanderWatermanTheory.jar <dir>");
		}
		File dir = new File(args[0]);
		if (!dir.canRead()) {
			throw new IllegalArgumentException("Can't access directory: " + args[0]);
		}
		int nRepeats = 10000;
		int xsetLength = 174;
		String[] fileNames = dir.list();
		String nrInFileName = null;
		String hInFileName = null;
		String fdrFile = args[0].concat(File.separator).concat("FDR.hist");
		// Files are picked by name suffix. With several matches the last one listed wins, and list
		// order is unspecified.
		for (int i=0; i<fileNames.length; i++) {
			if (fileNames[i].endsWith("peaks.nreads.pk.hist")) {
				nrInFileName = args[0].concat(File.separator).concat(fileNames[i]);
			}
			if (fileNames[i].endsWith("peaks.height.pk.hist")) {
				hInFileName = args[0].concat(File.separator).concat(fileNames[i]);
			}
		}
		
		// Index i holds the count for i+1 reads.
		int[] nrCounts = readCounts(nrInFileName);
		int[] hCounts =	readCounts(hInFileName);
		int[] hCumCounts = Util.cumulative(hCounts);
		int N1 = nrCounts[0];
		int N2 = nrCounts[1];
		int maxNReads = 100;
		int J = 3;
		double[] cH = randomlyExpectedPeaks(J, N1, N2, maxNReads, xsetLength, nRepeats);
		// calculate and print FDR
		PrintWriter pw;
		try {
			pw = new PrintWriter(new FileWriter(fdrFile));
			// The ratio is double division, so a zero count prints Infinity or NaN rather than
			// throwing. Rows stop at the largest height of the height histogram.
			for (int i=0; i<maxNReads-1 && i<hCumCounts.length; i++) {
				System.out.println(""+(i+1)+"\t"+hCumCounts[i]+"\t"+cH[i]+"\t"+cH[i]/hCumCounts[i]);
				pw.write(""+(i+1)+"\t"+hCumCounts[i]+"\t"+cH[i]+"\t"+cH[i]/hCumCounts[i]+"\n");
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rows are "value<TAB>count" with values ascending from 1. The last value sets the length and
	 * absent values get 0, so rows 1/5 and 3/2 give [5, 0, 2].
	 */
	private static int[] readCounts(String nrInFileName) {
		List nr = new ArrayList();
		List  nrCountList = new ArrayList();
        BufferedReader br;
        String[] temp = null;
        String line = null;
		try {
			br = new BufferedReader(new FileReader(nrInFileName));
			while ((line = br.readLine()) != null) {
				temp = line.split("\t");
				nr.add(temp[0]);
				nrCountList.add(temp[1]);
			}
			br.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int maxnr = Integer.parseInt(nr.get(nr.size()-1).toString());
		int[] nrCounts = new int[maxnr];
		int k = 0;
		for (int i=0; i<maxnr; i++) {
			if ((""+(i+1)).equals(nr.get(k).toString())) {
				nrCounts[i] = Integer.parseInt(nrCountList.get(k).toString());
				k++;
			} else {
				nrCounts[i] = 0;
			}
		}
		return nrCounts;
	}
	
	/**
	 * Calculate the expected cumulative peak counts by height according to the 
	 *  Lander-Waterman theory.  
	 *  The theory assumtions:
	 *  - reads are randomly distributed along the chromosome
	 *  - there are no peaks with number of reads > maxNReads
	 *  A = 1 - N(J+1)/N(J) is used to estimate the number of background reads and<br>
	 *     the effective genome length.
	 * @param J - an integer J used to estimate effective genome size
	 * @param NJ - N(J)
	 * @param NJplus1 - N(J+1)
	 * @param maxNReads - maximum allowed number of reads per peak
	 * @param xsetLength - length of the regions with coverage used for the peakfinding
	 * @param nRepeats - number of Monte-Carlo iterations for each read count
	 * @return expected cumulative peak counts by height
	 */
	public static double[] randomlyExpectedPeaks(int J, long NJ, long NJplus1, int maxNReads, int xsetLength, int nRepeats) {
		if (J < 1 || NJ < 1 || NJplus1 < 1 || maxNReads < 1 || xsetLength < 1 || nRepeats < 1) 
			throw new IllegalArgumentException("Wrong input: N(J)=" + NJ + " N(J+1)=" + NJplus1 + " maxNReads=" + maxNReads + " xsetLength=" + xsetLength + " nRepeats=" + nRepeats);
		Island island = new Island();
		double A = 1-(double)NJplus1/(double)NJ;
		// Example: N(J)=1000 and N(J+1)=800 give A=0.2. With J=3, Nr = 1000/(0.04*0.64) = 39062
		// after truncation.
		int Nr = (int)(NJ/(A*A*Math.pow(1-A, J-1)));
		System.out.println("Number of background reads: " + Nr);
		// log(A) is negative for 0<A<1, hence the leading minus.
		System.out.println("Effective genome/chromosome length: " +-xsetLength*Nr/Math.log(A));
		double[] peaksCountVsNReads = new double[maxNReads];
		double[] peaksCountVsHeight = new double[maxNReads];
		double[] peaksCountVsNReadsCum = new double[maxNReads];
		double[] peaksCountVsHeightCum = new double[maxNReads];
		// Slot 0 is seeded with N(J), so the recurrence below makes slot n equal N(J)*(1-A)^n.
		peaksCountVsNReads[0] = NJ;
		peaksCountVsNReadsCum[0] = NJ;
		peaksCountVsHeight[0] = NJ;
		// r(n) = r(n-1)*(1-A) - iteration eq. for background peak counts
		for (int nReads=1; nReads<maxNReads; nReads++) {
			peaksCountVsNReads[nReads] = peaksCountVsNReads[nReads-1]*(1-A);
			double[] dist = island.getHeightDistribution(nReads, xsetLength, nRepeats);
			// Spreads slot nReads over height slots 0..nReads-1, so dist needs at least nReads
			// entries.
			for (int l=0; l<nReads; l++) {
				peaksCountVsHeight[l] += peaksCountVsNReads[nReads]*dist[l];
			}
			peaksCountVsNReadsCum[0] += peaksCountVsNReads[nReads];
		}
		for (int i=0; i<maxNReads; i++) {
			peaksCountVsHeightCum[0] += peaksCountVsHeight[i];
		}
		// Slot 0 now holds the total, and each next slot drops one height. Slot i is then the sum
		// over heights i and above, so [5,3,2] gives [10,5,2].
		for (int i=0; i<maxNReads-1; i++) {
			peaksCountVsHeightCum[i+1] = peaksCountVsHeightCum[i]-peaksCountVsHeight[i];
		}
		return peaksCountVsHeightCum;
	}

	public static double[] randomlyExpectedPeaksWithConstantEffectiveGenomeLength(
			int J, int NJ, int maxNReads,
			int xsetLength, int nRepeats) {
		return null;
	}
}
