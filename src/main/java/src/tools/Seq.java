/*
 * Reports what share of read counts falls inside a fixed satellite sequence. Each input line is a
 * read and its count, tab separated. Counts of reads found as substrings of the sequence or of its
 * reverse complement are summed separately, and the totals plus the ratio are printed.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import src.utils.SequenceUtils;

public class Seq {
	private static final String _SATELLITE = "GGACCTGGAATATGGCGAGAAAACTGAAAATCACGGAAAATGAGAAATACACACTTTAGGCGTGAAATATGGCGAGGAAAACTGAAAAAGGTGGAAAATTTAGAAATGTCCACTGTAGGACGTGGAATATGGCAAGAAAACTGAAAATCATGGAAAATGAGAAACATCCACTTGACGACTTGAAAAATGACGAAATCACTAAAAAACGTGAAAAATGAGAAATGCACACTGAA";
	private static final String _SATELLITERC = SequenceUtils.reverseComplementSequence(_SATELLITE);
	
	public static void main(String[] args)
	{
		double count=0, countrc = 0, tcount=0, counta;
		int n = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(args[0]));
			String[] temp=null;
			String read=null;
			String line = null;
			while ((line=br.readLine()) != null) {
				// Prints a progress dot on the first line and every 100000 lines after.
				if (n%100000 == 0) {
					System.out.print(".");
					n = 0;
				}
				n++;
				temp = line.split("\t");
				read = temp[0].toUpperCase();
				// A read found in both strands is counted only as forward.
				if (_SATELLITE.indexOf(read) != -1) {
					count += Integer.parseInt(temp[1]);
				} else if ( _SATELLITERC.indexOf(read) != -1) {
					countrc+= Integer.parseInt(temp[1]);
				}
				tcount += Integer.parseInt(temp[1]);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		counta = count+countrc;
		// Ratio is (F+R)/total: F=30, R=20, total 1000 give 0.05; an empty file gives NaN.
		System.out.println(args[0] + "  Total count=" + tcount + "  count in satellite: F=" + count + "  R="+countrc + "  F+R="+ counta + "  ratio: " + (counta/tcount));
	}
}
