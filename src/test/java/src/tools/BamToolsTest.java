/*
 * Runs BAMReader and the tools built on it against small BAM files written from SAM text in a
 * fresh temporary folder, then compares their output files or return values with counts worked out
 * by hand. Most tests build reads with pairs, run a tool in a separate process through
 * ToolRunner.run with -samtools set to the project's stubs/samtools script, and read back what the
 * tool wrote. The SAMTOOLS path and the 50-base SEQ and QUAL strings are shared by all tests. The
 * first test checks that script's output against the system samtools, which the other tests rely
 * on.
 */
package src.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.bam;
import static src.tools.ToolRunner.project;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.status;
import static src.tools.ToolRunner.write;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BAMReader, the tools built on it and the samtools stand-in. */
public class BamToolsTest {
	/**
	 * A new folder is made for each test, so the fixed names such as "r" or "out" never meet files
	 * from another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SAMTOOLS = project("stubs/samtools");
	/**
	 * 50 bases each, to match the 50M CIGAR of every read that pairs writes.
	 */
	private static final String SEQ = "A".repeat(50), QUAL = "I".repeat(50);

	/** Pairs of 50 bp reads on contig 1 (2000 bp): name, leftmost read, its mate, fragment length. */
	private File pairs(String name, String header, Object... pairs) throws Exception {
		StringBuilder sam = new StringBuilder(header);
		// The varargs come in groups of four, e.g. "A", 160, 190, 80 is read A at 160 with its
		// mate at 190 and a fragment of 80 bp.
		for (int i = 0; i < pairs.length; i += 4) {
			// Flag 99 (1+2+32+64): paired, proper pair, mate reverse, first of pair, with a
			// positive template length.
			sam.append(pairs[i]).append("\t99\t1\t").append(pairs[i + 1]).append("\t60\t50M\t=\t").append(pairs[i + 2])
					.append("\t").append(pairs[i + 3]).append("\t").append(SEQ).append("\t").append(QUAL).append("\n");
			// Flag 147 (1+2+16+128): the reverse second mate, positions swapped and the template
			// length negated by the "-" before it.
			sam.append(pairs[i]).append("\t147\t1\t").append(pairs[i + 2]).append("\t60\t50M\t=\t").append(pairs[i + 1])
					.append("\t-").append(pairs[i + 3]).append("\t").append(SEQ).append("\t").append(QUAL).append("\n");
		}
		return bam(tmp.getRoot(), name, sam.toString());
	}

	/** Fragment centres 199, 300, 303, 549, 950, 1574; lengths 80, 100, 102, 200, 100, 150. */
	private File sixPairs() throws Exception {
		// A centre is start + length/2 - 1, e.g. A: 160+40-1 = 199 and F: 1500+75-1 = 1574.
		return pairs("r", "@SQ\tSN:1\tLN:2000\n", "A", 160, 190, 80, "B", 251, 301, 100, "E", 253, 305, 102,
				"C", 450, 600, 200, "D", 901, 951, 100, "F", 1500, 1600, 150);
	}

	/**
	 * Made before the tool runs, so it can write into the folder.
	 */
	private File dir(String name) {
		File dir = new File(tmp.getRoot(), name);
		dir.mkdirs();
		return dir;
	}

	@Test
	public void samtoolsStandInWritesFlagLetters() throws Exception {
		File bam = sixPairs();
		// The system samtools prints the flag as a number; the same records through SAMTOOLS with
		// -X must print it as letters.
		String[] numeric = samtools("samtools", "view", bam.getPath()).split("\n");
		String[] letters = samtools(SAMTOOLS, "view", "-X", bam.getPath()).split("\n");
		assertEquals(numeric.length, letters.length);
		for (int i = 0; i < numeric.length; i++) {
			String[] n = numeric[i].split("\t"), l = letters[i].split("\t");
			int flag = Integer.parseInt(n[1]);
			StringBuilder expected = new StringBuilder();
			// Bit b of the flag that is set adds the b-th letter of the string, in bit order.
			for (int b = 0; b < 11; b++)
				if ((flag >> b & 1) == 1)
					expected.append("pPuUrR12sfd".charAt(b));
			assertEquals(expected.toString(), l[1]);
			// With the flag column swapped for the letters, the rest of the record must match the
			// numeric output exactly.
			n[1] = l[1];
			assertEquals(String.join("\t", n), letters[i]);
		}
		// The first record has flag 99, bits 0, 1, 5 and 6, giving pPR1.
		assertEquals("pPR1", letters[0].split("\t")[1]);
	}

	private static String samtools(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).start();
		// Stdout is read to its end before waitFor, so the process cannot stall on a full pipe; a
		// non-zero exit fails the test.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void bamReader100BinsFragmentCentresOfRegion() throws Exception {
		File bam = sixPairs();
		File out = dir("out");
		// bins 201-400, 401-600, 601-800, 801-1000; the centre 199 is outside, 950 falls in the last bin
		run(tmp.getRoot(), "src.tools.BAMReader_1_0_0", "-bamFile", bam.getPath(), "-out", out.getPath(), "-region",
				"1:201-1000", "-bin", "200", "-samtools", SAMTOOLS);
		// One count per 200 bp bin: 300 and 303, then 549, none, then 950.
		assertEquals("2\n1\n0\n1\n", read(new File(out, "r.F4.PET")));
		// single reads extended to 100 bp: (+) read centre at start+49, (-) read centre at start-1
		run(tmp.getRoot(), "src.tools.BAMReader_1_0_0", "-bamFile", bam.getPath(), "-out", out.getPath(), "-region",
				"1:201-1000", "-bin", "200", "-cs", "-x", "100", "-samtools", SAMTOOLS);
		// Starts 160, 251, 253, 450, 901 give (+) centres 209, 300, 302, 499, 950 and mates at
		// 190, 301, 305, 600, 951 give (-) centres 189, 300, 304, 599, 950: bins hold 5, 2, 0 and
		// 2.
		assertEquals("5\n2\n0\n2\n", read(new File(out, "r.F4.SET_100")));
	}

	@Test
	public void bamReaderUserCenterBindingProfile() throws Exception {
		File bam = sixPairs();
		File out = dir("out");
		// With flank 5 the profile has 11 values for offsets -5..+5, so -3 and +3 land at indices
		// 2 and 8.
		run(tmp.getRoot(), "src.tools.BAMReaderUser", "-i", bam.getPath(), "-o", out.getPath(), "-regions", "1",
				"-flank", "5", "-centerBindingProfile", "-samtools", SAMTOOLS);
		// centres 300 and 303 see each other at -3 and +3
		assertEquals("0\n0\n1\n0\n0\n0\n0\n0\n1\n0\n0\n", read(new File(out, "r.bindingProfile.1")));
		// the same centres on a contig named chr1
		String r = "\t60\t50M\t=\t", sq = "\t" + SEQ + "\t" + QUAL + "\n";
		// Only pairs B and E; the profile matches contig 1's because the other centres there lie
		// more than 5 bp from every centre.
		bam(tmp.getRoot(), "c", "@SQ\tSN:chr1\tLN:2000\n" + "B\t99\tchr1\t251" + r + "301\t100" + sq
				+ "B\t147\tchr1\t301" + r + "251\t-100" + sq + "E\t99\tchr1\t253" + r + "305\t102" + sq
				+ "E\t147\tchr1\t305" + r + "253\t-102" + sq);
		run(tmp.getRoot(), "src.tools.BAMReaderUser", "-i", new File(tmp.getRoot(), "c.bam").getPath(), "-o", out.getPath(),
				"-regions", "chr1", "-flank", "5", "-centerBindingProfile", "-samtools", SAMTOOLS);
		assertEquals("0\n0\n1\n0\n0\n0\n0\n0\n1\n0\n0\n", read(new File(out, "c.bindingProfile.chr1")));
	}

	@Test
	public void bamReaderUserSamplesEachFragmentOnce() throws Exception {
		Object[] p = new Object[4 * 400];
		for (int i = 0; i < 400; i++) {
			// 400 pairs with starts 20 bp apart, each fragment 150 bp long.
			p[4 * i] = "p" + i; p[4 * i + 1] = 101 + 20 * i; p[4 * i + 2] = 201 + 20 * i; p[4 * i + 3] = 150;
		}
		File bam = pairs("many", "@SQ\tSN:1\tLN:10000\n", p);
		String log = run(tmp.getRoot(), "src.tools.BAMReaderUser", "-i", bam.getPath(), "-o", dir("out").getPath(),
				"-regions", "1", "-flank", "5", "-centerBindingProfile", "-fraction", "0.5", "-samtools", SAMTOOLS);
		// The kept count is taken from the tool's log, so the test fails if that message changes.
		Matcher m = Pattern.compile("total number of fragments \\(after filtering, including PET length\\) (\\d+)").matcher(log);
		assertTrue(log, m.find());
		// half of 400 (standard deviation 10), not a quarter
		int kept = Integer.parseInt(m.group(1));
		// 150 and 250 are five standard deviations either side of 200.
		assertTrue("kept " + kept, kept > 150 && kept < 250);
	}

	@Test
	public void processMapWritesGapsBetweenExactPlacements() throws Exception {
		// x:<pos+99> is exact; x:500 at 5 is misplaced
		File bam = pairs("chr1", "@SQ\tSN:1\tLN:2000\n", "x:100", 1, 151, 200, "x:101", 2, 152, 200, "x:500", 5, 155, 200,
				"x:109", 10, 160, 200);
		File out = dir("out");
		run(tmp.getRoot(), "src.tools.ProcessMap", "-i", bam.getPath(), "-o", out.getPath(), "-PE", "200", "-regions", "1",
				"-samtools", SAMTOOLS);
		// The BED lines are named chr1 after the BAM file, while the contig itself is 1.
		assertEquals("chr1\t0\t99\nchr1\t101\t108\n", read(new File(out, "chr1.map.BED")));
	}

	@Test
	public void processMapKeepsTheCaseOfChromosomeX() throws Exception {
		// The BAM is named chrX with contig 1, so "chrX" in the output can only come from the file
		// name, and its capital X must stay.
		File bam = pairs("chrX", "@SQ\tSN:1\tLN:2000\n", "x:100", 1, 151, 200);
		File out = dir("out");
		run(tmp.getRoot(), "src.tools.ProcessMap", "-i", bam.getPath(), "-o", out.getPath(), "-PE", "200", "-regions", "1",
				"-samtools", SAMTOOLS);
		assertEquals("chrX\t0\t99\n", read(new File(out, "chrX.map.BED")));
	}

	@Test
	public void petLengthAnalyzerPerRegionAndGenomeWide() throws Exception {
		File bam = sixPairs();
		File reg = new File(tmp.getRoot(), "reg.txt");
		// Two regions splitting the contig at 1000/1001.
		write(reg, "1\t1\t1000\tregA\n1\t1001\t2000\tregB\n");
		run(tmp.getRoot(), "src.tools.PETLengthAnalyzer", "-bamFile", bam.getPath(), "-out", "pl", "-reg", reg.getPath(),
				"-samtools", SAMTOOLS);
		String[] rows = read(new File(tmp.getRoot(), "pl/r.F4.PETlength.dist")).split("\n");
		// Index is length - 50; regA holds A (80), B and D (100 each), E (102) and C (200), and
		// regB holds F (150).
		int[] regA = new int[601], regB = new int[601]; // lengths 50..650
		regA[80 - 50] = 1; regA[100 - 50] = 2; regA[102 - 50] = 1; regA[200 - 50] = 1;
		regB[150 - 50] = 1;
		assertEquals(2, rows.length);
		assertEquals("regA" + counts(regA), rows[0]);
		assertEquals("regB" + counts(regB), rows[1]);
		run(tmp.getRoot(), "src.tools.PETLengthAnalyzer", "-bamFile", bam.getPath(), "-out", "gw", "-genomeWide",
				"-samtools", SAMTOOLS);
		String[] lines = read(new File(tmp.getRoot(), "gw/r.F4.PETlength.dist")).split("\n");
		assertEquals(601, lines.length);
		assertEquals("49\t0", lines[0]);
		assertEquals("79\t1", lines[30]);
		assertEquals("99\t2", lines[50]);
		assertEquals("149\t1", lines[100]);
	}

	private static String counts(int[] c) {
		StringBuilder sb = new StringBuilder();
		for (int v : c)
			sb.append("\t").append(v);
		return sb.toString();
	}

	@Test
	public void novo5mCReportsCpGCHGCHH() throws Exception {
		File dir = tmp.getRoot();
		// C3-G4 CpG, C7 (CAG) and G9 CHG, C12 CHH
		write(new File(dir, "ref.fa"), ">1\nAACGTTCAGTTCTTAAAAAAAAAAAAAAAAAAAAAAAAAA\n");
		String q = "\t" + "I".repeat(20) + "\n";
		File bam = bam(dir, "bs", "@SQ\tSN:1\tLN:40\n"
				// top strand: C3 kept, C7 converted, C12 converted in read 1 and kept in read 2
				+ "t\t99\t1\t1\t60\t20M\t=\t11\t30\tAACGTTTAGTTTTTAAAAAA" + q
				+ "t\t147\t1\t11\t60\t20M\t=\t1\t-30\tTCTTAAAAAAAAAAAAAAAA" + q
				// bottom strand: G4 kept, G9 converted in read 2 and kept in read 1
				+ "b\t163\t1\t1\t60\t20M\t=\t5\t24\tAACGTTCAATTCTTAAAAAA" + q
				+ "b\t83\t1\t5\t60\t20M\t=\t1\t-24\tTTCAGTTCTTAAAAAAAAAA" + q);
		File out = dir("m");
		run(dir, "src.tools.Novo5mC", "-bam", bam.getPath(), "-out", out.getPath(), "-regions", "1:1-40", "-genome",
				new File(dir, "ref.fa").getPath(), "-nonCpG", "-samtools", SAMTOOLS);
		// Columns are chromosome, position, strand, converted count, kept count and a context
		// string, e.g. C7 converted in read 1 only gives 1 and 0.
		assertEquals("1\t3\t+\t0\t1\tACGT\n1\t4\t-\t0\t1\tACGT\n", read(new File(out, "bs.q5.5mC.CpG")));
		assertEquals("1\t7\t+\t1\t0\tTCAGT\n1\t9\t-\t1\t1\tACTGA\n", read(new File(out, "bs.q5.5mC.CHG")));
		assertEquals("1\t12\t+\t1\t1\tTCTTA\n", read(new File(out, "bs.q5.5mC.CHH")));
	}

	@Test
	public void novo5mCChrPrefixedNamesAndMissingReference() throws Exception {
		File dir = tmp.getRoot();
		File ref = new File(dir, "ref.fa"), regions = new File(dir, "regions.txt");
		write(ref, ">chr1\nAACGTTCAGTTCTTAAAAAAAAAAAAAAAAAAAAAAAAAA\n");
		write(regions, "chr1\t1\t40\n");
		String q = "\t" + "I".repeat(20) + "\n";
		File bam = bam(dir, "bs", "@SQ\tSN:chr1\tLN:40\n@SQ\tSN:chr2\tLN:40\n"
				+ "t\t99\tchr1\t1\t60\t20M\t=\t11\t30\tAACGTTTAGTTTTTAAAAAA" + q
				+ "t\t147\tchr1\t11\t60\t20M\t=\t1\t-30\tTCTTAAAAAAAAAAAAAAAA" + q);
		for (String[] r : new String[][] { { "-regionFile", regions.getPath() }, { "-regions", "chr1:1-40" } }) {
			File out = dir("m" + r[0]);
			run(dir, "src.tools.Novo5mC", "-bam", bam.getPath(), "-out", out.getPath(), r[0], r[1], "-genome", ref.getPath(),
					"-samtools", SAMTOOLS);
			// No read covers the bottom strand here, so G4 is still written, with both counts 0;
			// both ways of naming the region must give the same file.
			assertEquals("chr1\t3\t+\t0\t1\tACGT\nchr1\t4\t-\t0\t0\tACGT\n", read(new File(out, "bs.q5.5mC.CpG")));
		}
		// chr2 is missing from the indexed reference: the run fails
		samtools("samtools", "faidx", ref.getPath());
		// An exit of -1 from the JVM is seen by the caller as status 255.
		assertEquals(255, status(dir, "src.tools.Novo5mC", "-bam", bam.getPath(), "-out", dir("m").getPath(), "-regions",
				"chr2:1-40", "-genome", ref.getPath(), "-samtools", SAMTOOLS));
	}

	@Test
	public void speciesFromChr1LengthAndFragmentCountPerRegion() throws Exception {
		// getSpecies matches contig 1's length to mm10; the 2000 bp contig of sixPairs matches no
		// species and gives null.
		File mm10 = pairs("mm10", "@SQ\tSN:1\tLN:195471971\n", "A", 100, 200, 150);
		assertEquals("mm10", new BAMReader(mm10.getPath(), SAMTOOLS).getSpecies());
		// Arguments are F, f, q, min_pet and max_pet, so PET lengths 75..1000 keep all six
		// fragments (80..200 bp).
		BAMReader r = new BAMReader(4, null, null, 75, 1000, sixPairs().getPath(), SAMTOOLS);
		assertNull(r.getSpecies());
		assertEquals(2000, r.getTotalGenomeLength()); // the header is read once
		// A, B, E, C and D lie in 1-1000 and only F in 1001-2000.
		assertEquals(5, r.getFragmentCount("1:1-1000", false));
		assertEquals(1, r.getFragmentCount("1:1001-2000", false));
	}

	@Test
	public void singleEndFragmentLengthAndCoverage() throws Exception {
		// single reads: fragments of 150, 150, 150, 200, 200 bp, (+) read at s and (-) read ending at s+L-1
		StringBuilder sam = new StringBuilder("@SQ\tSN:1\tLN:3000\n");
		int[] length = { 150, 150, 150, 200, 200 };
		for (int i = 0; i < length.length; i++) {
			// Fragments 500 bp apart: the nearest (-) end of another fragment is 649 bp from a (+)
			// start, beyond the 80..350 window.
			int s = 101 + 500 * i;
			// Flag 0 is an unpaired forward read; flag 16 below marks the reverse read.
			sam.append("p" + i + "\t0\t1\t" + s + "\t60\t50M\t*\t0\t0\t" + SEQ + "\t" + QUAL + "\n");
			sam.append("m" + i + "\t16\t1\t" + (s + length[i] - 50) + "\t60\t50M\t*\t0\t0\t" + SEQ + "\t" + QUAL + "\n");
		}
		BAMReader r = new BAMReader(4, null, null, 75, 1000, bam(tmp.getRoot(), "se", sam.toString()).getPath(), SAMTOOLS);
		r.setDataIdentifier("Signal");
		// Format 1 writes a png named fragmentLengthDistr.Signal under plots.
		r.setOutPlotsDir(dir("plots").getPath(), 1);
		// 351 values for lengths 0..350; three of five fragments are 150 bp, so the fraction drops
		// from 1 to 0.4 after 150 and to 0 after 200.
		float[] distr = r.evaluateFragmentLengthDistr("1", 80, 350, 1);
		assertEquals(351, distr.length);
		assertEquals(1f, distr[150], 0);
		assertEquals(0.4f, distr[151], 1e-6);
		assertEquals(0.4f, distr[200], 1e-6);
		assertEquals(0f, distr[201], 0);
		assertTrue(new File(tmp.getRoot(), "plots/fragmentLengthDistr.Signal.png").length() > 0);
		// a part of the contig: the fragments from 1101 (150 bp), 1601 and 2101 (200 bp)
		float[] part = r.evaluateFragmentLengthDistr("1:1001-3000", 80, 350, 1);
		assertEquals(1f, part[150], 0);
		assertEquals(2f / 3, part[151], 1e-6);
		assertEquals(0f, part[201], 0);
		// each read adds 1 spread over the distribution: 1/170 per base for the first 150 bases
		float[] profile = r.generateCoverageProfile("1:101-400", true, 150, distr, 1);
		assertEquals(300, profile.length);
		assertEquals(2f / 170, profile[0], 1e-6); // (+) read start and (-) read end of the first fragment
		// Base 300 is 199 bases past p0's start: spread[199] = distr[200]/170 = 0.4/170, while
		// m0's leftward extension stops at index 0.
		assertEquals(0.4f / 170, profile[299 - 100], 1e-6);
		// Base 400 is 299 bases past p0's start, beyond any fragment length, and no other read
		// reaches it.
		assertEquals(0f, profile[299], 0);
		// no pairs in the region: zeros, not null
		assertArrayEquals(new float[401], r.generateCoverageProfile("1:2500-2900", false, 0, null, 1), 0);
	}

	@Test
	public void findBinUsesOnlyTheGivenPartitions() throws Exception {
		// findBin marks fragments whose partition lies in from..to with 0 and all others with 1,
		// then calls the parent's findBin; the array follows fragment order, by centre.
		BAMReader r = new BAMReader(4, null, null, 75, 1000, sixPairs().getPath(), SAMTOOLS);
		// centres 199, 300, 303, 549, 950, 1574 in partitions 0, 1, 1, 0, 1, 2
		int[] partition = { 0, 1, 1, 0, 1, 2 };
		// 300, 303, 950: distances 300, 3, 647
		assertEquals(301, r.findBin("1", false, 1, 1, partition));
		// all six: distances 199, 101, 3, 246, 401, 624
		assertEquals(402, r.findBin("1", false, 0, 2, partition));
	}
}
