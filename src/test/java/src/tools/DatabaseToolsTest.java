package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that read their regions from MySQL, against the MariaDB of .ci/run (localhost:3306,
 * database genomics_test, user genomics/genomics). Each test makes its own tables.
 */
public class DatabaseToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String PEAK = "id INT, chr VARCHAR(10), start INT, end INT, max INT, height FLOAT";
	private static final String TX = "id INT, chr VARCHAR(10), start INT, end INT, strand CHAR(1), name VARCHAR(20)";
	private static final String LOC = "id INT, chr VARCHAR(10), start INT, end INT";

	private static Object[] r(Object... values) {
		return values;
	}

	/** Drops and creates the table, then inserts the rows. */
	private static void table(String name, String columns, Object[]... rows) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/genomics_test", "genomics", "genomics");
				Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + name);
			s.execute("CREATE TABLE " + name + " (" + columns + ")");
			for (Object[] row : rows) {
				PreparedStatement ps = c.prepareStatement("INSERT INTO " + name + " VALUES (?" + ",?".repeat(row.length - 1) + ")");
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/** Runs the tool on a properties file pointing at the server, plus the given lines. */
	private String runWith(String tool, String lines, String... args) throws Exception {
		write(new File(tmp.getRoot(), "p.properties"), "server=localhost\nport=3306\nuser=genomics\npasswd=genomics\n" + lines);
		String[] all = new String[args.length + 3];
		all[0] = "src.tools." + tool;
		all[1] = "-c";
		all[2] = "p.properties";
		System.arraycopy(args, 0, all, 3, args.length);
		return run(tmp.getRoot(), all);
	}

	private String out(String name) throws Exception {
		return read(new File(tmp.getRoot(), name));
	}

	@Test
	public void peakFlanksGenerator() throws Exception {
		table("t_pfg", PEAK, r(1, "chr1", 10000, 10200, 100, 5), r(2, "chr1", 10700, 10900, 50, 7),
				r(3, "chr1", 20000, 20300, 150, 9), r(4, "chr2", 5000, 5100, 50, 3));
		runWith("PeakFlanksGenerator", "db=genomics_test\nquery=select * from t_pfg order by chr, start\n"
				+ "flanks=1000\nbkgFileName=bkg.txt\nminRegionLength=100\n");
		assertEquals("chr1\t9000\t10000\nchr1\t10200\t10700\nchr1\t10900\t11900\nchr1\t19000\t20000\nchr2\t4000\t5000\n",
				out("bkg.txt"));
	}

	@Test
	public void tableSimplifyer() throws Exception {
		table("t_ts", "chr VARCHAR(10), start INT, end INT, repClass VARCHAR(20)", r("chr1", 10, 20, "SimpleRepeat"),
				r("chr1", 15, 30, "SimpleRepeat"), r("chr1", 30, 35, "SimpleRepeat"), r("chr1", 40, 50, "SimpleRepeat"),
				r("chr1", 12, 60, "LINE"), r("chr2", 5, 9, "SimpleRepeat"));
		runWith("TableSimplifyer", "db=genomics_test\ntable=t_ts\nchrs=1,2\nclasses=SimpleRepeat,LINE\noutputDirName=out\n"
				+ "query=select chr, start, end from t_ts where chr='chrCHROM' and repClass='CLASS' order by start\n");
		assertEquals("1\t10\t35\tSimpleRepeat\n1\t40\t50\tSimpleRepeat\n2\t5\t9\tSimpleRepeat\n", out("out/t_ts_SimpleRepeat"));
		assertEquals("1\t12\t60\tLINE\n", out("out/t_ts_LINE"));
	}

	@Test
	public void tssProfilerCountsReadsAroundThe5PrimeEndsInTranscriptOrientation() throws Exception {
		table("t_tss", TX, r(1, "chr1", 1000, 2000, "+", "geneA"), r(2, "chr1", 5000, 6000, "-", "geneB"));
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t994\t1000\nchr1\t5999\t6003\n");
		runWith("TSSProfiler", "name=tss\nexp=regions\nregionsDb=genomics_test\nregionsQuery=select * from t_tss\n"
				+ "PETReadFileName=reads.bed\nflank5p=10\nflank3p=10\nrelativePosition=-1\noutputDirName=out\n");
		assertEquals("0\n0\n0\n0\n0\n1\n1\n1\n2\n2\n1\n" + "0\n".repeat(10), out("out/tss.5prime.xset200.flank5p10.flank3p10.thr1"));
	}

	@Test
	public void regionsCoverageCalculatorFromDatabaseAndFile() throws Exception {
		table("t_rcc", LOC + ", strand CHAR(1), name VARCHAR(10)", r(1, "chr1", 1000, 1099, "+", "a"), r(2, "chr1", 3000, 3099, "-", "b"));
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t949\t1000\nchr1\t1099\t1200\nchr1\t3149\t3250\n");
		String settings = "regionsDb=genomics_test\nregionsQuery=select * from t_rcc\nPETReadFileName=reads.bed\n"
				+ "flank5p=100\nflank3p=50\noutputDirName=out\n";
		runWith("RegionsCoverageCalculator", settings + "name=db\n");
		assertEquals("1\t1\t900\t1149\ta\t+\t2\t0.008\t101\t0.404\t1\t101\t0.404\n2\t1\t2950\t3199\tb\t-\t1\t0.004\t50\t0.2\t1\t50\t0.2\n",
				out("out/db.xset200.flank5p100.flank3p50.thr1"));
		write(new File(tmp.getRoot(), "regions.txt"), "1\tchr1\t900\t1149\n2\tchr1\t2950\t3199\n");
		runWith("RegionsCoverageCalculator", settings + "name=file\nregionsFileName=regions.txt\n");
		assertEquals("1\t1\t900\t1149\t2\t0.008\t101\t0.404\t1\t101\t0.404\n2\t1\t2950\t3199\t1\t0.004\t50\t0.2\t1\t50\t0.2\n",
				out("out/file.xset200.flank5p100.flank3p50.thr1"));
	}

	@Test
	public void distanceToTranscriptCalculatorTakesTheStrandColumnBesideAName() throws Exception {
		table("t_dtc_pk", PEAK + ", nreads INT", r(1, "chr1", 900, 1000, 50, 5, 3), r(2, "chr1", 6100, 6300, 100, 8, 4));
		table("t_dtc_tx", TX, r(1, "chr1", 1000, 2000, "+", "geneA"), r(2, "chr1", 5000, 6000, "-", "geneB"));
		runWith("DistanceToTranscriptCalculator", "peaksDb=genomics_test\npeaksQuery=select * from t_dtc_pk\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_dtc_tx\noutputFileName=out/dist\n"
				+ "tssBins=-1,0,1,transcriptBoundary\nttsBins=transcriptBoundary,-1,0,1\nnumberOfRandomizations=2\n");
		assertEquals("1\t1\t900\t1000\t50\t5.0\t3\t1\tgeneA\t-50\t1\tgeneA\t-1050\t0\tNA\n"
				+ "2\t1\t6100\t6300\t100\t8.0\t4\t2\tgeneB\t-200\t2\tgeneB\t-1200\t0\tNA\n", out("out/dist.distance"));
		// each transcript has one peak in its window (10 kb upstream of the TSS to 1 kb past the TTS)
		String[] association = out("out/dist.TSS.-10000.TTS.1000.association").split("\n");
		assertTrue(association[0].startsWith("0\t0\t"));
		assertTrue(association[1].startsWith("1\t2\t"));
	}

	@Test
	public void transcriptAssociation() throws Exception {
		table("t_ta_pk", PEAK, r(1, "chr1", 900, 1000, 50, 5), r(2, "chr1", 6100, 6300, 100, 8), r(3, "chr1", 1400, 1600, 100, 6));
		table("t_ta_tx", TX + ", exonStarts VARCHAR(50), exonEnds VARCHAR(50)",
				r(1, "chr1", 1000, 2000, "+", "geneA", "1000,1600", "1200,2000"), r(2, "chr1", 5000, 6000, "-", "geneB", "5000", "6000"));
		String log = runWith("TranscriptAssociation", "peaksDb=genomics_test\npeaksQuery=select * from t_ta_pk order by id\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_ta_tx\noutputFileName=out/ta\n"
				+ "extendFromTSS=100\nextendFromTTS=300\n");
		assertEquals("1\t1 900\t1000\t950\t5.0\t1\t-50\t-1050\t0\t0\t0\n2\t1 6100\t6300\t6200\t8.0\t2\t-200\t-1200\t0\t0\t0\n"
				+ "3\t1 1400\t1600\t1500\t6.0\t1\t500\t-500\t1\t0\t1\n", out("out/ta.assoc"));
		assertTrue(log.contains("Total=3\tAssociated=3(1.0)"));
	}

	private static final String OVERLAP = "db1=genomics_test\ndb2=genomics_test\nname1=peaks\nname2=genes\n";

	@Test
	public void overlapLocatorKeepsOverlapsOfTheFractionOfTheSet1Location() throws Exception {
		table("t_ol_pk", LOC, r(1, "chr1", 900, 1000), r(2, "chr1", 6100, 6300), r(3, "chr1", 1400, 1600));
		table("t_ol_tx", LOC, r(1, "chr1", 1000, 2000), r(2, "chr1", 5000, 6000));
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "query1=select * from t_ol_pk\nquery2=select * from t_ol_tx\n"
				+ "fractionOverlap=0.5\nwhatToReport=overlaps,set1\noutputDirName=out\n");
		// peak 1 overlaps gene 1 by 1 of its 101 bases
		assertEquals("1\t3\t1400\t1600\t1\t1000\t2000\t201\n", out("out/peaks_genes.overlaps"));
		assertEquals("3\t1\t1400\t1600\n", out("out/peaks.overlapping"));
		assertTrue(log.contains("peaks\ttotal=3.0\toverlapping=1.0\tfraction=0.3333333333333333\n"));
		assertTrue(log.contains("genes\ttotal=2.0\toverlapping=1.0\tfraction=0.5\n"));
	}

	@Test
	public void overlapLocatorReportsAMissingMandatoryColumn() throws Exception {
		table("t_olm", LOC, r(1, "chr1", 900, 1000));
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "query1=select * from t_olm\nquery2=select chr, start, end from t_olm\n"
				+ "outputDirName=out\n");
		assertTrue(log.contains("One of the mandatory field has not been found"));
		assertFalse(new File(tmp.getRoot(), "out/peaks_genes.overlaps").exists());
	}

	@Test
	public void runGroupOfOverlapLocatorLoopsOverTheXXXTypesWithRandomizations() throws Exception {
		table("t_loop_pk", LOC, r(1, "chr1", 1100, 1110), r(2, "chr1", 1500, 1510), r(3, "chr2", 100, 110), r(4, "chr2", 5000, 5010));
		table("t_loop_tx", LOC, r(1, "chr1", 1000, 2000), r(2, "chr2", 90, 200));
		// random peaks stay inside the genes, so every random peak overlaps
		write(new File(tmp.getRoot(), "limits.bed"), "chr1\t1000\t2000\nchr2\t90\t200\n");
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "XXX=1,2\noutputDirName=out\n"
				+ "query1=select * from t_loop_pk where chr='chrXXX'\nquery2=select * from t_loop_tx where chr='chrXXX'\n"
				+ "numberOfRandomizations=3\nsetToRandomize=1\nrandomizeLimitBedFile=limits.bed\n");
		assertEquals("1\t1\t1100\t1110\t1\t1000\t2000\t11\n1\t2\t1500\t1510\t1\t1000\t2000\t11\n", out("out/1/peaks_1_genes_1.overlaps"));
		assertEquals("2\t3\t100\t110\t2\t90\t200\t11\n", out("out/2/peaks_2_genes_2.overlaps"));
		assertTrue(log.contains("peaks_1\ttotal=2.0\toverlapping=2.0\tfraction=1.0\trandomAverage=2.0\trandomSigma=0.0\n"));
		assertTrue(log.contains("peaks_2\ttotal=2.0\toverlapping=1.0\tfraction=0.5\trandomAverage=1.0\trandomSigma=0.0\n"));
		assertTrue(new File(tmp.getRoot(), "out/p.properties").exists());
	}
}
