/*
 * Builds histograms of peak coverage and peak counts by integer height from a tab-separated peak
 * file read twice. The first pass finds the lowest and highest height in the sixth column, which
 * sizes arrays indexed by truncated height. The second pass adds each peak's length and a count to
 * its height bin. Suffix sums then give, for every height, totals over peaks at least that high,
 * written as .cov.hist and .pk.hist beside the input.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CoverageCalculator {

    private String peaksFileName = null;
    private static final String usage
            = "java -jar -Xmx1G .../CoverageCalculator.jar -i <peak_file>; output will be <peak_file.cov>";

    public static void main(String[] args) {
        String _svnid = "$Id$";
        System.out.println(_svnid);

        CoverageCalculator cc = new CoverageCalculator();
        cc.intit(args);
        cc.execute();
    }

    private void intit(String[] args) {
        // The last -i given wins; other tokens are ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-i")) {
                peaksFileName = args[i + 1];
            }
        }
        // A missing or unreadable input stops the run before any output file is created.
        if (peaksFileName == null || !new File(peaksFileName).canRead()) {
            throw new IllegalArgumentException("Input peakFileName is not defined OR can't read : " + peaksFileName + "\n" + usage);
        }
        System.out.println("Input wig file: " + peaksFileName);
    }

    private void execute() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(peaksFileName));
            String line = null;
            String[] temp = null;
            double height = 0;
            double minHeight = Double.MAX_VALUE;
            double maxHeight = Double.MIN_VALUE;
            while ((line = br.readLine()) != null) {
                temp = line.trim().split("\t");
                height = Double.parseDouble(temp[5]);
                if (height > maxHeight) {
                    maxHeight = height;
                }
                if (height < minHeight) {
                    minHeight = height;
                }
            }
            int intMinHeight = (int) minHeight;
            int intMaxHeight = (int) (maxHeight);
            // A fractional maximum is rounded up, e.g. 4.3 gives 5, so the arrays get indices 0 to
            // 5.
            if (maxHeight > intMaxHeight) {
                intMaxHeight++;
            }
            br.close();

            int[] coverage = new int[intMaxHeight + 1];
            int[] peaks = new int[intMaxHeight + 1];
            br = new BufferedReader(new FileReader(peaksFileName));
            int intHeight = 0;
            int start = 0;
            int end = 0;

            while ((line = br.readLine()) != null) {
                temp = line.trim().split("\t");
                start = Integer.parseInt(temp[2]);
                end = Integer.parseInt(temp[3]);
                // Heights are truncated, so 2.9 lands in bin 2; a peak's length counts both ends,
                // e.g. start 10 and end 19 add 10.
                intHeight = (int) Double.parseDouble(temp[5]);
                coverage[intHeight] += (end - start + 1);
                peaks[intHeight]++;
            }
            br.close();

            int length = coverage.length;
            int[] cumCoverage = new int[length];
            int[] cumPeaks = new int[length];
            cumCoverage[length - 1] = coverage[length - 1];
            cumPeaks[length - 1] = peaks[length - 1];
            // Suffix sums from the top bin down: cumCoverage[i] is the total length, and
            // cumPeaks[i] the number, of peaks with truncated height at least i.
            for (int i = length - 2; i >= 0; i--) {
                cumCoverage[i] = cumCoverage[i + 1] + coverage[i];
                cumPeaks[i] = cumPeaks[i + 1] + peaks[i];
            }
            String outFileNameC = new File(peaksFileName).getAbsolutePath().concat(".cov.hist");
            PrintWriter pwC = new PrintWriter(new FileWriter(outFileNameC));
            String outFileNameP = new File(peaksFileName).getAbsolutePath().concat(".pk.hist");
            PrintWriter pwP = new PrintWriter(new FileWriter(outFileNameP));
            // Rows run from the truncated minimum height to the top bin, each holding height,
            // per-bin value and cumulative value.
            for (int i = intMinHeight; i < length; i++) {
                pwC.write(String.valueOf(i).concat("\t").concat(String.valueOf(coverage[i])).concat("\t").concat(String.valueOf(cumCoverage[i])).concat("\n"));
                pwP.write(String.valueOf(i).concat("\t").concat(String.valueOf(peaks[i])).concat("\t").concat(String.valueOf(cumPeaks[i])).concat("\n"));
            }
            pwC.close();
            pwP.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
