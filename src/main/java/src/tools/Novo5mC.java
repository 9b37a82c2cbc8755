/*
 * Reports, for each cytosine of a FASTA reference, how many reads from a coordinate-sorted,
 * indexed BAM show it converted or unconverted. Output always goes to a tab-delimited CpG file,
 * and with -nonCpG also to CHG and CHH files. main calls init first, which parses flags into
 * instance fields, checks the BAM, its index and the output folder, and builds the output prefix.
 * init then returns a map from chromosome name to inclusive [start, end] regions, which run needs.
 * run opens the writers, loads each requested chromosome from the reference (by index or by
 * streaming) and hands it to calculateCoverage. calculateCoverage asks BAMReader for per-position
 * A, C, G and T counts per region and walks a padded copy of the reference, writing one line per
 * qualifying C on either strand.
 */
package src.tools;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.FastaSequenceFile;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.reference.ReferenceSequenceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.biojava.nbio.core.sequence.DNASequence;
import org.biojava.nbio.core.sequence.compound.AmbiguityDNACompoundSet;
import org.biojava.nbio.core.sequence.compound.NucleotideCompound;
import org.biojava.nbio.core.sequence.io.DNASequenceCreator;
import org.biojava.nbio.core.sequence.io.FastaReader;
import org.biojava.nbio.core.sequence.io.GenericFastaHeaderParser;

import src.utils.SequenceUtils;

public class Novo5mC {
	/**
	 * Printed by init, followed by exit 0, when there are fewer than four arguments or the second
	 * argument is -h; it lists the flags init parses and the output columns calculateCoverage
	 * writes.
	 */
	private static final String _USAGE = "Usage:   java -jar -Xmx15G <jar location>/Novo5mC.jar \n" +
										 "Parameters: \t-bam <String, full path to the bam file> (BAM file has to be coordinate sorted and indexed, '.bai' file should be located in the same folder with '.bam') \n" +
										 "             -out <String, output folder path> \n" +
										 "             -regions <String, comma separated region strings in UCSC format> [format chr1:100-3000,chr5:30000-50000, etc]\n" +
										 "             -regionFile <String, full path to the regions file> [format of every line: chr \t start \t end]\n" +
										 "             -q [int 5,10,..] min read quality [5]>\n" +
										 "             -f <int> required flag, 0 for unset [0] (e.g. -f 2 : take only proper pairs)\n" +
										 "             -F <int> filtering flag, 0 for unset [0] (e.g. -F 512 exclude chastity filtered reads). NOTE: if bit '4' is not set (unmapped reads), it will be added automatically, i.e. '512'->'516'\n" +
										 "             -genome <String, full path to the genome file> [any sequence file in Fasta format]\n" +
										 "             -minCoverage <int>, if this flag has value > 0, then ONLY those C where coverage >= this value is reported [0]. This option is to save a disk space." +
										 "             -name <String> [''] (will be used as prefix in the final name)\n" +
										 "             -nonCpG, if this flag present C methylation in NON CpG context (CHG and CHH) is also output, otherwise only CpG methylation is reported\n" +
										 "             -gz, if this flag is present (and -nonCpG is present) the CHG and CHH files will gzipped\n" +
										 "             -bis, this flag HAS TO BE present when Bismark bam file is analysed\n" +
										 "             -pbat, this flag HAS TO BE present when PBAT/PBAL bam file is analysed\n" +
										 "             -samtools <string>, full PATH to the location of the samtools [/home/pubseq/BioSw/samtools/samtools-0.1.16/samtools]\n" +
										 "             -h - prints help\n" + 
										 "\n" +
										 "Example of usage with default optional parameters (chr1 only):\n" +
										 "java -jar -Xmx20G /home/user/bin/Solexa_Java/Novo5mC.jar -bam <some bam> -out <some folder> -regionFile <regions file> -genome /home/pubseq/genomes/Homo_sapiens/hg19/chr1.fa\n" +
										 "where regions file content is:\n" +
										 "chr1\t1\t249250621\n" +
										 "i.e. methylation extraction is perform for the entire chromosome 1\n" +
										 "\n" +
										 "Another way to do calculations for a given region is:" +
										 "java -jar -Xmx20G /home/user/bin/Solexa_Java/Novo5mC.jar -bam <some bam> -out <some folder> -regions chr1:10000-1000000 -genome /home/pubseq/genomes/Homo_sapiens/hg19/chr1.fa\n" +
										 "Example of usage with default optional parameters whole genome:\n" +
										 "java -jar -Xmx20G /home/user/bin/Solexa_Java/Novo5mC.jar -bam <some bam> -out <some folder> -genome /home/pubseq/genomes/Homo_sapiens/hg19a/bwa_ind/genome/GRCh37-lite.fa\nNote regions file is not needed in this case\n" +
										 "\n" + 
										 "OUTPUT files (*.CpG, *.CHG and *.CHH) have the following fields:\n" +
										 "1. chr (without 'chr' prefix)" + 
										 "2. chromosomal location of C (bp, 1 based)" +
										 "3. strand (+/-)" +
										 "4. coverage unmethylated (converted) [T]" +
										 "5. coverage methylated (unconverted) [C]" +
										 "6. CpG or CHG or CHH sequence flanked by 1 nucleotide on both sides. Sequence shown 5'-->3' [genomic sequence is shown; if C/G found at the start/end of the chromosome '.' are added].\n" +
										 "All output files are tab delimited.\n" +
										 "\n";

	private static final int _BUFFER_SIZE = 0x8000; // 32768 bytes
	/**
	 * These patterns are matched in run2 against the upper-cased region sequence. _CG gives a line
	 * for each strand; of each p/n pair, p reports the C at the match start on plus, and n reports
	 * the base two after the match start on minus.
	 */
	private static final Pattern _CG	 = Pattern.compile("CG");
	private static final Pattern _CHGp	 = Pattern.compile("C[AC]G");
	private static final Pattern _CHGn	 = Pattern.compile("C[GT]G");
	private static final Pattern _CHHp	 = Pattern.compile("C[ACT][ACT]");
	private static final Pattern _CHHn	 = Pattern.compile("[AGT][AGT]G");
		
	private String _bamFileName = null;
	private String _outDirName = null;
	private String _outFileName = null;
	private String _name = null;
	/**
	 * _q and _f are kept as text and passed unchanged to BAMReader; _q starts non-null, so its
	 * value always ends up in the output file name.
	 */
	private String _q = "5";
	private String _f = null;
	/**
	 * Default 4 is the SAM unmapped-read bit; only a value other than 4 is added to the output
	 * name, as '.F' followed by the number.
	 */
	private int _F = 4;
	/**
	 * A site is written when its strand's two counts add up to at least this value; with 0, any
	 * non-negative sum qualifies.
	 */
	private int _minCoverage = 0;
	/**
	 * Chromosome name to length, filled in init from a BAMReader; region parsing uses it to drop
	 * unknown names and to clip region ends.
	 */
	private Map<String, Integer> _chrLengthMap = null;
		
	/**
	 * Path to the FASTA reference; run checks for a '.fai' file next to it to choose between
	 * indexed look-up and streaming.
	 */
	private String _genomeMFAFileName = null;

	/**
	 * When false, pwCHG and pwCHH stay null and every CHG/CHH branch is skipped, so any use of
	 * those writers must stay inside a check of this flag.
	 */
	private boolean _nonCpG = false;
	/**
	 * _bis and _pbat are only forwarded to BAMReader.generateCGProfiles with each region query.
	 */
	private boolean _bis = false;
	private boolean _pbat = false;
	/**
	 * In run, -gz compresses all outputs, the CpG file included, each through a GZIP stream with a
	 * _BUFFER_SIZE buffer.
	 */
	private boolean _gz = false;

	/**
	 * samtools executable handed to each BAMReader; -samtools replaces it in init before either
	 * reader is built.
	 */
	private static String _samtools = "/home/pubseq/BioSw/samtools/samtools-0.1.16/samtools";

	private static final String _VERSION = "0.9.8c";
	private static final String _DATE = "13/12/2016";
	
	/**
	 * Order matters: init fills the fields and the regions map that run reads, and run ends the
	 * JVM itself with System.exit.
	 */
	public static void main(String args[]) { 
		String svnid = "$Id: Novo5mC.java 125903 2016-12-14 02:22:34Z user $";
		System.out.println("Version: " + _VERSION + "; date: " + _DATE + "\n" + svnid);
		System.out.println("NOTE: this is pre-release version. Stable release - soon. dev@lab.example");
		
		Novo5mC n5mc = new Novo5mC();
		
		// init exits the process on a missing or unreadable BAM, a missing output folder or a
		// missing BAM index, so returning here means those checks passed.
		Map<String, List<int[]>> analysisRegionsMap = n5mc.init(args);

		n5mc.run(analysisRegionsMap);
		
		System.exit(0);
	}
	
	/**
	 * Opens the writers, checks the reference path, then feeds each chromosome's sequence with its
	 * regions to calculateCoverage; any exception prints a stack trace and exits with -1, and
	 * success exits with 0.
	 */
	private void run(Map<String, List<int[]>> analysisRegionsMap) {
		// The reader built in init is used only for chromosome lengths; this one carries the -F,
		// -f and -q filters and serves every region query.
		BAMReader bamr = new BAMReader(_F, _f, _q, _bamFileName, _samtools);
		
		String chr = null;
		List<int[]> regions = null;
		PrintWriter pwCpG = null;
		PrintWriter pwCHG = null;
		PrintWriter pwCHH = null;
		try {
			// File names are the init prefix plus .CpG, .CHG or .CHH, with .gz added when -gz is
			// set.
			if (_gz) {
				pwCpG = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outFileName.concat(".CpG.gz")), _BUFFER_SIZE));
			}
			else {
				pwCpG = new PrintWriter(new FileWriter(_outFileName.concat(".CpG")));
			}					
			if (_nonCpG) {
				if (_gz) {
					pwCHG = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outFileName.concat(".CHG.gz")), _BUFFER_SIZE));
					pwCHH = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outFileName.concat(".CHH.gz")), _BUFFER_SIZE));
				}
				else {
					pwCHG = new PrintWriter(new FileWriter(_outFileName.concat(".CHG")));
					pwCHH = new PrintWriter(new FileWriter(_outFileName.concat(".CHH")));
				}	
			}
			
			if (_genomeMFAFileName == null) {
				System.out.println("ERROR: genome MFA file name is null. Exiting...");
				System.exit(-1);
			}
			else if (!new File(_genomeMFAFileName).exists()) {
				System.out.println("ERROR: file " + _genomeMFAFileName + " does not exist. Exiting...");
				System.exit(-1);	
			}		
			else {
				System.out.println("INFO: Reading sequence from " + _genomeMFAFileName);
			}
			
			ReferenceSequenceFile rsf = null;
			ReferenceSequence rs = null;
			
			// With a '.fai' index each requested chromosome is fetched by name in the map's
			// iteration order; the map is a HashMap, so output follows no defined chromosome
			// order.
			if (new File(_genomeMFAFileName.concat(".fai")).exists()) {
				rsf = new IndexedFastaSequenceFile(new File(_genomeMFAFileName));				
				
				for (Iterator<String> it = analysisRegionsMap.keySet().iterator(); it.hasNext();) {
					chr = it.next();
					// The whole chromosome is loaded, because calculateCoverage copies all of its
					// bases into a padded array before looking at any region.
					rs = rsf.getSequence(chr);
					regions = analysisRegionsMap.get(chr);
					
					// rs.length() becomes chrLength in calculateCoverage and sets how many bases
					// are copied there.
					calculateCoverage(bamr, chr, rs.length(), regions, rs, pwCpG, pwCHG, pwCHH);
				}				
			}
			else {
				// The second argument makes htsjdk cut each FASTA name at the first whitespace, so
				// a header such as 'chr1 assembled' matches the region key 'chr1'.
				rsf = new FastaSequenceFile(new File(_genomeMFAFileName), true);
				
				System.out.println("WARNING: genome sequence is not indexed. Please index the reference using 'samtools faidx' before running Novo5mC; this may speed-up the execution.");
				
				// A sorted copy of the requested names tracks the chromosomes still pending;
				// removing each one once it is handled lets the scan stop early instead of reading
				// the rest of the file.
				Set<String> chrs = new TreeSet<String>(analysisRegionsMap.keySet());

				while ((rs = rsf.nextSequence()) != null) {
					// Tested after the next record has been read, so the loop stops one sequence
					// after the last requested one.
					if (chrs.isEmpty()) {
						break;
					}
					
					chr = rs.getName();
					regions = analysisRegionsMap.get(chr);
					if (regions != null) {
						calculateCoverage(bamr, chr, rs.length(), regions, rs, pwCpG, pwCHG, pwCHH);
						chrs.remove(chr);
					}
					else {
						// In whole-genome mode the keys come from the BAM header, so this fires
						// for FASTA sequences the BAM does not name.
						System.out.println("WARNING: no analysis regions are found for " + chr);
					}
				}
				
				// Names left here had regions but never appeared as a FASTA name, so no output
				// lines exist for them.
				if (!chrs.isEmpty()) {
					System.out.println("WARNING: there was no reference sequence found for some chromosomes!");
				}
			}
			
			// Closing flushes each writer and, for GZIP streams, writes the trailer; without it
			// the .gz files would be incomplete.
			rsf.close();			
			pwCpG.close();
			if (_nonCpG) {
				pwCHG.close();
				pwCHH.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		System.out.println("INFO: finished");
		System.exit(0);
	}
	
	/**
	 * Scans each region base by base: a C is reported on plus with its T and C counts, a G on
	 * minus with its A and G counts, each classed as CpG, CHG or CHH by its neighbours. Counters
	 * restart per region and are printed once at the end.
	 */
	private void calculateCoverage(BAMReader bamr, String chr, int chrLength, List<int[]> regions, ReferenceSequence rs, PrintWriter pwCpG, PrintWriter pwCHG, PrintWriter pwCHH) {
		System.out.println("INFO: Reference sequence  chr=" + chr + ", chr_length=" + chrLength + "(bp); analysing " + regions.size() + " regions.");
		
		StringBuffer flankSeq = null;
		int[] startEnd = null;
		Object[] counts = null;
		int[] A = null;
		int[] C = null;
		int[] G = null;
		int[] T = null;
		
		int totCpG = 0;
		int totCpGp = 0;
		int totCpGn = 0;
		int totCHG = 0;
		int totCHGp = 0;
		int totCHGn = 0;
		int totCHH = 0;
		int totCHHp = 0;
		int totCHHn = 0;
		
		// pad with 4 positions on each side
		byte[] refSequence = new byte[chrLength + 4 + 4];
		byte[] pad = new byte[]{46, 46, 46, 46};	// represents 4 '.' in bytes
		// Genome position x (1-based) sits at index x + 3, because four pad bytes come before base
		// 1 at index 4.
		System.arraycopy(pad, 0, refSequence, 0, 4);
		System.arraycopy(rs.getBases(), 0, refSequence, 4, chrLength);
		// Four pad bytes on each end cover the widest look-around below, four bases before a G and
		// three after a C, so positions within 1..chrLength never leave the array; a C at base 1
		// gets '.' as its left flank, matching the usage text.
		System.arraycopy(pad, 0, refSequence, chrLength + 4, 4);

		String region = chr.concat(":");
		int regionLength = 0;
		
		for (Iterator<int[]> rit = regions.iterator(); rit.hasNext();) {
			startEnd = rit.next();
			
			// Both ends are inclusive: region 100-199 gives 100 positions, p running from 0 to 99.
			regionLength = startEnd[1] - startEnd[0] + 1;
			
			// Rebuilt from the chromosome each time as 'chr:start-end', the query string handed to
			// generateCGProfiles.
			region = chr.concat(":").concat(String.valueOf(startEnd[0])).concat("-").concat(String.valueOf(startEnd[1]));
			System.out.println("INFO: processing region " + region);
			
			// A null result skips the region. Otherwise elements 0 to 3 are read as A, C, G and T
			// count arrays indexed by offset p from the region start, so each must hold at least
			// regionLength entries.
			counts = bamr.generateCGProfiles(region, _bis, _pbat);
			if (counts == null) {
				continue;
			}
			
			A = (int[])counts[0];
			C = (int[])counts[1];			
			G = (int[])counts[2];
			T = (int[])counts[3];
			
			totCpG = 0;
			totCpGp = 0;
			totCpGn = 0;
			totCHG = 0;
			totCHGp = 0;
			totCHGn = 0;
			totCHH = 0;
			totCHHp = 0;
			totCHHn = 0;
			
			System.out.print("INFO: calculating C coverage (converted/unconverted) ");
			for (int p = 0; p < regionLength; p++) {
				// One progress mark every ten million positions, starting at p = 0, so each
				// non-empty region prints at least one '|'.
				if (p % 10000000 == 0) {
					System.out.print("|");
				}
				
				// 4 + start - 1 + p is the padded index of genome position start + p; for start
				// 100 and p 5 it is index 108, which holds base 105.
				if (refSequence[4 + startEnd[0] - 1 + p] == 'C') {
					// A C followed by G is a plus-strand CpG; its G is handled at the next p by
					// the minus-strand branch, so each CpG yields up to two lines. A C at the
					// region's last base still reads the reference one base past the region.
					if (refSequence[4 + startEnd[0] - 1 + p + 1] == 'G') {
						totCpG++;
						
						// The cast char widens to int and selects StringBuffer(int), which only
						// sets capacity, so the text is what the loop appends: the base before C,
						// C, G and the base after, e.g. 'ACGT'.
						flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 2]);
						for (int f = 4 + startEnd[0] - 1 + p - 1 ; f <= 4 + startEnd[0] - 1 + p + 2; f++) {
							flankSeq.append((char)refSequence[f]);
						}		
						
						// On the plus strand a converted C reads as T, so T is the unmethylated
						// and C the methylated count, in the column order the usage text gives.
						if (T[p] + C[p] >= _minCoverage) {
							totCpGp++;
							pwCpG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());												
						}
					}
					else if (_nonCpG) {
						// Not a CpG: a G two bases on makes the context CHG, and anything else is
						// CHH.
						if (refSequence[4 + startEnd[0] - 1 + p + 2] == 'G') {
							totCHG++;
							
							// Five characters: the base before C, C, the following H, G and the
							// base after, e.g. 'ACAGT'.
							flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 2]);
							for (int f = 4 + startEnd[0] - 1 + p - 1 ; f <= 4 + startEnd[0] - 1 + p + 3; f++) {
								flankSeq.append((char)refSequence[f]);	
							}
							
							totCHGp++;
							if (T[p] + C[p] >= _minCoverage) {
								pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());
							}						
						}
						else {	// CHH
							totCHH++;

							// Same five-character window as CHG: the base before, C, two H bases
							// and the base after.
							flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 2]);
							for (int f = 4 + startEnd[0] - 1 + p - 1 ; f <= 4 + startEnd[0] - 1 + p + 3; f++) {
								flankSeq.append((char)refSequence[f]);	
							}
							
							totCHHp++;
							if (T[p] + C[p] >= _minCoverage) {
								pwCHH.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());
							}										
						}
					}
				}
				else if (refSequence[4 + startEnd[0] - 1 + p] == 'G') {
					// A G preceded by C is the minus-strand C of a CpG. Its window runs from the
					// base before that C to the base after this G and is passed through
					// SequenceUtils.reverseComplementSequence, so it reads 5'-->3' on the minus
					// strand.
					if (refSequence[4 + startEnd[0] - 1 + p - 1] == 'C') {
						totCpG++;
					
						// get flanking sequences
						flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 3]);
						for (int f = 4 + startEnd[0] - 1 + p - 2 ; f <= 4 + startEnd[0] - 1 + p + 1; f++) {
							flankSeq.append((char)refSequence[f]);	
						}
		
						// On the minus strand a converted C shows up as A on the reference strand,
						// so A and G fill the unmethylated and methylated columns.
						if (A[p] + G[p] >= _minCoverage) {
							totCpGn++;
							pwCpG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t-\t").append(A[p]).append("\t").append(G[p]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
						}
					}
					else if (_nonCpG) {
						// A C two bases back makes this G the minus-strand C of a CHG; the window
						// runs from three bases before to one after this G before being
						// reverse-complemented.
						if (refSequence[4 + startEnd[0] - 1 + p - 2] == 'C') {
							totCHG++;
									
							flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 4]);
							for (int f = 4 + startEnd[0] - 1 + p - 3 ; f <= 4 + startEnd[0] - 1 + p + 1; f++) {
								flankSeq.append((char)refSequence[f]);	
							}
							
							if (A[p] + G[p] >= _minCoverage) {
								totCHGn++;
								pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t-\t").append(A[p]).append("\t").append(G[p]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
							}						
						}
						else {	// CHH
							totCHH++;

							// Minus-strand CHH uses the same window as CHG, from three bases
							// before this G to one after.
							flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 4]);
							for (int f = 4 + startEnd[0] - 1 + p - 3 ; f <= 4 + startEnd[0] - 1 + p + 1; f++) {
								flankSeq.append((char)refSequence[f]);	
							}

							if (A[p] + G[p] >= _minCoverage) {
								totCHHn++;
								pwCHH.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t-\t").append(A[p]).append("\t").append(G[p]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
							}
						}
					}
				}
			}
		}

		// Flushed per chromosome so its lines are written before the next chromosome is loaded.
		pwCpG.flush();
		if (_nonCpG) {
			pwCHG.flush();
			pwCHH.flush();
		}

		// totCpG counts every CpG C of either strand in the region regardless of coverage, so with
		// -minCoverage 0 the two strand counts add up to it.
		System.out.print(" total (with coverage above " + _minCoverage + "):\n   CpG(+/-)=" + totCpGp + " / " + totCpGn + " [expected(+&-) " + totCpG + "]\n");
		if (_nonCpG) {
			System.out.println("   CHG(+/-)=" + totCHGp + " / " + totCHGn + " [expected(+&-) " + totCHG + "]");
		}
		System.out.println("   CHH(+/-)=" + totCHHp + " / " + totCHHn + " [expected(+&-) " + totCHH + "]");				
	}
					
	/**
	 * Same padding and index layout as calculateCoverage, but both strands of a CpG are written
	 * when the scan meets its C, with minus-strand counts read at p + 1.
	 */
	private void calculateCoverage1(BAMReader bamr, String chr, int chrLength, List<int[]> regions, ReferenceSequence rs, PrintWriter pwCpG, PrintWriter pwCHG, PrintWriter pwCHH) {
		System.out.println("INFO: Reference sequence  chr=" + chr + ", chr_length=" + chrLength + "(bp); analysing " + regions.size() + " regions.");
		
		StringBuffer flankSeq = null;
		int[] startEnd = null;
		Object[] counts = null;
		int[] A = null;
		int[] C = null;
		int[] G = null;
		int[] T = null;
		
		int totCpG = 0;
		int totCpGp = 0;
		int totCpGn = 0;
		int totCHG = 0;
		int totCHGp = 0;
		int totCHGn = 0;
		int totCHHp0 = 0;
		int totCHHn0 = 0;
		int totCHHp = 0;
		int totCHHn = 0;
		
		// pad with 4 positions on each side
		byte[] refSequence = new byte[chrLength + 4 + 4];
		byte[] pad = new byte[]{46, 46, 46, 46};	// represents 4 '.' in bytes
		System.arraycopy(pad, 0, refSequence, 0, 4);
		System.arraycopy(rs.getBases(), 0, refSequence, 4, chrLength);
		System.arraycopy(pad, 0, refSequence, chrLength + 4, 4);

		String region = chr.concat(":");
		int regionLength = 0;
		
		for (Iterator<int[]> rit = regions.iterator(); rit.hasNext();) {
			startEnd = rit.next();
			
			regionLength = startEnd[1] - startEnd[0] + 1;
			
			region = region.concat(String.valueOf(startEnd[0])).concat("-").concat(String.valueOf(startEnd[1]));
			System.out.println("INFO: processing region " + region);
			
			counts = bamr.generateCGProfiles(region, _bis, _pbat);
			if (counts == null) {
				continue;
			}
			
			A = (int[])counts[0];
			C = (int[])counts[1];			
			G = (int[])counts[2];
			T = (int[])counts[3];
			
			totCpG = 0;
			totCpGp = 0;
			totCpGn = 0;
			totCHG = 0;
			totCHGp = 0;
			totCHGp = 0;
			totCHHp0 = 0;
			totCHHn0 = 0;
			totCHHp = 0;
			totCHHn = 0;
			
			System.out.print("INFO: calculating C coverage (converted/unconverted) ");
			for (int p = 0; p < regionLength; p++) {
				if (p % 10000000 == 0) {
					System.out.print(".");
				}
				
				if (refSequence[4 + startEnd[0] - 1 + p] == 'C') {
					if (refSequence[4 + startEnd[0] - 1 + p + 1] == 'G') {
						totCpG++;						
						
						flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 2]);
						for (int f = 4 + startEnd[0] - 1 + p - 1 ; f <= 4 + startEnd[0] - 1 + p + 2; f++) {
							flankSeq.append((char)refSequence[f]);
						}		
						if (T[p] + C[p] >= _minCoverage) {
							pwCpG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());												
							totCpGp++;
						}
						
						// The minus-strand line for the G at p + 1 reuses the C-centred window,
						// which covers the same four bases the G-centred window would.
						if (A[p + 1] + G[p + 1] >= _minCoverage) {
							pwCpG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p + 1).append("\t-\t").append(A[p + 1]).append("\t").append(G[p + 1]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
							totCpGn++;
						}
					}
					else if (_nonCpG) {
						if (refSequence[4 + startEnd[0] - 1 + p + 2] == 'G') {
							
							flankSeq = new StringBuffer((char)refSequence[4 + startEnd[0] - 1 + p - 2]);
							for (int f = 4 + startEnd[0] - 1 + p - 1 ; f <= 4 + startEnd[0] - 1 + p + 3; f++) {
								flankSeq.append((char)refSequence[f]);	
							}

							if (refSequence[4 + startEnd[0] - 1 + p + 1] == 'C') {
								totCHG++;
								if (T[p] + C[p] >= _minCoverage) {
									pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());
									totCHGp++;
								}
							}
							else if (refSequence[4 + startEnd[0] - 1 + p + 1] == 'C') {
								totCHG++;
								if (A[p + 2] + G[p + 2] >= _minCoverage) {
									pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p + 2).append("\t-\t").append(A[p + 2]).append("\t").append(G[p + 2]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
									totCHGn++;
								}
							}
							else {
								totCHG = totCHG + 2;
								
								if (T[p] + C[p] >= _minCoverage) {
									pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p).append("\t+\t").append(T[p]).append("\t").append(C[p]).append("\t").append(flankSeq).append("\n").toString());
									totCHGp++;
								}

								if (A[p + 2] + G[p + 2] >= _minCoverage) {
									pwCHG.write(new StringBuffer(chr).append("\t").append(startEnd[0] + p + 2).append("\t-\t").append(A[p + 2]).append("\t").append(G[p + 2]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq.toString())).append("\n").toString());
									totCHGn++;									
								}	
							}
						}	
					}
				}
			}
		}

		pwCpG.flush();
		if (_nonCpG) {
			pwCHG.flush();
			pwCHH.flush();
		}

		// Expected counts here are per strand, since totCpG rises once per CpG while a line may be
		// written for each strand.
		System.out.print(" total (with coverage above " + _minCoverage + "):\n   CpG(+/-)=" + totCpGp + " / " + totCpGn + " [expected " + totCpG + " on each strand]\n");
		if (_nonCpG) {
			System.out.println("   CHG(+/-)=" + totCHGp + " / " + totCHGn + " [expected " + totCHG + " on each strand]");
		}
		System.out.println("   CHH(+/-)=" + totCHHp + " / " + totCHHn + " [expected(+/-) " + totCHHp0 + " / " + totCHHn0 + "]");				
	}
					
	/**
	 * Loads the whole FASTA through BioJava, names each sequence by the first header token
	 * upper-cased without 'CHR', and checks its length against the BAM. Contexts are found with
	 * the regex patterns rather than base by base, and output lines get a 'chr' prefix.
	 */
	@SuppressWarnings("unused")
	private void run2(Map<String, List<int[]>> analysisRegionsMap) {
		BAMReader bamr = new BAMReader(_F, _f, _q, _bamFileName, _samtools);
		
		String chr = null;
		String chrString = null;
		String region = null;
		List<int[]> regions = null;
		int[] startEnd = null;
		Object[] counts = null;
		int[] A = null;
		int[] C = null;
		int[] G = null;
		int[] T = null;
		
		int chrLength = 0;
		String refSequence = null;
		String regionRefSequence = null;
		int totCpG = 0;
		int totCHG = 0;
		int totCHH = 0;
		PrintWriter pwCpG = null;
		PrintWriter pwCHG = null;
		PrintWriter pwCHH = null;
		try {
			// Here the CpG file is always plain text; -gz affects only the CHG and CHH files.
			pwCpG = new PrintWriter(new FileWriter(_outFileName.concat(".CpG")));
			if (_nonCpG) {
				if (_gz) {
					pwCHG = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outFileName.concat(".CHG.gz")), _BUFFER_SIZE));
					pwCHH = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outFileName.concat(".CHH.gz")), _BUFFER_SIZE));
				}
				else {
					pwCHG = new PrintWriter(new FileWriter(_outFileName.concat(".CHG")));
					pwCHH = new PrintWriter(new FileWriter(_outFileName.concat(".CHH")));
				}	
			}
			
			if (_genomeMFAFileName == null) {
				System.out.println("ERROR: genome MFA file input is absent. Exiting...");
				System.exit(-1);	
			}
			else if (!new File(_genomeMFAFileName).exists()) {
				System.out.println("ERROR: file " + _genomeMFAFileName + " does not exist. Exiting...");
				System.exit(-1);	
			}		
			else {
				System.out.println("INFO: Reading sequence from " + _genomeMFAFileName);
			}
			
			Matcher mCG = null;
			Matcher mCHGp = null;
			Matcher mCHGn = null;
			Matcher mCHHp = null;
			Matcher mCHHn = null;
			int searchStart = 0;
			int pos = 0;
			
			FileInputStream inStream = new FileInputStream(_genomeMFAFileName);
			FastaReader<DNASequence, NucleotideCompound> fastaReader = new FastaReader<DNASequence, NucleotideCompound>(
					inStream, new GenericFastaHeaderParser(), new DNASequenceCreator(AmbiguityDNACompoundSet.getDNACompoundSet()));
			// process() reads every record into memory before returning, so the whole genome is
			// held at once.
			Map<String, DNASequence> chrSequences = fastaReader.process();
			for (Map.Entry<String, DNASequence> entry : chrSequences.entrySet()) {		
				chrString = entry.getValue().getOriginalHeader();
				// A header '>chr1 extra text' becomes '1': the first space-separated token,
				// upper-cased, with 'CHR' removed.
				chr = chrString.trim().split(" ")[0].toUpperCase().replaceAll("CHR", "");
				regions = analysisRegionsMap.get(chr);
				if (regions == null) {
					System.out.println("INFO: no analysis regions are found for chr" + chr);
					continue;
				}
	
				refSequence = entry.getValue().getSequenceAsString().toUpperCase();
					
				chrLength = _chrLengthMap.get(chr);
				int refSequenceLength;
				// A reference whose length differs from the BAM header length stops the run with
				// -1.
				if ((refSequenceLength = refSequence.length()) != chrLength) {
					System.out.println("ERROR: check your input. For chr " + chr + " length in the alignment file (" + chrLength + ") and reference sequence length (" + refSequenceLength + ") don't agree. Exiting...");				
					System.exit(-1);
				}
				
				region = chr.concat(":");
				int regionLength = 0;
				
				for (Iterator<int[]> rit = regions.iterator(); rit.hasNext();) {
					startEnd = rit.next();
					
					regionLength = startEnd[1] - startEnd[0] + 1;
					
					region = region.concat(String.valueOf(startEnd[0])).concat("-").concat(String.valueOf(startEnd[1]));
					counts = bamr.generateCGProfiles(region, _bis, _pbat);
					if (counts == null) {
						continue;
					}
					
					A = (int[])counts[0];
					C = (int[])counts[1];			
					G = (int[])counts[2];
					T = (int[])counts[3];
					
					// substring takes the 0-based range [start - 1, end), i.e. genome positions
					// start..end inclusive.
					regionRefSequence = refSequence.substring(startEnd[0] - 1, startEnd[1]);
					if (regionLength != A.length || (startEnd[1] > chrLength) || regionRefSequence.length() != regionLength) {
						System.out.println("ERROR: bug");
						System.exit(-1);
					}
					
					totCpG = 0;
					totCHG = 0;
					totCHH = 0;
					
					System.out.print("INFO: processing region " + region + " ... ");
					mCG  = _CG.matcher(regionRefSequence);
					mCHGp  = _CHGp.matcher(regionRefSequence);
					mCHGn  = _CHGn.matcher(regionRefSequence);
					mCHHp  = _CHHp.matcher(regionRefSequence);
					mCHHn  = _CHHn.matcher(regionRefSequence);
					
					searchStart = 0;
					// find(searchStart) resets the matcher and searches from that index; each hit
					// moves the restart point to its last base.
					while (mCG.find(searchStart)) {
						
						totCpG++;
						
						searchStart = mCG.end() - 1;
						pos = mCG.start();
						
						String flankSeq;
						if (pos - 1 < 0) {
							flankSeq = ".".concat(regionRefSequence.substring(pos, pos + 3));
						}
						else if (pos + 3 > refSequenceLength) {
							flankSeq = regionRefSequence.substring(pos - 1, pos + 2).concat(".");
						}
						else {
							flankSeq = regionRefSequence.substring(pos - 1, pos + 3);
						}
						
						// Each CpG gives a plus line at pos with T/C and a minus line at pos + 1
						// with A/G; pos is 0-based within the region, so startEnd[0] + pos is the
						// genome position.
						pwCpG.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos).append("\t+\t").append(T[pos]).append("\t").append(C[pos]).append("\t").append(flankSeq).append("\n").toString());								
						pwCpG.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos + 1).append("\t-\t").append(A[pos + 1]).append("\t").append(G[pos + 1]).append("\t").append(SequenceUtils.reverseComplementSequence(flankSeq)).append("\n").toString());	
			        }
	
					if (_nonCpG) {							
						searchStart = 0;
						while (mCHGp.find(searchStart)) {
							
							totCHG++;
							
							searchStart = mCHGp.end() - 1;
							pos = mCHGp.start();
							
							String flankSeq;
							if (pos - 1 < 0) {
								flankSeq = ".".concat(regionRefSequence.substring(pos, pos + 4));
							}
							else if (pos + 4 > refSequenceLength) {
								flankSeq = regionRefSequence.substring(pos - 1, pos + 2).concat("..");
							}
							else {
								flankSeq = regionRefSequence.substring(pos - 1, pos + 4);
							}
							
							pwCHG.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos).append("\t+\t").append(T[pos]).append("\t").append(C[pos]).append("\t").append(flankSeq).append("\n").toString());								
				        }
	
						searchStart = 0;
						while (mCHGn.find(searchStart)) {
							
							totCHG++;
							
							searchStart = mCHGn.end() - 1;
							pos = mCHGn.start();
							
							String flankSeq;					
							if (pos + 4 > refSequenceLength) {
								flankSeq = SequenceUtils.reverseComplementSequence(regionRefSequence.substring(pos, pos + 3).concat(".."));
							}
							else {
								flankSeq = SequenceUtils.reverseComplementSequence(regionRefSequence.substring(pos, pos + 5));
							}
							
							pwCHG.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos + 2).append("\t-\t").append(A[pos + 2]).append("\t").append(G[pos + 2]).append("\t").append(flankSeq).append("\n").toString());	
				        }

						searchStart = 0;
						while (mCHHp.find(searchStart)) {
							
							totCHH++;
							
							// Restarting two bases before the end lets hits overlap: in 'CCCA' the
							// pattern matches 'CCC' at 0 and then 'CCA' at 1, so both Cs are
							// reported.
							searchStart = mCHHp.end() - 2;
							pos = mCHHp.start();
							
							String flankSeq;
							if (pos - 1 < 0) {
								flankSeq = ".".concat(regionRefSequence.substring(pos, pos + 4));
							}
							else if (pos + 4 > refSequenceLength) {
								flankSeq = regionRefSequence.substring(pos - 1, pos + 2).concat("..");
							}
							else {
								flankSeq = regionRefSequence.substring(pos - 1, pos + 4);
							}
							
							pwCHH.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos).append("\t+\t").append(T[pos]).append("\t").append(C[pos]).append("\t").append(flankSeq).append("\n").toString());								
				        }
	
						searchStart = 0;
						while (mCHHn.find(searchStart)) {
							
							totCHH++;
							
							searchStart = mCHHn.end() - 2;
							pos = mCHHn.start();
							
							String flankSeq;
							if (pos + 5 > refSequenceLength) {
								flankSeq = SequenceUtils.reverseComplementSequence(regionRefSequence.substring(pos + 1, pos + 4).concat(".."));
							}
							else {
								flankSeq = SequenceUtils.reverseComplementSequence(regionRefSequence.substring(pos - 1, pos + 4));
							}
							
							// Minus-strand CHH is reported at pos + 2, the G that is the
							// minus-strand C, with its A and G counts.
							pwCHH.write(new StringBuffer("chr").append(chr).append("\t").append(startEnd[0] + pos + 2).append("\t-\t").append(A[pos + 2]).append("\t").append(G[pos + 2]).append("\t").append(flankSeq).append("\n").toString());	
				        }
					}
				}
	
				pwCpG.flush();
				if (_nonCpG) {
					pwCHG.flush();
					pwCHH.flush();
				}

				if (_nonCpG) {
					System.out.print("total CpG = " + totCpG + ", total CHG = " + totCHG + ", total CHH = " + totCHH + ".\n");
				}
				else {
					System.out.print("total CpG = " + totCpG + " (results for C in CHG and CHH context are not reported; please use '-nonCpG' flag to report those).\n");
				}
			}

			pwCpG.close();			
			if (_nonCpG) {
				pwCHG.close();
				pwCHH.close();				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("INFO: finished");
		System.exit(0);
	}
		
	/**
	 * Parses flags into fields and exits with -1 on a bad BAM, output folder or missing index.
	 * Builds the output prefix, then returns the chromosome-to-regions map.
	 */
	private Map<String, List<int[]>> init(String[] args) {
		if (args.length < 4 || args[1].equals("-h")) {
			System.out.println(_USAGE);
			System.exit(0);
		}
		
		String analysisRegionsFileName = null;
		String analysisRegions = null;		
		// Value flags take args[i + 1]; the value then matches no branch and is passed over, as is
		// any unknown argument. A repeated flag keeps its last value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-bam")) {
				_bamFileName = args[i + 1];
			}
			else if (args[i].equals("-out")) {
				_outDirName = args[i + 1];
			}
			else if (args[i].equals("-regionFile")) {
				analysisRegionsFileName = args[i + 1];
			}
			else if (args[i].equals("-regions")) {
				analysisRegions = args[i + 1];
			}
			else if (args[i].equals("-genome")) {
				_genomeMFAFileName = args[i + 1];
			}
			else if (args[i].equals("-q")) {
				_q = args[i + 1];
			}
			else if (args[i].equals("-f")) {
				_f = args[i + 1];
			}
			else if (args[i].equals("-F")) {
				// -F and -minCoverage must be integers; anything else throws NumberFormatException
				// out of init.
				_F = Integer.parseInt(args[i + 1]);
			}
			else if (args[i].equals("-minCoverage")) {
				_minCoverage = Integer.parseInt(args[i + 1]);
			}
			else if (args[i].equals("-name")) {
				_name = args[i + 1];
			}
			else if (args[i].equals("-nonCpG")) {
				_nonCpG = true;
			}
			else if (args[i].equals("-bis")) {
				_bis = true;
			}
			else if (args[i].equals("-gz")) {
				_gz = true;
			}
			else if (args[i].equals("-pbat")) {
				_pbat = true;
			}
			else if (args[i].equals("-samtools")) {
				_samtools = args[i + 1];
			}
		}
				
		if (_bamFileName == null || !new File(_bamFileName).canRead()) {
			System.out.println("ERROR: No input bam file OR " + _bamFileName + " can\'t be read " + _bamFileName);
			System.exit(-1);
		}
		
		if (_outDirName == null || !new File(_outDirName).exists()) {
			System.out.println("ERROR: Wrong output folder path " + _outDirName);
			System.exit(-1);
		}

		// Example: folder '/out', BAM 's1.bam', -q 10 -F 516 -name x gives
		// '/out/s1.q10.F516.x.5mC', to which run appends '.CpG', '.CHG' or '.CHH'.
		_outFileName = _outDirName.concat(File.separator).concat((new File(_bamFileName).getName()).replaceAll(".bam", ""));
		// _q starts as "5" and -q only replaces it, so this is always true.
		if (_q != null) {
			_outFileName = _outFileName.concat(".q").concat(_q);
		}

		if (_f != null) {
			_outFileName = _outFileName.concat(".f").concat(_f);
		}

		// -F 4 gives the same file name as leaving -F out.
		if (_F != 4) {
			_outFileName = _outFileName.concat(".F").concat(String.valueOf(_F));
		}
		
		if (_name != null) {
			_outFileName = _outFileName.concat(".").concat(_name);
		}
		
		_outFileName = _outFileName.concat(".5mC");
		
		// Used only for the name-to-length map that region parsing, run2 and readChrStartEndFile
		// rely on.
		BAMReader bamr = new BAMReader(_bamFileName, _samtools);
		this._chrLengthMap = bamr.getChrToChrLengthMap();
		
		// Opened only to confirm that a BAM index exists; SILENT keeps validation problems from
		// stopping the check.
		SamReaderFactory srf = SamReaderFactory.make().validationStringency(ValidationStringency.SILENT);
		SamReader sr = srf.open(new File(_bamFileName));		
		if (!sr.hasIndex()) {
			System.out.println("[ERROR] Bam file " + _bamFileName + " has to be indexed");
			System.exit(-1);
		}
	
		// Called after _chrLengthMap is set, since region parsing reads it.
		return initAnalysisRegionsMap(analysisRegionsFileName, analysisRegions);		
	}
		
	/**
	 * Precedence: a -regions string wins, then a readable regions file, then whole chromosomes
	 * from the BAM header; an unreadable file falls back to the whole genome only when no -regions
	 * string was given.
	 */
	private Map<String, List<int[]>> initAnalysisRegionsMap(String analysisRegionsFileName, String analysisRegions) {		
		if (analysisRegionsFileName != null) {
			if (!new File(analysisRegionsFileName).canRead()) {
				System.out.println("WARNING: Can't read user input analysis regions file " + analysisRegionsFileName + ". Ignored, calculations will be done for the whole genome...");
				analysisRegionsFileName = null;
			}
		}
		
		Map<String, List<int[]>> analysisRegionsMap = null;
		
		String chr = null;
		List<int[]> chrStartEndList = null;
		int[] chrStartEnd = null;
		String[] temp = null;
		
		if (analysisRegions != null) {
			analysisRegionsMap = new HashMap<String, List<int[]>>();

			// Entries are comma separated; each is a bare name or 'name:start-end'.
			temp = analysisRegions.split(",");
			for (int i = 0; i < temp.length; i++) {

				// Example: "chr5:30000-50000" gives chromosome "chr5", start 30000 and end
				// min(chr5 length, 50000). The name is kept as typed: it is searched in the length
				// map, and later used for the reference look-up, the BAM region and the output.
				chr = temp[i].split(":")[0];
				
				// Names absent from the BAM header are dropped without a message.
				if (_chrLengthMap.get(chr) == null) {
					continue;
				}
				
				chrStartEnd = new int[2];

				// A bare name covers the whole chromosome; a start below 1 is raised to 1 and an
				// end past the chromosome is cut to its length.
				if (temp[i].split(":").length > 1) {		
					chrStartEnd[0] = Math.max(1, Integer.parseInt((temp[i].split(":")[1]).split("-")[0]));
					chrStartEnd[1] = Math.min(_chrLengthMap.get(chr), Integer.parseInt((temp[i].split(":")[1]).split("-")[1]));
				}
				else {
					chrStartEnd[0] = 1;
					chrStartEnd[1] = _chrLengthMap.get(chr);
				}

				// Several entries for one chromosome go into one list in input order, overlaps
				// included.
				if (analysisRegionsMap.get(chr) == null) {
					chrStartEndList = new ArrayList<int[]>();
					analysisRegionsMap.put(chr, chrStartEndList);
				}
				else {
					chrStartEndList = analysisRegionsMap.get(chr);
				}

				chrStartEndList.add(chrStartEnd);
			}
		}
		else if (analysisRegionsFileName == null) {
			System.out.println("INFO: Set analysis regions to entire chromosomes");
			
			analysisRegionsMap = new HashMap<String, List<int[]>>();
			// One region 1..length per BAM chromosome; the array is filled after being added,
			// which works because the list holds that same array.
			for (Iterator<String> it = _chrLengthMap.keySet().iterator(); it.hasNext();) {
				chr = it.next();
				chrStartEndList = new ArrayList<int[]>();
						
				analysisRegionsMap.put(chr, chrStartEndList);
				
				chrStartEnd = new int[2];
				chrStartEndList.add(chrStartEnd);
				chrStartEnd[0] = 1;
				chrStartEnd[1] = _chrLengthMap.get(chr);
			}
		}
		else {
			System.out.println("INFO: Analysis regions map is initialized from " + analysisRegionsFileName);
			
			analysisRegionsMap = readChrStartEndFile(analysisRegionsFileName);
		}
		
		return analysisRegionsMap;
	}
	
	/**
	 * Reads tab-separated "chr start end" lines into one list per chromosome. A name of the BAM
	 * file is kept as it is; any other is upper-cased with "CHR" removed, e.g. "chr1" becomes "1"
	 * and "chrX" becomes "X". Coordinates are taken as given, without clipping to chromosome
	 * length. Any line that does not split into exactly three tab fields, including a blank line,
	 * exits with -1. Returns null on an IOException.
	 */
	private Map<String, List<int[]>> readChrStartEndFile(String chrStartEndFileName) {		
	    Map<String, List<int[]>> chrStartEndMap = new HashMap<String, List<int[]>>();
	    
	    BufferedReader br = null;
	    String line = null;
	    String[] temp = null;
	    
	    try {
		    br = new BufferedReader(new FileReader(chrStartEndFileName));
		    while ((line = br.readLine()) != null) {
		    	// Leading whitespace is trimmed before splitting, and Java's split drops trailing
		    	// empty fields, so a trailing tab still gives three fields.
		    	temp = line.trim().split("\t");
		    	if (temp.length != 3) {
		    		System.out.println("ERROR: analysis regions file has a wrong format. Stop execution...");
		    		System.exit(-1);
		    	}
		    	else {
		    		String chr = _chrLengthMap.containsKey(temp[0]) ? temp[0] : temp[0].toUpperCase().replaceAll("CHR", "");
		    		// A non-numeric start or end throws NumberFormatException, which the
		    		// IOException handler below does not catch.
		    		int[] startEnd = new int[]{Integer.parseInt(temp[1]), Integer.parseInt(temp[2])};
		        	if (!chrStartEndMap.containsKey(chr)) {
		        		chrStartEndMap.put(chr, new ArrayList<int[]>());
		        	}
		        	chrStartEndMap.get(chr).add(startEnd);
		    	}
		    }        
		    br.close();
	    }
	    catch (IOException e) {
	    	e.printStackTrace();
	    	return null;
	    }
		return chrStartEndMap;
	}
}
