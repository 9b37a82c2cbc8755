/*
 * Holds a paired-end tag: a chromosome name, start position and integer strand for each of ends 0
 * and 1, plus an integer weight, all set once in the constructor and exposed only through getters.
 */
package src.tools.rearrangements;

/**
 * Class represents Paired-End Tag
 */
public class PET {
	private String chr1;
	private String chr0;
	private int start1;
	private int start0;

	private int strand1;
	private int strand0;

	private int weight;

	public PET(String chr0,
	           String chr1,
	           int start0,
	           int start1,
	           int strand0,
	           int strand1,
	           int weight) {
		this.chr0 = chr0;
		this.chr1 = chr1;
		this.start0 = start0;
		this.start1 = start1;
		this.strand0 = strand0;
		this.strand1 = strand1;
		this.weight = weight;
	}

	public String getChr1() {
		return chr1;
	}


	public String getChr0() {
		return chr0;
	}

	public int getStart1() {
		return start1;
	}

	public int getStart0() {
		return start0;
	}

	public int getStrand1() {
		return strand1;
	}

	public int getStrand0() {
		return strand0;
	}


	public int getWeight() {
		return weight;
	}
}
