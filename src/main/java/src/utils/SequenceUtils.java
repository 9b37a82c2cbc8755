package src.utils;

public class SequenceUtils {

	/**
	 * Reverse complement that keeps the case; letters other than A, C, G, T (such as N or '.') are
	 * kept as they are.
	 */
	public static String reverseComplementSequence(String seq) {
		StringBuilder rc = new StringBuilder(seq.length());
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			switch (c) {
			case 'A': c = 'T'; break;
			case 'T': c = 'A'; break;
			case 'C': c = 'G'; break;
			case 'G': c = 'C'; break;
			case 'a': c = 't'; break;
			case 't': c = 'a'; break;
			case 'c': c = 'g'; break;
			case 'g': c = 'c'; break;
			}
			rc.append(c);
		}
		return rc.toString();
	}

	/**
	 * Levenshtein distance: the least number of substitutions, insertions and deletions.
	 */
	public static int getEditDistance(String s1, String s2) {
		int[] previous = new int[s2.length() + 1];
		int[] current = new int[s2.length() + 1];
		for (int j = 0; j <= s2.length(); j++)
			previous[j] = j;
		for (int i = 1; i <= s1.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= s2.length(); j++) {
				int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] temp = previous;
			previous = current;
			current = temp;
		}
		return previous[s2.length()];
	}

	/**
	 * Mismatches position by position; the positions past the end of the shorter sequence count as mismatches.
	 */
	public static int getGaplessEditDistance(String s1, String s2) {
		return getGaplessEditDistanceTranscript(s1, s2)[Math.max(s1.length(), s2.length())];
	}

	/**
	 * @return 1 at each mismatched position, 0 elsewhere, and the number of mismatches last
	 */
	public static int[] getGaplessEditDistanceTranscript(String s1, String s2) {
		int length = Math.max(s1.length(), s2.length());
		int[] transcript = new int[length + 1];
		for (int i = 0; i < length; i++) {
			if (i >= s1.length() || i >= s2.length() || s1.charAt(i) != s2.charAt(i)) {
				transcript[i] = 1;
				transcript[length]++;
			}
		}
		return transcript;
	}
}
