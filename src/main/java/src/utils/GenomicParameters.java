package src.utils;

import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

/**
 * Chromosome names and lengths of the species the tools name (hg18, hg19, hg38, mm8, mm9, mm10).
 * The lengths are read from "<species>_chrLength.txt" (one "name<TAB>length" line per chromosome),
 * from the working folder if such a file is there, else from the jar.
 */
public class GenomicParameters {

	public static final String[] _HUMAN_CHR = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
			"13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "X", "Y" };
	public static final String[] _MOUSE_CHR = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
			"13", "14", "15", "16", "17", "18", "19", "X", "Y" };

	/**
	 * @return chromosome -> one location [1, length], in the file's order; an unknown species throws
	 */
	public static Map<String, List<GenomicLocation>> getChrLength(String species, String sep) {
		return Util.getGenomicLoactionFromChrLength(MiscIO.readMap(species + "_chrLength.txt", sep));
	}

	/**
	 * @return as getChrLength(species, "\t"), or null for an unknown species
	 */
	public static Map<String, List<GenomicLocation>> getChrLength(String species) {
		try {
			return getChrLength(species, "\t");
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static int[] getChrLengthArray(String species, String sep) {
		Map<String, List<GenomicLocation>> chrLength = getChrLength(species, sep);
		int[] lengths = new int[chrLength.size()];
		int i = 0;
		for (List<GenomicLocation> list : chrLength.values())
			lengths[i++] = list.get(0).getEnd();
		return lengths;
	}

	public static String[] getChrs(String species) {
		return getChrLength(species, "\t").keySet().toArray(new String[0]);
	}
}
