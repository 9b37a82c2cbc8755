/*
 * Grows contigs from short sequence reads by repeated 5' extension. main reads the non-header
 * lines of a multi-FASTA file at a fixed path and passes them to microAssemble with a motif length
 * of 10. microAssemble takes each read in turn as a seed and prepends the part of another read
 * that lies before the seed's first 10 bases, then prints the contigs and reads left at the end.
 * geteSequencesFromNomatchFile instead builds a read list from a tab-separated id-to-sequence file
 * and an id list.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BreakPointAnalyzer {
    private static final String _USAGE = "-peaksFile <start span file name>";

    public static void main(String[] args) {
        new BreakPointAnalyzer();

        if (args.length == 0) {
            System.out.println(_USAGE);
        }
        String peaksFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-peaksFile")) {
                peaksFile = args[i + 1];
            }
        }

        String mfaFileName = "E:/temp/test.mfa";
        List<String> sequences = getSequencesFromMFA(mfaFileName);

        // Motif length: a contig must share its first 10 bases with another read to grow.
        int sub = 10;
        microAssemble(sequences, sub);

    }

    /**
     * Consumes sequences: each read merged into a contig is removed from the list, and failed
     * seeds are moved to its end.
     */
    private static void microAssemble(List<String> sequences, int motifLength) {
        String contig, assembledSequence;
        String motif = null;
        String sequence = null;
        int totalLength = 0;
        int maxTotalLength = -1;
        int index = 0;
        int motifIndex = 0;
        int sequenceIndex = -1;
        Iterator it = null;
        int testSize = 0;

        List<String> assembled = null;
        contig = null;
        System.out.println("Extending 5'");
        assembled = new ArrayList<String>();
        maxTotalLength = -1;
        int sequencesSize = sequences.size();
        int numberOfTests = 0;
        // Ends once as many seeds have been tried as there were sequences at the start and the
        // last seed has no extension left. Successful extensions do not count as tries.
        while (numberOfTests < sequencesSize || motifIndex != 0) {
            if (motifIndex == 0) {
                System.out.println("Failed to grow 5', select another seed");
                if (contig != null) {
                    sequences.add(sequences.size(), contig);
                }
                // The seed comes from the front of the list. The previous contig was appended to
                // the end, so seeds rotate through the list.
                contig = sequences.get(0);
                sequences.remove(0);
                numberOfTests++;
                System.out.println("\nI>>> " + contig + "\t" + numberOfTests + "\n");
            } else {
                System.out.println("Found, grow 5'");
                sequence = sequences.remove(sequenceIndex);
                // Example: a seed starting with ACGTACGTAC found at index 3 in TTTACGTACGTAC...
                // becomes TTT followed by the seed.
                contig = sequence.substring(0, motifIndex).concat(contig);
                System.out.println(contig);
                motifIndex = 0;
            }
            // A contig shorter than motifLength, such as a blank line, has no motif and is not
            // extended.
            motif = contig.substring(0, Math.min(motifLength, contig.length()));
            System.out.println(motif);
            it = sequences.iterator();
            while (it.hasNext() && motif.length() == motifLength) {
                sequence = it.next().toString();
                index = sequence.indexOf(motif);
                System.out.println(sequence + "\t" + index);
                // Only matches after index 0 extend the contig. The read with the motif furthest
                // from its start wins, and on a tie the first read scanned keeps it.
                if (index > motifIndex) {
                    motifIndex = index;
                    // indexOf returns the first equal string, so among duplicate reads the
                    // earliest copy is removed.
                    sequenceIndex = sequences.indexOf(sequence);
                }
            }

        }
        // Returns the last contig to the list so that the printout holds both contigs and unmerged
        // reads.
        if (contig != null) sequences.add(contig);
        System.out.println("Contigs:");
        it = sequences.iterator();
        while (it.hasNext()) {
            System.out.println(it.next().toString());
        }

    }

    /**
     * Each non-header line becomes its own sequence, trimmed and upper-cased, so a record spread
     * over several lines gives several entries. On IOException the lines read so far are returned.
     */
    private static List<String> getSequencesFromMFA(String mfaFileName) {
        String line = null;
        BufferedReader br = null;
        List<String> sequences = new ArrayList<String>();
        ;

        try {
            br = new BufferedReader(new FileReader(mfaFileName));
            while ((line = br.readLine()) != null) {
                if (!line.startsWith(">")) {
                    sequences.add(line.trim().toUpperCase());
                }
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sequences;
    }


    /**
     * Maps column 0 to column 1 of each tab-separated line, and a later duplicate id replaces an
     * earlier one. It then returns the upper-cased sequence of each id in the id file, in file
     * order, after printing them as numbered > records.
     */
    private static List<String> geteSequencesFromNomatchFile() {
        String line = null;
        BufferedReader br = null;
        String temp[] = null;
        String id = null;
        String noMatchFileName = "Q:/projects/STR/Cele/CE0113/maq_QC10/noMatch/noMatch";
        Map<String, String> noMatch = new HashMap<String, String>();
        List<String> sequences = new ArrayList<String>();

        try {

            br = new BufferedReader(new FileReader(noMatchFileName));
            while ((line = br.readLine()) != null) {
                temp = line.trim().split("\t");
                noMatch.put(temp[0], temp[1]);
            }
            br.close();


            String breakPointsIdsFileName = "Q:/projects/STR/Cele/CE0113/maq_QC10/analysis/chrIV_6006150_6006310.ids";
            br = new BufferedReader(new FileReader(breakPointsIdsFileName));
            while ((line = br.readLine()) != null) {
                id = line.trim();
                sequences.add(noMatch.get(id).toUpperCase());
            }
            br.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("Number of sequences: " + sequences.size());

        int c = 1;
        Iterator it = sequences.iterator();
        while (it.hasNext()) {
            System.out.println("> " + c++ + "\n" + it.next().toString());
        }
        return sequences;

    }


}
