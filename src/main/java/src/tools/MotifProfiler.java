/*
 * Every member here, the constructor included, throws a java.lang.Error on entry. So main, new
 * MotifProfiler(properties) and execute all end with that error and write nothing. The three
 * static fields are declared but never assigned in this class.
 */
package src.tools;

import java.util.Map;
import java.util.Properties;

public class MotifProfiler {

	private static Properties _configuration;
	private static Map _chrToLengthMap;
	private static String _SEP;

	public MotifProfiler(Properties properties) {
		throw new Error("Unresolved compilation problems: \n\tThe import org.biojava.bio cannot be resolved\n\tSeqIOTools cannot be resolved\n");
	}
	
	public static void main(String[] args) {
		throw new Error("Unresolved compilation problem: \n");
	}
	
	private void execute() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void ennumerateMotifs(float[] profile) {
		throw new Error("Unresolved compilation problem: \n\tSeqIOTools cannot be resolved\n");
	}
	
}
