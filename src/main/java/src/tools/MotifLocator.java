/*
 * Finds every exact occurrence of one or more DNA motifs in a genome and writes the hits into one
 * file per motif. execute uppercases the comma-separated motifs, derives their reverse
 * complements, opens one writer per motif, and then reads the genome. It reads either
 * per-chromosome FASTA files under the species folder or one multi-FASTA given with -genomeMFA.
 * Both readers pass each chromosome sequence to printLocations, which uses the same writers and
 * motif arrays for all chromosomes.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;

import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.SequenceUtils;

/**
 * Locates sequence motifs in a genome MFA file
 */
public class MotifLocator {
	
	private static final String _USAGE = "Usage: ... MotifLocator.jar "
		+ "-motif <Input Motif1,Input Motif2,.. comma separated>  -spec <species hg18...> [-genomeMFA genomeFileName] -o outputDirName -RC <search reverse complement as well, default DON'T search>";
		
	/**
	 * Static, yet assigned from File.separator in every constructor call.
	 */
	private static String _SEP;
	private String _motifsString;
	private String[] _motifs;
	private String[] _motifsRC;
	private String _outputDirName;
	private String _species;
	private String _genomeMFAFileName;
	/**
	 * Set only when -RC appears; the flag takes no value.
	 */
	private boolean _RC;
	
	public MotifLocator(String[] args) {
		_SEP = File.separator;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-motif")) {
				_motifsString = args[i+1];
			} else if (args[i].equals("-spec")) {
				_species = args[i+1];
			} else if (args[i].equals("-genomeMFA")) {
				_genomeMFAFileName = args[i+1];
			} else if (args[i].equals("-o")) {
				_outputDirName = args[i+1];
			} else if (args[i].equals("-RC")) {
				_RC = true;
			}
		}
	}

	public static void main(String[] args) {
		MotifLocator ml = new MotifLocator(args);
		System.exit(ml.execute());
	}
	
	/**
	 * Writes <outputDir>/<motif>.txt for each motif, one "chr<chr> start end strand" line (1-based,
	 * inclusive) per occurrence; strand "-" marks the reverse complement (searched with -RC unless it
	 * is the motif itself). Without -genomeMFA the genome is <species>/chr<chr>.fa, one file per
	 * chromosome of the species.
	 */
	public int execute() {
		if (_motifsString == null || _species == null || _outputDirName == null) {
			System.out.println(_USAGE);
			return -1;
		}
		// Motifs are uppercased here and sequences in printLocations, so matching ignores case,
		// including lowercase soft-masked bases.
		_motifs = _motifsString.toUpperCase().split(",");
		_motifsRC = new String[_motifs.length];
		for (int m = 0; m < _motifs.length; m++) {
			_motifsRC[m] = SequenceUtils.reverseComplementSequence(_motifs[m]);
		}
		new File(_outputDirName).mkdirs();
		printInfo();
		if (_genomeMFAFileName == null) {
			printMotfsLocations();
		} else {
			printMotfsLocations2();
		}
		System.out.println("INFO: finished");
		return 0;
	}
	
	private void printMotfsLocations() {
		try {
			PrintWriter[] pw = openWriters();
			// The chromosome list comes from GenomicParameters for the given species, and each
			// entry maps to one FASTA file.
			for (String chr : GenomicParameters.getChrs(_species)) {
				String fileName = _species + _SEP + "chr" + chr + ".fa";
				System.out.println("INFO: reading " + fileName);
				// a chromosome that can't be read is left out, the others are written
				try {
					printLocations(chr, SeqIOTools.readFastaDNA(MiscIO.br(fileName)).nextSequence().seqString(), pw);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Writers stay open across all chromosomes, so each motif file collects hits for the
			// whole genome.
			for (PrintWriter w : pw) w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void printMotfsLocations2() {
		try {
			PrintWriter[] pw = openWriters();
			SequenceIterator it = SeqIOTools.readFastaDNA(MiscIO.br(_genomeMFAFileName));
			while (it.hasNext()) {
				Sequence seq = it.nextSequence();
				System.out.println("INFO: searching " + seq.getName());
				// Every "chr" is removed from the record name and one is added back on output, so
				// "chr7" and "7" both become "chr7".
				printLocations(seq.getName().replaceAll("chr", ""), seq.seqString(), pw);
			}
			for (PrintWriter w : pw) w.close();
		} catch (IOException | BioException e) {
			e.printStackTrace();
		}
	}

	private PrintWriter[] openWriters() throws IOException {
		PrintWriter[] pw = new PrintWriter[_motifs.length];
		for (int m = 0; m < _motifs.length; m++) {
			pw[m] = new PrintWriter(new FileWriter(_outputDirName + _SEP + _motifs[m] + ".txt"));
		}
		return pw;
	}

	private void printLocations(String chr, String seq, PrintWriter[] pw) {
		seq = seq.toUpperCase();
		for (int m = 0; m < _motifs.length; m++) {
			// A motif equal to its own reverse complement, such as GATC, is searched once so that
			// each site is not written twice. Otherwise, with -RC, a second pass uses the reverse
			// complement and marks its hits "-".
			for (int s = 0; s < (_RC && !_motifsRC[m].equals(_motifs[m]) ? 2 : 1); s++) {
				String motif = s == 0 ? _motifs[m] : _motifsRC[m];
				// Searching again from p + 1 reports overlapping hits: "AA" in "AAA" gives 1 to 2
				// and 2 to 3.
				for (int p = seq.indexOf(motif); p >= 0; p = seq.indexOf(motif, p + 1)) {
					pw[m].write("chr" + chr + "\t" + (p + 1) + "\t" + (p + motif.length()) + "\t" + (s == 0 ? "+" : "-") + "\n");
				}
			}
		}
	}

	private void printInfo() {
		System.out.println("INFO: motifs " + _motifsString + ", species " + _species + ", genome "
				+ (_genomeMFAFileName == null ? _species + _SEP + "chr*.fa" : _genomeMFAFileName)
				+ ", output " + _outputDirName + ", reverse complement " + _RC);
	}	
}
