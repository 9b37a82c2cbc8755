/*
 * Runs maq's mapview on each listed map file, reads its tab-separated alignment lines and writes
 * each read into category files (translocations, proper pairs, single plus or minus reads, invFF,
 * invRR, wrong, not matched, all reads) under a main directory, mostly one file per chromosome.
 * main calls init, which parses the ten arguments, picks the technology's pairing flags into
 * shared fields and loads the chromosome names and the map file list; it then calls either run or
 * test. run keeps a matrix of writers indexed by category and chromosome and updates static
 * counters that it prints at the end. test instead sums gapless edit distance statistics between
 * the two mates of read pairs of the test length. Both obtain mapview output through
 * createCommand, trying each command in turn until one yields lines.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.SequenceUtils;

/**
 * Parses map file, created by using maq-0.6.8 or 0.7.1 (depending on the mapview utility)
 */
public class MaqReaderForSVAnalyzers {

	/**
	 * init accepts exactly ten tokens, that is five flag/value pairs; -file replaces -list, and -t
	 * also takes a numeric value.
	 */
	private static final String _USAGE = "Parameters: -list <maqFileNames File (map)> -file <pass to map file> -QCcut <quality cut> -species <species> -tech <technology I/S> -mainDir <main directory file name> [-t - for testing]";

	private static final String _SEP = File.separator;

	/*
	 * mapview commands, tried in this order until one of them produces output;
	 * the system property "maq" names the maq 0.7.1 program
	 */
	private static final String[] _MAPVIEW = new String[]{
			System.getProperty("maq", "/home/pubseq/BioSw/Maq/maq-0.7.1_x86_64-linux/maq") + " mapview ",
			"/home/pubseq/BioSw/Maq/maq-0.6.8_x86_64-linux/maq mapview "};

	/**
	 * run uses these positions literally: 0 translocations, 1 pairs, 2 singleP, 3 singleM, 4
	 * invFF, 5 invRR, 6 wrong, 7 noMatch, 8 reads, so the order must not change.
	 */
	private static final String[] _FOLDERS = {"transl", "pairs", "singleP", "singleM", "invFF", "invRR", "wrong", "noMatch", "reads"};
	// paired reads statistics
	private static double[] _counters = new double[_FOLDERS.length];
	// maq pairing flags of the properly paired reads
	private static final int[] _pairsMaqIndexList_ILLUMINA = new int[]{2, 0x12, 0x82};
	/**
	 * init copies one of these lists into _pairsMaqIndexList; a line whose flag column matches an
	 * entry and whose strand is "+" goes to the pairs folder.
	 */
	private static final int[] _pairsMaqIndexList_SOLiD = new int[]{1, 0x8, 0x81, 0x88, 0x11, 0x18};
	// inverted fully fused paired-end alignments
	private static final int _invFFMaqIndex_ILLUMINA = 1;
	private static final int _invFFMaqIndex_SOLiD = 2;
	/**
	 * Static and shared; it stays 0 until init copies the Illumina or SOLiD value in, as does
	 * _invRRMaqIndex.
	 */
	private static int _invFFMaqIndex = 0;
	// inverted read1->RC(read2) paired-end alignments 
	private static final int _invRRMaqIndex_ILLUMINA = 8;
	private static final int _invRRMaqIndex_SOLiD = 4;
	private static int _invRRMaqIndex = 0;

	private int[] _pairsMaqIndexList = null;
	private String _maqFileNames = null;
	private int
			_QCcut =
			0;    // a read is taken into analysis if any of its three quality scores is >= _QCcut
	private String _species = null;
	private String _mainDirName = null;
	private String _technology = null;
	private List<String> _maqFilesToAnalyze = null;

	private Map<String, Integer> _chrNamesToLength = new HashMap<String, Integer>();
	/**
	 * Filled from the keys of the species table; a chromosome's position in this list is its
	 * column in run's writer matrix, and a line whose chromosome, once "chr" or "Chr" is removed,
	 * is absent is skipped.
	 */
	private List<String> _chrNames = new ArrayList<String>();

	private int _maxPETLength = 1000;
	/**
	 * Span histogram filled by run; spans are clamped into 0..1000, so slot 1000 also holds every
	 * longer span.
	 */
	private int[] _PETLengthDist = new int[_maxPETLength + 1];

	/**
	 * When true, every folder gets one file and pair lines carry a chromosome column.
	 */
	private boolean _singleFile = false;
	/**
	 * When true, a read stops after the reads and translocations output and skips the other
	 * categories.
	 */
	private boolean _translocationsOnly = false;

	private boolean _test = false;
	/**
	 * Read length kept by test; lines of any other length are ignored.
	 */
	private int _testLength = 0;

	/**
	 * @param args
	 *            - see _USAGE
	 */
	public static void main(String[] args) {
		String svnid = "$Id: MaqReaderForSVAnalyzers.java 54284 2010-01-21 01:22:05Z mbilenky $";
		System.out.println(svnid);
		MaqReaderForSVAnalyzers mr = new MaqReaderForSVAnalyzers();
		mr.init(args);
		if (!mr._test) {
			mr.run();
		} else {
			mr.test();
		}
		System.exit(0);
	}

	/**
	 * initialize input
	 *
	 * @param args -
	 *             input parameters
	 */
	private void init(String[] args) {
		// Any other count prints the usage and exits with status 0.
		if (args.length != 10) {
			System.out.println(_USAGE);
			System.exit(0);
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-list")) {
				_maqFileNames = args[i + 1];
				System.out.println(_maqFileNames);
			} else if (args[i].equals("-file")) {
				// A -file value replaces the list, so the -list file is then never read.
				_maqFilesToAnalyze = new ArrayList<String>();
				_maqFilesToAnalyze.add(args[i + 1]);
				System.out.println(args[i + 1]);
			} else if (args[i].equals("-QCcut")) {
				_QCcut = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("-species")) {
				_species = args[i + 1];
				System.out.println(_species);
			} else if (args[i].equals("-tech")) {
				_technology = args[i + 1];
				System.out.println(_technology);
			} else if (args[i].equals("-mainDir")) {
				_mainDirName = args[i + 1];
				System.out.println(_mainDirName);
			} else if (args[i].equals("-t")) {
				_test = true;
				// Any "-t" text inside the value is stripped before parsing, so both "36" and
				// "-t36" give 36.
				_testLength = Integer.parseInt(args[i + 1].replaceAll("-t", ""));
			}
		}
		System.out.println("QCcut: " + _QCcut);
		// "I" selects the Illumina flags and "S" the SOLiD flags; for example "S" sets invFF to 2
		// and invRR to 4, and any other value exits.
		if (_technology.equals("I")) {
			_pairsMaqIndexList = _pairsMaqIndexList_ILLUMINA;
			_invFFMaqIndex = _invFFMaqIndex_ILLUMINA;
			_invRRMaqIndex = _invRRMaqIndex_ILLUMINA;
		} else if (_technology.equals("S")) {
			_pairsMaqIndexList = _pairsMaqIndexList_SOLiD;
			_invFFMaqIndex = _invFFMaqIndex_SOLiD;
			_invRRMaqIndex = _invRRMaqIndex_SOLiD;
		} else {
			System.out.println("Unknown technology: " + _technology);
			System.exit(0);
		}

		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		_chrNames = new ArrayList<String>(chrToLengthMap.keySet());
		System.out.println("Read chr names/length " + _chrNames.size());

		// The list file is read only when no -file was given; a line is kept only if, once
		// trimmed, it ends in ".map".
		if (_maqFilesToAnalyze == null) {
			if (_maqFileNames == null) {
				System.out.println("Map files are not defined");
				System.exit(0);
			}

			try {
				BufferedReader br = new BufferedReader(new FileReader(_maqFileNames));
				_maqFilesToAnalyze = new ArrayList<String>();
				String line = null;
				while ((line = br.readLine()) != null) {
					if (line.trim().endsWith(".map")) {
						_maqFilesToAnalyze.add(line.trim());
					}
				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Read list of maq files " + _maqFilesToAnalyze.size());
		}
		if (_species == null) {
			System.out.println("Species are not defined (mm9, hg18,...");
			System.exit(0);

		}
		if (_mainDirName == null) {
			System.out.println("Main directory is not defined");
			System.exit(0);

		}

	}

	/**
	 * Parses the maq map files through mapview
	 * and writes the classified reads into the files
	 * of the folders under the main directory.
	 */
	private void run() {
		String s = null;
		String[] temp = null;
		double countAll = 0.0;
		double countLane = 0.0;
		double countShadow = 0.0;
		int PETLength;
		boolean pairMaqIndex = false;
		Object[] std = null;
		String maqFileToAnalyze = null;
		int actualMv = 0;
		int chrIndex = 0;

		// Last 0x40 and 0xC0 reads seen; they persist across lines and files, so a pair is
		// compared when its second line arrives, in either order.
		String id64 = "";
		String id192 = "";
		String seq64 = null;
		String seq192 = null;
		boolean QC64 = false;
		String out64 = null;
		String strand64 = null;
		String chr = null;
		try {
			File f = new File(_mainDirName);
			if (!f.exists()) {
				f.mkdirs();
			}
			PrintWriter[][] pw = null;

			// Rows are folders and columns chromosomes, or a single column when everything goes to
			// one file per folder.
			if (_singleFile) {
				pw = new PrintWriter[_FOLDERS.length][1];
			} else {
				pw = new PrintWriter[_FOLDERS.length][_chrNames.size()];
			}
			for (int i = 0; i < _FOLDERS.length; i++) {
				String folderDirName = _mainDirName.concat(_SEP).concat(_FOLDERS[i]);
				f = new File(folderDirName);
				if (!f.exists()) {
					f.mkdirs();
				}
				// Translocations and noMatch always get one file named after the folder; the other
				// folders get one file per chromosome name.
				if (_singleFile || (i == 0) || (i == 7)) {
					pw[i][0] = new PrintWriter(new FileWriter(folderDirName.concat(_SEP).concat(_FOLDERS[i])));
				} else {
					for (chrIndex = 0; chrIndex < _chrNames.size(); chrIndex++) {
						pw[i][chrIndex] =
								new PrintWriter(
										new FileWriter(folderDirName.concat(_SEP).concat(_chrNames.get(chrIndex))));
					}

				}
			}

			System.out.println("Start analysis...");

			StringBuffer out = null;
			for (int fi = 0; fi < _maqFilesToAnalyze.size(); fi++) {
				countLane = 0.0;
				maqFileToAnalyze = _maqFilesToAnalyze.get(fi);

				System.out.println("Parsing " + maqFileToAnalyze);
				// try each mapview version until one of them produces output
				mv_loop:
				for (int mv = 0; mv < _MAPVIEW.length; mv++) {
					// A command is kept only if it produced lines; otherwise the next mapview
					// command is tried on the same file.
					std = createCommand(_MAPVIEW[mv], maqFileToAnalyze);
					while ((s = ((BufferedReader) std[0]).readLine()) != null) {
						countLane++;
						if (countLane % 1000000 == 0) {
							System.out.print(".");
						}

						// Columns used: 0 read name, 1 chromosome, 2 position, 3 strand, 4 pair
						// span, 5 flag, 6 to 8 qualities, 13 read length, 14 sequence.
						temp = s.split("\t");
						// For example "chr7" becomes "7", which is then looked up in _chrNames.
						chr = temp[1].replaceAll("chr", "").replaceAll("Chr", "");
						chrIndex = _chrNames.indexOf(chr);
						if (chrIndex == -1) {
							System.out.println("Wrong chr " + chr);
							continue; // skip chromosomes unknown for the species
						}

						out = new StringBuffer();

						int maqIndex = Integer.parseInt(temp[5]);
						int QCpair = Integer.parseInt(temp[6]);
						int QCread = Integer.parseInt(temp[7]);
						int QCpairal = Integer.parseInt(temp[8]);

						out = new StringBuffer();

						PETLength = Integer.parseInt(temp[4]);

						pairMaqIndex = false;
						for (int i = 0; i < _pairsMaqIndexList.length; i++) {
							if (maqIndex == _pairsMaqIndexList[i]) {
								pairMaqIndex = true;
								break;
							}
						}
						// Flags 0xC0 and 0x40 are handled only here, so these reads never reach
						// the reads folder.
						if ((maqIndex == 0xC0) || (maqIndex == 0x40)) {
							if (maqIndex == 0xC0) {
								// The name is cut at "/", so "x/1" and "x/2" share the id "x".
								id192 = temp[0].split("/")[0];
								seq192 = temp[14].toUpperCase();
							} else {
								id64 = temp[0].split("/")[0];
								seq64 = temp[14].toUpperCase();
								QC64 = ((QCpair >= _QCcut) || (QCread >= _QCcut) || (QCpairal >= _QCcut));
								out64 = id64 + "\t" + temp[2] + "\t" + temp[13] + "\n";
								strand64 = temp[3];
							}
							/*
							If the 0xC0 read and the 0x40 read are from the same pair,
							their edit distance is significant and the 0x40 read passes
							quality control, write it as a single read and the 0xC0 read
							as not matched.
							*/
							if (id64.equals(id192)) {
								// check the edit distance
								if (SequenceUtils.getGaplessEditDistance(seq64,
									                                        seq192) > (seq64.length() / 2) && QC64) {
									// Reached only when the distance exceeds half the 0x40 read's
									// length, e.g. 19 or more for a 36-base read (36 / 2 = 18); a
									// strand other than "+" or "-" writes no single read, but the
									// noMatch line is still written.
									if (strand64.equals("+")) {
										pw[2][chrIndex].write(out64);
										_counters[2]++;
									} else if (strand64.equals("-")) {
										pw[3][chrIndex].write(out64);
										_counters[3]++;
									}
									out = new StringBuffer();
									out.append(id192).append("\t");
									out.append(seq192).append("\n");
									// noMatch has one file, so column 0 is used whatever the
									// chromosome.
									pw[7][0].write(out.toString());
									_counters[7]++;
								}
							}

						} else {
							// A line failing all three quality scores is dropped from every
							// category.
							if ((QCpair >= _QCcut) || (QCread >= _QCcut) || (QCpairal >= _QCcut)) { // pass quality control
								out.append(temp[2]).append("\t");
								out.append(temp[13]).append("\n");
								_counters[8]++;
								pw[8][chrIndex].write(out.toString());
								out = new StringBuffer();
								// Flag 0x20 lines also go to the single translocations file, with
								// the first four columns and the read length.
								if (maqIndex == 0x20) { // translocations
									for (int i = 0; i < 4; i++) {
										out.append(temp[i]).append("\t");
									}
									out.append(temp[13]).append("\n");
									pw[0][0].write(out.toString());
									_counters[0]++;
								}
								if (_translocationsOnly) {
									continue;
								}
								// properly paired reads on the plus strand
								if ((temp[3].equals("+")) && (pairMaqIndex)) {
									// In single-file mode every chromosome shares column 0, so the
									// chromosome name is added to the line.
									if (_singleFile) {
										chrIndex = 0;
										out.append(temp[1]).append("\t");
									} else {
										chrIndex = _chrNames.indexOf(chr);
									}
									out.append(temp[2]).append("\t");
									out.append(temp[4]).append("\t");
									out.append(temp[13]).append("\t"); // read length
									out.append(maqIndex).append("\n");
									pw[1][chrIndex].write(out.toString());
									// For example, a span of -250 becomes 0, 1500 becomes 1000 and
									// 312 stays 312.
									PETLength = Math.min(_maxPETLength, Math.max(0, PETLength));
									_PETLengthDist[PETLength]++;
									_counters[1]++;

								} else {
									// invFF - invert fully fused paired-end
									if (((temp[0].endsWith("/1")) && (maqIndex == _invFFMaqIndex))) {
										// Only the "/1" mate carrying the invFF flag gets here; a
										// span of exactly 1 or -1 counts as a shadow and is not
										// written.
										if ((PETLength == 1) || (PETLength == -1)) { // no span data
											countShadow++;
										} else {
											out.append(temp[2]).append("\t");
											out.append(temp[4]).append("\t");
											out.append(temp[13]).append("\n");
											pw[4][chrIndex].write(out.toString());
											_counters[4]++;
										}
									} else {
										// invRR - invert read1->RC(read2) paired-end alignments
										if (((temp[0].endsWith("/2")) && (maqIndex == _invRRMaqIndex))) {
											// Same rule as for invFF, applied to the "/2" mate
											// carrying the invRR flag.
											if ((PETLength == 1) || (PETLength == -1)) { // no span data
												countShadow++;
											} else {
												out.append(temp[2]).append("\t");
												out.append(temp[4]).append("\t");
												out.append(temp[13]).append("\n");
												pw[5][chrIndex].write(out.toString());
												_counters[5]++;
											}
										} else {
											// The remaining "-" strand reads with flag 4 go to the
											// wrong folder; any other read is written only to the
											// reads folder.
											if (temp[3].equals("-") && (maqIndex == 4)) {
												out.append(temp[2]).append("\t");
												out.append(temp[4]).append("\t");
												out.append(temp[13]).append("\n");
												pw[6][chrIndex].write(out.toString());
												_counters[6]++;
											}
										}
									}
								}
							}
						}
					}
					// createCommand sends mapview's error output to this program's own, so this
					// reader reports end of input at once.
					while ((s = ((BufferedReader) std[1]).readLine()) != null) {
						System.out.println("Error: " + s);
					}
					((BufferedReader) std[0]).close();
					((BufferedReader) std[1]).close();
					// countLane can be non-zero only if this command produced lines, since earlier
					// attempts on the same file produced none.
					if (countLane != 0) {
						actualMv = mv;
						break mv_loop;
					}
				}
				countAll += countLane;
				System.out.println("\n" + _MAPVIEW[actualMv] + "\t" + maqFileToAnalyze + "\t>>>\t" + countLane);
			}
			// Folders with a single file leave the other columns null, so those entries are
			// skipped.
			for (int i = 0; i < _FOLDERS.length; i++) {
				for (int j = 0; j < pw[i].length; j++) {
					if (pw[i][j] != null) {
						pw[i][j].close();
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Exception happened - here's what I know: ");
			e.printStackTrace();
			System.exit(-1);
		}

		System.out.println("\nmaqFileToanalyze >>> " + countAll + "( shadow: " + countShadow + " )");

		System.out.println("Final statistics:");
		for (int i = 0; i < _FOLDERS.length; i++) {
			System.out.println(_FOLDERS[i] + "\t" + _counters[i]);
		}

	}

	/**
	 * Parses the map files and writes to the test file
	 * the gapless edit distance statistics of the read pairs
	 * with the test read length
	 */
	private void test() {
		System.out.println("Testing. Test length: " + _testLength);
		String s = null;
		String[] temp = null;
		int countLane = 0;
		Object[] std = null;
		String maqFileToAnalyze = null;
		int chrIndex = 0;
		String chr = null;
		try {
			File f = new File(_mainDirName);
			if (!f.exists()) {
				f.mkdirs();
			}
			PrintWriter pw = new PrintWriter(new FileWriter(_mainDirName.concat(_SEP).concat("test")));

			System.out.println("Start analysis...");
			String id = null;
			String previousId = null;
			String seq = null;
			String previousSeq = null;
			// The transcript holds one value per position plus, in its last slot, the index into
			// ed, which must lie in 0.._testLength.
			int[] transcript = new int[_testLength + 1];
			double[] atranscript = new double[_testLength];
			double[] ed = new double[_testLength + 1];
			for (int fi = 0; fi < _maqFilesToAnalyze.size(); fi++) {
				countLane = 0;
				maqFileToAnalyze = _maqFilesToAnalyze.get(fi);
				System.out.println("Parsing " + maqFileToAnalyze);
				mv_loop:
				for (int mv = 0; mv < _MAPVIEW.length; mv++) {
					std = createCommand(_MAPVIEW[mv], maqFileToAnalyze);
					while ((s = ((BufferedReader) std[0]).readLine()) != null) {
						countLane++;
						if (countLane % 1000000 == 0) {
							System.out.print(".");
						}

						temp = s.split("\t");
						// The length filter runs before the chromosome check, so "Wrong chr" is
						// printed only for reads of the test length.
						int readLength = Integer.parseInt(temp[13]);
						if (readLength != _testLength) {
							continue;
						}
						chr = temp[1].replaceAll("chr", "").replaceAll("Chr", "");
						chrIndex = _chrNames.indexOf(chr);
						if (chrIndex == -1) {
							System.out.println("Wrong chr " + chr);
							continue; // skip chromosomes unknown for the species
						}
						int maqIndex = Integer.parseInt(temp[5]);
						if ((maqIndex != 0xC0) && (maqIndex != 0x40)) {
							continue;
						}
						id = temp[0].split("/")[0];
						seq = temp[14].toUpperCase();
						// A line is compared with the previous stored line of the same id;
						// previousId is not updated on a match, so a third line with that id is
						// compared with the first.
						if (id.equals(previousId)) {
							transcript = SequenceUtils.getGaplessEditDistanceTranscript(seq, previousSeq);
							for (int k = 0; k < _testLength; k++) {
								atranscript[k] += transcript[k];
							}
							ed[transcript[_testLength]]++;
						} else {
							previousId = id;
							previousSeq = seq;
						}
					}
					while ((s = ((BufferedReader) std[1]).readLine()) != null) {
						System.out.println("Error: " + s);
					}
					((BufferedReader) std[0]).close();
					((BufferedReader) std[1]).close();
					if (countLane != 0) {
						break mv_loop;
					}
				}

			}
			// Row 0 holds only the count of zero-distance pairs; row k gives position k, the
			// summed transcript value at index k-1 and the count of pairs with distance k.
			pw.write("0\t0\t" + ed[0] + "\n");
			for (int k = 1; k <= _testLength; k++) {
				pw.write(k + "\t" + atranscript[k - 1] + "\t" + ed[k] + "\n");
			}

			pw.close();

		} catch (IOException e) {
			System.out.println("Exception happened - here's what I know: ");
			e.printStackTrace();
			System.exit(-1);
		}


	}

	/**
	 * Generates and runs a system call
	 *
	 * @param mapView         -
	 *                        mapview command prefix to use
	 * @param maqFileToAnalyze-
	 *                        file to read in
	 * @return readers of the standard output and of the error output
	 *         of the maq mapview process (the latter empty, see below)
	 */
	private Object[] createCommand(String mapView, String maqFileToAnalyze) throws IOException {
		// The prefix ends with a space, so splitting on whitespace gives the program, "mapview"
		// and the file path as separate arguments, with no shell involved.
		String command = mapView.concat(maqFileToAnalyze);
		// mapview's stderr goes straight to this program's stderr, so that many warnings cannot
		// fill the pipe and stall mapview while its stdout is read.
		Process p = new ProcessBuilder(command.split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Object[] ret = new Object[2];
		ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// With error output inherited, the process's error stream is an empty stream, so this
		// reader yields nothing.
		ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		return ret;
	}


}
