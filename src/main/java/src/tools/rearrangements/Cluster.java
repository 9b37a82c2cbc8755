package src.tools.rearrangements;

/**
 * A run of profile bins above the threshold: id, chromosome, start, end and summed PET weight.
 */
public class Cluster {
	private int _id;
	private String _chr;
	private int _start;
	private int _end;
	private float _count;

	public Cluster(int id, String chr, int start, int end, float count) {
		_id = id;
		_chr = chr;
		_start = start;
		_end = end;
		_count = count;
	}

	public int getId() {
		return _id;
	}

	public String getChr() {
		return _chr;
	}

	public int getStart() {
		return _start;
	}

	public int getEnd() {
		return _end;
	}

	public float getCount() {
		return _count;
	}

	/**
	 * The fields in the order of the clusters.info header: id, chromosome, start, end, count.
	 */
	public String toString() {
		return _id + "\t" + _chr + "\t" + _start + "\t" + _end + "\t" + _count;
	}
}
