/*
 * Reads the properties named on the command line and, for each comma-separated library directory
 * in "libs", scans its coverage.distribution file for the first tab-separated line whose second
 * column reaches "fraction", keeping that line's first column. It then picks the human or mouse
 * chromosome list from the "reference" prefix and opens a reader on each library's <chr>.profile
 * file, chromosome by chromosome.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import src.utils.GenomicParameters;
import src.utils.MiscIO;

public class MultiLibraryProfiler {

	/**
	 * Static, so each constructor call replaces it for every instance; execute reads "libs",
	 * "fraction" and "reference" from it.
	 */
	private static Properties _properties = new Properties();	

	public MultiLibraryProfiler (Properties properties) { // constructor
		_properties = properties;
	}

	public static void main (String[] args) {
		String _svnid = "$Id$";
		System.out.println(_svnid);

		MultiLibraryProfiler mp = new MultiLibraryProfiler(MiscIO.readProperties(args));
		mp.execute();
	}

	private void execute () {
		// read each coverage.distribution and get M only at fraction q

		String[] libs = _properties.getProperty("libs").split(",");
		double fraction = Double.parseDouble(_properties.getProperty("fraction"));

		String distrFileName = null;
		BufferedReader br = null;
		String line = null;
		String[] temp = null;

		// A library whose distribution never reaches fraction keeps 0. For example, lines "5\t0.4"
		// and "6\t0.55" with fraction 0.5 give 6.
		int[] count = new int[libs.length];

		try {

			for (int i = 0; i < libs.length; i++) {

				distrFileName = libs[i].concat(File.separator).concat("coverage.distribution");
				br = new BufferedReader(new FileReader(distrFileName));

				while ((line = br.readLine()) != null) {
					temp = line.split("\t");
					// The break keeps the first line that reaches fraction, not the largest value.
					if (Double.parseDouble(temp[1]) >= fraction) {
						count[i] = Integer.parseInt(temp[0]);
						break;
					}
				}

				br.close();
			}

		} catch (Exception e) {
		}

		// per chromosome 
		// read each profile simultaneously

		String reference = _properties.getProperty("reference");
		String[] chrs = null;
		// For example, "hg18" selects human and "mm9" selects mouse; any other prefix throws
		// before any profile is opened.
		if (reference.startsWith("hg")) {
			chrs = GenomicParameters._HUMAN_CHR;
		} else if (reference.startsWith("mm")) {
			chrs = GenomicParameters._MOUSE_CHR;
		} else {
			throw new IllegalArgumentException("Wrong species");
		}

		try {

			BufferedReader[] brs = new BufferedReader[libs.length];
			
			for (int c = 0; c < chrs.length; c++) {
				
				for (int i = 0; i < libs.length; i++) {
					// The reader array is reused, so each chromosome's pass replaces the previous
					// chromosome's readers.
					brs[i] = new BufferedReader (new FileReader(libs[i].concat(File.separator).concat(chrs[c]).concat(".profile")));
				}
				
			}
		} catch (Exception e) {

		}
	}
}
