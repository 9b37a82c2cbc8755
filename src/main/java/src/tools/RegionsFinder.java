/*
 * Builds an instance and hands the arguments to init, whose body is empty.
 */
package src.tools;

public class RegionsFinder {
	public static void main(String[] args) {
		RegionsFinder rf = new RegionsFinder();
		rf.init(args);
	}
	
	private void init(String[] args) {
	}
}
