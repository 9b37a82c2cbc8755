/*
 * Runs the tools that look up a species' chromosome lengths. Before each test, hg18_chrLength.txt
 * is written into the working folder, so hg18 means chromosome 1 of 1000 bases and chromosome 2 of
 * 500. Each test starts the tool through ToolRunner.run and checks its files or printed text
 * against counts worked out from those lengths.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs that take chromosome lengths from GenomicParameters; a small hg18 in the working folder stands for the real one. */
public class SpeciesToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;

	/**
	 * This runs after the rule has made the folder and before every test, so each test begins with
	 * the same two lengths, even if an earlier test rewrote the file.
	 */
	@Before
	public void smallGenome() throws Exception {
		dir = tmp.getRoot();
		write(new File(dir, "hg18_chrLength.txt"), "1\t1000\n2\t500\n");
	}

	@Test
	public void randomRegionsGenerator() throws Exception {
		run(dir, "src.tools.RandomRegionsGenerator", "-o", "out", "-s", "hg18", "-n", "50", "-l", "100");
		String[] lines = read(new File(dir, "out/random_regions.50.100.txt")).split("\n");
		assertEquals(50, lines.length);
		for (String line : lines) {
			String[] f = line.split("\t");
			int start = Integer.parseInt(f[1]), end = Integer.parseInt(f[2]);
			// end - start = 99 means both ends are inside the 100 bases, and each region must lie
			// within its chromosome.
			assertEquals(line, 99, end - start);
			assertTrue(line, start >= 1 && end <= (f[0].equals("1") ? 1000 : 500));
		}
		// names with the chr prefix are looked up as written and reported without it
		write(new File(dir, "hg18_chrLength.txt"), "chr1\t1000\n");
		run(dir, "src.tools.RandomRegionsGenerator", "-o", "out", "-s", "hg18", "-n", "5", "-l", "100");
		for (String line : read(new File(dir, "out/random_regions.5.100.txt")).split("\n"))
			assertTrue(line, line.startsWith("1\t"));
	}

	@Test
	public void petCoverageCalculator() throws Exception {
		// The second PET lists its ends in reverse order and must cover 5..8 just as the first
		// does.
		write(new File(dir, "pets"), "1\t5\t8\n1\t8\t5\n1\t7\t7\n");
		String out = run(dir, "src.tools.PETCoverageCalculator", "-i", "pets", "-chr", "1");
		// On chromosome 1, bases 5, 6 and 8 are covered twice, base 7 three times, and the other
		// 996 of the 1000 never, so no base has depth 1.
		assertTrue(out, out.endsWith("\n0\t996\n1\t0\n2\t3\n3\t1\n"));
		out = run(dir, "src.tools.PETCoverageCalculator", "-i", "pets");
		// When -chr is missing, this message is printed instead of the table.
		assertTrue(out, out.contains("IllegalArgumentException: Chromosome (-chr) is not defined"));
	}

	@Test
	public void regionsProfileCorrelator() throws Exception {
		// Rows hold an id, the chromosome, start, end, an optional strand and an optional name; a
		// name is reported in front of the chromosome_start_end key.
		write(new File(dir, "regions"), "1\t1\t101\t110\t+\n2\t1\t201\t210\t-\tgeneB\n");
		write(new File(dir, "p1"), "chr1\t100\t105\nchr1\t100\t110\nchr1\t200\t205\n");
		write(new File(dir, "p2"), "chr1\t100\t105\nchr1\t103\t110\nchr1\t205\t210\n");
		run(dir, "src.tools.RegionsProfileCorrelator", "-regions", "regions", "-species", "hg18", "-pets1", "p1",
				"-pets2", "p2", "-bin", "2", "-out", new File(dir, "corr").getPath());
		String out = read(new File(dir, "corr"));
		// five bins of 2: (4 4 3 2 2) and (2 3 3 2 2); the minus-strand region (2 2 1 0 0) against (0 0 1 2 2)
		assertTrue(out, out.contains("1_101_110\t0.4564354829514678\t1.5\t1.2\n"));
		// (2 2 1 0 0) and (0 0 1 2 2) fall on a line of slope -1, hence a correlation of exactly
		// -1.0.
		assertTrue(out, out.contains("geneB\t1_201_210\t-1.0\t"));
		// without the optional strand column, and into a plain file name in the working folder
		write(new File(dir, "regions"), "1\t1\t101\t110\n");
		run(dir, "src.tools.RegionsProfileCorrelator", "-regions", "regions", "-species", "hg18", "-pets1", "p1",
				"-pets2", "p2", "-bin", "2", "-out", "corr2");
		assertEquals("1_101_110\t0.4564354829514678\t1.5\t1.2\n", read(new File(dir, "corr2")));
	}

	@Test
	public void wigFileManipulatorSplit() throws Exception {
		// Chromosome 1 has two fixedStep blocks, with a block of chromosome 2 between them.
		write(new File(dir, "w.wig"), "track type=wiggle_0 name=\"x\"\nfixedStep chrom=chr1 start=1 step=1\n1\n3\n"
				+ "fixedStep chrom=chr2 start=5 step=1\n1\n1\nfixedStep chrom=chr1 start=50 step=1\n2.5\n");
		// The file is split by chromosome with threshold 2. Chromosome 1 keeps both its blocks,
		// including the value 1 beside the 3. Chromosome 2's block of two 1s is left out, so its
		// file holds only the track line.
		run(dir, "src.tools.WigFileManipulator", "-i", "w.wig", "-o", "out", "-s", "hg18", "-split", "-t", "2");
		assertEquals("track type=wiggle_0 name=\"chr1:ht2.0:x\"\nfixedStep chrom=chr1 start=1 step=1\n1\n3\n"
				+ "fixedStep chrom=chr1 start=50 step=1\n2.5\n", read(new File(dir, "out/w.wig.ht2.0.1")));
		assertEquals("track type=wiggle_0 name=\"chr2:ht2.0:x\"\n", read(new File(dir, "out/w.wig.ht2.0.2")));
	}

	@Test
	public void wigFileManipulatorExtractsChrM() throws Exception {
		// The length file calls this chromosome MT while the wig file says chrM.
		write(new File(dir, "hg18_chrLength.txt"), "1\t1000\nMT\t100\n");
		write(new File(dir, "w.wig"), "track type=wiggle_0 name=\"x\"\nfixedStep chrom=chrM start=5 step=1\n1\n2\n4\n"
				+ "fixedStep chrom=chr1 start=1 step=1\n7\n");
		// The region chrM:1-6 keeps only the values at 5 and 6 from the block starting at 5, and
		// the chromosome 1 block is dropped.
		run(dir, "src.tools.WigFileManipulator", "-i", "w.wig", "-o", "out", "-s", "hg18", "-r", "chrM:1-6");
		assertEquals("track type=wiggle_0 name=\"chrM:1-6:ht0.0:x\"\nfixedStep chrom=chrM start=5 step=1\n1\n2\n",
				read(new File(dir, "out/w.wig.chrM_1_6")));
	}
}
