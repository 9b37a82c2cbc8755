/*
 * Finds reads aligned within edge bp of the ends of target sequences that appear as reference
 * sequences in BAM files. For each target, it writes the alignments of the reads' mates that map
 * elsewhere to a file named after that target. init reads the targets and masks each one's middle
 * with N, then opens one writer per target. It first runs samtools view on each BAM restricted to
 * each target, collecting mapped reads that touch an unmasked base. It then reads each whole BAM
 * again and writes every mapped alignment of those read names that lies on another reference
 * sequence. The constructor must run first, because it sets the static separator and edge width.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;

import src.utils.MiscIO;
import src.utils.Util;

/**
 * Finds, in BAM files aligned to a reference that holds the targets (transposons) as sequences of
 * their own, the reads that lie on a target within edge bp of its ends, and writes their mates
 * aligned elsewhere to <out>/<target>, one "chr pos strand target pos strand length" line each
 * (the mate first, the read on the target second, then the mate's length).
 */
public class TransposonDetectorBWA {

    /**
     * At most this many target sequences are read from the FASTA file.
     */
    private static final int _MAX_NUMBER_OF_TARGETS = 10;
    private static final String _USAGE = "-bamFile <path to a bam file> " +
                                            "-list <path to a path with a list of bam files (if the bamFile is given it is the one used)> " +
                                            "-target <name of MFA file to scan> " + 
                                            "-out <outputDirName>";
    /**
     * Static, yet set by the constructor; they are null and 0 until an instance is created.
     */
    private static String _SEP;
    /**
     * The samtools path is taken from the "samtools" system property, with the path shown as the
     * default, and " view " is appended.
     */
    private static final String _SAMVIEW = System.getProperty("samtools", "/home/pubseq/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools") + " view ";
    private static int edge;

    public TransposonDetectorBWA() {
        _SEP = File.separator;
        edge = 300;
    }

    public static void main(String[] args) {
        new TransposonDetectorBWA().init(args);
        System.out.println("INFO: finished");
        System.exit(0);
    }

    private void init (String[] args) {
        String bamFileName = null;
        String listFileName = null;
        String targetFileName = null;
        String outputDirName = null;
        // Each flag takes the following argument, so a flag given last with no value throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-bamFile")) {
                bamFileName = args[i + 1];
            } else if (args[i].equals("-list")) {
                listFileName = args[i + 1];
            } else if (args[i].equals("-target")) {
                targetFileName = args[i + 1];
            } else if (args[i].equals("-out")) {
                outputDirName = args[i + 1];
            }
        }
        // && binds tighter than ||: a BAM file or a list is required, plus a target file and an
        // output directory.
        if (bamFileName == null && listFileName == null || targetFileName == null || outputDirName == null) {
            System.out.println(_USAGE);
            System.exit(0);
        }
        // A single -bamFile takes precedence over -list.
        List<String> bamFiles = bamFileName != null ? Arrays.asList(bamFileName) : Util.readList(listFileName, "\t", 1);
        Map<String, String> targets = readTargetSequences(targetFileName, edge);
        Map<String, PrintWriter> outputWriters = createOutputWriters(targets, outputDirName);
        // Detection must finish before the mate pass, which looks reads up by name in its result.
        getMatesOfMatchedReads(detectReadsInTransposons(targets, bamFiles), outputWriters, bamFiles);
        closeOutputWriters(outputWriters);
    }

    /**
     * @return target name -> its sequence with the bases farther than flank from both ends masked
     *         by N, for the first _MAX_NUMBER_OF_TARGETS sequences of the file
     */
    Map <String, String> readTargetSequences (String targetFileName, int flank) {
        Map<String, String> targets = new LinkedHashMap<String, String>();
        try {
            SequenceIterator it = SeqIOTools.readFastaDNA(MiscIO.br(targetFileName));
            while (it.hasNext() && targets.size() < _MAX_NUMBER_OF_TARGETS) {
                Sequence seq = it.nextSequence();
                char[] bases = seq.seqString().toUpperCase().toCharArray();
                // For a 1000 bp target and a flank of 300, indices 300-699 become N, so 1-based
                // positions 1-300 and 701-1000 remain. A target no longer than twice the flank is
                // left unmasked.
                for (int i = flank; i < bases.length - flank; i++) bases[i] = 'N';
                targets.put(seq.getName(), new String(bases));
                System.out.println("INFO: target " + seq.getName() + ", " + bases.length + " bp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targets;
    }

    Map <String, PrintWriter> createOutputWriters (Map <String, String> targets, String outputDirName) {
        Map<String, PrintWriter> outputWriters = new HashMap<String, PrintWriter>();
        new File(outputDirName).mkdirs();
        try {
            for (String target : targets.keySet()) {
                // One file per target, named after it and truncated if it exists. An IOException
                // stops the loop, and the map then holds only the writers made before it.
                outputWriters.put(target, new PrintWriter(new FileWriter(outputDirName + _SEP + target)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputWriters;
    }

    /**
     * @return target -> "name pos strand" of each read aligned on the target's unmasked edges
     */
    private Map <String, List> detectReadsInTransposons (Map <String,String> targets, List <String> bamFiles) {
        Map<String, List> matchedReads = new HashMap<String, List>();
        String line = null;
        for (String target : targets.keySet()) {
            String seq = targets.get(target);
            List<String> reads = new ArrayList<String>();
            for (String bamFile : bamFiles) {
                try {
                    // samtools view is given the target name as its region; only the process's
                    // standard output is read here.
                    BufferedReader br = (BufferedReader) createCommand(bamFile, target)[0];
                    while ((line = br.readLine()) != null) {
                        String[] temp = line.split("\t");
                        int pos = Integer.parseInt(temp[3]);
                        int flag = Integer.parseInt(temp[1]);
                        // SAM columns used are 1 FLAG, 3 POS (1-based) and 9 SEQ; flag bit 4 marks
                        // an unmapped read. For the 1000 bp target above, a 100 bp read at 650
                        // covers indices 649-748, which includes unmasked bases from 700, so it is
                        // kept. A read at 400 covers only N and is dropped. Math.min clamps
                        // positions that run past the target's end.
                        if ((flag & 4) == 0 && seq.substring(Math.min(pos, seq.length()) - 1, Math.min(pos - 1 + temp[9].length(), seq.length())).matches(".*[^N].*")) {
                            // Flag bit 16 marks the reverse strand.
                            reads.add(temp[0] + "\t" + pos + "\t" + ((flag & 16) == 0 ? "+" : "-"));
                        }
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("INFO: " + reads.size() + " reads at the edges of " + target);
            matchedReads.put(target, reads);
        }
        return matchedReads;
    }

    private void getMatesOfMatchedReads (Map <String, List> matchedReads, Map <String, PrintWriter> outputWriters, List <String> bamFiles) {
        // Keyed by read name only, so a name collected more than once keeps its last target and
        // position.
        Map<String, String[]> readToTarget = new HashMap<String, String[]>();
        for (String target : matchedReads.keySet()) {
            for (Object read : matchedReads.get(target)) {
                // A limit of 2 keeps "pos<TAB>strand" together as the second element.
                String[] temp = read.toString().split("\t", 2);
                readToTarget.put(temp[0], new String[] {target, temp[1]});
            }
        }
        String line = null;
        for (String bamFile : bamFiles) {
            try {
                // A null target views the whole BAM file.
                BufferedReader br = (BufferedReader) createCommand(bamFile, null)[0];
                while ((line = br.readLine()) != null) {
                    String[] temp = line.split("\t");
                    String[] target = readToTarget.get(temp[0]);
                    int flag = Integer.parseInt(temp[1]);
                    // Skips unmatched names, unmapped alignments and alignments on the matched
                    // target itself, leaving only the mates placed elsewhere.
                    if (target == null || (flag & 4) != 0 || temp[2].equals(target[0])) continue;
                    outputWriters.get(target[0]).write(temp[2].replaceAll("chr", "") + "\t" + temp[3] + "\t" + ((flag & 16) == 0 ? "+" : "-")
                            + "\t" + target[0] + "\t" + target[1] + "\t" + temp[9].length() + "\n");
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * samtools view of the bam file, of the target's sequence only unless the target is null
     */
    private Object[] createCommand (String bamFile, String target) throws IOException {
        // Runtime.exec splits the command on whitespace, so the BAM path or target name must not
        // contain spaces.
        Process p = Runtime.getRuntime().exec(_SAMVIEW + bamFile + (target == null ? "" : " " + target));
        Object ret[] = new Object[2];
        ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
        ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        return ret;
    }

    void closeOutputWriters (Map <String, PrintWriter> outputWriters) {
        // Closing flushes each target's output file.
        for (PrintWriter pw : outputWriters.values()) pw.close();
    }

}
