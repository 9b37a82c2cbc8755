package src.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/**
 * Reads the sequences of a FASTA file.
 */
public class SeqIOTools {

	/** The sequences in file order, keyed by the first word of their header line */
	public LinkedHashMap<String, SequenceI> seqs = new LinkedHashMap<String, SequenceI>();

	public static BufferedReader getFastaReader(String fileName) throws IOException {
		return new BufferedReader(new FileReader(fileName));
	}

	/**
	 * Reads every sequence and closes the reader.
	 * 
	 * @throws NoSuchElementException when there is no sequence
	 */
	public static SeqIOTools readFastaDNA(BufferedReader br) throws IOException {
		SeqIOTools fasta = new SeqIOTools();
		String name = null;
		StringBuilder seq = new StringBuilder();
		String line = null;
		do {
			line = br.readLine();
			if (line == null || line.startsWith(">")) {
				if (name != null) {
					fasta.seqs.put(name, new CSequence(seq.toString()));
				}
				if (line != null) {
					name = line.substring(1).trim().split("\\s+")[0];
					seq = new StringBuilder();
				}
			} else {
				seq.append(line.trim());
			}
		} while (line != null);
		br.close();
		if (fasta.seqs.isEmpty()) {
			throw new NoSuchElementException();
		}
		return fasta;
	}
}
