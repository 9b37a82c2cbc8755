/*
 * Turns every ".wig" file of a mappability folder into a text profile with one averaged value per
 * line. The constructor parses -i, -o and -bin, fails on a missing input folder, and creates the
 * output folder if needed. execute gets a per-file array from Util.calculateMappabilityProfileMK
 * and averages it in consecutive blocks of the bin size.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import src.utils.Util;

/**
 * Creates binned mappability profiles from wig files
 */

public class MappabilityProfiler {
	private static final String _SEP = File.separator;
	private static final String _USAGE = "Usage: ... MappabilityProfiler.jar -i <mappabilityDirName> -o <outputDirName> [-bin <binSize>]";
	String _mappabilityDirName = null;
	String _outputDirName = null;
	int _binSize = 1000;
	
	public MappabilityProfiler(String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-i")) {
				_mappabilityDirName = args[i+1];
			} else if (args[i].equals("-o")) {
				_outputDirName = args[i+1];
			} else if (args[i].equals("-bin")) {
				_binSize = Integer.parseInt(args[i+1]);
			}
		}
		if (_mappabilityDirName == null || !(new File(_mappabilityDirName).exists())) {
			throw new IllegalArgumentException("Wrong mappability dir name");
		} else {
			System.out.println("Mappability source: " + _mappabilityDirName);
		}
		if (_outputDirName == null ) {
			throw new IllegalArgumentException("Wrong output dir name");
		} else {
			if (!(new File(_outputDirName).exists())) {
				(new File(_outputDirName)).mkdirs();
			}
			System.out.println("Output folder: " + _outputDirName);
		}
		System.out.println("BIN size: " + _binSize);
	}
	
	public static void main(String[] args) {
		MappabilityProfiler mp = new MappabilityProfiler(args);
		mp.execute();
	}
	
	private void execute() {
		String _svnid = "$Id: ReadProfiler.java 37490 2008-04-01 01:33:01Z jdoe $";
		System.out.println(_svnid);
		File mappabilityDir = new File(_mappabilityDirName);
		File[] files = mappabilityDir.listFiles();
		PrintWriter pw = null;
		for (int f = 0; f < files.length; f++) {
			if (files[f].getName().endsWith(".wig")) {
				System.out.println("Reading: " + files[f].toString());
				float[] mappability = Util.calculateMappabilityProfileMK(files[f], _binSize);
				// Every "wig" in the file name is replaced with "map" and the bin size is
				// appended, so "chr1.wig" with bin 1000 becomes "chr1.map1000".
				String outputFileName = _outputDirName.concat(_SEP).concat(files[f].getName().replaceAll("wig", "map")).concat(String.valueOf(_binSize));
				float chrAveMap = 0;
				try {
					pw = new PrintWriter(new FileWriter(outputFileName));
					float aveMap = 0;
					for (int i=0; i<mappability.length; i++) {
						aveMap += mappability[i];
						// Each full block of _binSize values is written as its mean; with bin
						// 1000, values 0 to 999 make the first line. A trailing block shorter than
						// the bin is not written and is not added to chrAveMap.
						if ((i+1)%_binSize == 0) {
							chrAveMap += aveMap;
							pw.write(""+aveMap/_binSize+"\n");
							aveMap = 0;
						}
					}
					pw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This figure divides the sum of the full blocks by the whole array length.
				System.out.println("  ... average mappability: "+chrAveMap/mappability.length);
			}
		}
	}
	
	
}
