/*
 * Records a link between two interval ids with a supporting read count, plus deletion, insertion
 * and inversion flags packed as bits of one short.
 */
package src.tools.rearrangements;

public class LinkOld {
	private static final short _DEL = 0x01;
	private static final short _INS = 0x02;
	private static final short _INV = 0x04;
	
	private int id1;//from current interval
	private int id2;//to a neighboring interval
	private int count;//number of long sequencing reads supporting this connection
	/**
	 * Bits 0x01, 0x02 and 0x04 are independent, so a link can carry several flags at once.
	 * setDel(true) and setInv(true) give 0x05, and setDel(false) then leaves 0x04.
	 */
	private short type = 0x00;//setting flags 
	
	public LinkOld(int id1, int id2, int count){
		this.id1 = id1;
		this.id2 = id2;
		this.count = count;
		type = 0x00;
	}	

	/**
	 * The text holds only the two ids and the count, not the flags.
	 */
	@Override
	public String toString(){
		StringBuffer out = new StringBuffer();
		out.append(id1).append("\t").append(id2).append("\t").append(count);
		return(out.toString());
	}
	
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getId1() {
		return id1;
	}

	public void setId1(int id1) {
		this.id1 = id1;
	}

	public int getId2() {
		return id2;
	}

	public void setId2(int id2) {
		this.id2 = id2;
	}
	
	public boolean isDel(){
		if(_DEL == (type & _DEL)) return true;
		else return false;
	}
	
	public void setDel(boolean b){
		if(b) type |= _DEL;
		else type &= ~_DEL;
	}
	
	public boolean isIns(){
		if(_INS == (type & _INS)) return true;
		else return false;
	}
	
	public void setIns(boolean b){
		if(b) type |= _INS;
		else type &= ~_INS;
	}
	
	public boolean isInv(){
		if(_INV == (type & _INV)) return true;
		else return false;
	}
	
	public void setInv(boolean b){
		if(b) type |= _INV;
		else type &= ~_INV;
	}
	
}
