package src.tools;

import static src.utils.MiscIO.br;

import java.util.NoSuchElementException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * For each local sequence file, prints where each of the five probe strings occurs in it.
 */
public class SeqCheckHPV {

	private final static String _USAGE = "-seqFileName <name of the seq file [could gzipped]> [-bStart <int> -bEnd <int>] " +
										 "[-reportFileName <full name of the report file>]";
	private final static String _HPV_MFA_FILE_NAME = "/projects/03/genereg/projects/SOLEXA/HPV/downloadEMBL/HPV.mfa";
	private final static String _EMBL = System.getProperty("seqcheckhpv.dir", "/projects/03/genereg/projects/SOLEXA/HPV/downloadEMBL/");
	private static String _seqFileName;
	private static String[] HPVNames = {"AF115666.embl.gz", "AY686584.embl.gz", "M12732.embl.gz"};
	
	/**
	 * Constructor.
	 * 
	 * @param args
	 */
	public SeqCheckHPV(String[] args) {
		
		String seq = "";
		
		/* Switch to use local files */
		boolean isLocal = true;
		boolean isGB = false;		
		
		String[] HPVSubsequenceNames = {"gene E6 of HPV18", "gene E7 of HPV16", "gene E6 of HPV16", "gene E7 of HPV18", "gene E6* of HPV16"};
		String[] substrings = {"TGTGAGCAAACAGATTTAC", "CATGGACCTGTTACAGCGGTATAAAC", "TGAGCAATTAACAGATTTGTTG", 
							   "CATGGATTATAATGGAGAACACGTTG", "TTTAACCTCTTTCCCTTCTCG"};
		String[] primerNames = {"F426", "R364", "F297", "R1583", "R738"};
		for (int i = 0; i < HPVNames.length; i++) {
			if (isLocal) {
				// biojava gives the sequence in lower case, the probes are upper case
				seq = ((isGB) ? readGenBankSeq(_EMBL + HPVNames[i]) : readEMBLSeq(_EMBL + HPVNames[i])).toUpperCase();
			}
			// Every probe is searched in the sequence just read.
			for (int j = 0; j < substrings.length; j++) {
				int sIdx = seq.indexOf(substrings[j]);
				// A probe that the file lacks prints no line for it.
				if (sIdx < 0) continue;
				// The printed slice is as long as the primer name, not the probe. The columns are
				// the slice, the 0-based index, the 1-based position and the subsequence name.
				System.out.println(seq.substring(sIdx, sIdx + primerNames[j].length()) + "\t" + sIdx + "\t" +
											(sIdx + 1) + "\t" + HPVSubsequenceNames[j]);
			}
		}
	}

	public static void main(String[] args) {
		SeqCheckHPV app = new SeqCheckHPV(args);
	}
	
	/**
	 * Concatenates every record in the EMBL file into one string. On NoSuchElementException or
	 * BioException it prints a message and returns whatever was read before the failure, possibly
	 * "".
	 */
	public String readEMBLSeq(String fileName) {
		String seq = "";
	
	    // read a file full of EMBL sequences
	    SequenceIterator sequences;
		try {
			sequences = SeqIOTools.readEmbl(br(fileName));
		    // loop over each sequence
		    while (sequences.hasNext()) {
		      Sequence seqObj = sequences.nextSequence();
		      seq += seqObj.seqString();
			}
		} catch (NoSuchElementException e) {
			System.err.println("No sequence available in " + fileName);
		} catch (BioException e) {
			System.err.println("Bio Error when reading " + fileName);
		}
	    return seq;
	}
	
	/**
	 * Same as readEMBLSeq but parses GenBank and also prints the stack trace on BioException.
	 */
	public String readGenBankSeq(String fileName) {
		String seq = "";
	
	    try {
			SequenceIterator sequences = SeqIOTools.readGenbank(br(fileName));
		    // loop over each sequence
		    while (sequences.hasNext()) {
		      Sequence seqObj = sequences.nextSequence();
		      seq += seqObj.seqString();
			}
		} catch (NoSuchElementException e) {
			System.err.println("No sequence available in " + fileName);
		} catch (BioException e) {
			System.err.println("Bio Error when reading " + fileName);
			e.printStackTrace();
		}
	    return seq;
	}
}
