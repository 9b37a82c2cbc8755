/*
 * Drives the command-line tools through ToolRunner. Each test writes its input files into a
 * temporary folder, runs a tool's main class there, then reads the output file or checks the exit
 * status. The remaining tests call Util, MiscIO and ResourceLoader directly on small hand-made
 * inputs.
 */
package src.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.status;
import static src.tools.ToolRunner.write;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	/**
	 * TemporaryFolder gives each test a fresh root directory and deletes it afterwards, so the
	 * tests can reuse file names such as regions.txt.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Twelve misc columns: the strand in column 6 and the header keep the file's column order. */
	@Test
	public void mfaGeneratorManyColumns() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "g.fa"), ">1\nAAACCCGGGTTT\n");
		write(new File(dir, "r.txt"), "1\t2\t5\ta\tb\t-\td\te\tf\tg\th\ti\tj\tk\tl\n");
		// The expected GGTT is the reverse complement of AACC, which is bases 2 to 5 of g.fa
		// counted from 1, so the minus sign in column 6 selects the reverse strand.
		run(dir, "src.tools.MFAGenerator", "-i", "r.txt", "-genome", "g.fa", "-o", "r.mfa", "-S", "6");
		assertEquals("> 1_2_5_a_b_-_d_e_f_g_h_i_j_k_l\nGGTT\n", read(new File(dir, "r.mfa")));
	}

	/** Eleven columns after the height keep their order in the output; no database is needed with regionsFileName. */
	@Test
	public void regionsCoverageCalculatorManyColumns() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "reads.bed"), "chr1\t949\t1000\n");
		write(new File(dir, "regions.txt"), "1\tchr1\t900\t1149\t0\t0\t7\tc8\tc9\tc10\tc11\tc12\tc13\tc14\tc15\tc16\tc17\n");
		write(new File(dir, "rcc.properties"), "PETReadFileName=reads.bed\nflank5p=100\nflank3p=50\noutputDirName=out\n"
				+ "name=file\nregionsFileName=regions.txt\n");
		run(dir, "src.tools.RegionsCoverageCalculator", "-c", "rcc.properties");
		// The chr prefix of chr1 becomes 1, and the two zero columns are not echoed. The 0.004 is
		// 1/250 and the 0.204 is 51/250, where 250 is the length of region 900 to 1149 and 51 is
		// 1000 minus 949 from the read.
		assertEquals("1\t1\t900\t1149\t7\tc8\tc9\tc10\tc11\tc12\tc13\tc14\tc15\tc16\tc17\t1\t0.004\t51\t0.204\t1\t51\t0.204\n",
				read(new File(dir, "out/file.xset200.flank5p100.flank3p50.thr1")));
	}

	/** A PET file that does not parse ends the job with a failure status. */
	@Test
	public void petFileThatDoesNotParseFailsTheJob() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "regions.txt"), "1\tchr1\t900\t1149\n");
		write(new File(dir, "track.bed"), "track name=pet\nchr1\t949\t1000\n");
		write(new File(dir, "pet.properties"), "outputDirName=out\nname=file\nregionsFileName=regions.txt\nPETReadFileName=track.bed\n");
		// status returns the tool's exit code instead of throwing. The track header line is not a
		// PET record, so the run ends with 1.
		assertEquals(1, status(dir, "src.tools.RegionsCoverageCalculator", "-c", "pet.properties"));
	}

	@Test
	public void missingConfigurationAndXmlFiles() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.properties").getPath();
		// A missing properties file yields an empty result instead of an exception, and a missing
		// XML file yields null.
		assertTrue(MiscIO.readProperties(new String[] { "-c", missing }).isEmpty());
		assertNull(ResourceLoader.readXMLObject(new File(tmp.getRoot(), "missing.xml").getPath()));
	}

	@Test
	public void heightForFDRInFirstBin() {
		assertArrayEquals(new int[] { 1, 1000, 100 },
				Util.findHeightForFDR(new long[] { 100, 50 }, new double[] { 1, 0.5 }, 0.05, 2));
	}

	/** Coverage counts of a Poisson with lambda 1.5 give back the same counts. */
	@Test(timeout = 10000)
	public void randomCoverage4() {
		// c0 to c3 are l times the Poisson probabilities of 0 to 3 with mean 1.5, each built from
		// the previous one by multiplying by 1.5/k. The fit should give back the same counts to
		// 1e-3, and the timeout caps its iterations at 10 seconds.
		double l = 1e6, c0 = l * Math.exp(-1.5), c1 = c0 * 1.5, c2 = c1 * 1.5 / 2, c3 = c2 * 1.5 / 3;
		double[] coverage = Util.evaluateRandomCoverage4(1, 1e6, l, c0, c1, c2, c3, 1, 1e-9);
		assertEquals(c0, coverage[0], 1e-3);
		assertEquals(c1, coverage[1], 1e-3);
		assertEquals(c3, coverage[3], 1e-3);
	}

	@Test
	public void xsetLocationsOfSelectedReadsFile() throws Exception {
		write(new File(tmp.getRoot(), "reads/a_1.reads"), "10\t+\t1\n");
		write(new File(tmp.getRoot(), "reads/b_2.reads"), "995\t+\t1\n");
		Map<String, String> chrToLength = new HashMap<String, String>();
		chrToLength.put("1", "1000");
		chrToLength.put("2", "1000");
		Map<String, Object[]> locations = Util.getChrToXSETLocationsMap(Util.getGenomicLoactionFromChrLength(chrToLength),
				new File(tmp.getRoot(), "reads").getPath(), "b_2.reads", 20, 'N', 0);
		assertEquals("[2]", locations.keySet().toString());
		assertArrayEquals(new int[] { 995, 1000 }, (int[]) locations.get("2")[0]);
	}

	/** Reads over either end of the chromosome keep their part inside it, and the reads after them are read. */
	@Test
	public void profileForChrReadsAtTheEdges() throws Exception {
		File reads = new File(tmp.getRoot(), "1.reads");
		write(reads, "9\t+\t1\n10\t-\t1\n2\t-\t1\n1\t-\t1\n");
		float[] profile = Util.generateProfileForChr("1", 10, reads.getPath(), 'N', 0, new float[] { 1, 1, 1 });
		// Reads at 9 and 10 run past position 10, and reads at 1 and 2 run before position 1.
		// Their parts inside the chromosome still count, and the reads after them are not skipped.
		assertArrayEquals(new float[] { 2, 2, 1, 0, 0, 0, 0, 0, 1, 2 }, profile, 0);
	}
}
