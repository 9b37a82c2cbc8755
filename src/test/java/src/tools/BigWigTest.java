/*
 * Checks the BigWig tool against a file made by a small C program. The program is written out,
 * compiled with gcc against the BigWig library and run to create t.bw, and then the tool's printed
 * summaries are compared. This needs gcc and that library on the machine, and the tool needs
 * target on java.library.path.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static src.tools.ToolRunner.project;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BigWig through its native library target/libbigwig.so (built by the build from src/main/c/bigwig.c). */
public class BigWigTest {
	/**
	 * JUnit gives each test its own folder, so t.bw and the compiled writer never collide between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** chr1 (length 1000000) holds [0,10)=1, [10,20)=3, [100,120)=5; there is no chr2. */
	private static final String WRITER = "#include <bigWig.h>\n"
			+ "int main(int argc, char **argv) {\n"
			+ "	const char *chroms[] = {\"chr1\"}, *cs[] = {\"chr1\", \"chr1\", \"chr1\"};\n"
			+ "	uint32_t len[] = {1000000}, s[] = {0, 10, 100}, e[] = {10, 20, 120};\n"
			+ "	float v[] = {1, 3, 5};\n"
			+ "	bigWigFile_t *fp = bwOpen(argv[1], NULL, \"w\");\n"
			+ "	if (!fp || bwCreateHdr(fp, 0) || !(fp->cl = bwCreateChromList(chroms, len, 1)) || bwWriteHdr(fp)\n"
			+ "			|| bwAddIntervals(fp, cs, s, e, v, 3)) return 1;\n"
			+ "	bwClose(fp);\n"
			+ "	return 0;\n"
			+ "}\n";

	private static void exec(File dir, String... cmd) throws Exception {
		// Fails the test on any non-zero exit; the child's output goes straight to the test
		// console.
		assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
	}

	private String bigWig(File dir, String file) throws Exception {
		return run(dir, "-Djava.library.path=" + project("target"), "src.tools.BigWig", file);
	}

	@Test
	public void summaries() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "w.c"), WRITER);
		exec(dir, "gcc", "-DNOCURL", "-o", "w", "w.c", "-lBigWig");
		// Over the 40 covered bases the sum is 10*1 + 10*3 + 20*5 = 140, so the mean is 3.5. The
		// sum of squares is 600, so the sample variance is (600 - 40*3.5^2)/39 = 110/39.
		exec(dir, "./w", "t.bw");
		// chr1 0-1000000: mean, max, min, covered fraction 40/1e6, sample stddev sqrt(110/39); chr2's mean; chr1 0-10
		assertEquals("t.bw\n3.5\n5.0\n1.0\n4.0E-5\n" + Math.sqrt(110.0 / 39) + "\nnull\n1.0\n", bigWig(dir, "t.bw"));
	}

	@Test
	public void notABigWig() throws Exception {
		write(new File(tmp.getRoot(), "t.bw"), "chr1\t0\t10\t1\n");
		// A plain text file fails to open, and the test expects the tool to report the IOException
		// in its output.
		assertTrue(bigWig(tmp.getRoot(), "t.bw").contains("IOException: Cannot open bigwig t.bw"));
	}
}
