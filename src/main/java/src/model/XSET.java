/*
 * Holds a read's start, end, strand, length, mismatch and count as fixed values, ordered by start
 * alone.
 */
package src.model;

public class XSET implements Comparable<XSET> {

	private int start;
	private int end;
	private int strand;
	private int length;
	private int mismatch;
	private int count;

	public XSET(int start,int end,int strand,int length,int mismatch,int count) {
		this.start=start;
		this.end=end;
		this.strand=strand;
		this.length=length;
		this.mismatch=mismatch;
		this.count=count;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getStrand() {
		return strand;
	}

	public int getLength() {
		return length;
	}

	public int getMismatch() {
		return mismatch;
	}

	public int getCount() {
		return count;
	}

	@Override
	public int compareTo(XSET anotherRead) {
		int anotherReadStart=anotherRead.getStart();
		// End and the other fields are ignored, so two reads with the same start compare as 0 and
		// keep their input order in a stable sort.
		if (start<anotherReadStart)
		{
			return -1;
		}
		if (start>anotherReadStart)
		{
			return 1;
		}
		return 0;
	}

}
