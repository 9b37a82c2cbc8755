package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;

import src.utils.MiscIO;
import src.utils.SequenceUtils;
import src.utils.Util;

/**
 * Finds the reads of Illumina export files whose sequence (or its reverse complement) lies in a
 * target (transposon) sequence within _EDGE bp of its ends, and writes each with its mate's
 * alignment to transposons.txt beside the list of export files: "chr pos strand target pos strand
 * length" (the mate first, as the export file aligns it; the read on the target second, then its
 * length).
 */
public class TransposonDetector {
    
    private static final int _MAX_NUMBER_OF_TARGETS = 10;
    private static final int _EDGE = 300;
    /**
     * Lists the flags: -input takes a sequence file, gzipped or plain, and -target the MFA file to
     * scan.
     */
    private static final String _USAGE = "-input <name of the seq file [could gzipped]> -target <name of MFA file to scan> ";
    
    public TransposonDetector() {
    }
    
    /**
     * -input is a list of export files (gzipped or plain), one a line.
     */
    public static void main(String[] args) {
        String inputListFileName = null;
        String targetFileName = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-input")) {
                inputListFileName = args[i + 1];
            } else if (args[i].equals("-target")) {
                targetFileName = args[i + 1];
            }
        }
        if (inputListFileName == null || targetFileName == null) {
            System.out.println(_USAGE);
            System.exit(0);
        }
        TransposonDetector td = new TransposonDetector();
        td.scan(td.readExportFileNames(inputListFileName), td.readTargetSequences(targetFileName),
                new File(inputListFileName).getAbsoluteFile().getParent());
        System.out.println("INFO: finished");
        System.exit(0);
    }

    private Map<String, String> readTargetSequences (String targetFileName) {
        Map<String, String> targets = new LinkedHashMap<String, String>();
        try {
            SequenceIterator it = SeqIOTools.readFastaDNA(MiscIO.br(targetFileName));
            while (it.hasNext() && targets.size() < _MAX_NUMBER_OF_TARGETS) {
                Sequence seq = it.nextSequence();
                targets.put(seq.getName(), seq.seqString().toUpperCase());
                System.out.println("INFO: target " + seq.getName() + ", " + seq.length() + " bp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targets;
    }

    private List<String> readExportFileNames (String exportListFileName) {
        return Util.readList(exportListFileName, "\t", 1);
    }

    /**
     * An export line: machine, run, lane, tile, x, y, index, read number, sequence, quality, chr,
     * contig, position, strand (F/R), ...; the first seven name the pair. A first pass keeps the
     * reads that match a target, a second their mates.
     */
    private void scan (List<String> exportFileNames, Map<String, String> targets, String outputDirName) {
        Map<String, String> reads = new LinkedHashMap<String, String>();
        Map<String, String> mates = new HashMap<String, String>();
        String line = null;
        try {
            for (int pass = 0; pass < 2; pass++) {
                for (String exportFileName : exportFileNames) {
                    System.out.println("INFO: pass " + (pass + 1) + ", reading " + exportFileName);
                    BufferedReader br = MiscIO.br(exportFileName);
                    while ((line = br.readLine()) != null) {
                        String[] temp = line.split("\t");
                        String id = String.join(":", Arrays.copyOf(temp, 7));
                        if (pass == 0) {
                            Object[] match = matchTarget(temp[8], targets);
                            if (match != null) reads.put(id, temp[7] + "\t" + match[0] + "\t" + match[1] + "\t" + match[2] + "\t" + temp[8].length() + "\t" + match[3]);
                        } else if (reads.containsKey(id) && !reads.get(id).startsWith(temp[7] + "\t")) {
                            mates.put(id, temp.length > 13 && !temp[12].isEmpty() ? temp[10].replaceAll("chr", "").replaceAll("\\.fa$", "") + "\t" + temp[12] + "\t" + (temp[13].equals("R") ? "-" : "+") : "NM\t0\t.");
                        }
                    }
                    br.close();
                }
            }
            PrintWriter writer = new PrintWriter(new FileWriter(outputDirName + File.separator + "transposons.txt"));
            findPair(_EDGE, writer, reads, mates);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the reads within edge bp of their target's ends that have a mate.
     */
    private void findPair (int edge, PrintWriter writer, Map<String, String> reads, Map<String, String> mates) {
        int count = 0;
        for (String id : reads.keySet()) {
            String[] temp = reads.get(id).split("\t");
            int pos = Integer.parseInt(temp[2]);
            int length = Integer.parseInt(temp[4]);
            if (mates.containsKey(id) && (pos <= edge || pos + length - 1 > Integer.parseInt(temp[5]) - edge)) {
                writer.write(mates.get(id) + "\t" + temp[1] + "\t" + pos + "\t" + temp[3] + "\t" + length + "\n");
                count++;
            }
        }
        System.out.println("INFO: " + count + " pairs at the edges of the targets");
    }

    /**
     * @return {target, 1-based position, strand, target length} of the read's first exact match, or null
     */
    private Object[] matchTarget (String read, Map<String, String> targets) {
        String rc = SequenceUtils.reverseComplementSequence(read.toUpperCase());
        for (String target : targets.keySet()) {
            String seq = targets.get(target);
            int p = seq.indexOf(read.toUpperCase());
            if (p >= 0) return new Object[] {target, p + 1, "+", seq.length()};
            p = seq.indexOf(rc);
            if (p >= 0) return new Object[] {target, p + 1, "-", seq.length()};
        }
        return null;
    }
}
