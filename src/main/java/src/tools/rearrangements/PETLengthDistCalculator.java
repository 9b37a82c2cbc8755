/*
 * Builds a histogram of pair span lengths from the tab-separated files in the folder named by the
 * first argument: column 1 of each line is parsed, clamped into 0..10000 and counted in a shared
 * static array. After each input file, the whole cumulative histogram is rewritten to
 * PETLength.dist in the folder named by the second argument, one "length, tab, count" line per
 * value, so the last write holds the totals for all files.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PETLengthDistCalculator {
    private static int _maxPETLength = 10000;
    private static int[] _PETLengthDist = new int[_maxPETLength + 1];

	/**
	 * Calculates the PET length distribution based on bp files (from the input argument folder)
	 * Write the result into the output folder
	 * @param args - bp Folder, output folder
	 */
	public static void main(String[] args) {
        String dirName = args[0];
        File dir = new File(dirName);
        // An unreadable folder exits with status -1 before any file is listed.
        if (!dir.canRead()) {
            System.out.println("Wrong folder!!");
            System.exit(-1);
        }
        File[] chrs = dir.listFiles();
        String outDirName = args[1];
        try {
            String line = null;
            String[] temp = null;
            int PETLength = 0;
            BufferedReader br = null;
            for (int i=0; i<chrs.length; ++i) {
                System.out.println("Analysing " +  chrs[i]);
                br = new BufferedReader(new FileReader(chrs[i]));
                while ((line = br.readLine()) != null) {
                    temp = line.trim().split("\t");
                    // For example, a span of -5 counts as 0 and 25000 counts as 10000.
                    PETLength = Math.min(_maxPETLength, Math.max(0, Integer.parseInt(temp[1])));
                    _PETLengthDist[PETLength]++;
                }
                br.close();
                PrintWriter pwPETLength = new PrintWriter (new FileWriter(outDirName.concat(File.separator).concat("PETLength.dist")));
                for (int l=0; l<=_maxPETLength; ++l) {
                    pwPETLength.write(l + "\t" + _PETLengthDist[l] + "\n");
                }
                pwPETLength.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
