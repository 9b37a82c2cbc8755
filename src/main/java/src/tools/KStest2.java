/*
 * Runs a two-sample Kolmogorov–Smirnov comparison on two lists of non-negative integers read from
 * files. init takes the file names from the -1 and -2 flags. readData parses each line's first tab
 * field, and buildDCF turns each sample into a cumulative curve indexed by value. runKStest2
 * compares the curves and derives an approximate p-value.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class KStest2 {
	private static String _dataFileName1 = null;
	private static String _dataFileName2 = null;
	
	/**
	 * Two-sample test of the integer data in the first column of the -1 and -2 files: prints the
	 * KS statistic and its p-value.
	 */
	public static void main(String[] args) {
		KStest2 ks = new KStest2();
		ks.init(args);
		int[] data1 = ks.readData(_dataFileName1);
		int[] data2 = ks.readData(_dataFileName2);
		double[] result = ks.runKStest2(ks.buildDCF(data1), data1.length, ks.buildDCF(data2), data2.length);
		System.out.println("KS statistic: " + result[0] + "\tp-value: " + result[1]);
	}
	
	/**
	 * Each flag must be followed by a file name; a repeated flag keeps the later value.
	 */
	private void init(String[] args) {
		for (int i=0; i < args.length; i++) {
			if (args[i].equals("-1")){
				_dataFileName1 = args[i+1];
			}
			else if (args[i].equals("-2")) {
				_dataFileName2 = args[i+1];
			}
		}
		
		if (_dataFileName1 == null || !new File(_dataFileName1).canRead()) {
			System.out.println("ERROR: can not read input file "+_dataFileName1+". Exiting...");
			System.exit(-1);
		}
		if (_dataFileName2 == null || !new File(_dataFileName2).canRead()) {
			System.out.println("ERROR: can not read input file "+_dataFileName2+". Exiting...");
			System.exit(-1);
		}
	}
	
	/**
	 * A first field that is not an integer throws NumberFormatException, while an IOException only
	 * prints its trace and keeps the values read so far.
	 */
	private int[] readData(String dataFileName) {
		List<Integer> idata = new ArrayList<Integer> ();
		BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new FileReader(dataFileName));		
			while ((line = br.readLine())!=null) {
				idata.add(Integer.parseInt(line.trim().split("\t")[0]));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return toArray(idata);
	}
	
	/**
	 * Pads the shorter curve with 1s, as a cumulative curve stays at 1 past its largest value, and
	 * takes the largest excess of curve 1 over curve 2, never below 0. With n = N1·N2/(N1+N2), λ =
	 * (√n + 0.12 + 0.11/√n)·D and p = exp(−2λ²). For N1=N2=50 and D=0.2, n=25, λ≈1.028 and p≈0.12.
	 */
	private double[] runKStest2(double[] cdf1, double N1, double[] cdf2, double N2 ) {
		int L1 = cdf1.length;
		int L2 = cdf2.length;
		int L;
		
		double[] cdf1c = null;
		double[] cdf2c = null;
		int i;
		double maxDiff = 0.;
		double minDiff = 0.;
		
		if (L1 > L2) {
			L = L1;
			cdf1c = Arrays.copyOf(cdf1, L);
			cdf2c = Arrays.copyOf(cdf2, L);
			for (i=L2; i < L1; i++) {
				cdf2c[i] = 1.;
			}
		}
		else {
			L = L2;
			cdf1c = Arrays.copyOf(cdf1, L);
			cdf2c = Arrays.copyOf(cdf2, L);
			for (i=L1; i < L2; i++) {
				cdf1c[i] = 1.;
			}
		}
		
		for (i=0; i < L; i++) {
			double diff = cdf1c[i] - cdf2c[i];
			if (diff > maxDiff) {
				maxDiff = diff;
			}
			if (diff < minDiff) {
				minDiff = diff;
			}
		}
		
		double KSstatistic = maxDiff;
		double n = (N1*N2) / (N1+N2);
		double lambda = Math.max((Math.sqrt(n) + 0.12 + 0.11/Math.sqrt(n))*KSstatistic,0.);
		double pValue = Math.exp(-2. * lambda * lambda);
		
		return new double[]{KSstatistic,pValue};
	}
	
	/**
	 * Sorts data in place, counts each value and accumulates, then divides by N so cdf[v] is the
	 * share at most v. The array must be non-empty and its values non-negative, since data[N-1]
	 * sizes the arrays; {0,2,2} gives [1/3, 1/3, 1].
	 */
	private double[] buildDCF(int[] data) {
		Arrays.sort(data);
		
		int N = data.length;
		double[] cdf = new double[data[N-1] + 1];
		int[] hist = new int[data[N-1] + 1];
		int i; // for cycling
		
		for (i=0; i < N; i++) {
			hist[data[i]]++;
		}
		
		cdf[0] = hist[0];
		for (i=1; i <= data[N-1]; i++) {
			cdf[i] = cdf[i-1] + hist[i];			
		}
		
		for (i=0; i <= data[N-1]; i++) {
			cdf[i] /= (double) N;						
		}
		return cdf;
	}
	
	private int[] toArray(List<Integer> list) {
		int[] ret = new int[list.size()];
		int i = 0;
		
		Iterator<Integer> it = list.iterator();
		while (it.hasNext()) {
			ret[i++] = it.next();
		}
		
		return ret;
	}
}
