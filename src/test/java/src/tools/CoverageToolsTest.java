/*
 * Runs the coverage, wig, saturation, copy-number, chaining, profile and statistics tools from
 * their main classes on tiny hand-written inputs. It compares their output files or printed text
 * exactly, so each expected string doubles as a worked example of the tool's arithmetic. Every
 * test gets a fresh temporary folder as its working directory, and species options such as hg18 or
 * mm9 are paired with length files the test writes there. BAM inputs are built from SAM text
 * through ToolRunner.bam.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.bam;
import static src.tools.ToolRunner.project;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The coverage, wig and profile tools (issue 9), each run from its main on small files. */
public class CoverageToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Concatenates line n times; an n of 0 or less gives an empty string.
	 */
	private static String repeat(String line, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(line);
		return sb.toString();
	}

	@Test
	public void bedCoverageRegionsWinOverBinsAndSpeciesBins() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "1\t20\n2\t10\n");
		write(new File(dir, "hg18_chrLength.txt"), "1\t20\n2\t10\n");
		// The second read carries a fourth column of 2, which the expected sums treat as a weight.
		write(new File(dir, "reads.bed"), "chr1\t1\t10\nchr1\t5\t8\t2\nchr2\t3\t4\n");
		write(new File(dir, "regions.txt"), "chr1\t1\t10\nchr1\t11\t20\nchr2\t1\t10\n");
		run(dir, "src.tools.RegionsCoverageFromBEDCalculator", "-b", "reads.bed", "-c", "sizes.txt", "-o", "out", "-r",
				"regions.txt", "-bin", "5");
		// Region chr1 1-10 sums 10 bases of the first read and 4 bases of the weight-2 read, so 10
		// + 8 = 18. The columns are sum, mean over the region, max, covered fraction and mean over
		// covered bases. For the empty region that last column is 0/0 = NaN.
		assertEquals("chr1\t1\t10\t18.0\t1.8\t3.0\t1.0\t1.8\nchr1\t11\t20\t0.0\t0.0\t0.0\t0.0\tNaN\n"
				+ "chr2\t1\t10\t2.0\t0.2\t1.0\t0.2\t1.0\n", read(new File(dir, "out/regions.txt.coverage")));
		// With -s hg18 and no -r, the genome is cut into bins whose chromosome lengths come from
		// hg18_chrLength.txt.
		run(dir, "src.tools.RegionsCoverageFromBEDCalculator", "-b", "reads.bed", "-s", "hg18", "-o", "out", "-bin", "5",
				"-step", "5");
		String bins = read(new File(dir, "out/genomeProfile.bin5.step5.coverage"));
		// Bins are 0-based, so the first read covers 0-9 and the weight-2 read covers 4-7. Bin 0-4
		// then gets 5+2 = 7 and bin 5-9 gets 5+6 = 11.
		assertTrue(bins, bins.startsWith("chr1\t0\t4\t7.0\t1.4\t3.0\t1.0\t1.4\nchr1\t5\t9\t11.0\t2.2\t3.0\t1.0\t2.2\n"));
		assertTrue(bins, bins.contains("chr2\t0\t4\t2.0\t0.4\t1.0\t0.4\t1.0\nchr2\t5\t9\t0.0"));
	}

	@Test
	public void wigCoverageRegionsWinOverBins() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "1\t20\n2\t10\n");
		// Each fixedStep value fills its step of 2 bases and counts by absolute value. So chr1
		// 1-10 holds (1+2+3)*2 = 12, a mean of 1.2 and a max of 3.
		write(new File(dir, "a.wig"), "track type=wiggle_0\nfixedStep chrom=chr1 start=3 step=2\n1\n2\n-3\n"
				+ "fixedStep chrom=chr2 start=1 step=1\n4\n4\n");
		write(new File(dir, "regions.txt"), "chr1\t1\t10\nchr2\t1\t4\n");
		run(dir, "src.tools.RegionsCoverageFromWigCalculator", "-w", "a.wig", "-c", "sizes.txt", "-o", "out", "-r",
				"regions.txt", "-bin", "5");
		assertEquals("chr1\t1\t10\t1.2\t3.0\nchr2\t1\t4\t2.0\t4.0\n", read(new File(dir, "out/regions.txt.coverage")));
	}

	@Test
	public void wigCoverageBinsOfOneAndAWigOffTheRegions() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "1\t3\n");
		write(new File(dir, "a.wig"), "fixedStep chrom=chr1 start=2 step=1\n5\n");
		write(new File(dir, "b.wig"), "fixedStep chrom=chr7 start=1 step=1\n5\n");
		write(new File(dir, "regions.txt"), "chr1\t1\t3\n");
		// These are one-base bins over the 3-base chromosome, and the value 5 at base 2 lands in
		// 0-based bin 1.
		run(dir, "src.tools.RegionsCoverageFromWigCalculator", "-w", "a.wig", "-c", "sizes.txt", "-o", "out", "-bin", "1");
		assertEquals("chr1\t0\t0\t0.0\t0.0\nchr1\t1\t1\t5.0\t5.0\nchr1\t2\t2\t0.0\t0.0\n",
				read(new File(dir, "out/genomeProfile.bin1.step1.coverage")));
		// no block of b.wig lies on a region's chromosome: the region gets zeros
		run(dir, "src.tools.RegionsCoverageFromWigCalculator", "-w", "b.wig", "-c", "sizes.txt", "-o", "out", "-r",
				"regions.txt");
		// A region with no data prints its zeros as 0 rather than 0.0.
		assertEquals("chr1\t1\t3\t0\t0\n", read(new File(dir, "out/regions.txt.coverage")));
	}

	@Test
	public void pileupCoverageWritesTheLastCompleteBin() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "1\t25\n");
		// Pileup rows are base and depth, and bases 1, 5, 12 and 20 fall at 0-based 0, 4, 11 and
		// 19.
		write(new File(dir, "p/1"), "1\t2\n5\t4\n12\t1\n20\t3\n");
		run(dir, "src.tools.RegionsCoverageFromPileupCalculator", "-i", "p", "-o", "out", "-s", "sizes.txt", "-bin", "10",
				"-step", "5");
		// Windows of 10 advance by 5. Window 10-20 holds 11 and 19, giving a sum of 1+3 = 4, a
		// covered fraction of 2/10 and a covered mean of 2.0. Window 15-25, which ends at the
		// chromosome length, is still written.
		assertEquals("chr1\t0\t10\t6\t0.6\t4\t0.2\t3.0\nchr1\t5\t15\t1\t0.1\t1\t0.1\t1.0\n"
				+ "chr1\t10\t20\t4\t0.4\t3\t0.2\t2.0\nchr1\t15\t25\t3\t0.3\t3\t0.1\t3.0\n",
				read(new File(dir, "out/genomeProfile.bin10.step5.coverage")));
	}

	@Test
	public void sortedBamDepthCoverage() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "1\t25\n");
		write(new File(dir, "p/1"), "1\t2\n5\t4\n12\t1\n20\t3\n");
		write(new File(dir, "regions.txt"), "chr1\t1\t5\n");
		run(dir, "src.tools.RegionsCoverageFromSortedBAM", "-i", "p", "-o", "out", "-s", "sizes.txt", "-r", "regions.txt");
		// Region 1-5 is 1-based and inclusive. Depths 2 and 4 give 6 over 5 bases: mean 1.2,
		// fraction 0.4, covered mean 3.
		assertEquals("chr1\t1\t5\t6\t1.2\t4\t0.4\t3.0\n", read(new File(dir, "out/regions.txt.coverage")));
	}

	@Test
	public void sortedBamMitochondrionAndBinsOfTheBinSize() throws Exception {
		File dir = tmp.getRoot();
		// The sizes file names the chromosome MT, while the pileup file and the region use chrM.
		// Its length of 10 still yields the two bins of 5 checked below.
		write(new File(dir, "sizes.txt"), "MT\t10\n");
		write(new File(dir, "p/chrM"), "2\t7\n5\t1\n6\t3\n");
		write(new File(dir, "regions.txt"), "chrM\t1\t4\n");
		run(dir, "src.tools.RegionsCoverageFromSortedBAM", "-i", "p", "-o", "out", "-s", "sizes.txt", "-r", "regions.txt");
		// Only base 2, at depth 7, lies in 1-4, so the mean is 7/4 = 1.75 and the covered fraction
		// is 1/4.
		assertEquals("chrM\t1\t4\t7\t1.75\t7\t0.25\t7.0\n", read(new File(dir, "out/regions.txt.coverage")));
		// Without -step, the output file name carries only the bin size.
		run(dir, "src.tools.RegionsCoverageFromSortedBAM", "-i", "p", "-o", "out", "-s", "sizes.txt", "-bin", "5");
		assertEquals("chrM\t0\t4\t8\t1.6\t7\t0.4\t4.0\nchrM\t5\t9\t3\t0.6\t3\t0.2\t3.0\n",
				read(new File(dir, "out/genomeProfile.bin5.coverage")));
	}

	@Test
	public void wigAlgebraSumsTwoFilesOnTwoChromosomes() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "chr1\t10\nchr2\t10\n");
		// each file ends inside a block that stops short of its chromosome's end, and each
		// chromosome's sum is non-zero at its first and last base
		write(new File(dir, "a.wig"), "track type=wiggle_0\nfixedStep chrom=chr1 start=1 step=1\n1\n"
				+ "fixedStep chrom=chr1 start=10 step=1\n2\nfixedStep chrom=chr2 start=1 step=1\n3\n");
		write(new File(dir, "b.wig"), "track type=wiggle_0\nfixedStep chrom=chr2 start=10 step=1\n4\n"
				+ "fixedStep chrom=chr1 start=5 step=1\n5\n");
		// The first column is a factor per file. b.wig's values are doubled, so chr1 base 5 sums
		// to 2*5 = 10 and chr2 base 10 sums to 2*4 = 8.
		write(new File(dir, "in.txt"), "1\ta.wig\n2\tb.wig\n");
		run(dir, "src.tools.WIGAlgebra", "-i", "in.txt", "-o", "out/sum.wig", "-chr", "sizes.txt");
		// Bases whose sum is zero are not written, so each non-zero run starts its own fixedStep
		// block. The two chromosomes may come in either order.
		String chr1 = "fixedStep chrom=chr1 start=1 step=1\n1.0\nfixedStep chrom=chr1 start=5 step=1\n10.0\n"
				+ "fixedStep chrom=chr1 start=10 step=1\n2.0\n";
		String chr2 = "fixedStep chrom=chr2 start=1 step=1\n3.0\nfixedStep chrom=chr2 start=10 step=1\n8.0\n";
		String sum = read(new File(dir, "out/sum.wig"));
		assertTrue(sum, sum.equals(chr1 + chr2) || sum.equals(chr2 + chr1));
	}

	@Test
	public void wigAlgebraWritesNoPartialSumOfATruncatedWig() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes.txt"), "chr1\t100000\n");
		java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gz)) {
			out.write(("fixedStep chrom=chr1 start=1 step=1\n" + repeat("1\n", 100000)).getBytes());
		}
		byte[] bytes = gz.toByteArray();
		// Keeping only the first half of the compressed bytes ends the gzip stream early, so
		// reading stops part way through the 100000 values.
		java.nio.file.Files.write(new File(dir, "a.wig.gz").toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));
		write(new File(dir, "in.txt"), "1\ta.wig.gz\n");
		run(dir, "src.tools.WIGAlgebra", "-i", "in.txt", "-o", "out/sum.wig", "-chr", "sizes.txt");
		// The output file exists but holds nothing.
		assertEquals("", read(new File(dir, "out/sum.wig")));
	}

	/**
	 * The time limit turns a run that never ends into a failure instead of a hung build.
	 */
	@Test(timeout = 60000) // without -bkgBinSize it used to loop forever
	public void saturationWithTheDefaultBackgroundBin() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t10000\n");
		// Region rows are id, chromosome, start and end; the third region gets no reads.
		write(new File(dir, "regions.txt"), "1\tchr1\t101\t200\n3\tchr1\t5901\t6100\n2\tchr1\t9001\t9100\n");
		// Ten reads start at 101, inside the first region, and the rest sit one per thousand
		// bases.
		write(new File(dir, "reads/lib_1.reads"), repeat("101\t+\t1\n", 10)
				+ "2001\t+\t1\n3001\t+\t1\n4001\t+\t1\n5901\t+\t1\n6001\t+\t1\n7001\t+\t1\n8001\t+\t1\n");
		run(dir, "src.tools.RegionsSaturationCalculator", "-regions", "regions.txt", "-reads", "reads", "-output", "out",
				"-xset", "100", "-species", "hg18", "-pValue", "0.05", "-name", "lib", "-outputBck");
		// bins of 1000 with mean 0.1; those overlapping a region (0, 5000 and 6000) are left out
		assertEquals("1\t2000\t0.1\n1\t3000\t0.1\n1\t4000\t0.1\n1\t7000\t0.1\n1\t8000\t0.1\n",
				read(new File(dir, "out/lib.bck")));
		assertEquals("1\t101\t200\t10.0\n1\t5901\t6100\t1.0\n1\t9001\t9100\t0.0\n",
				read(new File(dir, "out/lib.regions")));
		// The empty third region does not pass at -pValue 0.05 against the background mean of 0.1.
		assertEquals("1\t101\t200\t10.0\n1\t5901\t6100\t1.0\n", read(new File(dir, "out/lib.regionsPassed")));
		String res = read(new File(dir, "out/lib.res"));
		assertEquals(10, res.split("\n").length);
		// the full read set has no false positives
		assertTrue(res, res.endsWith("1.0\t2\t0\t0\t0\n"));
	}

	@Test
	public void cnvDetectorComputesTheLastBinAndClosesTheOpenGain() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t1000\n");
		StringBuilder sample = new StringBuilder(), control = new StringBuilder();
		// Ten windows of 100: the control has 10 reads in each, and the sample has 10 except for
		// 40 in windows 8 and 9. That makes 160 sample reads against 100 control reads.
		for (int w = 0; w < 10; w++) {
			control.append(repeat((w * 100 + 50) + "\n", 10));
			sample.append(repeat((w * 100 + 50) + "\n", w >= 8 ? 40 : 10));
		}
		write(new File(dir, "s/1.reads"), sample.toString());
		write(new File(dir, "c/1.reads"), control.toString());
		run(dir, "src.tools.CNVDetector", "-sample", "s", "-control", "c", "-bin", "200", "-window", "100", "-spec", "hg18",
				"-o", "out");
		String profile = read(new File(dir, "out/1.profile"));
		assertEquals(10, profile.split("\n").length);
		// Bin 801 spans windows 8 and 9, at 80 against 20. Scaled by the totals, the ratio is
		// 4*100/160 = 2.5, and log2 2.5 = 1.3219. Bin 901 runs past base 1000 and so holds window
		// 9 alone, at 40 against 10.
		assertTrue(profile, profile.endsWith("801\t1.3219280948873624\t80\t20\n901\t1.3219280948873624\t40\t10\n"));
		String[] summary = read(new File(dir, "out/summary_0.005")).split("\n");
		assertEquals(2, summary.length);
		// The loss segment from 1 to 801 carries log2(100/160) = -0.678, the value of every window
		// with equal counts.
		assertTrue(summary[0], summary[0].matches("1\t1\t1\t801\t-0.678071905112637\\d*\t.*\tl"));
		// The gain still open at the last bin is closed at 901 + 200 = 1101.
		assertEquals("2\t1\t801\t1101\t1.3219280948873624\t1.3219280948873624\t1.3219280948873624\tg", summary[1]);
	}

	@Test
	public void cnvDetectorSkipsAChromosomeShorterThanABin() throws Exception {
		File dir = tmp.getRoot();
		// Chromosome 2 is 250 long, shorter than the 400 bin, so it is skipped with the printed
		// message while chromosome 1 is still profiled.
		write(new File(dir, "hg18_chrLength.txt"), "1\t1000\n2\t250\n");
		for (String chr : new String[] { "1", "2" }) {
			write(new File(dir, "s/" + chr + ".reads"), "50\n150\n");
			write(new File(dir, "c/" + chr + ".reads"), "50\n150\n");
		}
		String out = run(dir, "src.tools.CNVDetector", "-sample", "s", "-control", "c", "-bin", "400", "-window", "100",
				"-spec", "hg18", "-o", "out");
		assertTrue(out, out.contains("Chr length is less then window or bin size"));
		assertEquals(8, read(new File(dir, "out/1.profile")).split("\n").length);
	}

	@Test
	public void cnvDetectorZScoreThresholdsLeaveEmptyBinsOut() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t4000\n");
		// reads in the first 20 windows only; the sample rises from 1 to 20 reads per window
		StringBuilder sample = new StringBuilder(), control = new StringBuilder();
		// Sample counts rise from 1 to 20 against a flat 10 over the first 20 windows, and windows
		// 2001 to 4000 are empty in both.
		for (int w = 0; w < 20; w++) {
			sample.append(repeat((w * 100 + 50) + "\n", w + 1));
			control.append(repeat((w * 100 + 50) + "\n", 10));
		}
		write(new File(dir, "s/1.reads"), sample.toString());
		write(new File(dir, "c/1.reads"), control.toString());
		run(dir, "src.tools.CNVDetector", "-sample", "s", "-control", "c", "-bin", "100", "-window", "100", "-spec", "hg18",
				"-observable", "2", "-prctile", "10", "-o", "out");
		String[] summary = read(new File(dir, "out/summary_0.05")).split("\n");
		assertEquals(2, summary.length);
		// Only the low start and the high end form segments; the empty windows produce none.
		assertTrue(summary[0], summary[0].matches("1\t1\t1\t201\t.*\tl"));
		assertTrue(summary[1], summary[1].matches("2\t1\t1801\t2001\t.*\tg"));
	}

	@Test
	public void chainingLinksRegionsOfTheFirstChromosome() throws Exception {
		File dir = tmp.getRoot();
		// The -Dchr.sizes.dir below points at this folder with a trailing slash, and -s mm9 is
		// paired with mm9.chrom.sizes in it.
		write(new File(dir, "sizes/mm9.chrom.sizes"), "chr1\t1000\n");
		write(new File(dir, "regions.txt"), "chr1\t101\t200\t5\t0.01\nchr1\t401\t500\t5\t0.01\nchr1\t801\t900\t1\t0.01\n");
		String s = "ACGTACGTACGTACGTACGT", q = "IIIIIIIIIIIIIIIIIIII";
		// Flags 99 and 147 mark proper pairs, with the first mate forward and the second reversed.
		// Pair p1 joins region 1 at base 150 to region 2 at base 431.
		bam(dir, "r", "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:chr1\tLN:1000\n"
				+ "p1\t99\tchr1\t150\t60\t20M\t=\t431\t300\t" + s + "\t" + q + "\n"
				+ "p1\t147\tchr1\t431\t60\t20M\t=\t150\t-300\t" + s + "\t" + q + "\n"
				// links region 2 to region 3, which is below the height threshold
				+ "p2\t99\tchr1\t450\t60\t20M\t=\t831\t400\t" + s + "\t" + q + "\n"
				+ "p2\t147\tchr1\t831\t60\t20M\t=\t450\t-400\t" + s + "\t" + q + "\n");
		new File(dir, "out").mkdirs();
		// -Dsamtools replaces samtools with the project's stubs/samtools.
		run(dir, "-Dsamtools=" + project("stubs/samtools"), "-Dchr.sizes.dir=" + new File(dir, "sizes") + "/",
				"src.tools.Chaining", "-r", "regions.txt", "-b", "r.bam", "-s", "mm9", "-o", "out");
		// This is a BED12 row. Region 3 is left out, so the chain spans 101-500 with two blocks of
		// 200-101 = 99 at offsets 0 and 401-101 = 300.
		assertEquals("chr1\t101\t500\tCHAIN:1:1\t1\t.\t101\t500\t0,0,250\t2\t99,99,\t0,300,\n",
				read(new File(dir, "out/r.chains")));
	}

	@Test
	public void regionsProfilerFollowsTheStrand() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sizes/mm9.chrom.sizes"), "chr1\t100\n");
		// the third region is longer than the first
		write(new File(dir, "regions.txt"), "chr1\t11\t20\t1\nchr1\t31\t40\t-1\nchr1\t51\t65\t1\n");
		// -xset 5 extends reads along their strand: 11+ covers 11-15, 13+ covers 13-17, 40- covers
		// 36-40 and 60+ covers 60-64.
		write(new File(dir, "reads/s.1.txt"), "11\t+\n40\t-\n13\t+\n60\t+\n");
		new File(dir, "out").mkdirs();
		run(dir, "-Dchr.sizes.dir=" + new File(dir, "sizes") + "/", "src.tools.RegionsProfiler", "-reads", "reads",
				"-regions", "regions.txt", "-species", "mm9", "-out", "out", "-xset", "5");
		// Each region lists its bases from its 5' end, so the minus-strand region reads from 40
		// down to 31. Region 1 shows 2,2,2 where its two reads overlap.
		assertEquals("1 1 2 2 2 1 1 0 0 0 \n1 1 1 1 1 0 0 0 0 0 \n0 0 0 0 0 0 0 0 0 1 1 1 1 1 0 \n",
				read(new File(dir, "out/regions.txt.profile")));
		// totalProfile adds the rows slot by slot over the longest region's 15 slots. Slot 2 is
		// 2+1 = 3, and slot 9 is region 3's base 60 alone.
		assertEquals("2\n2\n3\n3\n3\n1\n1\n0\n0\n1\n1\n1\n1\n1\n0\n", read(new File(dir, "out/regions.txt.totalProfile")));
	}

	@Test
	public void readProfiler2WritesProfilesAsItsOptionsSay() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t2500\n");
		write(new File(dir, "lens.txt"), "1\t1500\n");
		write(new File(dir, "lib/reads/s_1.reads"), "901\t+\t1\n100\t+\t1\n1300\t-\t1\n50\t+\t3\n");
		// With -xset 200 the centres are 901+100, 100+100, 1300-100 and 50+100. So bin 0-999 holds
		// 200 and three times 150, and bin 1000-1999 holds 1001 and 1200.
		run(dir, "src.tools.ReadProfiler2", "-i", "lib", "-spec", "hg18", "-bin", "1000", "-xset", "200", "-dups", "Y",
				"-rndm");
		// fragment centres binned by 1000, the read at 50 counted three times
		assertEquals("4\n2\n0\n", read(new File(dir, "lib/profile/1.profile")));
		assertEquals(3, read(new File(dir, "lib/randomProfile/1.profile")).split("\n").length);
		// Lengths now come from lens.txt, which gives three bins of 500.
		run(dir, "src.tools.ReadProfiler2", "-i", "lib", "-chr", "lens.txt", "-bin", "500");
		assertEquals("2\n0\n2\n", read(new File(dir, "lib/profile/1.profile")));
		// fragments of 1200: the centre of the read at 901 lies past the 1500 of lens.txt and is left out
		run(dir, "src.tools.ReadProfiler2", "-i", "lib", "-chr", "lens.txt", "-bin", "500", "-xset", "1200");
		// The other reads centre at 700, 700 and 650, all in bin 500-999. Without -dups Y the read
		// at 50 counts once, which gives 3.
		assertEquals("0\n3\n0\n", read(new File(dir, "lib/profile/1.profile")));
	}

	@Test
	public void build2DHistPrintsTheHistogram() throws Exception {
		File dir = tmp.getRoot();
		// values below and above the range go to the first and last bins
		write(new File(dir, "xy.txt"), "5\t5\n15\t25\n15\t28\n99\t200\n-25\t28\n");
		// Rows are x bins and columns are y bins, four of each for range 0-30 with bin 10. So
		// (-25,28) lands in row 0, column 2, and (99,200) lands in the last cell.
		assertEquals("1\t0\t1\t0\n0\t0\t2\t0\n0\t0\t0\t0\n0\t0\t0\t1\n",
				run(dir, "src.tools.Build2DHist", "-i", "xy.txt", "-range", "0,30", "-bin", "10"));
	}

	@Test
	public void ksTest2ComparesTwoSamples() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "a.txt"), "1\n2\n3\n4\n");
		write(new File(dir, "b.txt"), "3\n4\n5\n6\n");
		// D = 0.5, n = 2: p = exp(-2 ((sqrt 2 + 0.12 + 0.11 / sqrt 2) D)^2)
		String out = run(dir, "src.tools.KStest2", "-1", "a.txt", "-2", "b.txt");
		// Here n is 4*4/(4+4) = 2. D is reached at 2, where a's distribution function is 0.5 and
		// b's is 0, and the formula gives about 0.2727.
		assertTrue(out, out.startsWith("KS statistic: 0.5\tp-value: 0.27273"));
	}

	@Test
	public void ksTest2WithoutTheSecondSample() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "a.txt"), "1\n2\n");
		// With -2 missing, the file name prints as null and the message is all the tool prints.
		assertEquals("ERROR: can not read input file null. Exiting...\n", run(dir, "src.tools.KStest2", "-1", "a.txt"));
	}

	@Test
	public void profileFindsLowCoverageGaps() throws Exception {
		File dir = tmp.getRoot();
		// This sizes path is written under the temporary folder, so where it is not a drive path
		// it resolves relative to the working folder.
		write(new File(dir, "Q:/projects/SOLEXA/chr_info/mm9.chrom.sizes"), "chr1\t10\n");
		// Base 8 has no row, and the expected gap treats it as depth 0.
		write(new File(dir, "p/1"), "1\t5\n2\t0\n3\t1\n4\t4\n5\t1\n6\t1\n7\t1\n9\t5\n10\t5\n");
		run(dir, "src.tools.Profile", "-i", "p", "-o", "out", "-s", "mm9", "-t", "3", "-g", "2");
		// Gaps are runs of at least 2 bases below depth 3, written 0-based. Bases 2-3 give 1-2 and
		// bases 5-8 give 4-7, with base 4 at depth 4 splitting them.
		assertEquals("1\t1\t2\n1\t4\t7\n", read(new File(dir, "out/gaps.coverage")));
		// the length of MT in the sizes file is that of the pileup file M
		write(new File(dir, "Q:/projects/SOLEXA/chr_info/mm9.chrom.sizes"), "chr1\t10\nMT\t5\n");
		write(new File(dir, "p/M"), "1\t5\n2\t0\n3\t0\n4\t4\n5\t4\n");
		run(dir, "src.tools.Profile", "-i", "p", "-o", "out", "-s", "mm9", "-t", "3", "-g", "2", "-n", "mt");
		// M's bases 2-3 at depth 0 give the row M 1 2, and mt from -n appears in the output name.
		assertEquals("1\t1\t2\n1\t4\t7\nM\t1\t2\n", read(new File(dir, "out/gaps.mt.coverage")));
	}

	@Test
	public void bam2mCWritesItsPlots() throws Exception {
		File dir = tmp.getRoot();
		String g = "ACGTTCGAACCGGTTACGATCGATTTCGCAAGCGTACCGTTAGCATCGGATCCGATTGCA", q = "IIIIIIIIIIIIIIIIIIII";
		write(new File(dir, "g.fa"), ">1\n" + g + "\n");
		// This is a FASTA index row: 60 bases starting at byte 3 after the line >1, with 60 bases
		// and 61 bytes per line.
		write(new File(dir, "g.fa.fai"), "1\t60\t3\t60\t61\n");
		bam(dir, "b", "@HD\tVN:1.0\tSO:unsorted\n@SQ\tSN:1\tLN:60\n"
				+ "p1\t99\t1\t1\t60\t20M\t=\t21\t40\t" + g.substring(0, 20) + "\t" + q + "\tZB:Z:CT\n"
				+ "p1\t147\t1\t21\t60\t20M\t=\t1\t-40\t" + g.substring(20, 40) + "\t" + q + "\tZB:Z:CT\n");
		new File(dir, "out").mkdirs();
		// The BAM, the genome and the output folder are given as system properties, not as
		// arguments.
		String out = run(dir, "-Dbam2mc.bam=b.bam", "-Dbam2mc.genome=g.fa", "-Dbam2mc.out.dir=out/", "src.tools.BAM2mC");
		assertTrue(out, out.contains("Region: 1:1-10000000\t1\t1\t60\tlength: 60"));
		// Each of the four plots is checked as a 480 by 640 PNG whose name carries null.
		for (String plot : new String[] { "PETDistr", "CGCoverageCDF", "totalCoverageCDF", "frac5mCCDF" }) {
			BufferedImage image = ImageIO.read(new File(dir, "out/" + plot + ".null.png"));
			assertEquals(480, image.getWidth());
			assertEquals(640, image.getHeight());
		}
	}
}
