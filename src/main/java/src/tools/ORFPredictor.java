package src.tools;

import java.util.ArrayList;
import java.util.List;

/*
 * 
 * In a transcribed RNA molecule, the start codon is followed by a number of codons. 
 * The first ORF will always follow the same frame as sthe first start codon, 
 * and additional start codons may occur beyond this that allow for multiple ORFs 
 * on the same transcript or alternative versions of the same ORF that starts at multiple possible locations. 
 * In addition, overlapping reading frames can occur. 
 * Each of these frames can occur on the same reading frame but on different ORFs, or entirely different frames.
 * 
 * An Open Reading Frame or ORF is a read (transcript - or genomic DNA - in the case of prokaryotes) 
 * which has a start codon (AUG) prior to a stop codon (UAG, UGA, UAA) 
 * such that the total sequence upstream of the AUG, the total sequence downstream of the stop codon, 
 * and the whole sequence between them is divisible by 3. 
 * 
 */

public class ORFPredictor {

	private static final String _START = "ATG";
	private static final String[] _STOP = { "TAG", "TAA", "TGA" };
	/**
	 * Compared with a strict ">", so the shortest length accepted that is also a multiple of 3 is
	 * 102.
	 */
	private static final int _MIN_ORF_LENGTH = 100;

	public static void main(String[] args) {
		
		String seq = "GGAGCATTGAGTTTACTACTCTTTCACTTTCAGTCTTTGGACCTTGACTAGAGATATGTTACACTGGAGACATGAGAGAAAGGGTTTGAGTCCTCCCCAAATATCCGGGGTGATTTACTGAAAGAAAAGGAAAATGAACATAAGCTGTTTCAGAGCACTCCTAGGACCAGGAGGAAGTCGGGAAACATCCTGTCTCCTCTCTGGCTTCTACTGGAGGAATACTTGGTTCTGGGTCTCTTAGGTATCTGCCTGTGGGGCTGCTCCCATGAATGACAGTGAATTTGCTGAATGGTACTTGTCAAGATTTTATGATTATGGAAAGGACAGAATTCCAATGACAAAAACAAAAACCAATAGAAACTTCCTAAAAGAAAAACTCCAGGAAATGCAGCAGTTCTTTGGGCTAGAAGCAACTGGGCAACTGGACAACTCAACTCTGGCAATAATGCACATCCCTCGATGTGGAGTGCCCGATGTACAGCATCTTAGAGCAGTGCCCCAGAGGTCAAGATGGATGAAGCGGTACCTCACTTACAGGATCTATAATTACACTCCGGACATGAAGCGTGAGGATGTAGACTACATATTTCAGAAAGCTTTCCAAGTCTGGAGTGATGTGACTCCTCTAAGATTCAGAAAGCTTCATAAAGATGAGGCTGACATTATGATACTTTTTGCATTTGGAGCTCACGGAGACTTCAACTATTTTGATGGCAAAGGTGGTACACTAGCCCATGCTTTTTATCCTGGACCTGGTATTCAAGGAGATGCACATTTTGATGAGGCAGAAACGTGGACTAAAAGTTTTCAAGGCACAAACCTCTTCCTTGTTGCTGTTCATGAACTTGGCCATTCCTTGGGGCTGCAGCATTCCAATAATCCAAAGTCAATAATGTACCCCACCTACAGATACCTTAACCCCAGCACATTTCGCCTCTCTGCTGATGACATACGTAACATTCAGTCCCTCTATGGAGCCCCAGTGAAACCCCCATCCTTGACAAAACCTAGCAGTCCACCATCAACTTTCTGTCACCAAAGCTTGAGTTTTGATGCTGTCACAACAGTGGGAGAGAAAATCTTTTTCTTTAAAGACTGGTTCTTCTGGTGGAAGCTTCCTGGGAGTCCAGCCACCAACATTACTTCTATTTCTTCCATATGGCCAAGCATCCCATCTGGTATTCAAGCTGCTTACGAAATTGAAAGCAGAAATCAACTTTTCCTTTTTAAAGATGAGAAGTACTGGTTAATAAACAACTTAGTACCAGAGCCACACTATCCCAGGAGCATATATTCCCTGGGCTTCTCTGCATCTGTGAAGAAGGTTGATGCAGCTGTCTTTGACCCACTTCGCCAAAAGGTTTATTTCTTTGTGGATAAACACTACTGGAGGTATGATGTGAGGCAGGAGCTCATGGACCCTGCTTACCCCAAGCTGATTTCCACACACTTCCCAGGAATCAAGCCTAAAATTGATGCAGTCCTCTATTTCAAAAGACACTACTACATCTTCCAAGGAGCCTATCAATTGGAATATGACCCCCTGTTCCGTCGTGTCACCAAAACATTGAAAAGTACAAGCTGGTTTGGTTGTTAGGAAGAATGTAGTGAAGGGTGCTTGCTGGTTTTTCAGTTTTATAAGTATATTTATTACATATTCACTCTATGCTCAGGGTGTAACTATGTGGCAATAATGTAACAGGAAATAAGGGGAGGTGTACAGGTCACACACACATAGTTACACAGAAAAGTGCTTTTACAAAATTAACCTCTTTTAGGAAACTTTTTTCACTTCATTCTATTCTTAATTTTGAAAGTGCATGGTTCAGAGGCCAACTGGTTTATCTGTAAGTTGTTTTCTAACAACCTTCAAGTAGAAATATTAGAATTACTCTCTTGTCTTTACTGAAATGTAACATGTTTTGTTTTCTTTAAATAAATTGAAAGAAAGTGTTTGCCTTTTAATTTTTTCTTTAAAAAAGTGTGTGTGTGTGTGTGTGTGTGTGTGTATGTTGCCTATGTGCATATTTATGTACCACCTGCTGGTAGAAGACAGAAGAGGATGTCAGGTCCCTAGAAACAGGAGTTATCATGGTTATGGGAAACATTGTGGGTGCTGGGGATTGAATTCATATCTCCTAAAAGAGCAGCCTGTGCTCTTTGCTCCTGTGTCATCTCTCCAGCCCCAGTTATAATATTTTTCTTGAAAAGTCAATCAATTTTGAAAATAACTGTGGTCTTCTAAATAAAATCTTTCTGTGACTGTACCAAGCCATCAATGGAGATGTGATAGCTATAAGAAGTTGAAGCTTGGAGTCCTTTTAATCACTTGTGTATGAACAGCAGTCTAAACCCAAGACAAGAAAGCATTCTCTAGCCAGCACATGACTCCAAAGGTAGCTCCATATGACCACAAGACTGAAGAGGAGGTAGGAGGAAATAAGGCTTCTGTTCTTGTTAGATGTGTTGTGTGGCTCATTTCACATCAGAAAGTGGGTTGTAGCATTGCTATGTGGCCTTACAGGACATTAAATGGAAGCCTCCTTAAGCACAGGAGGAACTATGAGTAGCACACGCTTTGTTTGTCACAGGAAAAAGACAACATGGTGAGCCTGCCATGTCTGTGTCCTGGTCTGCCTTCTATCAGTTTTATTTTCTG";

		List<Integer> start = new ArrayList<Integer>();
		List<Integer> stop = new ArrayList<Integer>();

		// scan for start codons
		int s = -1;
		// Each search resumes one base past the previous hit, so every occurrence in all three
		// frames is recorded.
		while ((s = seq.indexOf(_START, s + 1)) != -1) {
			start.add(s);
		}
		System.out.println(start.size());
		// scan for stop codons
		for (int i = 0; i < _STOP.length; i++) {
			s = -1;
			// Stop positions are appended codon by codon and never sorted, so the loop below has
			// to scan the whole list.
			while ((s = seq.indexOf(_STOP[i], s + 1)) != -1) {
				stop.add(s);
			}
		}
		System.out.println(stop.size());

		// get ORFs starting with {start}
		int y = -1;
		int j = -1;
		int l = -1;
		int orfStart = -1;
		int orfEnd = 0;
		int orfLength = -1;
		boolean ok = false;

		for (int i = 0; i < start.size();) {

			// get pos of start codon
			orfStart = start.get(i);
			// The sequence length is the starting upper bound; a candidate must be shorter than it
			// to be kept.
			orfLength = seq.length();
			ok = false;

			// loop through all stop codons, keep the shortest valid one
			for (j = 0; j < stop.size(); j++) {
				y = stop.get(j);
				// Counts from the first base of the start codon to the last base of the stop
				// codon, e.g. start 10 and stop 109 give 102, a multiple of 3 only for a stop in
				// the start's frame. Stops before the start give values below 3, which the test
				// rejects, so the first in-frame stop after the start is kept.
				l = y - orfStart + 3;
				// Strict "<" means that on equal lengths the stop found first in the list is kept.
				if (l > 3 && l % 3 == 0 && l < orfLength) {
					orfLength = l;
					orfEnd = y;
					ok = true;
				}
			}

			// A start codon with no in-frame stop, or whose ORF is not longer than the minimum,
			// prints nothing.
			if (ok && orfLength > _MIN_ORF_LENGTH)
				System.out.println(orfStart + "\t" + orfEnd + "\t" + orfLength);

			i++;
		}
		

	}

}
