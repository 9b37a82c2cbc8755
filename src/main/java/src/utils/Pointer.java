/*
 * Holds a pair of int coordinates plus a list of child Pointers, so pointers can be chained to one
 * another. For i=2, j=3 and one child, toString gives "(2,3):1".
 */
package src.utils;

import java.util.ArrayList;
import java.util.List;

public class Pointer {
	int i = 0;
	int j = 0;

	private List _childPointers = new ArrayList();

	public Pointer(int i, int j) {
		this.i = i;
		this.j = j;
	}

	public void addPointer(Pointer pointer) {
		_childPointers.add(pointer);
	}

	public List getPointers() {
		return _childPointers;
	}

	public int[] getCoordinates() {
		return new int[] { i, j };
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		return sb.append("(").append(i).append(",").append(j).append(")").append(":").append(_childPointers.size()).toString();
	}
}
