/*
 * Holds one cut record: an id, a location, a direction character, a short map value, a float
 * score, a short gval, and two triples of coverage counts (gCover and cover), each made of c1, c
 * and c2. A record can be built field by field, copied from another, or parsed from a
 * whitespace-separated line, and each value has a getter and a setter.
 */
package src.tools.rearrangements;

import java.util.StringTokenizer;

public class Cut {

	/**
	 * Cover is an inner, non-static class holding three counts. Getters without a number return c,
	 * and those ending in 1 or 2 return c1 or c2.
	 */
	class Cover{
		int c1;
		int c;
		int c2;
	}
	private int id;
	private int location;
	private char direction;
	private short map;
	private float score;
	private short gval;
	private Cover gCover;
	private Cover cover;
	
	/**
	 * The copy gets new Cover objects, so changing the copy's counts leaves the source untouched.
	 */
	public Cut(Cut c){
		id = c.id;
		location = c.location;
		direction = c.direction;
		map = c.map;
		score = c.score;
		gval = c.gval;
		gCover = new Cover();
		gCover.c1 = c.gCover.c1;
		gCover.c = c.gCover.c;
		gCover.c2 = c.gCover.c2;
		
		cover = new Cover();
		cover.c1 = c.cover.c1;
		cover.c = c.cover.c;
		cover.c2 = c.cover.c2;
	}
	
	/**
	 * This constructor takes the gCover triple before the cover triple.
	 */
	public Cut(int id, int location, char direction, short map, float score, short gval, int gcrv1, int gcrv, int gcrv2, int crv1, int crv, int crv2){
		this.id = id;
		this.location = location;
		this.direction = direction;
		this.map = map;
		this.score = score;
		this.gval = gval;
		gCover = new Cover();
		gCover.c1 = gcrv1;
		gCover.c = gcrv;
		gCover.c2 = gcrv2;
		cover = new Cover();
		cover.c1 = crv1;
		cover.c = crv;
		cover.c2 = crv2;
	}
	
	/**
	 * Expects at least 13 tokens in this order: direction (first character only), id, location, an
	 * ignored token, score, gval, the cover triple, the gCover triple, then map. Here the cover
	 * triple comes before gCover, the reverse of the other constructor. Fewer tokens throw
	 * NoSuchElementException, and non-numeric ones throw NumberFormatException.
	 */
	public Cut(String line){
		gCover = new Cover();
		cover = new Cover();
		StringTokenizer st = new StringTokenizer(line);
		direction = st.nextToken().charAt(0);
		id = new Integer(st.nextToken());
		location = new Integer(st.nextToken());
		st.nextToken();
		score = new Float(st.nextToken());
		// gval and map are narrowed to short, so values outside -32768..32767 wrap around.
		gval = (short)new Integer(st.nextToken()).intValue();
		cover.c1 = new Integer(st.nextToken());
		cover.c = new Integer(st.nextToken());
		cover.c2 = new Integer(st.nextToken());
		gCover.c1 = new Integer(st.nextToken());
		gCover.c = new Integer(st.nextToken());
		gCover.c2 = new Integer(st.nextToken());
		map = (short)new Integer(st.nextToken()).intValue();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public char getDirection() {
		return direction;
	}

	public void setDirection(char direction) {
		this.direction = direction;
	}

	public short getMap() {
		return map;
	}

	public void setMap(short map) {
		this.map = map;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public short getGVal() {
		return gval;
	}

	public void setGVal(short gv) {
		gval = gv;
	}

	
	public int getGCover() {
		return gCover.c;
	}

	public void setGCover(int gc) {
		gCover.c = gc;
	}

	public int getGCover1() {
		return gCover.c1;
	}

	public void setGCover1(int gc) {
		gCover.c1 = gc;
	}
	
	public int getGCover2() {
		return gCover.c2;
	}

	public void setGCover2(int gc) {
		gCover.c2 = gc;
	}

	public int getCover() {
		return cover.c;
	}

	public void setCover(int gc) {
		cover.c = gc;
	}

	public int getCover1() {
		return cover.c1;
	}

	public void setCover1(int gc) {
		cover.c1 = gc;
	}
	
	public int getCover2() {
		return cover.c2;
	}

	public void setCover2(int gc) {
		cover.c2 = gc;
	}
	
	
}
