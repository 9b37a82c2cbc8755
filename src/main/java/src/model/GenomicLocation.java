package src.model;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * This is the basic class for all iEpiGen PeakFinder studies.
 * Each item in our analysis are positioned on the genome
 * It contains the chromosome it refers too, as well as a integer id and its Start position and its End position
 * It may have additional Miscellaneous information, in such case there must be a corresponding key for each value
 *
 * The implements comparable interface is forcing the GenomicLocation object to be sortable on Chromosome then Start and End position
 *
 */
public class GenomicLocation implements Comparable<GenomicLocation>{
	private String	chr;			// Chromosome label
	private int		id;				// Internal Id
	private int		start;			// Start position on chromosome
	private int		end;			// End position on chromosome
	private HashMap<String,String> misc;	// Remaining fields, stored in a HashMap

	public GenomicLocation(String chr, int id, int start, int end) {
		this.chr=chr;
		this.id=id;
		this.start=start;
		this.end=end;
		// Without misc, getMisc and getMiscElement cannot be used on this object; only toString
		// checks for null.
		misc=null;
	}

	public GenomicLocation(String chr, int id, int start, int end, String[] misc) {
		this.chr = chr;
		this.id=id;
		this.start=start;
		this.end=end;
		this.misc = new LinkedHashMap<String,String>();
		if (misc!=null) {
			for (int i=0;i<misc.length;i++) {
					// Values are keyed by their position as strings, "0", "1" and so on.
					this.misc.put(Integer.toString(i),misc[i]);
			}
		}
	}

	public GenomicLocation(String chr, int id, int start, int end, String[] miscKey, String[] misc) {
		this.chr = chr;
		this.id=id;
		this.start=start;
		this.end=end;
		this.misc = new HashMap<String,String>();
		// When either array is null or the two differ in length, the map stays empty rather than
		// null.
		if (misc!=null && miscKey!=null && miscKey.length==misc.length) {
			for (int i=0;i<misc.length;i++) {
					this.misc.put(miscKey[i], misc[i]);
			}
		}
	}

	public GenomicLocation(String chr, int id, int start, int end, HashMap<String, String> misc) {
		this.chr = chr;
		this.id=id;
		this.start=start;
		this.end=end;
		// The caller's map is kept as given, so later changes to it show here.
		this.misc=misc;
	}

	/**
	 * This  method allows  to  compare GenomicLocation  objects.
	 * Default order is given by chromosome labels (in reverse label order), then start position, then end position
	 * Returns a positive (resp. negative) value if this is greater (resp. less) than other
	 */
	public int compareTo(GenomicLocation other) {
		int sd=0;
		// Id and misc take no part in the order, so equal coordinates on one chromosome compare as
		// 0.
		if (other.getChr().equals(getChr())) {
			sd=getStart()-other.getStart();
			if (sd!=0) {
				return sd;
			} else {
				return getEnd()-other.getEnd();
			}
		} else {
			return other.getChr().compareTo(getChr());
		}
	}

	public String getChr() {
		return chr;
	}
	public int getId() {
		return id;
	}
	public int getStart() {
		return start;
	}
	public int getEnd() {
		return end;
	}
	public int getLength() {
		return end - start + 1;
	}
	public HashMap<String, String> getMiscMap() {
		return misc;
	}
	public String getMiscElement(String key) {
		return misc.get(key);
	}
	public String[] getMisc() {
		String miscValue[]=new String[misc.size()];
		String miscKey[]=misc.keySet().toArray(new String[misc.size()]);
		// Keys that differ only in a trailing number sort by that number ("0", "1", ... "10", or
		// "misc_0", "misc_1", ... "misc_10"), so positional values keep their column order.
		Arrays.sort(miscKey, Comparator.comparing((String k) -> k.replaceAll("\\d+$", "")).thenComparing(String::length)
				.thenComparing(Comparator.naturalOrder()));
		for (int i=0;i<miscKey.length; i++) {
			miscValue[i]=misc.get(miscKey[i]);
		}
		return miscValue;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(chr);
		sb.append("\t").append(start).append("\t").append(end);
		if (misc!=null) {
			// Values follow the map's order (column order for values given as an array), which need
			// not match getMisc otherwise; the id is not written.
			Iterator<String> it=misc.values().iterator();
			while (it.hasNext()) {
				sb.append("\t").append(it.next().toString());
			}
		}
		return sb.toString();
	}

	public String toUCSCString() {
		 StringBuffer sb = new StringBuffer(chr).append(":").append(String.valueOf(start)).append("-").append(String.valueOf(end));
		return sb.toString();
	}
}
