/*
 * Runs each sequence tool the way its users do: in a fresh JVM started by ToolRunner.run, with the
 * test's temporary folder as the working directory. Each test first writes small inputs whose
 * expected output can be worked out by hand, then compares the files or printed text the tool
 * leaves against substrings of those inputs. The last three tests call CSequence, SeqIOTools and
 * ReadTextLocationFile directly. They pin the base-level rules the tools rest on: case-preserving
 * reverse complement, the index conventions of extraction, duplicate fragments, FASTA order and
 * location-file columns.
 */
package src.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.model.GenomicLocation;

/** The sequence tools (issue 8) and the rules they rest on. */
public class SequenceToolsTest {
	/**
	 * A new root folder is made before each test and deleted after it, so relative names such as
	 * "loc.txt" in one test never see another test's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are joined with "gg" in seqCheckHPV. The first probe is 19 bases, so skipping 21
	 * characters (the probe plus its separator) removes exactly that probe from the second record.
	 */
	private static final String[] _PROBES = { "TGTGAGCAAACAGATTTAC", "CATGGACCTGTTACAGCGGTATAAAC",
			"TGAGCAATTAACAGATTTGTTG", "CATGGATTATAATGGAGAACACGTTG", "TTTAACCTCTTTCCCTTCTCG" };

	/**
	 * The caller's seeded generator yields the same sequence on every run, so expected substrings
	 * can be cut from it.
	 */
	private static String random(Random r, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append("ACGT".charAt(r.nextInt(4)));
		return s.toString();
	}

	@Test
	public void sequenceExtractor() throws Exception {
		File dir = tmp.getRoot();
		// The thirty bases are written on two FASTA lines split at 16, so the extractor has to
		// join lines before cutting.
		String s = "AACCGGTTACGTACGTACGTTTTTTGGGGG";
		write(new File(dir, "genome/chr2.fa"), ">chr2 test\n" + s.substring(0, 16) + "\n" + s.substring(16) + "\n");
		write(new File(dir, "loc.txt"), "chr2\t12\t15\nchr2\t25\t40\n");
		write(new File(dir, "snp.txt"), "chr2\t20\n");
		// For 12..15 the output starts 10 bases earlier, at base 2, which is s.substring(1, 15).
		// For 25..40 it starts at base 15 and stops at base 30, the last one.
		run(dir, "src.tools.SequenceExtractor", "-i", "loc.txt", "-genome", "genome", "-o", "loc.mfa");
		// 10 bases before the start; the end is clipped to the sequence
		assertEquals(">chr2_12_15\n" + s.substring(1, 15) + "\n>chr2_25_40\n" + s.substring(14) + "\n",
				read(new File(dir, "loc.mfa")));
		// With -justStart only the start counts: SNP 20 yields bases 10 to 20, which is
		// s.substring(9, 20), and the header repeats 20 as the end.
		run(dir, "src.tools.SequenceExtractor", "-i", "snp.txt", "-genome", "genome", "-o", "snp.mfa", "-justStart", "true");
		assertEquals(">chr2_20_20\n" + s.substring(9, 20) + "\n", read(new File(dir, "snp.mfa")));
		// -justStart without a value, as the usage shows
		run(dir, "src.tools.SequenceExtractor", "-i", "snp.txt", "-genome", "genome", "-o", "snp2.mfa", "-justStart");
		assertEquals(">chr2_20_20\n" + s.substring(9, 20) + "\n", read(new File(dir, "snp2.mfa")));
	}

	@Test
	public void syntheticPairsGenerator() throws Exception {
		File dir = tmp.getRoot();
		Random r = new Random(1);
		String chr1 = random(r, 400);
		// chr2 repeats the first 200 bases of chr1, so its fragments at 0 and 160 are dropped
		String chr2 = chr1.substring(0, 200) + random(r, 200);
		write(new File(dir, "g.fa"), ">chr1\n" + chr1 + "\n>chr2 copy\n" + chr2 + "\n");
		new File(dir, "all").mkdirs();
		new File(dir, "two").mkdirs();
		// Fragments are 20 bases and reads 5, and every quality is F. Counting "@" works as a
		// record count only because neither the sequences nor the qualities contain that
		// character.
		run(dir, "src.tools.SyntheticPairsGenerator", "-genomeMFA", "g.fa", "-out", "all", "-read", "5", "-fragment", "20");
		String pe1 = read(new File(dir, "all/PE_1.fastq"));
		assertTrue(pe1.startsWith("@chr1.0.20/1\n" + chr1.substring(0, 5) + "\n+\nFFFFF\n"));
		// Four records in all: three from chr1 and, from chr2, only the fragment at 320.
		assertEquals(4, pe1.split("@").length - 1);
		assertTrue(pe1.contains("@chr2.320.20/1\n" + chr2.substring(320, 325) + "\n"));
		// The second mate is the reverse complement of the fragment's last five bases, 15 to 20,
		// while PE_R.mfa keeps those bases forward.
		assertTrue(read(new File(dir, "all/PE_2.fastq")).startsWith("@chr1.15.20/2\n"
				+ src.utils.SequenceUtils.reverseComplementSequence(chr1.substring(15, 20)) + "\n"));
		assertTrue(read(new File(dir, "all/PE_R.mfa")).contains("\n" + chr1.substring(15, 20) + "\n"));
		// When read alone, chr2 keeps three fragments starting from 0, so the drops in the run
		// above depended on chr1 being read too.
		run(dir, "src.tools.SyntheticPairsGenerator", "-genomeMFA", "g.fa", "-out", "two", "-read", "5", "-fragment", "20", "-chr", "2");
		pe1 = read(new File(dir, "two/PE_1.fastq"));
		assertEquals(3, pe1.split("@").length - 1);
		assertTrue(pe1.startsWith("@chr2.0.20/1\n" + chr2.substring(0, 5) + "\n"));
	}

	@Test
	public void mfaGenerator() throws Exception {
		File dir = tmp.getRoot();
		// The first header carries a description after a space, yet its record must still be keyed
		// as "1".
		write(new File(dir, "g.fa"), ">1 desc\nAAAAACCCCCGGGGGTTTTT\n>2\nACGTACGTACGTAAAAATTT\n");
		write(new File(dir, "r.txt"), "1\t3\t7\ty\t+\n2\t2\t5\tx\t-\n");
		// Rows are chromosome, start, end, name and strand. Chromosome 1, bases 3..7, gives AAACC.
		// Chromosome 2, bases 2..5, is CGTA, and on the minus strand it comes out reverse
		// complemented as TACG.
		run(dir, "src.tools.MFAGenerator", "-i", "r.txt", "-genome", "g.fa", "-o", "r.mfa", "-S", "5");
		assertEquals("> 1_3_7_y_+\nAAACC\n> 2_2_5_x_-\nTACG\n", read(new File(dir, "r.mfa")));
	}

	@Test
	public void seqCheckHPV() throws Exception {
		File dir = tmp.getRoot();
		String[] files = { "AF115666", "AY686584", "M12732" };
		for (int k = 0; k < files.length; k++) {
			// the second file lacks the first probe
			String seq = "a".repeat(k) + String.join("gg", _PROBES).toLowerCase().substring(k == 1 ? 21 : 0);
			File f = new File(dir, "embl/" + files[k] + ".embl.gz");
			f.getParentFile().mkdirs();
			// A minimal gzipped EMBL record: the ID line, the SQ line, the sequence indented by
			// five spaces, then the // terminator.
			try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
				out.write(("ID   " + files[k] + "; SV 1; linear; genomic DNA; STD; VRL; " + seq.length()
						+ " BP.\nSQ   Sequence " + seq.length() + " BP;\n     " + seq + "\n//\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		// The -D argument comes before the class name, so ToolRunner hands it to the JVM as a
		// system property naming the folder of EMBL files.
		String out = run(dir, "-Dseqcheckhpv.dir=" + new File(dir, "embl").getAbsolutePath() + "/", "src.tools.SeqCheckHPV");
		assertEquals(14, out.split("\tgene ").length - 1);
		assertTrue(out.contains("TGTG\t0\t1\tgene E6 of HPV18\n"));
		// The fifth probe starts at 101 in an unshifted record: 19 + 26 + 22 + 26 probe bases plus
		// four "gg" separators. The third record's two leading a's move it to 103.
		assertTrue(out.contains("TTTA\t103\t104\tgene E6* of HPV16\n"));
	}

	@Test
	public void indexGenerator() throws Exception {
		File dir = tmp.getRoot();
		// The output file name is fixed; the folder is passed as a system property, as in
		// seqCheckHPV.
		run(dir, "-Dindexgenerator.dir=" + dir.getAbsolutePath() + "/", "src.tools.IndexGenerator");
		String[] indices = read(new File(dir, "indices.5mer.3distance.xls")).split("\n");
		assertTrue(indices.length > 1);
		for (String a : indices) {
			// Every index must be five letters drawn only from A, G and T. Any two distinct
			// indices must differ in at least three positions, a Hamming distance counted below.
			assertTrue(a.matches("[AGT]{5}"));
			for (String b : indices) {
				int d = 0;
				for (int p = 0; p < 5; p++)
					d += a.charAt(p) == b.charAt(p) ? 0 : 1;
				assertTrue(a.equals(b) || d >= 3);
			}
		}
	}

	@Test
	public void orfPredictor() throws Exception {
		// Given no arguments, the tool works on a sequence of its own and prints rows of start,
		// end and length.
		String out = run(tmp.getRoot(), "src.tools.ORFPredictor");
		assertTrue(out.contains("\n133\t238\t108\n"));
		// the first stop in frame of the start at 55 is at 118, so its ORF is too short
		assertFalse(out.contains("\n55\t"));
		for (String line : out.split("\n")) {
			String[] f = line.split("\t");
			// Lines without exactly three tab-separated fields, such as headings, are skipped.
			if (f.length == 3) {
				int start = Integer.parseInt(f[0]), end = Integer.parseInt(f[1]);
				assertEquals(0, (end - start) % 3);
				// The length includes the in-frame stop codon that begins at end: 238 - 133 + 3 =
				// 108.
				assertEquals(end - start + 3, Integer.parseInt(f[2]));
			}
		}
	}

	@Test
	public void adapterScanner() throws Exception {
		File dir = tmp.getRoot();
		// Three four-line FASTQ records; the expected output is each read's sequence, in order and
		// unchanged.
		write(new File(dir, "r.fastq"), "@r1\nACGTACGT\n+\nIIIIIIII\n@r2\nTTTTGGGG\n+\nIIIIIIII\n@r3\nCCCCAAAA\n+\nIIIIIIII\n");
		assertEquals("ACGTACGT\nTTTTGGGG\nCCCCAAAA\n",
				run(dir, "src.tools.AdapterScanner", "-fastaFile", "r.fastq", "-adapter", "ACGT"));
	}

	@Test
	public void chimera() throws Exception {
		File dir = tmp.getRoot();
		// Sequences sit in the fifth column, and the report is written beside the input as
		// s.txt.report, one line per row.
		write(new File(dir, "s.txt"), "a\tb\tc\td\tACGTACGTAC\nx\tx\tx\tx\tAAAATTTTAT\n");
		run(dir, "src.tools.Chimera", "-seqFileName", "s.txt", "-bStart", "1", "-bEnd", "4");
		assertEquals("2\tACGT\tCGTA\t0.4375\n1\tAAAA\tTTTA\t0.578125\n", read(new File(dir, "s.txt.report")));
		// Without -seqFileName the tool must print its usage and no exception trace.
		String out = run(dir, "src.tools.Chimera", "-reportFileName", "r.txt");
		assertTrue(out, out.startsWith("-seqFileName <name of the seq file"));
		assertFalse(out, out.contains("Exception"));
	}

	@Test
	public void seq() throws Exception {
		File dir = tmp.getRoot();
		// forward, reverse complement and absent from the satellite
		write(new File(dir, "reads.txt"), "ggacctggaatatg\t3\nCATATTCCAGGTCC\t5\nGGGGGGGGGGGGGG\t2\n");
		String out = run(dir, "src.tools.Seq", "reads.txt");
		// F counts the forward line (3) and R the reverse-complement line (5). The absent read
		// adds only to the total, so the ratio is 8 / 10 = 0.8.
		assertTrue(out.contains("Total count=10.0  count in satellite: F=3.0  R=5.0  F+R=8.0  ratio: 0.8"));
		// counts past 2^24
		write(new File(dir, "many.txt"), "ggacctggaatatg\t16777216\nGGGGGGGGGGGGGG\t1\n");
		out = run(dir, "src.tools.Seq", "many.txt");
		// 2^24 + 1 has no exact float value, so the printed 1.6777217E7 shows the total is summed
		// without rounding to float.
		assertTrue(out, out.contains("Total count=1.6777217E7  count in satellite: F=1.6777216E7"));
	}

	@Test
	public void sequenceRules() {
		char[] mixed = "ACgtN.a".toCharArray();
		CSequence.revComp(mixed);
		// Reversing gives a.NtgCA; each letter is then complemented with its case kept, while N
		// and '.' stay as they are.
		assertEquals("t.NacGT", new String(mixed));

		CSequence seq = new CSequence("AACGTGCcg");
		// Indices are 0-based and the end is included: positions 1..3 of AACGTGCcg are A, C and G.
		assertEquals("ACG", seq.getSeq(1, 3));
		char[] read = CSequence.getReadSeq(2, 3, seq.getSeqChar());
		read[0] = 'N';
		// Changing the returned read leaves the sequence as it was, so getReadSeq hands back an
		// array of its own.
		assertEquals("CGT", seq.getSeq(2, 4));
		// G and C of either case, the end excluded
		assertEquals(3, CSequence.GCNum(seq.getSeqChar(), 5, 8));

		Map<String, Integer> fragments = new HashMap<String, Integer>();
		// A pair of ends with length 10 is new at first and a duplicate the second time. Length 12
		// makes it new again, so the ends and the length together decide.
		assertTrue(CSequence.checkR("AC".toCharArray(), "GT".toCharArray(), 10, fragments));
		assertFalse(CSequence.checkR("AC".toCharArray(), "GT".toCharArray(), 10, fragments));
		assertTrue(CSequence.checkR("AC".toCharArray(), "GT".toCharArray(), 12, fragments));
	}

	@Test
	public void fastaReading() throws Exception {
		// Names stop at the first space, the lines of one record are joined, and the map keeps
		// file order, with chr2 before chr1.
		Map<String, SequenceI> seqs = SeqIOTools.readFastaDNA(new BufferedReader(new StringReader(
				">chr2 second\nACG\nTT\n>chr1\nGG\n"))).seqs;
		assertArrayEquals(new String[] { "chr2", "chr1" }, seqs.keySet().toArray());
		assertEquals("ACGTT", seqs.get("chr2").getSequence());
		try {
			// Input with no header makes the reader throw NoSuchElementException rather than
			// return an empty map.
			SeqIOTools.readFastaDNA(new BufferedReader(new StringReader("\n")));
			fail();
		} catch (NoSuchElementException e) {
		}
	}

	@Test
	public void locationFile() throws Exception {
		File f = tmp.newFile("l.txt");
		// The file holds a comment line, a header, a blank line, and rows in id, start, chr, score
		// order; columns are picked by header name.
		write(f, "# skipped\nid\tstart\tchr\tscore\nr1\t5\tchr1\t0.5\n\nr2\t9\tchrX\t1\nr3\t7\tchr1\t2\n");
		Map<String, Map<String, List<GenomicLocation>>> loc = ReadTextLocationFile.read(f.getPath(), "\t", "chr",
				"start", "end", "id", 1, -1, true, null, null, new String[] { "score" });
		// Chromosomes and ids keep first-seen order, and r2 sits alone under chrX.
		assertArrayEquals(new String[] { "chr1", "chrX" }, loc.keySet().toArray());
		assertArrayEquals(new String[] { "r1", "r3" }, loc.get("chr1").keySet().toArray());
		GenomicLocation r3 = loc.get("chr1").get("r3").get(0);
		// no end column: one base
		assertEquals(7, r3.getStart());
		assertEquals(7, r3.getEnd());
		// Extra columns named in the last argument are kept as strings.
		assertEquals("2", r3.getMiscElement("score"));
		// without header the columns are chr, start, end, id; a missing id is chr_start_end
		write(f, "chr1\t5\t8\n");
		assertEquals(8, ReadTextLocationFile.read(f.getPath(), "\t").get("chr1").get("chr1_5_8").get(0).getEnd());
	}
}
