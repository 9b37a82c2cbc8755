package src.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Starts a tool as its users do: a new JVM on the build's classpath, in a given working folder.
 * Arguments before the class name (such as -Dsamtools=...) go to the JVM.
 */
public class ToolRunner {

	/** Absolute path of a file of the project, such as stubs/samtools. */
	public static String project(String relativePath) {
		return new File(relativePath).getAbsolutePath();
	}

	/** @return what the tool printed, standard output and error together */
	public static String run(File dir, String... args) throws Exception {
		Process p = new ProcessBuilder(java(args)).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** Starts a tool as run does; @return its exit status */
	public static int status(File dir, String... args) throws Exception {
		return new ProcessBuilder(java(args)).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor();
	}

	/** The java command that starts args with the tests' class path */
	private static List<String> java(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	public static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Reads a plain or gzipped (".gz") text file. */
	public static String read(File file) throws Exception {
		Path path = file.toPath();
		if (file.getName().endsWith(".gz"))
			return new String(new GZIPInputStream(Files.newInputStream(path)).readAllBytes(), StandardCharsets.UTF_8);
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a SAM text, sorts it by coordinate into dir/name.bam with samtools and indexes it.
	 * @return the BAM file
	 */
	public static File bam(File dir, String name, String sam) throws Exception {
		File samFile = new File(dir, name + ".sam");
		write(samFile, sam);
		File bamFile = new File(dir, name + ".bam");
		for (String[] cmd : new String[][] { { "samtools", "sort", "-o", bamFile.getPath(), samFile.getPath() },
				{ "samtools", "index", bamFile.getPath() } }) {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0)
				throw new IllegalStateException(out);
		}
		return bamFile;
	}
}
