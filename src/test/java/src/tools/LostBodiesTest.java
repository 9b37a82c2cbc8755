/*
 * Runs sequence and alignment tools on tiny inputs written into a per-test folder, reading back
 * output files and comparing them with fixed text. random() draws bases from a seeded Random, so
 * every run builds the same reads and targets; rc() turns them into minus-strand reads. The
 * transposon tests find pairs with one mate at an end of a target sequence, starting from export
 * text, a BAM or a maq map; sh() runs the maq steps the last one needs.
 */
package src.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static src.tools.ToolRunner.bam;
import static src.tools.ToolRunner.read;
import static src.tools.ToolRunner.run;
import static src.tools.ToolRunner.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.utils.SequenceUtils;

/** The tools whose bodies were lost (issue 10). */
public class LostBodiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 35 quality characters, one for each base of a 35-base read.
	 */
	private static final String L35 = "IIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIIII";

	/**
	 * With a fixed seed the same bases come back on every run, so the expected output can be
	 * written out in full.
	 */
	private static String random(Random r, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append("ACGT".charAt(r.nextInt(4)));
		return sb.toString();
	}

	/**
	 * Minus-strand reads are built as the reverse complement of the target.
	 */
	private static String rc(String s) {
		return SequenceUtils.reverseComplementSequence(s);
	}

	@Test
	public void motifLocator() throws Exception {
		File dir = tmp.getRoot();
		// chr1's two FASTA lines join to AATTGCAAGATCGG; chr2 is lower case.
		write(new File(dir, "g.mfa"), ">chr1 test\nAATTGCAAGA\nTCGG\n>chr2\ngcaagatc\n");
		run(dir, "src.tools.MotifLocator", "-motif", "ttgc,GATC", "-spec", "tiny", "-genomeMFA", "g.mfa", "-o", "out", "-RC");
		// TTGC is at 3-6 of chr1; its reverse complement GCAA is at 5-8 of chr1 and 1-4 of chr2,
		// reported with '-'. The lower-case motif names an upper-case file.
		assertEquals("chr1\t3\t6\t+\nchr1\t5\t8\t-\nchr2\t1\t4\t-\n", read(new File(dir, "out/TTGC.txt")));
		// GATC is its own reverse complement and is listed once, with '+'; at chr1 9-12 it spans
		// the line break of the FASTA.
		assertEquals("chr1\t9\t12\t+\nchr2\t5\t8\t+\n", read(new File(dir, "out/GATC.txt")));
		// without -genomeMFA: the species' chromosomes from <species>/chr<chr>.fa, chrMT.fa missing; without -RC
		write(new File(dir, "tiny_chrLength.txt"), "1\t14\nMT\t5\n2\t8\n");
		write(new File(dir, "tiny/chr1.fa"), ">chr1\nAATTGCAAGATCGG\n");
		write(new File(dir, "tiny/chr2.fa"), ">chr2\nGCAAGATC\n");
		run(dir, "src.tools.MotifLocator", "-motif", "TTGC", "-spec", "tiny", "-o", "out2");
		// Without -RC only the '+' hit remains; chr2 has no TTGC, and MT, which has no file, does
		// not stop the run.
		assertEquals("chr1\t3\t6\t+\n", read(new File(dir, "out2/TTGC.txt")));
	}

	@Test
	public void ntContentCalculator() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "tiny_chrLength.txt"), "1\t14\n2\t8\n");
		write(new File(dir, "tiny/chr1.fa"), ">chr1\nAATTGCAnGA\nTCGG\n");
		write(new File(dir, "tiny/chr2.fa"), ">chr2\nGCAAGATC\n");
		run(dir, "src.tools.NTContenetCalculator", "-spec", "tiny", "-binSize", "5", "-o", "nt", "-chr", "chr1");
		// With bins of 5, chr1 splits into AATTG, CAnGA and TCGG; the lower-case n counts as N,
		// and the last bin ends at the chromosome length, 14.
		assertEquals("#chr\tstart\tend\tA\tC\tG\tT\tN\nchr1\t1\t5\t2\t0\t1\t2\t0\nchr1\t6\t10\t2\t1\t1\t0\t1\n"
				+ "chr1\t11\t14\t0\t1\t2\t1\t0\n", read(new File(dir, "nt/chr1.NTcontent")));
		// -chr chr1 limits the run to that chromosome.
		assertFalse(new File(dir, "nt/chr2.NTcontent").exists());
	}

	@Test
	public void smEnumerator() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "sp_chrLength.txt"), "1\t14\n2\t10\n");
		// CpGs at 2, 6, 10, 13 of chr1 and 1, 9 of chr2
		write(new File(dir, "sp/chr1.fa"), ">chr1\nACGTTCGAACGGCG\n");
		write(new File(dir, "sp/chr2.fa"), ">chr2\nCGCAAGATCG\n");
		write(new File(dir, "r.txt"), "chr1\t1\t8\nchr1\t9\t14\nchr2\t1\t10\n");
		write(new File(dir, "m.wig"), "track type=wiggle_0\nfixedStep chrom=chr1 start=2 step=1\n0.8\n1.0\n"
				+ "variableStep chrom=chr1\n6\t0.2\nfixedStep chrom=chr1 start=13 step=2 span=2\n0.5\nfixedStep chrom=chrM start=1 step=1\n0.3\n");
		// One column for CpGs without a value, then one for each level from 0.0 to 1.0 in steps of
		// 0.1.
		String levels = "\tNA\t0.0\t0.1\t0.2\t0.3\t0.4\t0.5\t0.6\t0.7\t0.8\t0.9\t1.0\n";
		run(dir, "src.tools.SMEnumerator", "-w", "m.wig", "-r", "r.txt", "-o", "out", "-s", "sp", "-n", "x");
		// CpG 10 and both chr2 CpGs have no value and count under NA; chrM's value falls on no
		// region.
		assertEquals("#chr\tstart\tend" + levels + "chr1\t1\t8\t0\t0\t0\t1\t0\t0\t0\t0\t0\t0\t1\t0\n"
				+ "chr1\t9\t14\t1\t0\t0\t0\t0\t0\t1\t0\t0\t0\t0\t0\nchr2\t1\t10\t2\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\t0\n",
				read(new File(dir, "out/r.txt_x.SM")));
		run(dir, "src.tools.SMEnumerator", "-w", "m.wig", "-r", "r.txt", "-o", "out", "-s", "sp", "-t", "Y");
		// With -t Y the regions are summed into one row, for instance NA 1 + 2 = 3, and the file
		// name has no -n suffix.
		assertEquals("#total" + levels + "total\t3\t0\t0\t1\t0\t0\t1\t0\t0\t0\t1\t0\n", read(new File(dir, "out/r.txt.SM")));
	}

	/**
	 * An export line of 22 tab-separated fields; only the read's number, sequence, chromosome,
	 * position and strand vary.
	 */
	private static String export(String x, int readNo, String seq, String chr, String pos, String strand) {
		return String.join("\t", "M1", "7", "1", "10", x, "200", "0", String.valueOf(readNo), seq, L35, chr, "", pos,
				strand, "35", "40", "80", "", "", "", "", "Y") + "\n";
	}

	@Test
	public void transposonDetector() throws Exception {
		File dir = tmp.getRoot();
		Random r = new Random(3);
		String te = random(r, 1000);
		write(new File(dir, "te.mfa"), ">TE\n" + te + "\n");
		// pairs 1, 3 and 4 start at the target's edges, 2 inside it, 5 nowhere on it; 4's mate did not align; read 2s are gzipped
		write(new File(dir, "s_1_1_export.txt"), export("1", 1, te.substring(19, 54), "NM", "", "")
				+ export("2", 1, te.substring(499, 534), "NM", "", "") + export("3", 1, rc(te.substring(960, 995)), "NM", "", "")
				+ export("4", 1, te.substring(0, 35), "NM", "", "") + export("5", 1, random(r, 35), "chr2.fa", "7", "F"));
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write((export("1", 2, random(r, 35), "chr1.fa", "500", "R") + export("2", 2, random(r, 35), "chr1.fa", "1500", "F")
				+ export("3", 2, random(r, 35), "chr1.fa", "2200", "F") + export("4", 2, random(r, 35), "NM", "", "")
				+ export("5", 2, random(r, 35), "chr2.fa", "300", "R")).getBytes());
		// Closing writes the gzip trailer, which must happen before toByteArray takes the bytes.
		out.close();
		java.nio.file.Files.write(new File(dir, "s_1_2_export.txt.gz").toPath(), gz.toByteArray());
		write(new File(dir, "list"), "s_1_1_export.txt\ns_1_2_export.txt.gz\n");
		run(dir, "src.tools.TransposonDetector", "-input", "list", "-target", "te.mfa");
		// te.substring(19, 54) starts at base 20, so pair 1 shows as TE 20 '+' with its mate at
		// chr1 500 '-'; pair 3, built from a reverse complement, shows as 961 '-'; pair 4's
		// unaligned mate shows as NM, 0 and '.'.
		assertEquals("1\t500\t-\tTE\t20\t+\t35\n1\t2200\t+\tTE\t961\t-\t35\nNM\t0\t.\tTE\t1\t+\t35\n",
				read(new File(dir, "transposons.txt")));
	}

	@Test
	public void transposonDetectorBWA() throws Exception {
		File dir = tmp.getRoot();
		// The first word of each header names the output file, so TE2 gets an empty file.
		write(new File(dir, "te.mfa"), ">TE transposon\n" + random(new Random(1), 1000) + "\n>TE2\n" + random(new Random(2), 200) + "\n");
		String s = "\tACGTACGTAC\tIIIIIIIIII\n";
		// p1, p3 at the edges of TE with mates on chr1; p2 inside TE; p4 with both reads on TE
		bam(dir, "a", "@SQ\tSN:chr1\tLN:2000\n@SQ\tSN:TE\tLN:1000\n@SQ\tSN:TE2\tLN:200\n"
				+ "p1\t65\tTE\t20\t60\t10M\tchr1\t500\t0" + s + "p1\t145\tchr1\t500\t60\t10M\tTE\t20\t0" + s
				+ "p2\t65\tTE\t500\t60\t10M\tchr1\t800\t0" + s + "p2\t129\tchr1\t800\t60\t10M\tTE\t500\t0" + s
				+ "p3\t81\tTE\t991\t60\t10M\tchr1\t1200\t0" + s + "p3\t129\tchr1\t1200\t60\t10M\tTE\t991\t0" + s
				+ "p4\t67\tTE\t10\t60\t10M\t=\t900\t900" + s + "p4\t147\tTE\t900\t60\t10M\t=\t10\t-900" + s);
		write(new File(dir, "list"), "a.bam\n");
		// -Dsamtools sets a system property of the tool's JVM, so it is placed before the class
		// name.
		run(dir, "-Dsamtools=samtools", "src.tools.TransposonDetectorBWA", "-list", "list", "-target", "te.mfa", "-out", "out");
		assertEquals("1\t500\t-\tTE\t20\t+\t10\n1\t1200\t+\tTE\t991\t-\t10\n", read(new File(dir, "out/TE")));
		assertEquals("", read(new File(dir, "out/TE2")));
	}

	private static void sh(File dir, String... cmd) throws Exception {
		// stderr is merged into stdout so one stream carries all output.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waitFor, so a full pipe cannot block the child; a
		// nonzero exit throws with that output.
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IllegalStateException(out);
	}

	@Test
	public void transposonDetectorMaq() throws Exception {
		File dir = tmp.getRoot();
		Random r = new Random(2);
		String chr1 = random(r, 3000), te = random(r, 1000);
		write(new File(dir, "ref.fa"), ">chr1\n" + chr1 + "\n>TE\n" + te + "\n");
		write(new File(dir, "te.mfa"), ">TE\n" + te + "\n");
		// read 1s on TE at 20 (+), 500 (inside) and 961 (-); their mates on chr1
		String[][] pairs = { { te.substring(19, 54), rc(chr1.substring(499, 534)) },
				{ te.substring(499, 534), rc(chr1.substring(1499, 1534)) }, { rc(te.substring(960, 995)), chr1.substring(2199, 2234) } };
		for (int k = 1; k <= 2; k++) {
			StringBuilder fq = new StringBuilder();
			for (int p = 0; p < pairs.length; p++) fq.append("@p" + p + "/" + k + "\n" + pairs[p][k - 1] + "\n+\n" + L35 + "\n");
			write(new File(dir, "r" + k + ".fq"), fq.toString());
			// Each mate's FASTQ is converted to maq's binary format; read names end in /1 or /2.
			sh(dir, "maq", "fastq2bfq", "r" + k + ".fq", "r" + k + ".bfq");
		}
		sh(dir, "maq", "fasta2bfa", "ref.fa", "ref.bfa");
		// Both mate files are mapped at once to the binary reference, and the pairs come out in
		// a.map.
		sh(dir, "maq", "map", "a.map", "ref.bfa", "r1.bfq", "r2.bfq");
		write(new File(dir, "list"), "a.map\n");
		run(dir, "-Dmaq=maq", "src.tools.TransposonDetectorMaq", "-input", "list", "-target", "te.mfa", "-output", "out");
		// The pairs are built like those of the export test, so the same two junctions are
		// expected.
		assertEquals("1\t500\t-\tTE\t20\t+\t35\n1\t2200\t+\tTE\t961\t-\t35\n", read(new File(dir, "out/TE")));
	}

	@Test
	public void parsingDAVID() throws Exception {
		File dir = tmp.getRoot();
		write(new File(dir, "genes.txt"), "NM_001\tGata1\tMGI:95661\nNM_002\tSox2\n");
		write(new File(dir, "david.txt"), "Annotation Cluster 1\tEnrichment Score: 2.5\nCategory\tTerm\tCount\t%\tPValue\tGenes\tList Total\n"
				+ "GOTERM_BP_FAT\tGO:0001~development\t3\t30.0\t0.01\tNM_001, NM_002, NM_009\t10\n");
		run(dir, "src.tools.ParsingDAVID", "-genes", "genes.txt", "-david", "david.txt", "-xls", "out.xls");
		// NM_002 has no MGI and gets NA; NM_009 is absent from genes.txt and keeps its id, with
		// NA.
		assertEquals("Annotation Cluster 1\tEnrichment Score: 2.5\nCategory\tTerm\tCount\t%\tPValue\tGenes\tList Total\tMGI\n"
				+ "GOTERM_BP_FAT\tGO:0001~development\t3\t30.0\t0.01\tGata1, Sox2, NM_009\t10\tMGI:95661, NA, NA\n",
				read(new File(dir, "out.xls")));
	}
}
