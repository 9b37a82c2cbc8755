package src.tools;

import static org.junit.Assert.assertEquals;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs that worked as soon as the project built. */
public class BasicToolsTest {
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
	}
}
