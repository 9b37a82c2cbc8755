/*
 * Reads each BAM file through a samtools view process, one SAM text line per record, and sorts
 * paired records into categories using the CIGAR, mapping quality, flag bits and mate chromosome.
 * init must run before run, because init fills the chromosome-to-index map that sizes the writer
 * grid. In that grid the first index is the category from _FOLDERS and the second is the
 * chromosome, with translocations and unmatched reads sharing column 0. run sends each line to one
 * writer and updates the static counters and flag sets. It then writes the insert-length histogram
 * and per-chromosome pair counts, closes the writers and prints totals.
 */
package src.tools.rearrangements;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

/**
 * Splits paired-end BAM records, read through samtools, into per-category text files and
 * also writes insert-length and per-chromosome pair-count tables.
 */
public class BAMReaderForSVAnalyzers {
    private static final String _USAGE = "java -jar -Xmx2G /projects/03/genereg/projects/SOLEXA/lib/BAMReaderForSVAnalyzers.jar -bamFile <bam file name> [-list <list of bam files>] -species <mm9,hg18> -QCcut <integer> -out <output folder> -multi <H/X - depending on format, default X>";
    private static final String _SEP = File.separator;
    /**
     * The -F 1024 filter makes samtools drop reads flagged as duplicates before this class sees
     * them. The system property "samtools" names the samtools program.
     */
    private static final String _SAMVIEW = System.getProperty("samtools", "/home/pubseq/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools") + " view -F 1024 ";
    ;
    /**
     * The order is fixed: run uses each position as a category number, 0 for translocations, 1
     * pairs, 2 and 3 single-mapped, 4 and 5 inversions, 7 unmatched reads, and writes 0 and 7 to
     * one file each. The same positions index _counters.
     */
    private static final String _FOLDERS[] = {"transl", "pairs", "singleP", "singleM", "invFF", "invRR", "wrong", "noMatch"};
    /**
     * Each set collects the distinct flag values, as strings, seen in one category and is only
     * printed at the end. TreeSet keeps them sorted as text.
     */
    private static final Set _TRANSL_FLAGS = new TreeSet();
    private static final Set _PAIRS_FLAGS = new TreeSet();
    private static final Set _SINGLEP_FLAGS = new TreeSet();
    private static final Set _SINGLEM_FLAGS = new TreeSet();
    private static final Set _INVFF_FLAGS = new TreeSet();
    private static final Set _INVRR_FLAGS = new TreeSet();
    private static final Set _WRONG_FLAGS = new TreeSet();
    private static final Set _NOMATCH_FLAGS = new TreeSet();
    private static final int _PET_LENGTH_DIST_ARRAY_SIZE = 20000;

    /**
     * Count of records written per category, parallel to _FOLDERS. The field is static, so the
     * totals add up over all BAM files of one run.
     */
    private static double[] _counters = new double[_FOLDERS.length];
    private static double _countAll = 0;
    private static double _countQC = 0;
    private static double _countMulti = 0;
    private static double _countChimera = 0;

    private List<String> _bamFileNames = new ArrayList<String>();
    private String _species = null;
    private int _QCcut = 7;
    private String _multi = "X";
    private String _outDirName = null;

    /**
     * Maps a chromosome name to a dense index from 0, which selects the writer column and the
     * petCount slot. Read names are looked up after their chr prefix is removed, so records whose
     * stripped name is not a key are dropped.
     */
    private Map<String, Integer> _chrToIndex = new HashMap<String, Integer>();
    /**
     * Insert lengths are clamped to 0..10000, so the histogram has 10001 bins and the last bin
     * also holds every longer insert.
     */
    private int _maxPETLength = 10000;
    private int _PETLengthDist[] = new int[_maxPETLength + 1];

    /**
     * When true, every category goes to one file in column 0. It is never set to true here, so
     * only transl and noMatch use single files.
     */
    private boolean _singleFile = false;

    public static void main(String args[]) {
        String svnid = "$Id: MaqReaderForSVAnalyzers.java 54284 2010-01-21 01:22:05Z devuser $";
        System.out.println(svnid);

        BAMReaderForSVAnalyzers reader = new BAMReaderForSVAnalyzers();
        reader.init(args);
        reader.run();
        System.exit(0);
    }

    /**
     * Options may appear in any order, and each takes the next argument as its value.
     */
    private void init(String[] args) {
        // Fewer than six arguments, that is fewer than three option-value pairs, print the usage
        // and exit with status 0.
        if (args.length == 0 || args.length < 6 || args[1].equals("-h")) {
            System.out.println(_USAGE);
            System.exit(0);
        }

        String bamFileName = null;
        String bamFileNames = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-bamFile")) {
                bamFileName = args[i + 1];
            } else if (args[i].equals("-species")) {
                _species = args[i + 1];
                System.out.println(_species);
            } else if (args[i].equals("-out")) {
                _outDirName = args[i + 1];
                System.out.println(_outDirName);
            } else if (args[i].equals("-list")) {
                bamFileNames = args[i + 1];
            } else if (args[i].equals("-multi")) {
                _multi = args[i + 1];
            } else if (args[i].equals("-QCcut")) {
                // A non-integer value throws NumberFormatException. Reads whose mapping quality is
                // below this value are skipped and counted in _countQC.
                _QCcut = Integer.parseInt(args[i + 1]);
            }

        }

        // Indices follow the key order of the returned map, numbered 0, 1, 2 and so on. With three
        // keys the indices are 0 to 2, and the writer grid has three columns.
        Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
        Iterator it = chrToLengthMap.keySet().iterator();
        int index = 0;
        while (it.hasNext()) {
            _chrToIndex.put(it.next().toString(), index++);
        }
        System.out.println("Read chr names/length " + _chrToIndex.size());

        // Only one source is used: a single -bamFile, or a -list file with one BAM path per line,
        // each trimmed.
        if (bamFileName == null && bamFileNames == null) {
            System.out.println("BAM files are not defined");
            System.exit(0);
        } else if (bamFileName != null && bamFileNames == null) {
            _bamFileNames.add(bamFileName);
        } else if (bamFileName == null && bamFileNames != null && (new File(bamFileNames)).canRead()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(bamFileNames));
                while ((bamFileName = br.readLine()) != null) {
                    _bamFileNames.add(bamFileName.trim());
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (_species == null) {
            System.out.println("Species are not defined (mm9, hg18,...");
            System.exit(0);
        }
        if (_outDirName == null) {
            System.out.println("Output dir is not defined");
            System.exit(0);
        }
        System.out.println("QC cut: " + _QCcut);
    }

    /**
     * Every output file is opened before any input is read and closed only after all BAM files are
     * parsed. An IOException anywhere ends the program with status -1.
     */
    private void run() {
        System.out.println("In the run");

        String s = null;
        String temp[] = null;
        int flag = 0;
        int caseIndex = 0;
        int PETLengthDist[] = new int[_PET_LENGTH_DIST_ARRAY_SIZE];

        Object std[] = null;
        ;
        int chrIndex = 0;
        int chrIndex1 = 0;
        String chr = null;
        String chr1 = null;
        String strand = null;
        String strand1 = null;

        int flagBits[] = null;
        char flagBitsC[] = null;
        int flagBitsLength = 0;
        int indexBit = 0;

        try {
            File f = new File(_outDirName);
            if (!f.exists()) {
                f.mkdirs();
            }
            PrintWriter pw[][] = null;
            // Rows are categories and columns are chromosome indices. Cells that stay null, the
            // columns other than 0 in rows 0 and 7, are never written and are skipped when
            // closing.
            pw = new PrintWriter[_FOLDERS.length][_chrToIndex.size()];
            for (int i = 0; i < _FOLDERS.length; i++) {
                String folderDirName = _outDirName.concat(_SEP).concat(_FOLDERS[i]);
                f = new File(folderDirName);
                if (!f.exists()) {
                    f.mkdirs();
                }

                // Row 0 writes out/transl/transl and row 7 writes out/noMatch/noMatch. Other rows
                // get one file per chromosome named by its key, such as out/pairs/1 for key 1.
                if (_singleFile || i == 0 || i == 7) {
                    pw[i][0] = new PrintWriter(new BufferedOutputStream(new FileOutputStream(folderDirName.concat(_SEP).concat(_FOLDERS[i]))));
                } else {
                    Iterator it = _chrToIndex.keySet().iterator();
                    while (it.hasNext()) {
                        chr = it.next().toString();
                        chrIndex = _chrToIndex.get(chr);
                        pw[i][chrIndex] = new PrintWriter(new BufferedOutputStream(new FileOutputStream(folderDirName.concat(_SEP).concat(chr))));

                    }
                }
            }

            // Number of records written to pairs, per chromosome.
            int petCount[] = new int[_chrToIndex.size()];

            System.out.println("Start analysis...");

            StringBuffer out = null;
            int PETLength = 0;

            String bamFileName = null;
            Iterator it = _bamFileNames.iterator();
            while (it.hasNext()) {
                bamFileName = it.next().toString();
                System.out.println("\nParsing " + bamFileName);
                // One samtools view process is started per BAM file, and its stdout is read line
                // by line below.
                std = createCommand(_SAMVIEW, bamFileName);
                while ((s = ((BufferedReader) std[0]).readLine()) != null) {
                    caseIndex = -1;
                    chrIndex = -1;
                    out = new StringBuffer();
                    _countAll++;
                    if (_countAll % 1000000 == 0) {
                        System.out.print(".");
                    }

                    // SAM columns used: 0 read name, 1 flag, 2 reference, 3 position, 4 mapping
                    // quality, 5 CIGAR, 6 mate reference, 7 mate position, 8 template length, 9
                    // sequence.
                    temp = s.split("\t");
                    // A CIGAR of * means no alignment. Such records go to noMatch as flag and
                    // sequence before the quality check, so their mapping quality never matters.
                    if (temp[5].equals("*")) {
                        _NOMATCH_FLAGS.add(temp[1]);

                        out.append(temp[1]).append("\t").append(temp[9]).append("\n");// nmatch
                        caseIndex = 7;
                        chrIndex = 0;
                        pw[caseIndex][chrIndex].write(out.toString());
                        _counters[caseIndex]++;
                        continue;
                    }
                    // With the default cut of 7, a mapping quality of 6 is skipped and 7 is kept.
                    if (Integer.parseInt(temp[4]) < _QCcut) {
                        _countQC++;
                        continue;
                    }

                    flag = Integer.parseInt(temp[1]);
                    // SAM flag bits, least significant bit first
                    flagBitsC = Integer.toBinaryString(flag).toCharArray();
                    // Holds flag bits 0 to 11, all the SAM flag bits. For example, flag 99 is
                    // binary 1100011, which sets slots 0, 1, 5 and 6.
                    flagBits = new int[12];
                    flagBitsLength = flagBitsC.length;
                    indexBit = 0;
                    // b runs from the last character, which is bit 0, to the first. For 99,
                    // "1100011", character 6 fills slot 0 and character 0 fills slot 6.
                    for (int b = flagBitsLength; b > 0; b--) {
                        flagBits[indexBit++] = Integer.parseInt(String.valueOf(flagBitsC[b - 1]));
                    }
                    // Keeps only records flagged paired (0x1) and not flagged as failing QC
                    // (0x200) or duplicate (0x400). Others are dropped without being counted.
                    if (flagBits[0] == 1 && flagBits[9] != 1 && flagBits[10] != 1) {
                        // Turns names such as chr1 into 1 so they match the keys of _chrToIndex.
                        chr = temp[2].replaceAll("chr", "").replaceAll("Chr", "").replaceAll("CHR", "");
                        if (_chrToIndex.get(chr) == null) {
                            continue;
                        }
                        chrIndex = _chrToIndex.get(chr);
                        // Slot 2 is this read unmapped, 3 mate unmapped, 4 this read reversed and
                        // 5 mate reversed. singleP takes pairs with one end unmapped whose mapped
                        // end is forward, writing read name, position and read length.
                        if (flagBits[3] == 1 && flagBits[4] == 0 || flagBits[2] == 1 && flagBits[5] == 0) {
                            out.append(temp[0]).append("\t").append(temp[3]).append("\t").append(temp[9].length());
                            caseIndex = 2;
                            _SINGLEP_FLAGS.add(String.valueOf(flag));

                        } else if (flagBits[3] == 1 && flagBits[4] == 1 || flagBits[2] == 1 && flagBits[5] == 1) {
                            out.append(temp[0]).append("\t").append(temp[3]).append("\t").append(temp[9].length());
                            caseIndex = 3;
                            _SINGLEM_FLAGS.add(String.valueOf(flag));

                        } else if (temp[6].equals("*") || temp[6].equals("=") || temp[2].equals(temp[6])) {
                            // FF and RR also need slot 6, first in pair, so each same-strand pair
                            // is written once, as position, template length and read length.
                            if (flagBits[4] == 0 && flagBits[5] == 0 && flagBits[6] == 1) {
                                out.append(temp[3]).append("\t").append(temp[8]).append("\t").append(temp[9].length());
                                caseIndex = 4;
                                _INVFF_FLAGS.add(String.valueOf(flag));

                            } else if (flagBits[4] == 1 && flagBits[5] == 1 && flagBits[6] == 1) {
                                out.append(temp[3]).append("\t").append(temp[8]).append("\t").append(temp[9].length());
                                caseIndex = 5;
                                _INVRR_FLAGS.add(String.valueOf(flag));

                            } else if (flagBits[4] != flagBits[5]) {
                                // One read of the pair is reversed. The second reads of FF and RR
                                // pairs take no branch and are skipped below.
                                out.append(temp[3]).append("\t").append(temp[8]).append("\t").append(temp[9].length());
                                caseIndex = 1;
                                // Negative lengths, which the rightmost mate of a pair carries,
                                // land in bin 0, and lengths above 10000 land in bin 10000. For
                                // example, -250 gives 0 and 15000 gives 10000.
                                PETLength = Math.min(_maxPETLength, Math.max(0, Integer.parseInt(temp[8])));
                                _PETLengthDist[PETLength]++;
                                // Counts records, not pairs: when both mates pass the filters, a
                                // pair adds 2.
                                petCount[chrIndex]++;
                                _PAIRS_FLAGS.add(String.valueOf(flag));

                            }

                        } else {
                            // Mate on another chromosome, so the record is a translocation
                            // candidate.
                            chr1 = temp[6].replaceAll("chr", "").replaceAll("Chr", "");
                            if (_chrToIndex.get(chr1) == null) {
                                continue;
                            }
                            chrIndex1 = _chrToIndex.get(chr1);
                            strand = flagBits[4] == 0 ? "+" : "-";
                            strand1 = flagBits[5] == 0 ? "+" : "-";

                            // Writes the end on the lower-index chromosome first. With the read on
                            // index 3 and its mate on index 1, the mate's chromosome, position and
                            // strand lead the line.
                            if (chrIndex < chrIndex1) {
                                out.append(chr).append("\t").append(temp[3]).append("\t").append(strand).append("\t");
                                out.append(chr1).append("\t").append(temp[7]).append("\t").append(strand1);

                            } else {
                                out.append(chr1).append("\t").append(temp[7]).append("\t").append(strand1).append("\t");
                                out.append(chr).append("\t").append(temp[3]).append("\t").append(strand);

                            }
                            out.append("\t").append(temp[9].length());
                            caseIndex = 0;
                            // All translocations share the single file at column 0.
                            chrIndex = 0;
                            chrIndex1 = 0;
                            _TRANSL_FLAGS.add(String.valueOf(flag));

                        }
                        out.append("\n");
                        // Reached by same-chromosome records that match no case, such as the
                        // second read of an FF or RR pair. The built line is discarded.
                        if (caseIndex == -1) {
                            continue;
                        }

                        pw[caseIndex][chrIndex].write(out.toString());
                        _counters[caseIndex]++;
                    }
                }
            }

            // Writes 10001 lines, one per length from 0 to 10000, each with the length and its
            // count.
            PrintWriter pwPETLength = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat("PETLength.dist")));
            for (int l = 0; l <= _maxPETLength; l++) {
                pwPETLength.write(l + "\t" + _PETLengthDist[l] + "\n");
            }
            pwPETLength.close();

            // Writes one line per chromosome key with its pairs record count.
            PrintWriter pwPETCounts = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat("PETCounts")));
            Iterator it1 = _chrToIndex.keySet().iterator();
            while (it1.hasNext()) {
                chr = it1.next().toString();
                chrIndex = _chrToIndex.get(chr);
                pwPETCounts.write(chr + "\t" + petCount[chrIndex] + "\n");
            }
            pwPETCounts.close();

            // std holds the readers of the last BAM file's process. Its stderr goes to this
            // program's own stderr, so this loop reads nothing.
            while ((s = ((BufferedReader) std[1]).readLine()) != null) {
                System.out.println("Error: " + s);
            }

            ((BufferedReader) std[0]).close();
            ((BufferedReader) std[1]).close();

            // Closing flushes the buffered writers; without it, the category files can end short.
            for (int i = 0; i < _FOLDERS.length; i++) {
                for (int j = 0; j < pw[i].length; j++) {
                    if (pw[i][j] != null) {
                        pw[i][j].close();
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Exception happened - here's what I know: ");
            e.printStackTrace();
            System.exit(-1);
        }

        // Printed after the try block, so it is only reached when no IOException occurred.
        System.out.println("\nFinal statistics:");
        for (int i = 0; i < _FOLDERS.length; i++) {
            System.out.println(_FOLDERS[i] + "\t" + _counters[i]);
        }
        System.out.println("Reads not passed QC=" + _QCcut + " : " + _countQC);
        System.out.println("Multi mapped reads:" + _countMulti);
        System.out.println("Chimeric reads:" + _countChimera);

        printFlags("single +", _NOMATCH_FLAGS);
        printFlags("single +", _SINGLEP_FLAGS);
        printFlags("single -", _SINGLEM_FLAGS);
        printFlags("translocations", _TRANSL_FLAGS);
        printFlags("inversions FF", _INVFF_FLAGS);
        printFlags("inversions RR", _INVRR_FLAGS);
        printFlags("pairs", _PAIRS_FLAGS);

    }

    /**
     * Prints the set's values on one line. Because they are strings they sort as text, so 147
     * comes before 99.
     */
    private void printFlags(String name, Set flags) {
        System.out.print(name + " : ");
        Iterator it = flags.iterator();
        while (it.hasNext()) {
            System.out.print(it.next().toString() + " ");
        }
        System.out.print("\n");
    }

    /**
     * Returns {stdout reader, stderr reader} of the samtools process. The file name must not
     * contain whitespace, because the command is split on it. The process writes its stderr
     * straight to this program's stderr, so that many warnings cannot fill the pipe and stall
     * it, and the stderr reader is then empty.
     */
    private Object[] createCommand(String samView, String bamFileToAnalyze) throws IOException {
        String command = samView.concat(bamFileToAnalyze);
        Process p = new ProcessBuilder(command.split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Object ret[] = new Object[2];
        ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
        ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        return ret;
    }
}
