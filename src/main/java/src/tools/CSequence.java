package src.tools;

import java.util.Arrays;
import java.util.Map;

import src.utils.SequenceUtils;

/**
 * A DNA sequence held as an array of characters.
 */
public class CSequence implements SequenceI {

	private char[] _seq;

	public CSequence(String seq) {
		_seq = seq.toCharArray();
	}

	public String getSequence() {
		return new String(_seq);
	}

	public char[] getSeqChar() {
		return _seq;
	}

	/**
	 * @return the bases from..to, 0-based, both included
	 */
	public String getSeq(int from, int to) {
		return new String(_seq, from, to - from + 1);
	}

	/**
	 * @return a new array with the length bases of seq from start (0-based)
	 */
	public static char[] getReadSeq(int start, int length, char[] seq) {
		return Arrays.copyOfRange(seq, start, start + length);
	}

	/**
	 * Reverse complements seq in place, keeping the case.
	 */
	public static void revComp(char[] seq) {
		SequenceUtils.reverseComplementSequence(new String(seq)).getChars(0, seq.length, seq, 0);
	}

	/**
	 * Counts the pair of reads of a fragment in fragments.
	 * 
	 * @return true the first time the pair is seen, false for a repeat
	 */
	public static boolean checkR(char[] readF, char[] readR, int fragmentLength, Map<String, Integer> fragments) {
		String key = new String(readF) + "_" + fragmentLength + "_" + new String(readR);
		Integer count = fragments.get(key);
		fragments.put(key, (count == null) ? 1 : count + 1);
		return count == null;
	}

	/**
	 * @return the number of G and C, in either case, at positions from..to-1
	 */
	public static int GCNum(char[] seq, int from, int to) {
		int n = 0;
		for (int i = from; i < to; i++) {
			if ("GCgc".indexOf(seq[i]) != -1) {
				n++;
			}
		}
		return n;
	}
}
