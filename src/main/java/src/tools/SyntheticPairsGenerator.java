/*
 * Simulates a paired-end sequencing run from a FASTA genome. main fills the fields through init,
 * then execute calls generateFastq, which reads every sequence, slides a fixed-length fragment
 * along each selected one and writes the fragment's two end reads. Mate 1 goes to PE_1.fastq, mate
 * 2 to PE_2.fastq, and both ends with the fragment's GC ratio go to PE_R.mfa in the output
 * directory. Read length and fragment length default to 75 and 200.
 */
package src.tools;

import static src.utils.MiscIO.pw;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public class SyntheticPairsGenerator {

	private final static String _USAGE = "Usage: java ... SynteticPairsGenerator.jar " +
										"-genomeMFA <genomeFileName, full path> " +
										"-out <outputDirName, full path> [-read <read length, integer, 75 default>] " +				
										"[-fragment <fragment length, integer, 200 default>] [-chr <chr: 1,2,...,X,Y>]";
	private final static String _SEP = File.separator;
	private final static int _BUFFER_SIZE = 1024 * 32;

	private String _outputDirName;
	private String _genomeMFAFileName;
	private String _chr;
	private int _readLength;
	private int _fragmentLength;
	private String _quality;
	
	public SyntheticPairsGenerator() {
	}
	
	public static void main( String[ ] args ) {
		SyntheticPairsGenerator app = new SyntheticPairsGenerator();
		app.init(args);
		app.execute();
	}
	private void init(String[] args) {
		
		if (args.length < 4) {
			System.err.println("Wrong number or parameters: " + args.length + "\n" + _USAGE);
			return;
		} 
		
		String arg;
		// Arguments are read as flag/value pairs, so each flag must be followed by its value.
		for (int i = 0; i < args.length; i += 2 ) {
			arg = args[i + 1];
			if(args[i].equalsIgnoreCase("-out")) {
				_outputDirName = arg;
			} else if(args[i].equalsIgnoreCase("-genomeMFA")) {
				_genomeMFAFileName = arg;
			} else if(args[i].equalsIgnoreCase("-read")) {
				_readLength = Integer.parseInt(arg);
			} else if(args[i].equalsIgnoreCase("-fragment")) {
				_fragmentLength = Integer.parseInt(arg);
			} else if(args[i].equalsIgnoreCase("-chr")) {
				_chr = arg;
			} else {
				System.err.println("Wrong parameter: " + args[i] + "\n" + _USAGE);
				return;
			}
		}
		
		if ( _outputDirName == null || _genomeMFAFileName == null) {
			System.err.println("Usage (_outputDirName, _genomeMFAFileName are mandatory): " + _USAGE);
			return;
		}
		// Int fields start at 0, so zero means the flag was not given; an explicit 0 is also
		// replaced by the default.
		if ( _readLength == 0) {
			_readLength = 75;
		}
		if ( _fragmentLength == 0) {
			_fragmentLength = 200;
		}
	}

	public int execute() {
		generateFastq();
		return 0;
	}
	
	//TODO Move it into separate class
	/**
	 * Create two Fastq files PE_1.fastq and PE_2.fastq, representing a paired end experiment in a given genome.
	 *  
	 */
	private void generateFastq() {
		LinkedHashMap<String, SequenceI> seqs = null;
		
		try {
			seqs = SeqIOTools.readFastaDNA(SeqIOTools.getFastaReader(_genomeMFAFileName)).seqs;
		} catch (NoSuchElementException e) {
			System.out.println("No sequence available in " + _genomeMFAFileName);
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Genome MFA file is not found: " + _genomeMFAFileName);
			e.printStackTrace();
		}

		try {
		PrintWriter pw0 = pw(_outputDirName + _SEP + "PE_1.fastq", _BUFFER_SIZE);
		PrintWriter pw1 = pw(_outputDirName + _SEP + "PE_2.fastq", _BUFFER_SIZE);
		PrintWriter pwR = pw(_outputDirName + _SEP + "PE_R.mfa", _BUFFER_SIZE);
		// Every base gets the same quality character, one per base of the read length.
		String quality = "";
		for (int i = 0; i < _readLength; i++) {
			quality += "F";
		}		
		CSequence oneSeq = null;
		char[] oneSeqChar = null;
		// Pfragments is created once and passed to every checkR call, so it accumulates across all
		// sequences.
		LinkedHashMap<String, Integer> Pfragments = new LinkedHashMap<String, Integer>();
		for (Iterator<String> it = seqs.keySet().iterator(); it.hasNext();) {
			String seqKey =  it.next();

			oneSeq = new CSequence(seqs.get(seqKey).getSequence());
			oneSeqChar = oneSeq.getSeqChar();
			int sLength = oneSeqChar.length;
			
			// With no -chr every sequence is used; otherwise only the one named "chr" plus the
			// value, ignoring case, so -chr X selects chrX.
			if (_chr == null || seqKey.equalsIgnoreCase("chr" + _chr)) {
				// Fragments start every 160 bases, and the bound keeps the whole fragment inside
				// the sequence: with length 1000 and fragment 200, starts are 0, 160, ..., 800,
				// and 960 is not tried.
				for (int i = 0; i < sLength - _fragmentLength + 1; i += 8*20) {
					
					char[] readF = CSequence.getReadSeq(i, _readLength, oneSeqChar);
        			// The mate read is the last read-length bases of the fragment: with read 75
        			// and fragment 200 at i = 0, mate 1 covers 0..74 and mate 2 covers 125..199.
        			char[] readR = CSequence.getReadSeq(i + _fragmentLength - _readLength, _readLength, oneSeqChar);
        			// The return value of revComp is not used, so any change to readR happens in
        			// the array itself.
        			CSequence.revComp(readR);

        			// Only pairs for which checkR returns true are written to any of the three
        			// files.
        			if (CSequence.checkR(readF, readR, _fragmentLength, Pfragments)) {
        				
        				// Print in Fastq format
        				pw0.println("@" + seqKey + "." + i + "." + _fragmentLength + "/1");
        				pw0.println(new String(readF, 0, _readLength));
        				pw0.println("+");
        				pw0.println(quality);
        				
        				pw1.println("@" + seqKey + "." + (i + _fragmentLength - _readLength) + "." + _fragmentLength + "/2");
        				pw1.println(new String(readR, 0, _readLength));
        				pw1.println("+");
        				pw1.println(quality);
        				
        				// Print mfa
        				double GCRatio = (double) CSequence.GCNum(oneSeqChar, i, i + _fragmentLength) / _fragmentLength;
        				pwR.println(">" + seqKey + "." + i + "." + _fragmentLength + " GC = " + GCRatio);
        				// Both ends are taken straight from the sequence, so the mate written here
        				// has not been through revComp.
        				pwR.println(new String(oneSeqChar, i, _readLength));
        				pwR.println(">" + seqKey + "." + (i + _fragmentLength - _readLength) + "." + _fragmentLength + " GC = " + GCRatio);
        				pwR.println(new String(oneSeqChar, i + _fragmentLength - _readLength, _readLength));
        			}
        			
        			// With a step of 160, progress prints only at multiples of 800.
        			if (i%100 == 0 && i > 0) {
        				System.out.println(seqKey + "\t" + i);
        			}
				}

				System.out.println(seqKey + " is done");						
			}
		}

		pw0.flush();
		pw0.close();
		pw1.flush();
		pw1.close();
		pwR.flush();
		pwR.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


}
