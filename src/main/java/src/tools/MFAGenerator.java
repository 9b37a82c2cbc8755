/*
 * Writes one FASTA record per input region into a single output file, with each record cut from a
 * genome FASTA. The constructor only records the options. execute checks the genome and output
 * names, loads the regions grouped by chromosome through Util.readChrStartEndFile, and hands each
 * chromosome's uppercased sequence to printMFA. If a ".fai" index sits beside the genome, each
 * chromosome is fetched by name; otherwise the FASTA is streamed once in file order and matched
 * against the region map.
 */
package src.tools;

import htsjdk.samtools.reference.FastaSequenceFile;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.SequenceUtils;
import src.utils.Util;

/**
 * Generates MFA file for selected locations  
 */
public class MFAGenerator {
	
	private static final String _USAGE = "Usage: ... MFAGenerator.jar -i <inputFileName> "
		+ " [-chrFile <ChromSizeFileName> "
		+ " -spec <species hg19,hg18...> [-genomeDir genomeDirName -genomeMFA genomeMFAFileName] -o outputFileName -chr <chr> -id ]"
		+ " [-B (then input assumed to be a BED file) -S <N> (than Nth column in the input file is assumed to be a strand +/- or (1)/(-1)";
	private static final String _SEP = File.separator;
	private String _inputFileName = null; 

	private String _outputFileName = null;
	private String _genome = null; 
	private boolean _bedFile = false;
	/**
	 * Column number given with -S, where 0 means every region is written forward. Column N is read
	 * from the region's misc fields at index N-4, so -S 6 reads getMisc()[2].
	 */
	private int _strand = 0; // if bigger than 3 assume BED with strand

	public MFAGenerator(String[] args) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-i")) {
				_inputFileName = args[i+1];
				// An input name ending in "bed", in any letter case, turns on the BED start
				// adjustment in printMFA.
				if (_inputFileName != null && _inputFileName.toLowerCase().endsWith("bed")) _bedFile=true;
			} else if (args[i].equals("-o")) {
				_outputFileName = args[i+1];
			} else if (args[i].equals("-genome")) {
				_genome = args[i+1];
			} else if (args[i].equals("-S")) {
				_strand = Integer.valueOf(args[i+1]);
			}
		}
	}

	public static void main(String[] args) {
		String _svnid = "$Id: MFAGenerator.java 125718 2016-12-06 04:23:24Z jdoe $";
		System.out.println(_svnid);
		MFAGenerator g = new MFAGenerator(args);
		g.execute();
	}
	
	public int execute() {
		if (_genome == null)  {
			System.out.println(_USAGE);
			System.out.println("ERROR: genome MFA file name is null. Exiting...");
			System.exit(-1); 
		} else if (!new File(_genome).exists()) {
			System.out.println(_USAGE);
			System.out.println("ERROR: file " + _genome + " does not exist. Exiting...");
			System.exit(-1); 
		} else {
			System.out.println("INFO: Reading sequence from " + _genome);
		}
		if (_outputFileName == null)  {
			System.out.println(_USAGE);
			System.out.println("ERROR: output file name is null. Exiting...");
			System.exit(-1); 
		}
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(_outputFileName));

			Map<String,GenomicLocation[]> regionsToChrMap = Util.readChrStartEndFile(_inputFileName);
			String chr = null;
			ReferenceSequenceFile rsf = null;
			ReferenceSequence rs = null;
			GenomicLocation[] regions = null;
			if  (new File (_genome.concat(".fai")).exists()) {
				rsf = new IndexedFastaSequenceFile(new File(_genome));
				Iterator<String> it = regionsToChrMap.keySet().iterator();
				while (it.hasNext()) {
					chr = it.next();
					rs = rsf.getSequence(chr);
					regions = regionsToChrMap.get(chr);
					printMFA(regions, new String(rs.getBases()).toUpperCase(), pw);
				}
			} else {
				// Sequence names are cut at the first whitespace so they can match the chromosome
				// keys of the region map.
				rsf = new FastaSequenceFile(new File(_genome), true);
				System.out.println("WARNING: genome sequence is not indexed. Please index the reference using 'samtools faidx' before running Novo5mC; this may speed-up the execution.");
				// Holds the chromosomes still waiting for output. The loop ends as soon as this
				// set is empty, without reading the rest of the FASTA.
				Set<String> chrs = new TreeSet<String>(regionsToChrMap.keySet());
				while ((rs = rsf.nextSequence()) != null && !chrs.isEmpty()) {
					chr = rs.getName();
					regions = regionsToChrMap.get(chr);
					if (regions != null) {
						chrs.remove(chr);
						printMFA(regions, new String(rs.getBases()).toUpperCase(), pw);
					} else {
						System.out.println("WARNING: no analysis regions are found for " + chr);
					}	
				}
				if (!chrs.isEmpty()) System.out.println("WARNING: there was no reference sequence found for some chromosomes!");
			}
			rsf.close();
			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("INFO: finished");
		System.exit(0);
		return 0;
	}
	
	private void printMFA(GenomicLocation[] regions, String rs, PrintWriter pw) {
		int start = 0;
		int end = 0;
		int chrLength = rs.length();
		StringBuffer out = null;
		String strandString;
		for (GenomicLocation loc: regions) {
			// Converts the 1-based inclusive region to substring bounds: start 10 and end 15 give
			// substring(9,15), six bases for positions 10 to 15. Starts below 1 are raised to 1,
			// and ends past the chromosome are cut to its length.
			start = Math.max(1, loc.getStart())-1;
			end = Math.min(loc.getEnd(), chrLength);
			if (_strand == 0) strandString = "1";
			else strandString = loc.getMisc()[_strand-4];
			out = new StringBuffer("> ").append(loc.toString().replaceAll("\t", "_")).append("\n");
			// A BED start is already 0-based, so it is moved back up by one: BED start 100 gives
			// substring(100, end).
			if (_bedFile) start++; // adjust for 0-based BED
			try {
				String locSequence = rs.substring(start,end);
				// Only "-" or "-1" in the strand column triggers reverse-complementing; any other
				// value, "1" included, keeps the forward sequence.
				if (_strand > 0 && (strandString.equals("-") || strandString.equals("-1"))){
					locSequence = SequenceUtils.reverseComplementSequence(locSequence);
				}
				out.append(locSequence).append("\n");
			} catch (Exception e) {
				System.out.println(""+start+"\t"+end);
				e.printStackTrace();
			}
			pw.write(out.toString());
		}
	}
	
}
