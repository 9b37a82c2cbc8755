package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.bam;
import static src.tools.ToolRunner.project;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FindER's jobs on a signal and an input BAM of contig 1 (hg19's chr1 length), 1:1-100000. */
public class FindERTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** centres of the loci planted in the signal only */
	static final int[] LOCI = { 10000, 25000, 40000, 60000, 75000, 90000 };
	static final String REGION = "1:1-100000";
	static File signal, input;

	@BeforeClass
	public static void bams() throws Exception {
		Random r = new Random(7);
		StringBuilder s = header(), i = header();
		for (int n = 0; n < 3000; n++)
			pair(i, "i" + n, 1 + r.nextInt(99500), 150 + r.nextInt(100));
		for (int n = 0; n < 1500; n++)
			pair(s, "b" + n, 1 + r.nextInt(99500), 150 + r.nextInt(100));
		for (int c : LOCI)
			for (int n = 0; n < 1000; n++) {
				int len = 150 + r.nextInt(100);
				pair(s, "p" + c + "_" + n, c - len / 2 - 400 + r.nextInt(800), len);
			}
		signal = bam(tmp.getRoot(), "signal", s.toString());
		input = bam(tmp.getRoot(), "input", i.toString());
	}

	static StringBuilder header() {
		return new StringBuilder("@HD\tVN:1.6\tSO:unsorted\n@SQ\tSN:1\tLN:249250621\n");
	}

	/** a proper pair: 50 bp mates at the two ends of a fragment of length len starting at pos */
	static void pair(StringBuilder sb, String name, int pos, int len) {
		String seq = "ACGTACGTAC".repeat(5), qual = "I".repeat(50);
		int mate = pos + len - 50;
		sb.append(name).append("\t99\t1\t").append(pos).append("\t60\t50M\t=\t").append(mate).append('\t').append(len)
				.append('\t').append(seq).append('\t').append(qual).append('\n');
		sb.append(name).append("\t147\t1\t").append(mate).append("\t60\t50M\t=\t").append(pos).append("\t-").append(len)
				.append('\t').append(seq).append('\t').append(qual).append('\n');
	}

	static String findER(File out, String... more) throws Exception {
		String[] args = { "src.tools.FindER", "-signalBam", signal.getPath(), "-inputBam", input.getPath(), "-out",
				out.getPath(), "-regions", REGION, "-samtools", project("stubs/samtools") };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		String log = run(tmp.getRoot(), all);
		assertTrue(log, log.contains("INFO: Finished OK"));
		return log;
	}

	/** Each planted locus lies in exactly one enriched region, and no region lies away from them. */
	static void assertLoci(String bed) {
		assertLoci(bed, LOCI);
	}

	static void assertLoci(String bed, int... loci) {
		int[] hits = new int[loci.length];
		for (String line : bed.trim().split("\n")) {
			String[] f = line.split("\t");
			assertEquals(line, "chr1", f[0]);
			int start = Integer.parseInt(f[1]), end = Integer.parseInt(f[2]), k = 0;
			while (k < loci.length && !(start < loci[k] + 750 && end > loci[k] - 750))
				k++;
			assertTrue(bed, k < loci.length);
			hits[k]++;
		}
		for (int h : hits)
			assertEquals(bed, 1, h);
	}

	@Test
	public void defaultModeEvaluatesBin() throws Exception {
		File out = tmp.newFolder();
		String log = findER(out, "-regions", "1:1-50000,1:50001-100000"); // the last -regions wins
		assertTrue(log, log.matches("(?s).*inferred bin size \\d+ .*inferred bin size \\d+ .*"));
		assertLoci(read(new File(out, "signal.vs.input.bin_0.FDR_0.05.FindER.bed.gz")));
	}

	@Test
	public void defaultModeWithBin() throws Exception {
		File out = tmp.newFolder();
		findER(out, "-bin", "100");
		assertLoci(read(new File(out, "signal.vs.input.bin_100.FDR_0.05.FindER.bed.gz")));
	}

	/** -TF writes the regions as narrowPeak lines under its track header. */
	@Test
	public void tfWritesNarrowPeaks() throws Exception {
		File out = tmp.newFolder();
		findER(out, "-bin", "100", "-TF");
		String[] bed = read(new File(out, "signal.vs.input.bin_100.FDR_0.05.FindER.bed.gz")).split("\n", 3);
		assertTrue(bed[0], bed[0].startsWith("track type=narrowPeak"));
		assertLoci(bed[2]);
		for (String line : bed[2].trim().split("\n"))
			assertEquals(line, 10, line.split("\t").length);
	}

	/** No region is reported inside the -blFile regions: the locus at 60000 is left out. */
	@Test
	public void blacklistFileLeavesItsRegionsOut() throws Exception {
		File out = tmp.newFolder(), bl = new File(out, "bl.bed");
		write(bl, "1\t59000\t61000\n");
		findER(out, "-bin", "100", "-blFile", bl.getPath());
		assertLoci(read(new File(out, "signal.vs.input.bin_100.FDR_0.05.FindER.bed.gz")), 10000, 25000, 40000, 75000, 90000);
	}

	/** A region without reads has no background: it is skipped, and the regions found elsewhere are kept. */
	@Test
	public void regionWithoutReadsIsSkipped() throws Exception {
		File out = tmp.newFolder();
		String log = findER(out, "-bin", "100", "-regions", REGION + ",1:150000-160000");
		assertTrue(log, log.contains("WARNING: no bkg locations were found for this analysis region. Skipping ..."));
		assertLoci(read(new File(out, "signal.vs.input.bin_100.FDR_0.05.FindER.bed.gz")));
	}

	/** -test writes the peaks (raw maximum >= 1) of input (0) and signal (1): the planted loci are among the signal ones. */
	@Test
	public void testMode() throws Exception {
		File out = tmp.newFolder();
		findER(out, "-test");
		String test = read(new File(out, "signal.vs.input.bin_0.FindER.mean.test"));
		for (int c : LOCI) {
			boolean found = false;
			for (String line : test.split("\n")) {
				String[] f = line.split("\t");
				found |= f[0].equals("1") && Math.abs(Integer.parseInt(f[2]) + 1 - c) < 400;
			}
			assertTrue(test, found);
		}
	}

	@Test
	public void saturation() throws Exception {
		File out = tmp.newFolder();
		findER(out, "-saturation", "1:2");
		assertEquals(REGION + "\t" + 7500 + "\n", read(new File(out, "signal.vs.input.bin_0.FindER.saturationInfo")));
		// part0_1, both halves, is the whole set. part0_0, a random half, finds each locus too, but at FDR 0.05
		// it may also keep a short stretch of background.
		assertLoci(read(new File(out, "signal.vs.input.bin_0.FDR_0.05.part0_1.FindER.bed.gz")));
		String half = read(new File(out, "signal.vs.input.bin_0.FDR_0.05.part0_0.FindER.bed.gz"));
		for (int c : LOCI) {
			boolean found = false;
			for (String line : half.trim().split("\n"))
				found |= Integer.parseInt(line.split("\t")[1]) < c && Integer.parseInt(line.split("\t")[2]) > c;
			assertTrue(half, found);
		}
	}

	@Test
	public void unknownSpeciesStops() throws Exception {
		StringBuilder s = new StringBuilder("@SQ\tSN:1\tLN:5000\n");
		pair(s, "a", 100, 200);
		String b = bam(tmp.getRoot(), "short", s.toString()).getPath();
		String log = run(tmp.getRoot(), "src.tools.FindER", "-signalBam", b, "-inputBam", b, "-out", tmp.newFolder().getPath(),
				"-samtools", project("stubs/samtools"));
		assertTrue(log, log.contains("ERROR: Unknown / unsupported species null"));
	}
}
