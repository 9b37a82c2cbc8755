/*
 * Runs small command-line tools end to end. Each test writes its inputs into a fresh temporary
 * folder and starts a tool class through ToolRunner.run, using that folder as the working
 * directory. It then checks the files the tool writes or the text run returns. A test that runs a
 * tool twice reuses its own folder, so the second run sees the first run's files.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs that worked as soon as the project built. */
public class BasicToolsTest {
	/**
	 * JUnit makes a new folder before each test and deletes it afterwards, so no output carries
	 * over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fastqToFasta() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "in/r.fastq"), "@read1\nACGT\n+\nII#5\n@read2\nTTGA\n+\n!!!!\n");
		new File(dir, "out").mkdirs();
		run(dir, "src.tools.FASTQtoFASTA", "in", "r.fastq", "out");
		assertEquals(">read1\nACGT\n>read2\nTTGA\n", read(new File(dir, "out/r.csfasta")));
		assertEquals(">read1\n40 40 2 20 \n>read2\n0 0 0 0 \n", read(new File(dir, "out/r.qual")));
		// a blank last line, and a last record cut after its sequence
		write(new File(dir, "in/b.fastq"), "@read1\nACGT\n+\nII#5\n\n");
		write(new File(dir, "in/t.fastq"), "@read1\nACGT\n+\nII#5\n@read2\nTTGA\n");
		run(dir, "src.tools.FASTQtoFASTA", "in", "b.fastq", "out");
		run(dir, "src.tools.FASTQtoFASTA", "in", "t.fastq", "out");
		// b.qual holds read1 alone, so the trailing blank line adds no record. t.csfasta still
		// lists read2 even though its quality lines are absent.
		assertEquals(">read1\n40 40 2 20 \n", read(new File(dir, "out/b.qual")));
		assertEquals(">read1\nACGT\n>read2\nTTGA\n", read(new File(dir, "out/t.csfasta")));
	}

	@Test
	public void minDistanceBetweenTwoSets() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "set"), "1\t500\n1\t100\n2\t10\n3\t7\n");
		write(new File(dir, "target"), "1\t450\n1\t520\n1\t90\n2\t30\n");
		// Each set point is paired with the nearest target on its chromosome, and the distance is
		// set minus target. 500 is 50 from 450 but 20 from 520, which gives -20. Chromosome 3 has
		// no target, so only three rows appear.
		run(dir, "src.tools.MinDistanceBetweenTwoSets", "-s", "set", "-t", "target", "-o", "out");
		String out = read(new File(dir, "out"));
		assertTrue(out, out.contains("1\t100\t90\t10\n"));
		assertTrue(out, out.contains("1\t500\t520\t-20\n"));
		assertTrue(out, out.contains("2\t10\t30\t-20\n"));
		assertEquals(3, out.split("\n").length);
	}

	@Test
	public void coverageCalculator() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "peaks"), "1\t1\t100\t149\t0\t2.5\n1\t2\t300\t309\t0\t7.3\n1\t3\t400\t404\t0\t2.0\n");
		run(dir, "src.tools.CoverageCalculator", "-i", "peaks");
		// Peaks are 50, 10 and 5 bases long with heights 2.5, 7.3 and 2.0. A row holds a height,
		// the amount for peaks whose height truncates to it, and the amount at that height or
		// above. So row 2 of cov.hist is 50+5 = 55 of 65 bases, and pk.hist counts peaks the same
		// way.
		assertEquals("2\t55\t65\n3\t0\t10\n4\t0\t10\n5\t0\t10\n6\t0\t10\n7\t10\t10\n8\t0\t0\n",
				read(new File(dir, "peaks.cov.hist")));
		assertEquals("2\t2\t3\n3\t0\t1\n4\t0\t1\n5\t0\t1\n6\t0\t1\n7\t1\t1\n8\t0\t0\n", read(new File(dir, "peaks.pk.hist")));
	}

	@Test
	public void mappabilityProfiler() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "map/chr1.wig"), "browser position chr1:1-8\ntrack type=wiggle_0\nchr1 1 5 0.5\n"
				+ "fixedStep chrom=chr1 start=5 step=1\n1\n1\n0\n0\n");
		run(dir, "src.tools.MappabilityProfiler", "-i", "map", "-o", "out", "-bin", "4");
		// The second bin is the mean of the fixedStep values 1, 1, 0, 0 at bases 5 to 8, that is
		// 2/4 = 0.5.
		assertEquals("0.5\n0.5\n", read(new File(dir, "out/chr1.map4")));
	}

	@Test
	public void landerWatermanTheory() throws Exception {
		File dir = tmp.getRoot();
		StringBuilder nreads = new StringBuilder(), height = new StringBuilder();
		for (int i = 1; i <= 100; i++) {
			nreads.append(i).append("\t").append(i == 1 ? 1000 : i == 2 ? 800 : 1).append("\n");
			height.append(i).append("\t").append(i == 1 ? 900 : 1).append("\n");
		}
		write(new File(dir, "lw/a.peaks.nreads.pk.hist"), nreads.toString());
		write(new File(dir, "lw/a.peaks.height.pk.hist"), height.toString());
		// Here A is 0.2, so 1000/(0.04*0.64) = 39062.5, printed truncated, and 1000/A = 5000.
		String out = run(dir, "src.tools.LanderWatermanTheory", "lw");
		// A = 1 - 800/1000: 1000/(A*A*(1-A)*(1-A)) background reads, 1000/A expected peaks of height >= 1
		assertTrue(out, out.contains("Number of background reads: 39062"));
		String[] rows = read(new File(dir, "lw/FDR.hist")).split("\n");
		assertEquals(99, rows.length);
		// Peaks of height 1 or more number 900 + 99 = 999, against about 5000 expected.
		assertTrue(rows[0], rows[0].startsWith("1\t999\t4999.9999"));
		// heights up to 10 only: one row per height
		write(new File(dir, "lw/a.peaks.height.pk.hist"), height.substring(0, height.indexOf("11\t")));
		run(dir, "src.tools.LanderWatermanTheory", "lw");
		rows = read(new File(dir, "lw/FDR.hist")).split("\n");
		assertEquals(10, rows.length);
		// With only heights 1 to 10 left, the last row is height 10 with its single peak.
		assertTrue(rows[9], rows[9].startsWith("10\t1\t"));
	}

	/** Two reads: the second start is one of 348, and only -175 leaves the first read's end uncovered. */
	@Test
	public void island() throws Exception {
		String[] lines = run(tmp.getRoot(), "src.tools.Island").split("\n");
		assertEquals(2, lines.length);
		assertEquals(1 / 348.0, Double.parseDouble(lines[0].split("\t")[1]), 2e-4);
		assertEquals(347 / 348.0, Double.parseDouble(lines[1].split("\t")[1]), 2e-4);
	}

	@Test
	public void seriesPlot() throws Exception {
		// SeriesPlot takes no arguments and writes test.png into the working folder; only the
		// image size is checked.
		run(tmp.getRoot(), "src.tools.SeriesPlot");
		BufferedImage image = ImageIO.read(new File(tmp.getRoot(), "test.png"));
		assertEquals(480, image.getWidth());
		assertEquals(640, image.getHeight());
	}
}
