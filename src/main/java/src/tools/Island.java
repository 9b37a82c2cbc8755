/*
 * Estimates by simulation how often a cluster of fixed-length reads reaches each pile height.
 * generateReads places each new read within reach of the growing cluster, and h counts the reads
 * overlapping one start in sorted order. getHeightDistribution repeats this, keeps the highest
 * count per trial and turns the tallies into fractions.
 */
package src.tools;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class Island {
	
	public static void main(String[] args) {
		Island island = new Island();
		int nReads = 2;
		int readLength = 174;
		int nRepeats = 10000000;
		double[] dist = island.getHeightDistribution(nReads, readLength, nRepeats);
		for (int j = 0; j < nReads; j++) {
			System.out.println((j+1)+"\t"+dist[j]);
		}
	}
	
	/**
	 * hist[k-1] tallies trials whose largest h is k, which never exceeds nReads; with one read the
	 * inner loop is skipped and height 1 is counted.
	 */
	public double[] getHeightDistribution(int nReads, int readLength, int nRepeats) {
		int i, j;
		int[] hist = new int[nReads];
		Set readStarts = null;
		Object[] readStartsA;
		for (j = 0; j < nRepeats; j++) {
			readStarts = generateReads(nReads, readLength);
			readStartsA = readStarts.toArray();
			int height = 0;
			int maxHeight = 1; // there is at least one read by construction
			for (i = 0; i < readStartsA.length - 1; i++) {
				height = h(readStartsA, i, readLength);
				if (height > maxHeight) {
					maxHeight = height;
				}
			}
			hist[maxHeight - 1]++;
		}
		
		double[] dist = new double[nReads];
		for (j = 0; j < nReads; j++) {
			dist[j] = (double) hist[j] / (double) nRepeats;
		}
		return dist;
	}
	
	private void outputReads(Object[] readStartsA, int readLength) {
		int start0 = (Integer)readStartsA[0] + 1;		
		int start, end;
		System.out.println("chr1"+"\t"+"1"+"\t"+readLength);
		for (int i = 1; i < readStartsA.length; i++) {
			start = (Integer)readStartsA[i] - start0;
			end = start + readLength - 1;
			System.out.println("chr1"+"\t"+start+"\t"+end);
		}
	}
	
	/**
	 * A start equal to e still counts; for starts {0,100} and length 174, h at 0 gives 2.
	 */
	private int h(Object[] readStartsA, int initialIndex, int readLength) {
		int e = (Integer)readStartsA[initialIndex] + readLength; // end of the first read
		int s = 0; // start of read #i
		int height = 1;
		for (int i = initialIndex + 1; i < readStartsA.length; i++) {
			s = (Integer)readStartsA[i];
			if (s > e) { // read starts after the first one ends, no more overlap
				break;
			}
			height++;
		}
		return height;
	}
	
	/**
	 * The first draw spans 349 values from -175 to 173, and the bounds then widen to cover each
	 * read. Duplicate starts leave the set size unchanged, so drawing repeats until nReads
	 * distinct starts exist.
	 */
	private Set generateReads(int nReads, int readLength) {
		Random r = new Random();
		
		int regionStart = 0;
		int regionEnd = readLength;
		int potRegionStart, potRegionLength, readStart;
		Set readStarts = new TreeSet ();
		readStarts.add(0);
		while (readStarts.size() < nReads) {
			potRegionStart = regionStart - readLength - 1;
			potRegionLength = regionEnd - regionStart + 1 + readLength;
			readStart = potRegionStart + r.nextInt(potRegionLength);
			readStarts.add(readStart);
			regionStart = Math.min(regionStart,readStart);
			regionEnd = Math.max(regionEnd,readStart+readLength);
		}
		return readStarts;				
	}

}
