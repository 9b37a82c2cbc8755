/*
 * Tests the structural-variant tools on planted inputs. readers() runs once for the class and
 * builds a coordinate-sorted BAM of normal pairs with a gap, pairs spanning that gap, same-strand
 * pairs, a translocation and an unmapped mate. It also builds a maq map of 35-base reads with a
 * gap of its own. It then runs the two readers, which sort pairs into folders under the shared
 * folder. Later tests check those folders or run analyzers on them in the same folder, while the
 * other tests build small inputs in a per-test folder. samtools and maq must be found on the path.
 */
package src.tools.rearrangements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.bam;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.tools.rearrangements.utils.StatsTables;

/** The structural-variant tools: the readers that sort pairs into folders and the analyzers of those folders. */
public class RearrangementsTest {
	/**
	 * Package prefix for the class names handed to ToolRunner.run.
	 */
	private static final String P = "src.tools.rearrangements.";
	/**
	 * This folder lives for the whole class and holds the readers' output; tmp below is made fresh
	 * for each test.
	 */
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These are set by readers() before any test runs and are only read afterwards.
	 */
	private static File bamDir, maqDir;
	private static String bamReaderOut, maqReaderOut;
	/**
	 * All random bases come from this one seeded generator, so every run builds the same inputs as
	 * long as the calls keep their order.
	 */
	private static Random random = new Random(7);

	private static String seq(int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < length; i++)
			s.append("ACGT".charAt(random.nextInt(4)));
		return s.toString();
	}

	/**
	 * Only A, C, G and T are handled; any other character makes indexOf return -1, and charAt then
	 * throws.
	 */
	private static String revComp(String s) {
		StringBuilder r = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--)
			r.append("TGCA".charAt("ACGT".indexOf(s.charAt(i))));
		return r.toString();
	}

	/**
	 * Builds one 11-column SAM line with 50 random bases and quality I. A mapq of 0 gives the read
	 * no CIGAR.
	 */
	private static String sam(String name, int flag, String chr, int pos, int mapq, String mateChr, int matePos, int tlen) {
		return name + "\t" + flag + "\t" + chr + "\t" + pos + "\t" + mapq + "\t" + (mapq == 0 ? "*" : "50M") + "\t" + mateChr
				+ "\t" + matePos + "\t" + tlen + "\t" + seq(50) + "\t" + "I".repeat(50) + "\n";
	}

	/**
	 * Flags 99 and 147 mark a proper pair with the first read forward and the second reverse. The
	 * mate starts at pos + tlen - 50, so its 50 bases end at pos + tlen - 1; for pos 1000 and tlen
	 * 290 that is 1240 to 1289.
	 */
	private static String pair(String name, int pos, int tlen) {
		return sam(name, 99, "chr1", pos, 60, "=", pos + tlen - 50, tlen) + sam(name, 147, "chr1", pos + tlen - 50, 60, "=", pos, -tlen);
	}

	/** Runs both readers once: BAMReaderForSVAnalyzers on a BAM, MaqReaderForSVAnalyzers on a map made by maq. */
	@BeforeClass
	public static void readers() throws Exception {
		// Each reader writes out/ under its own shared folder, where the length file gives
		// chromosomes 1 and 2 of 20000 bases.
		bamDir = shared.newFolder("bam");
		write(new File(bamDir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		StringBuilder s = new StringBuilder("@SQ\tSN:chr1\tLN:20000\n@SQ\tSN:chr2\tLN:20000\n");
		// normal pairs of about 300 bp, 15 over a base, none between 5600 and 6600; pairs of about 800 bp span a deletion there
		for (int p = 1000; p <= 9000; p += 20)
			if (p <= 5600 || p >= 6600)
				s.append(pair("n" + p, p, 300 + (p / 20 % 5 - 2) * 5));
		// Nine spanning pairs at 5700..5900 in steps of 25; their lengths cycle 810, 820, 780,
		// 790, 800, so 810 occurs twice, at 5700 and 5825.
		for (int p = 5700; p <= 5900; p += 25)
			s.append(pair("d" + p, p, 800 + (p / 25 % 5 - 2) * 10));
		// Flags 65 and 129 mark the first and second read of a pair with neither read reversed.
		s.append(sam("ff", 65, "chr1", 12000, 60, "=", 12400, 450)).append(sam("ff", 129, "chr1", 12400, 60, "=", 12000, -450));
		// a supplementary alignment (flag 0x800) of the FF pair's second read, left out like that read
		s.append(sam("ff", 2048 + 129, "chr1", 12400, 60, "=", 12000, -450));
		// Flags 113 and 177 set the reverse bit on both reads.
		s.append(sam("rr", 113, "chr1", 14000, 60, "=", 14500, 550)).append(sam("rr", 177, "chr1", 14500, 60, "=", 14000, -550));
		// Flags 97 and 145: the chr1 read is forward and the chr2 read reverse, with mates on
		// different chromosomes and a template length of 0.
		for (int i = 0; i < 3; i++)
			s.append(sam("t" + i, 97, "chr1", 16000 + 55 * i, 60, "chr2", 8000 + 50 * i, 0))
					.append(sam("t" + i, 145, "chr2", 8000 + 50 * i, 60, "chr1", 16000 + 55 * i, 0));
		// Flag 73 is a mapped first read whose mate is unmapped; 133 is that mate, with mapq 0 and
		// so no CIGAR.
		s.append(sam("u", 73, "chr1", 17000, 60, "=", 17000, 0)).append(sam("u", 133, "chr1", 17000, 0, "=", 17000, 0));
		// A nonzero exit from samtools throws here and fails the whole class.
		bam(bamDir, "in", s.toString());
		// -Dsamtools goes to the JVM and names the samtools program the reader starts.
		bamReaderOut = run(bamDir, "-Dsamtools=samtools", P + "BAMReaderForSVAnalyzers", "-bamFile", "in.bam", "-species", "hg18",
				"-QCcut", "7", "-out", "out");

		// pairs of 35 bp reads every 20 bp but between 700 and 1300; five reads near 1100 whose mates match nowhere
		maqDir = shared.newFolder("maq");
		String ref = seq(3000);
		write(new File(maqDir, "hg18_chrLength.txt"), "1\t3000\n");
		write(new File(maqDir, "ref.fa"), ">chr1\n" + ref + "\n");
		StringBuilder r1 = new StringBuilder(), r2 = new StringBuilder();
		// Starts step by 20 from 100 to 2490 and skip 700..1299, except 1100, where five reads
		// start at 1100, 1102, and so on up to 1108.
		for (int p = 100; p < 2510; p += 20) {
			if (p >= 700 && p < 1300 && p != 1100)
				continue;
			for (int k = 0; k < (p == 1100 ? 5 : 1); k++) {
				int start = p + 2 * k;
				// A real mate is the reverse complement of ref[start+265, start+300), so the pair
				// spans 300 bases. The mates at 1100 are random and map nowhere.
				String mate = p == 1100 ? seq(35) : revComp(ref.substring(start + 265, start + 300));
				r1.append("@p" + start + "/1\n" + ref.substring(start, start + 35) + "\n+\n" + "I".repeat(35) + "\n");
				r2.append("@p" + start + "/2\n" + mate + "\n+\n" + "I".repeat(35) + "\n");
			}
		}
		write(new File(maqDir, "r1.fq"), r1.toString());
		write(new File(maqDir, "r2.fq"), r2.toString());
		// Converts the reference and reads to maq's binary forms and maps them. Each step must
		// exit 0, and its output is kept in maq.log.
		for (String[] cmd : new String[][] { { "maq", "fasta2bfa", "ref.fa", "ref.bfa" }, { "maq", "fastq2bfq", "r1.fq", "r1.bfq" },
				{ "maq", "fastq2bfq", "r2.fq", "r2.bfq" }, { "maq", "map", "in.map", "ref.bfa", "r1.bfq", "r2.bfq" } })
			assertEquals(0, new ProcessBuilder(cmd).directory(maqDir).redirectErrorStream(true).redirectOutput(new File(maqDir, "maq.log"))
					.start().waitFor());
		// -Dmaq names the maq program, and -QCcut 0 keeps reads of any quality.
		maqReaderOut = run(maqDir, "-Dmaq=maq", P + "MaqReaderForSVAnalyzers", "-file", "in.map", "-QCcut", "0", "-species", "hg18",
				"-tech", "I", "-mainDir", "out");
	}

	private static String bamOut(String file) throws Exception {
		return read(new File(bamDir, "out/" + file));
	}

	@Test
	public void bamReaderSortsPairsIntoPlainTextFolders() throws Exception {
		// the second reads of the FF and RR pairs are not pairs
		assertTrue(bamReaderOut, bamReaderOut.contains("pairs\t722.0"));
		// Lines are start, template length and read length. Lengths cycle 290, 295, 300, 305, 310
		// as p / 20 % 5 runs from 0 to 4, so p = 1000 gives 290 and p = 1020 gives 295.
		assertTrue(bamOut("pairs/1").startsWith("1000\t290\t50\n1020\t295\t50\n"));
		assertEquals("12000\t450\t50\n", bamOut("invFF/1"));
		assertEquals("14000\t550\t50\n", bamOut("invRR/1"));
		String transl = "1\t16000\t+\t2\t8000\t-\t50\n1\t16055\t+\t2\t8050\t-\t50\n1\t16110\t+\t2\t8100\t-\t50\n";
		// Each of the three translocated pairs appears twice, so the file repeats its three lines.
		assertEquals(transl + transl, bamOut("transl/transl"));
		assertEquals("u\t17000\t50\n", bamOut("singleP/1"));
		assertTrue(bamOut("noMatch/noMatch").startsWith("133\t"));
		// 401 starts from 1000 to 9000, less the 49 from 5620 to 6580, leave 352 normal pairs.
		// With the 9 spanning pairs, 722 = 2 × 361. Chromosome 2, which holds only translocated
		// mates, counts 0.
		assertEquals("1\t722\n2\t0\n", bamOut("PETCounts"));
		// The 352 normal pairs spread over five lengths, 70 of them at 300; the 810 entry comes
		// from the two spanning pairs of that length.
		assertTrue(bamOut("PETLength.dist").contains("\n300\t70\n") && bamOut("PETLength.dist").contains("\n810\t2\n"));
	}

	@Test
	public void petLengthDistCalculatorRebuildsTheReadersDistribution() throws Exception {
		File dir = tmp.getRoot();
		// Arguments are positional: the pairs folder and the output folder.
		run(dir, P + "PETLengthDistCalculator", new File(bamDir, "out/pairs").getPath(), dir.getPath());
		assertEquals(bamOut("PETLength.dist"), read(new File(dir, "PETLength.dist")));
	}

	@Test
	public void indelAnalyzerFindsThePlantedDeletion() throws Exception {
		// -nPETs repeats the reader's 722, and -petLength points at the reader's own distribution.
		run(bamDir, P + "IndelAnalyzer", "-masterDirName", "out", "-resultsDirName", "indel", "-nPETs", "722", "-species", "hg18",
				"-chr", "1", "-petLength", "out/PETLength.dist");
		assertTrue(new File(bamDir, "indel/results/indels/1.coverage.dist").exists());
		String[] indel = read(new File(bamDir, "indel/results/indels/1.indels")).split("\n");
		assertEquals(1, indel.length);
		String[] f = indel[0].split("\t");
		int start = Integer.parseInt(f[0]), end = Integer.parseInt(f[1]);
		// The single call must start within 5700..6000 and end within 6500..6800, around the
		// spanning pairs, with a third field above 600.
		assertTrue(indel[0], start > 5700 && start < 6000 && end > 6500 && end < 6800 && Float.parseFloat(f[2]) > 600);
	}

	@Test
	public void indelAnalyzerTakesBackTheLikelihoodOfALeavingPET() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n");
		StringBuilder dist = new StringBuilder();
		// A triangle of height 21 peaking at length 300, zero outside 280..320.
		for (int l = 0; l < 5000; l++)
			dist.append(l).append("\t").append(Math.max(0, 21 - Math.abs(l - 300))).append("\n");
		write(new File(dir, "dist"), dist.toString());
		// the 1000 bp PET has probability 0; once both PETs have left, the log-likelihood is 0 again
		write(new File(dir, "m/pairs/1"), "100\t300\t35\n200\t1000\t35\n");
		// -verbose adds the .out file read below; -rangeEnd 1500 makes it reach past 1200, where
		// the second PET (200 plus 1000) ends.
		run(dir, P + "IndelAnalyzer", "-masterDirName", "m", "-resultsDirName", "r", "-nPETs", "2", "-species", "hg18", "-chr", "1",
				"-rangeEnd", "1500", "-petLength", "dist", "-verbose");
		String[] out = read(new File(dir, "r/results/indels/1.out")).split("\n");
		assertEquals("100003", out[249].split("\t")[12]);
		assertEquals("0", out[1249].split("\t")[12]);
	}

	@Test
	public void indelAnalyzerStopsWithoutItsPairsOrLengthDistribution() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		write(new File(dir, "dist"), "300\t10\n");
		write(new File(dir, "m/pairs/1"), "100\t300\t35\n");
		String out = run(dir, P + "IndelAnalyzer", "-masterDirName", "m", "-resultsDirName", "r", "-nPETs", "1", "-species", "hg18",
				"-chr", "2", "-petLength", "dist");
		// Chromosome 2 has no pairs file: the tool prints this message as it is spelled and writes
		// no result.
		assertTrue(out, out.contains("File does no exist") && !new File(dir, "r/results/indels/2.indels").exists());
		// Without -petLength, no indels file is written for chromosome 1 either.
		out = run(dir, P + "IndelAnalyzer", "-masterDirName", "m", "-resultsDirName", "r", "-nPETs", "1", "-species", "hg18", "-chr", "1");
		assertFalse(out, new File(dir, "r/results/indels/1.indels").exists());
	}

	@Test
	public void invAnalyzerCountsTheEndsOfTheRRPair() throws Exception {
		// The sizes, with chr-prefixed names, are written under bamDir at the path InvAnalyzer
		// reads.
		write(new File(bamDir, "Q:/projects/SOLEXA/chr_info/hg18.chrom.sizes"), "chr1\t20000\nchr2\t20000\n");
		String out = run(bamDir, P + "InvAnalyzer", "-i", "out", "-species", "hg18", "-clusterThreshold", "0");
		// With threshold 0, the printed summary must end with exactly two clusters.
		assertTrue(out, out.trim().endsWith("Number of clusters: 2"));
	}

	@Test
	public void tlAnalyzerJoinsTheTranslocatedPairs() throws Exception {
		// With support 3, the six lines of transl/transl join into one link from 16000..16110 on
		// chromosome 1 to 8000..8100 on chromosome 2.
		run(bamDir, P + "TLAnalyzer", "-i", "out/transl/transl", "-o", "tl", "-species", "hg18", "-support", "3", "-minSize", "100",
				"-maxSize", "350");
		assertEquals("6\t1\t16000\t16110\t1\t2\t8000\t8100\t-1\n", read(new File(bamDir, "tl/transl.min100.max350.sth3.compact")));
	}

	@Test
	public void maqReaderFeedsReadsProfileAnalyzer() throws Exception {
		// These are the five reads at 1100 that mapped alone. Their positions, 1101 to 1109, are
		// the 0-based starts plus one, as maq counts from 1.
		assertTrue(maqReaderOut, maqReaderOut.contains("singleP\t5.0"));
		assertEquals("p1100\t1101\t35\np1102\t1103\t35\np1104\t1105\t35\np1106\t1107\t35\np1108\t1109\t35\n",
				read(new File(maqDir, "out/singleP/1")));
		// Their five random mates land in noMatch.
		assertEquals(5, read(new File(maqDir, "out/noMatch/noMatch")).split("\n").length);
		// The first read, cut at 0-based 100, is reported at 101.
		assertTrue(read(new File(maqDir, "out/reads/1")).startsWith("101\t35\n"));
		// Arguments are positional: the readers' folder and the species.
		run(maqDir, P + "ReadsProfileAnalyzer", "out", "hg18");
		// the gap left between 700 and 1300, covered by the five single reads
		assertEquals("972\t1300\t5\t0\n", read(new File(maqDir, "out/readProfiles/1")));
	}

	@Test
	public void readsProfileAnalyzerScoresTheGapAtTheChromosomeEnd() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t3000\n");
		String reads = "", singles = "";
		// Reads every 20 bases from 1 to 2481 and none after, then five single reads from 2700 to
		// 2708.
		for (int p = 1; p < 2500; p += 20)
			reads += p + "\t35\n";
		for (int p = 2700; p < 2710; p += 2)
			singles += "p" + p + "\t" + p + "\t35\n";
		write(new File(dir, "out/reads/1"), reads);
		write(new File(dir, "out/singleP/1"), singles);
		// singleM is given as an empty file.
		write(new File(dir, "out/singleM/1"), "");
		run(dir, P + "ReadsProfileAnalyzer", "out", "hg18");
		// The gap runs to 3001, one past the chromosome's 3000 bases.
		assertEquals("2507\t3001\t5\t0\n", read(new File(dir, "out/readProfiles/1")));
	}

	@Test
	public void bamReaderForFindPeaks2WritesReadEnds() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		String s = "@SQ\tSN:chr1\tLN:20000\n@SQ\tSN:chr2\tLN:20000\n";
		// Rows are flag, chromosome, position, mapq and the X0 tag.
		String[][] reads = { { "0", "chr1", "100", "60", "1" }, { "16", "chr1", "200", "60", "1" }, { "0", "chr2", "300", "3", "1" },
				{ "0", "chr2", "400", "60", "2" }, { "0", "chr2", "500", "60", "1" } };
		for (String[] r : reads)
			s += "r" + r[2] + "\t" + r[0] + "\t" + r[1] + "\t" + r[2] + "\t" + r[3] + "\t50M\t*\t0\t0\t" + seq(50) + "\t" + "I".repeat(50)
					+ "\tX0:i:" + r[4] + "\tX1:i:0\n";
		// One unmapped record, flag 4, is appended after the mapped ones.
		bam(dir, "in", s + "u\t4\t*\t0\t0\t*\t*\t0\t0\t" + seq(50) + "\t" + "I".repeat(50) + "\n");
		String out = run(dir, "-Dsamtools=samtools", P + "BAMReaderForFindPeaks2", "-bamFile", "in.bam", "-species", "hg18", "-out", "out");
		assertTrue(out, out.contains("Unmapped reads : 1.0"));
		// The reverse read at 200 is reported at 250, 50 bases past its position, and marked -.
		assertEquals("100\t+\n250\t-\n", read(new File(dir, "out/1.reads")));
		// On chromosome 2, the read at 300 (mapq 3) and the one at 400 (X0 of 2) are dropped,
		// leaving 500.
		assertEquals("500\t+\n", read(new File(dir, "out/2.reads")));
	}

	/**
	 * The timeout fails the test if a reader stops waiting on a full pipe.
	 */
	@Test(timeout = 120000)
	public void bamReadersReadPastManySamtoolsWarnings() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		// samtools warns once for each of the 2000 mapped records without a CIGAR, more than a pipe holds
		StringBuilder s = new StringBuilder("@SQ\tSN:chr1\tLN:20000\n");
		s.append("r\t0\tchr1\t100\t60\t50M\t*\t0\t0\t" + seq(50) + "\t" + "I".repeat(50) + "\tX0:i:1\tX1:i:0\n");
		// Each of these is mapped with flag 0 but has no CIGAR, and the reader counts it as
		// unmapped.
		for (int i = 0; i < 2000; i++)
			s.append("w" + i + "\t0\tchr1\t500\t60\t*\t*\t0\t0\t" + seq(50) + "\t" + "I".repeat(50) + "\n");
		write(new File(dir, "in.sam"), s.toString());
		// The SAM text itself is given as -bamFile.
		String out = run(dir, "-Dsamtools=samtools", P + "BAMReaderForFindPeaks2", "-bamFile", "in.sam", "-species", "hg18", "-out", "out");
		assertTrue(out, out.contains("Unmapped reads : 2000.0"));
		assertEquals("100\t+\n", read(new File(dir, "out/1.reads")));
		// The structural-variant reader must read past the same warnings and file the 2000 records
		// as noMatch.
		out = run(dir, "-Dsamtools=samtools", P + "BAMReaderForSVAnalyzers", "-bamFile", "in.sam", "-species", "hg18", "-QCcut", "7",
				"-out", "sv");
		assertTrue(out, out.contains("noMatch\t2000.0"));
	}

	@Test
	public void clusterLinkerTakesLengthsFromSpeciesOrFile() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		write(new File(dir, "len.txt"), "a\t20000\nb\t20000\nc\t5000\n");
		String pets = "100\t500\t6\t6\n";
		// Three PETs link chromosome 0 near 2000 to chromosome 1 near 5000, two join 10000 and
		// 12000 on chromosome 0, and one stands alone at 15000.
		int[][] tags = { { 0, 2100, 1, 5100 }, { 0, 2300, 1, 5200 }, { 0, 2500, 1, 5300 }, { 0, 10100, 0, 12100 }, { 0, 10200, 0, 12300 },
				{ 0, 15000, 1, 15000 } };
		// Each line holds an id, two 1s, then the chromosome, start, end and strand of each tag;
		// the second tag is R on chromosome 1 and F on chromosome 0.
		for (int i = 0; i < tags.length; i++)
			pets += i + "\t1\t1\t" + tags[i][0] + "\t" + tags[i][1] + "\t" + (tags[i][1] + 35) + "\tF\t" + tags[i][2] + "\t" + tags[i][3]
					+ "\t" + (tags[i][3] + 35) + "\t" + (tags[i][2] == 1 ? "R" : "F") + "\n";
		write(new File(dir, "species/pets"), pets);
		write(new File(dir, "file/pets"), pets);
		run(dir, P + "ClusterLinker", "-petFile", "species/pets", "-binSize", "1000", "-profileThreshold", "1", "-species", "hg18");
		// The same PETs, with lengths from len.txt instead of the species, must give identical
		// clusters and links.
		run(dir, P + "ClusterLinker", "-petFile", "file/pets", "-binSize", "1000", "-profileThreshold", "1", "-chrLength", "len.txt");
		for (String mode : new String[] { "species", "file" }) {
			File out = new File(dir, mode + "/out_1000");
			// Bins of 1000 turn the three tags at 2100..2500 into cluster 2000..2999 with count 3;
			// the lone PET makes no cluster.
			assertEquals("id\tchromosome\tstart\tend\tcount\n0\t0\t2000\t2999\t3.0\n1\t0\t10000\t10999\t2.0\n2\t0\t12000\t12999\t2.0\n"
					+ "3\t1\t5000\t5999\t3.0\n", read(new File(out, "clusters.info")));
			assertTrue(read(new File(out, "linkage.info")).endsWith("\n0\t0\t2000\t2999\t3.0\t3\t1\t5000\t5999\t3.0\t1.0\t0.0\t0\n"
					+ "1\t0\t10000\t10999\t2.0\t2\t0\t12000\t12999\t2.0\t0.0\t1.0\t2001\n"));
			// Only the same-strand pair of clusters appears in the FF circos file.
			assertEquals("link0\t0\t10000\t10999\nlink0\t0\t12000\t12999\n", read(new File(out, "linkage.FF.circos")));
		}
		// Chromosome c exists only in len.txt, so only the file run writes profile.dat.2.
		assertFalse(new File(dir, "species/out_1000/profile.dat.2").exists());
		assertEquals(6, read(new File(dir, "file/out_1000/profile.dat.2")).split("\n").length);
	}

	@Test
	public void clusterLinkerReadsGzippedPetsByBareNameAndWritesStrongLinksOnly() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t20000\n2\t20000\n");
		// besides the links of the test above, a link of weight 0.5, below both linkage thresholds of 1.0
		int[][] tags = { { 0, 2100, 1, 5100 }, { 0, 2300, 1, 5200 }, { 0, 2500, 1, 5300 }, { 0, 10100, 0, 12100 }, { 0, 10200, 0, 12300 },
				{ 0, 7100, 1, 8100 }, { 0, 7200, 1, 17100 }, { 0, 19100, 1, 8200 } };
		PrintWriter pw = new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(dir, "pets.gz"))));
		pw.write("100\t500\t8\t8\n");
		for (int i = 0; i < tags.length; i++)
			pw.write(i + "\t1\t1\t" + tags[i][0] + "\t" + tags[i][1] + "\t" + (tags[i][1] + 35) + "\tF\t" + tags[i][2] + "\t" + tags[i][3]
					+ "\t" + (tags[i][3] + 35) + "\t" + (tags[i][2] == 1 ? "R" : "F") + "\n");
		// Closing finishes the gzip stream; without it the tool would find the file truncated.
		pw.close();
		run(dir, P + "ClusterLinker", "-petFile", "pets.gz", "-binSize", "1000", "-profileThreshold", "1", "-species", "hg18");
		// The extra clusters at 7000 and 8000 shift the ids, so the kept links are now 0 with 4
		// and 2 with 3.
		assertEquals("id0\tchr0\tstart0\tend0\tweight0\tid1\tchr1\tstart1\tend1\tweight1\tlinkageFR\tlinkageFF\tlength\n"
				+ "0\t0\t2000\t2999\t3.0\t4\t1\t5000\t5999\t3.0\t1.0\t0.0\t0\n"
				+ "2\t0\t10000\t10999\t2.0\t3\t0\t12000\t12999\t2.0\t0.0\t1.0\t2001\n", read(new File(dir, "out_1000/linkage.info")));
	}

	@Test
	public void indelLengthEstimatorPrintsTheBestShift() throws Exception {
		File dir = tmp.getRoot();
		StringBuilder dist = new StringBuilder();
		// Two triangles, at 300 and at 4000.
		for (int l = 0; l < 5000; l++)
			dist.append(l).append("\t").append(Math.max(0, 21 - Math.abs(l - 300)) + Math.max(0, 21 - Math.abs(l - 4000))).append("\n");
		// The tool is run without arguments and reads its input from this path under the working
		// folder.
		write(new File(dir, "Q:/projects/SOLEXA/1000genomes/yoruba/pairs/PETLength.dist"), dist.toString());
		String pets = "";
		// The spans average 100, so a shift of 200 moves them onto the peak at 300.
		for (int span : new int[] { 96, 97, 98, 99, 100, 100, 101, 102, 103, 104 })
			pets += "1000\t" + span + "\t35\n";
		write(new File(dir, "Q:/projects/SOLEXA/1000genomes/yoruba/pairs/test"), pets);
		String out = run(dir, P + "IndelLengthEstimator");
		assertTrue(out, out.contains("\nBest shift: 200.0\t"));
		// five pairs, whose lengths leave the distribution for shifts above 2700
		pets = "";
		// Spans of 2298..2302 average 2300, and a shift of 1700 lands them on the peak at 4000.
		for (int span = 2298; span <= 2302; span++)
			pets += "1000\t" + span + "\t35\n";
		write(new File(dir, "Q:/projects/SOLEXA/1000genomes/yoruba/pairs/test"), pets);
		out = run(dir, P + "IndelLengthEstimator");
		assertTrue(out, out.contains("\nBest shift: 1700.0\t"));
	}

	@Test
	public void breakPointAnalyzerListsTheAssembledContig() throws Exception {
		File dir = tmp.getRoot();
		// no MFA: an empty list
		assertTrue(run(dir, P + "BreakPointAnalyzer", "-peaksFile", "none").endsWith("Contigs:\n"));
		String genome = seq(80);
		// Three 40-base pieces, 40..80, 20..60 and 0..40, each overlapping the next by 20.
		write(new File(dir, "E:/temp/test.mfa"), ">1\n" + genome.substring(40) + "\n>2\n" + genome.substring(20, 60) + "\n>3\n"
				+ genome.substring(0, 40) + "\n");
		String out = run(dir, P + "BreakPointAnalyzer", "-peaksFile", "none");
		// The pieces assemble back into the 80-base genome.
		assertTrue(out, out.endsWith("Contigs:\n" + genome + "\n"));
		// a blank line and a sequence shorter than the motif stay as they are; the last seed still grows
		write(new File(dir, "E:/temp/test.mfa"), ">1\n" + genome.substring(0, 40) + "\n\n>2\nACGT\n>3\n" + genome.substring(20, 60) + "\n");
		out = run(dir, P + "BreakPointAnalyzer", "-peaksFile", "none");
		// Pieces 0..40 and 20..60 assemble into genome[0..60].
		assertTrue(out, out.endsWith("Contigs:\n\nACGT\n" + genome.substring(0, 60) + "\n"));
	}

	@Test
	public void coverageCalculatorEntersAdjacentRegions() throws Exception {
		File dir = tmp.getRoot();
		// The second column names chromosome 1, matched to cov/1.out.gz. The regions 3..5 and 6..8
		// touch each other.
		write(new File(dir, "regions"), "1\t1\t3\t5\ta\tb\n2\t1\t6\t8\ta\tb\n3\t1\t12\t13\ta\tb\n");
		new File(dir, "cov").mkdirs();
		PrintWriter pw = new PrintWriter(new GZIPOutputStream(new FileOutputStream(new File(dir, "cov/1.out.gz"))));
		// Coverage at position p is 10p, in the fourth column.
		for (int p = 1; p <= 20; p++)
			pw.write(p + "\t0\t0\t" + (10 * p) + "\n");
		pw.close();
		run(dir, P + "CoverageCalculator", "-regions", "regions", "-coverage", "cov");
		// Each row gains the minimum, mean and maximum over its region: 3..5 gives 30, 40.0, 50,
		// and 12..13 gives 120, 125.0, 130.
		assertEquals("1\t1\t3\t5\ta\tb\t30\t40.0\t50\n2\t1\t6\t8\ta\tb\t60\t70.0\t80\n3\t1\t12\t13\ta\tb\t120\t125.0\t130\n",
				read(new File(dir, "regions.cov")));
	}

	@Test
	public void statsTablesHoldKnownValues() {
		// P(chi2_1 <= 4) = P(|Z| <= 2); P(chi2_2 <= 2) = 1 - 1/e
		assertEquals(0.9545, StatsTables._CHI2_TABLE[3][0], 1e-4);
		assertEquals(1 - Math.exp(-1), StatsTables._CHI2_TABLE[1][1], 1e-9);
		// n = 1: D <= d with probability 2d - 1, so the critical value is 1 - alpha / 2
		assertEquals(0.975, StatsTables._KOLMOGOROV_TABLE[0][3], 1e-6);
		assertEquals(0.995, StatsTables._KOLMOGOROV_TABLE[0][4], 1e-6);
		// published values: n = 2 and alpha 0.05, n = 20 and alpha 0.05, asymptotic coefficients
		assertEquals(0.842, StatsTables._KOLMOGOROV_TABLE[1][3], 1e-3);
		assertEquals(0.294, StatsTables._KOLMOGOROV_TABLE[19][3], 1e-3);
		// Row 23 holds the asymptotic coefficients, with column 3 at alpha 0.05 and column 4 at
		// 0.01.
		assertEquals(1.358, StatsTables._KOLMOGOROV_TABLE[23][3], 1e-3);
		assertEquals(1.628, StatsTables._KOLMOGOROV_TABLE[23][4], 1e-3);
	}
}
