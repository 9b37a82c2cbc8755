/*
 * Runs each database-backed tool against the MySQL-protocol server at localhost:3306 and compares
 * its output files or log with fixed expected text. table() drops, creates and fills a table for
 * one test. runWith() writes p.properties with the connection keys followed by the tool's own
 * keys, then starts the tool in the temporary folder. out() reads a result file back from that
 * folder. The tests share only the server, and every table is named after its test.
 */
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
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that read their regions from MySQL, against the MariaDB of .ci/run (localhost:3306,
 * database genomics_test, user genomics/genomics). Each test makes its own tables.
 */
public class DatabaseToolsTest {
	/**
	 * A fresh folder for each test, so p.properties and the out/ files of one test are never read
	 * by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Inserts are positional, so each r(...) row for a PEAK table has six values in this column
	 * order; tests append more columns, such as nreads, by concatenation.
	 */
	private static final String PEAK = "id INT, chr VARCHAR(10), start INT, end INT, max INT, height FLOAT";
	private static final String TX = "id INT, chr VARCHAR(10), start INT, end INT, strand CHAR(1), name VARCHAR(20)";
	private static final String LOC = "id INT, chr VARCHAR(10), start INT, end INT";

	/**
	 * Varargs give back the argument array itself, so r(1, "chr1", ...) reads as one row in the
	 * row list that table() takes.
	 */
	private static Object[] r(Object... values) {
		return values;
	}

	/** Drops and creates the table, then inserts the rows. */
	private static void table(String name, String columns, Object[]... rows) throws Exception {
		// Each call opens its own connection, and try-with-resources closes the statement and the
		// connection even when a statement fails.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/genomics_test", "genomics", "genomics");
				Statement s = c.createStatement()) {
			// The database outlives the run, so dropping first lets a test start again from only
			// the rows it inserts.
			s.execute("DROP TABLE IF EXISTS " + name);
			s.execute("CREATE TABLE " + name + " (" + columns + ")");
			for (Object[] row : rows) {
				// For a six-value row this builds "?" plus ",?" five times, giving six
				// placeholders; a row needs at least one value, because repeat rejects a negative
				// count.
				PreparedStatement ps = c.prepareStatement("INSERT INTO " + name + " VALUES (?" + ",?".repeat(row.length - 1) + ")");
				// JDBC parameters are numbered from 1, hence i + 1.
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/** The server's count of connections that their client dropped without closing them. */
	private static long abortedClients() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/genomics_test", "genomics", "genomics");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SHOW GLOBAL STATUS LIKE 'Aborted_clients'")) {
			// The LIKE filter leaves one row; its second column holds the value, and the first
			// holds the variable's name.
			rs.next();
			return rs.getLong(2);
		}
	}

	/** Runs the tool on a properties file pointing at the server, plus the given lines. */
	private String runWith(String tool, String lines, String... args) throws Exception {
		// The tool is given the relative name p.properties and runs with the temporary folder as
		// its working directory, so the file must be written there.
		write(new File(tmp.getRoot(), "p.properties"), "server=localhost\nport=3306\nuser=genomics\npasswd=genomics\n" + lines);
		// The argument array is the tool's class name, then -c p.properties, then the extra args;
		// with no extra args it has three entries.
		String[] all = new String[args.length + 3];
		all[0] = "src.tools." + tool;
		all[1] = "-c";
		all[2] = "p.properties";
		System.arraycopy(args, 0, all, 3, args.length);
		// The text returned here is the log that several tests search for messages.
		return run(tmp.getRoot(), all);
	}

	private String out(String name) throws Exception {
		return read(new File(tmp.getRoot(), name));
	}

	@Test
	public void peakFlanksGenerator() throws Exception {
		// With flanks=1000 the expected regions are 9000-10000 before peak 1, the 500-base gap
		// 10200-10700 between peaks 1 and 2, 10900-11900 after peak 2, 19000-20000 before peak 3
		// and 4000-5000 before the chr2 peak.
		table("t_pfg", PEAK, r(1, "chr1", 10000, 10200, 100, 5), r(2, "chr1", 10700, 10900, 50, 7),
				r(3, "chr1", 20000, 20300, 150, 9), r(4, "chr2", 5000, 5100, 50, 3));
		runWith("PeakFlanksGenerator", "db=genomics_test\nquery=select * from t_pfg order by chr, start\n"
				+ "flanks=1000\nbkgFileName=bkg.txt\nminRegionLength=100\n");
		assertEquals("chr1\t9000\t10000\nchr1\t10200\t10700\nchr1\t10900\t11900\nchr1\t19000\t20000\nchr2\t4000\t5000\n",
				out("bkg.txt"));
	}

	@Test
	public void tableSimplifyer() throws Exception {
		// CHROM and CLASS in the query are replaced from chrs and classes; the SimpleRepeat rows
		// 10-20, 15-30 and 30-35 overlap or touch and come out as one row, 10-35, while 40-50
		// stays apart.
		table("t_ts", "chr VARCHAR(10), start INT, end INT, repClass VARCHAR(20)", r("chr1", 10, 20, "SimpleRepeat"),
				r("chr1", 15, 30, "SimpleRepeat"), r("chr1", 30, 35, "SimpleRepeat"), r("chr1", 40, 50, "SimpleRepeat"),
				r("chr1", 12, 60, "LINE"), r("chr2", 5, 9, "SimpleRepeat"));
		runWith("TableSimplifyer", "db=genomics_test\ntable=t_ts\nchrs=1,2\nclasses=SimpleRepeat,LINE\noutputDirName=out\n"
				+ "query=select chr, start, end from t_ts where chr='chrCHROM' and repClass='CLASS' order by start\n");
		// The output drops the chr prefix and gets one file per class, named after the table and
		// the class.
		assertEquals("1\t10\t35\tSimpleRepeat\n1\t40\t50\tSimpleRepeat\n2\t5\t9\tSimpleRepeat\n", out("out/t_ts_SimpleRepeat"));
		assertEquals("1\t12\t60\tLINE\n", out("out/t_ts_LINE"));
	}

	@Test
	public void tssProfilerCountsReadsAroundThe5PrimeEndsInTranscriptOrientation() throws Exception {
		// geneB is on the minus strand, so its 5' end is 6000, and its read 5999-6003 extends
		// upstream in transcript orientation.
		table("t_tss", TX, r(1, "chr1", 1000, 2000, "+", "geneA"), r(2, "chr1", 5000, 6000, "-", "geneB"));
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t994\t1000\nchr1\t5999\t6003\n");
		runWith("TSSProfiler", "name=tss\nexp=regions\nregionsDb=genomics_test\nregionsQuery=select * from t_tss\n"
				+ "PETReadFileName=reads.bed\nflank5p=10\nflank3p=10\nrelativePosition=-1\noutputDirName=out\n");
		// The file holds 21 counts, flank5p + flank3p + 1; all counts come before the middle
		// position, and the last 10 lines are 0.
		assertEquals("0\n0\n0\n0\n0\n1\n1\n1\n2\n2\n1\n" + "0\n".repeat(10), out("out/tss.5prime.xset200.flank5p10.flank3p10.thr1"));
	}

	@Test
	public void tssProfilerCountsReadsAcrossTheRegionAndPastAShortRead() throws Exception {
		table("t_tss_span", TX, r(1, "chr1", 1000, 2000, "+", "geneA"));
		// by start: a fragment across the whole region 990-1010, one over its start, one ending before it, one inside it
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t960\t1100\nchr1\t980\t995\nchr1\t985\t988\nchr1\t994\t1000\n");
		runWith("TSSProfiler", "name=tss\nexp=regions\nregionsDb=genomics_test\nregionsQuery=select * from t_tss_span\n"
				+ "PETReadFileName=reads.bed\nflank5p=10\nflank3p=10\nrelativePosition=-1\noutputDirName=out\n");
		assertEquals("2\n".repeat(10) + "1\n".repeat(11), out("out/tss.5prime.xset200.flank5p10.flank3p10.thr1"));
	}

	@Test
	public void regionsCoverageCalculatorFromDatabaseAndFile() throws Exception {
		// For the plus region 1000-1099 the window is 1000-100 to 1099+50, that is 900-1149; for
		// the minus region 3000-3099 the flanks swap, giving 2950-3199.
		table("t_rcc", LOC + ", strand CHAR(1), name VARCHAR(10)", r(1, "chr1", 1000, 1099, "+", "a"), r(2, "chr1", 3000, 3099, "-", "b"));
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t949\t1000\nchr1\t1099\t1200\nchr1\t3149\t3250\n");
		String settings = "regionsDb=genomics_test\nregionsQuery=select * from t_rcc\nPETReadFileName=reads.bed\n"
				+ "flank5p=100\nflank3p=50\noutputDirName=out\n";
		runWith("RegionsCoverageCalculator", settings + "name=db\n");
		// Each window is 250 bases long, so 2 reads give 2/250 = 0.008 and 101 gives 0.404; region
		// 2 has 1 read, 0.004, and 50, 0.2.
		assertEquals("1\t1\t900\t1149\ta\t+\t2\t0.008\t101\t0.404\t1\t101\t0.404\n2\t1\t2950\t3199\tb\t-\t1\t0.004\t50\t0.2\t1\t50\t0.2\n",
				out("out/db.xset200.flank5p100.flank3p50.thr1"));
		// The file run has no name or strand columns, so its rows lack those two fields but keep
		// the same counts.
		write(new File(tmp.getRoot(), "regions.txt"), "1\tchr1\t900\t1149\n2\tchr1\t2950\t3199\n");
		runWith("RegionsCoverageCalculator", settings + "name=file\nregionsFileName=regions.txt\n");
		assertEquals("1\t1\t900\t1149\t2\t0.008\t101\t0.404\t1\t101\t0.404\n2\t1\t2950\t3199\t1\t0.004\t50\t0.2\t1\t50\t0.2\n",
				out("out/file.xset200.flank5p100.flank3p50.thr1"));
	}

	@Test
	public void distanceToTranscriptCalculatorTakesTheStrandColumnBesideAName() throws Exception {
		// Peak 1's summit is 900 + 50 = 950, which gives -50 to geneA's TSS 1000 and -1050 to its
		// TTS 2000; peak 2's summit 6200 lies 200 upstream of geneB's minus-strand TSS 6000, and
		// 1200 upstream of its TTS 5000.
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
	public void distanceToTranscriptCalculatorMeasuresFromTheNearestPeakEdgeAndTranscript() throws Exception {
		// With usePeakMax=false, peak 1's nearer edge 2500 is 1500 past the TSS 1000 of near and
		// 500 past its TTS 2000; far, at 10000, is not picked although it comes first.
		table("t_dtc_ne_pk", PEAK + ", nreads INT", r(1, "chr1", 2500, 2600, 50, 5, 3), r(2, "chr1", 700, 900, 100, 8, 4));
		// the far, long transcript comes first
		table("t_dtc_ne_tx", TX, r(1, "chr1", 10000, 50000, "+", "far"), r(2, "chr1", 1000, 2000, "+", "near"));
		runWith("DistanceToTranscriptCalculator", "peaksDb=genomics_test\npeaksQuery=select * from t_dtc_ne_pk order by id\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_dtc_ne_tx order by id\noutputFileName=out/dist\n"
				+ "tssBins=-1,0,1,transcriptBoundary\nttsBins=transcriptBoundary,-1,0,1\nusePeakMax=false\nassociation=false\n");
		// peak 2 ends 100 bases before the TSS of "near" and 1100 before its TTS
		assertEquals("1\t1\t2500\t2600\t50\t5.0\t3\t2\tnear\t1500\t2\tnear\t500\t0\tNA\n"
				+ "2\t1\t700\t900\t100\t8.0\t4\t2\tnear\t-100\t2\tnear\t-1100\t0\tNA\n", out("out/dist.distance"));
		// peak 1 lies 1500 bases past the TSS of "near", beyond its 1000 bases (>TTS); peak 2 before its TSS
		String[] hist = out("out/dist.hist").split("\n");
		assertEquals("0\t1\t0\t0\t1\t", hist[2]);
		assertEquals("1\t0\t0\t1\t0\t", hist[6]);
	}

	@Test
	public void distanceToTranscriptCalculatorSpreadsLargeRandomCounts() throws Exception {
		table("t_dtc_big_pk", PEAK + ", nreads INT", r(1, "chr1", 50000, 50100, 50, 5, 3));
		table("t_dtc_big_tx", TX);
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/genomics_test", "genomics", "genomics");
				Statement s = c.createStatement()) {
			// seq_1_to_50000 is a MariaDB Sequence engine table that yields 1 to 50000, so ids
			// 1-40000 get 20000-20100 and ids 40001-50000 get 80000-80100.
			s.execute("INSERT INTO t_dtc_big_tx SELECT seq, 'chr1', IF(seq <= 40000, 20000, 80000), IF(seq <= 40000, 20100, 80100), '+', 'g'"
					+ " FROM seq_1_to_50000");
		}
		// The one-line chromosome file sets the length of contig 1 to 100000 for species tiny,
		// within which the random peaks are placed.
		write(new File(tmp.getRoot(), "tiny_chrLength.txt"), "1\t100000\n");
		runWith("DistanceToTranscriptCalculator", "peaksDb=genomics_test\npeaksQuery=select * from t_dtc_big_pk\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_dtc_big_tx\noutputFileName=out/dist\n"
				+ "tssBins=-1,transcriptBoundary\nttsBins=transcriptBoundary,1\ndistance=false\nspecies=tiny\nnumberOfRandomizations=100\n");
		// a random peak leaves 50000, 10000 or 40000 transcripts without a peak, as it lands in neither
		// window, in the window of the 40000 or in that of the 10000
		String[] noPeak = out("out/dist.TSS.-10000.TTS.1000.association").split("\n")[0].split("\t");
		// The real peak at 50000 is outside the window 10000-21100 and outside 70000-81100, so all
		// 50000 transcripts are without a peak.
		assertEquals("50000", noPeak[1]);
		assertTrue(noPeak[3], Double.parseDouble(noPeak[3]) > 0);
	}

	@Test
	public void databaseToolsStopAtAFailedQuery() throws Exception {
		// Every tool is given a query on a table that no test creates.
		String missing = "select * from t_never_created\n";
		// reads.bed exists so that only the missing table can stop TSSProfiler.
		write(new File(tmp.getRoot(), "reads.bed"), "chr1\t994\t1000\n");
		String[][] runs = { { "DistanceToTranscriptCalculator", "peaksDb=genomics_test\npeaksQuery=" + missing + "transcriptsDb=genomics_test\n"
				+ "transcriptsQuery=" + missing + "outputFileName=out/dist\ntssBins=-1,transcriptBoundary\nttsBins=transcriptBoundary,1\n" },
				{ "TSSProfiler", "name=tss\nexp=regions\nregionsDb=genomics_test\nregionsQuery=" + missing + "PETReadFileName=reads.bed\noutputDirName=out\n" },
				{ "TranscriptAssociation", "peaksDb=genomics_test\npeaksQuery=" + missing + "transcriptsDb=genomics_test\n"
				+ "transcriptsQuery=" + missing + "outputFileName=out/ta\n" } };
		for (String[] run : runs) {
			String log = runWith(run[0], run[1]);
			// Each log must carry the server's error for the missing table and no
			// NullPointerException.
			assertTrue(log, log.contains("t_never_created' doesn't exist"));
			assertFalse(log, log.contains("NullPointerException"));
		}
		assertFalse(new File(tmp.getRoot(), "out/dist.hist").exists());
	}

	@Test
	public void transcriptAssociation() throws Exception {
		// Summits are start + max: 950, 6200 and 1500.
		table("t_ta_pk", PEAK, r(1, "chr1", 900, 1000, 50, 5), r(2, "chr1", 6100, 6300, 100, 8), r(3, "chr1", 1400, 1600, 100, 6));
		table("t_ta_tx", TX + ", exonStarts VARCHAR(50), exonEnds VARCHAR(50)",
				r(1, "chr1", 1000, 2000, "+", "geneA", "1000,1600", "1200,2000"), r(2, "chr1", 5000, 6000, "-", "geneB", "5000", "6000"));
		String log = runWith("TranscriptAssociation", "peaksDb=genomics_test\npeaksQuery=select * from t_ta_pk order by id\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_ta_tx\noutputFileName=out/ta\n"
				+ "extendFromTSS=100\nextendFromTTS=300\n");
		// Peak 3's summit 1500 is 500 past geneA's TSS 1000 and 500 before its TTS 2000.
		assertEquals("1\t1 900\t1000\t950\t5.0\t1\t-50\t-1050\t0\t0\t0\n2\t1 6100\t6300\t6200\t8.0\t2\t-200\t-1200\t0\t0\t0\n"
				+ "3\t1 1400\t1600\t1500\t6.0\t1\t500\t-500\t1\t0\t1\n", out("out/ta.assoc"));
		// All three peaks count as associated, giving a fraction of 1.0.
		assertTrue(log.contains("Total=3\tAssociated=3(1.0)"));
	}

	@Test
	public void transcriptAssociationFlagsThe5PrimeUTRInTranscriptOrientationAndTakesTheNearerPeakEdge() throws Exception {
		table("t_ta_utr_pk", PEAK, r(1, "chr1", 1050, 1150, 50, 5), r(2, "chr1", 5850, 5950, 50, 6), r(3, "chr1", 5050, 5150, 50, 7),
				r(4, "chr1", 600, 800, 100, 4));
		table("t_ta_utr_tx", TX + ", cdsStart INT, cdsEnd INT", r(1, "chr1", 1000, 2000, "+", "geneA", 1200, 1800),
				r(2, "chr1", 5000, 6000, "-", "geneB", 5200, 5800));
		// The two runs share these keys and differ only in output name and usePeakMax.
		String settings = "peaksDb=genomics_test\npeaksQuery=select * from t_ta_utr_pk order by id\n"
				+ "transcriptsDb=genomics_test\ntranscriptsQuery=select * from t_ta_utr_tx\nextendFromTSS=500\n";
		runWith("TranscriptAssociation", settings + "outputFileName=out/max\n");
		// summit 5900 lies in the 5'UTR of geneB, after its coding end; summit 5100 in its 3'UTR
		assertEquals("1\t1 1050\t1150\t1100\t5.0\t1\t100\t-900\t1\t1\n2\t1 5850\t5950\t5900\t6.0\t2\t100\t-900\t1\t1\n"
				+ "3\t1 5050\t5150\t5100\t7.0\t2\t900\t-100\t1\t0\n4\t1 600\t800\t700\t4.0\t1\t-300\t-1300\t0\t0\n", out("out/max.assoc"));
		runWith("TranscriptAssociation", settings + "outputFileName=out/edge\nusePeakMax=false\n");
		// Peak edges replace summits: peak 1's edge 1050 is 50 past TSS 1000; peak 3's edge 5150
		// is 850 from geneB's TSS 6000 and 5050 is 50 from its TTS 5000; peak 4's edge 800 is 200
		// before TSS 1000.
		assertEquals("1\t1 1050\t1150\t1100\t5.0\t1\t50\t-850\t1\t1\n2\t1 5850\t5950\t5900\t6.0\t2\t50\t-850\t1\t1\n"
				+ "3\t1 5050\t5150\t5100\t7.0\t2\t850\t-50\t1\t0\n4\t1 600\t800\t700\t4.0\t1\t-200\t-1200\t0\t0\n", out("out/edge.assoc"));
	}

	/**
	 * name1 and name2 set the output file names, such as peaks_genes.overlaps, and the labels in
	 * the log.
	 */
	private static final String OVERLAP = "db1=genomics_test\ndb2=genomics_test\nname1=peaks\nname2=genes\n";

	@Test
	public void overlapLocatorKeepsOverlapsOfTheFractionOfTheSet1Location() throws Exception {
		// Peak 2, 6100-6300, lies past gene 2, 5000-6000, so only peak 3 and gene 1 overlap: 1 of
		// 3 peaks and 1 of 2 genes.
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
		// query2 selects no id column.
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "query1=select * from t_olm\nquery2=select chr, start, end from t_olm\n"
				+ "outputDirName=out\n");
		assertTrue(log.contains("One of the mandatory field has not been found"));
		// No overlaps file is written once a column is missing.
		assertFalse(new File(tmp.getRoot(), "out/peaks_genes.overlaps").exists());
	}

	@Test
	public void runGroupOfOverlapLocatorLoopsOverTheXXXTypesWithRandomizations() throws Exception {
		// Both chr1 peaks lie inside gene 1000-2000; on chr2 peak 3 lies inside 90-200 and peak 4,
		// 5000-5010, lies outside.
		table("t_loop_pk", LOC, r(1, "chr1", 1100, 1110), r(2, "chr1", 1500, 1510), r(3, "chr2", 100, 110), r(4, "chr2", 5000, 5010));
		table("t_loop_tx", LOC, r(1, "chr1", 1000, 2000), r(2, "chr2", 90, 200));
		// random peaks stay inside the genes, so every random peak overlaps
		write(new File(tmp.getRoot(), "limits.bed"), "chr1\t1000\t2000\nchr2\t90\t200\n");
		// XXX=1,2 runs the pair of queries once per value, putting each into chrXXX and into the
		// output folder and file names.
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "XXX=1,2\noutputDirName=out\n"
				+ "query1=select * from t_loop_pk where chr='chrXXX'\nquery2=select * from t_loop_tx where chr='chrXXX'\n"
				+ "numberOfRandomizations=3\nsetToRandomize=1\nrandomizeLimitBedFile=limits.bed\n");
		// Each of these peaks is 11 bases long, 1100 to 1110 inclusive.
		assertEquals("1\t1\t1100\t1110\t1\t1000\t2000\t11\n1\t2\t1500\t1510\t1\t1000\t2000\t11\n", out("out/1/peaks_1_genes_1.overlaps"));
		assertEquals("2\t3\t100\t110\t2\t90\t200\t11\n", out("out/2/peaks_2_genes_2.overlaps"));
		assertTrue(log.contains("peaks_1\ttotal=2.0\toverlapping=2.0\tfraction=1.0\trandomAverage=2.0\trandomSigma=0.0\n"));
		assertTrue(log.contains("peaks_2\ttotal=2.0\toverlapping=1.0\tfraction=0.5\trandomAverage=1.0\trandomSigma=0.0\n"));
		// The run copies its properties file into the output folder.
		assertTrue(new File(tmp.getRoot(), "out/p.properties").exists());
	}

	@Test(timeout = 120000)
	public void overlapLocatorRandomizesEveryPeakInsideItsLimitQueryRegion() throws Exception {
		// peak 1 overlaps no limit; peaks 2 and 3 are longer than the limit, so they never fit in it apart
		table("t_olr_pk", LOC, r(1, "chr1", 100, 110), r(2, "chr1", 990, 1040), r(3, "chr1", 995, 1035));
		table("t_olr_tx", LOC, r(1, "chr1", 1000, 1030));
		// The server-wide count is taken before the run, and it must be unchanged after it.
		long aborted = abortedClients();
		String log = runWith("RunGroupOfOverlapLocator", OVERLAP + "query1=select * from t_olr_pk order by id\nquery2=select * from t_olr_tx\n"
				+ "outputDirName=out\nnumberOfRandomizations=3\nsetToRandomize=1\nrandomizeLimitQuery=select * from genomics_test.t_olr_tx\n");
		// every placed peak overlaps the gene it is placed on; peak 1 is not placed
		assertTrue(log, log.contains("peaks\ttotal=3.0\toverlapping=2.0\tfraction=0.6666666666666666\trandomAverage=2.0\trandomSigma=0.0\n"));
		// the connection of the limit query was closed
		Thread.sleep(500);
		assertEquals(aborted, abortedClients());
	}
}
