/*
 * Finds stretches of each chromosome that no read seed covers, then scores each stretch by how
 * many single-end seeds pile up near it. For every chromosome with a readable "reads" file, seed
 * starts are counted into a per-base profile and zero-coverage runs become gaps. The "singleM" and
 * "singleP" files for that chromosome are then profiled in turn, and each gap records the peak
 * seed depth within a flanked window. Gaps whose singleP or singleM peak reaches the cutoff are
 * written to "readProfiles".
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

public class ReadsProfileAnalyzer {
	private final static String _SEP = File.separator;
	private static String _mainDirName = "Q:/projects/STR/test/new";
	private static String _species = "hg18";
	/**
	 * Only the first this-many bases of each read count toward the seed profile that defines gaps
	 * and coverage.
	 */
	private static int _seedLength = 26;
	/**
	 * Column index of the read start; the length is always the next column.
	 */
	private static int _offset = 1;
	/**
	 * Bases added on each side of a gap when searching for single-read coverage.
	 */
	private static int _gapFlank = 300;
	/**
	 * A gap is written only if its singleP or singleM peak is at least this value.
	 */
	private static int _singleCoverageCutoff = 5;

	public static void main(String[] args) {
		// Both arguments are required: the base directory and the species used to look up
		// chromosome lengths.
		_mainDirName = args[0];
		_species = args[1];

		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters
				.getChrLength(_species, "\t");

		BufferedReader br = null;
		PrintWriter pw = null;
		String readsFile = null;
		String profileDir = null;
		String chr = null;
		int chrLength = 0;
		int[] readProfile = null;
		int[] seedProfile = null;
		String line = null;
		String[] temp = null;
		int readStart = 0;
		int readLength = 0;
		int readEnd = 0;
		int seedEnd = 0;
		int coverage = 0;
		int p = 0;
		int count = 0;
		int gapStart = 0;
		int gapEnd = 0;
		List<int[]> gaps = null;
		int[] gap = null;

		for (Iterator it = chrToLengthMap.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();
			readsFile = _mainDirName.concat(_SEP).concat("reads").concat(_SEP)
					.concat(chr);
			// Rows in the "reads" files carry the start in the first column.
			_offset = 0;

			// Chromosomes without a reads file are skipped entirely, so no profile file is written
			// for them.
			if (!new File(readsFile).canRead()) {
				continue;
			}

			System.out.println(new StringBuilder("Profiling chr ").append(chr)
					.toString());

			// The first location's end is taken as the chromosome length; every read must end
			// within it or the profile arrays overflow.
			chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			// One extra slot so index chrLength stays valid in the gap scan below.
			readProfile = new int[chrLength + 1]; // information about reads
			seedProfile = new int[chrLength + 1]; // information about seeds
			// used to find potential gaps
			count = 0;
			gapStart = 0;
			try {
				br = new BufferedReader(new FileReader(readsFile));

				// Iterate through all of the input reads
				System.out.println(new StringBuilder("Reads from ").append(
						readsFile).toString());
				while ((line = br.readLine()) != null) {
					count++;

					if (count % 10000000 == 0) {
						System.out.print("|");
					}
					if (count % 1000000 == 0) {
						System.out.print(".");
					}

					temp = line.split("\t");
					// Starts are 1-based in the file and shifted to 0-based array indices.
					readStart = Integer.parseInt(temp[_offset]) - 1;
					readLength = Integer.parseInt(temp[_offset + 1]);
					readEnd = readStart + readLength;
					seedEnd = readStart + _seedLength;

					// Add the seed part and the rest of the read to the profiles
					for (p = readStart; p < seedEnd; p++) {
						readProfile[p]++;
						seedProfile[p]++;
					}
					for (p = seedEnd; p < readEnd; p++) {
						readProfile[p]++;
					}
				}
				System.out.println();
				br.close();

				gaps = new ArrayList<int[]>();
				// Runs of zero seed depth become gaps stored 1-based; gapStart of 0 means no run
				// is open, which works because p + 1 is never 0. Example: zero depth at indices 4,
				// 5 and 6 gives the gap [5, 7].
				for (p = 0; p <= chrLength; p++) {
					if (seedProfile[p] == 0) {
						if (gapStart == 0) {
							gapStart = p + 1;
							gapEnd = gapStart;
						} else {
							gapEnd++;
						}
					} else if (gapStart != 0) {
						// Slots 2 and 3 are filled later with the singleP and singleM peaks.
						int[] gapEntry = new int[4];
						gapEntry[0] = gapStart;
						gapEntry[1] = gapEnd;

						gaps.add(gapEntry);
						gapStart = 0;
					} else {
						gapStart = 0;
					}
				}
				// A gap still open at the chromosome end is kept too.
				if (gapStart != 0)
					gaps.add(new int[] { gapStart, gapEnd, 0, 0 });

				// single M match
				readsFile = _mainDirName.concat(_SEP).concat("singleM").concat(
						_SEP).concat(chr);
				// Single-read files have an extra leading column, so start and length move one
				// column right.
				_offset = 1;

				if (!new File(readsFile).canRead()) {
					throw new IllegalArgumentException(
							"There is no corresponding singleM");
				}

				System.out.println(new StringBuilder("Reads from ").append(
						readsFile).toString());
				br = new BufferedReader(new FileReader(readsFile));
				// Fresh arrays so the singleM depths are not mixed with the paired reads counted
				// above.
				readProfile = new int[chrLength + 1];
				seedProfile = new int[chrLength + 1];

				while ((line = br.readLine()) != null) {
					// count keeps running across all three files, so it only paces the progress
					// dots.
					count++;

					if (count % 1000000 == 0) {
						System.out.print(".");
					}

					temp = line.split("\t");
					readStart = Integer.parseInt(temp[_offset]) - 1;
					readLength = Integer.parseInt(temp[_offset + 1]);
					readEnd = readStart + readLength;
					seedEnd = readStart + _seedLength;

					// Add the seed part and the rest of the read to the profiles
					for (p = readStart; p < seedEnd; p++) {
						readProfile[p]++;
						seedProfile[p]++;
					}
					for (p = seedEnd; p < readEnd; p++) {
						readProfile[p]++;
					}
				}

				// coverage of single M match
				int gapWithFlanksStart = 0;
				int gapWithFlanksEnd = 0;
				for (Iterator singleMGapIt = gaps.iterator(); singleMGapIt
						.hasNext();) {

					gap = (int[]) singleMGapIt.next();// start, end, singleP max, singleM max
					coverage = 0;
					// Converts the 1-based gap back to 0-based and widens it by the flank, clamped
					// to the array. Example: gap [1001, 1010] with flank 300 scans indices 700 to
					// 1309.
					gapWithFlanksStart = Math.max(0, gap[0] - 1 - _gapFlank);
					gapWithFlanksEnd = Math.min(gap[1] + _gapFlank - 1,
							chrLength);

					for (p = gapWithFlanksStart; p <= gapWithFlanksEnd; p++) {
						if (seedProfile[p] > coverage)
							coverage = seedProfile[p];
					}
					// Peak singleM seed depth around the gap.
					gap[3] = coverage;
				}

				// single P match
				readsFile = _mainDirName.concat(_SEP).concat("singleP").concat(
						_SEP).concat(chr);
				_offset = 1;

				if (!new File(readsFile).canRead()) {
					throw new IllegalArgumentException(
							"There is no corresponding singleP");
				}
				System.out.println(new StringBuilder("Reads from ").append(
						readsFile).toString());
				br = new BufferedReader(new FileReader(readsFile));
				// Reset again so singleP coverage is measured on its own.
				readProfile = new int[chrLength + 1];
				seedProfile = new int[chrLength + 1];

				while ((line = br.readLine()) != null) {
					count++;

					if (count % 1000000 == 0) {
						System.out.print(".");
					}

					temp = line.split("\t");
					readStart = Integer.parseInt(temp[_offset]) - 1;
					readLength = Integer.parseInt(temp[_offset + 1]);
					readEnd = readStart + readLength;
					seedEnd = readStart + _seedLength;

					// Add the seed part and the rest of the read to the profiles
					for (p = readStart; p < seedEnd; p++) {
						readProfile[p]++;
						seedProfile[p]++;
					}
					for (p = seedEnd; p < readEnd; p++) {
						readProfile[p]++;
					}
				}

				// coverage of single P match
				for (Iterator singlePGapIt = gaps.iterator(); singlePGapIt
						.hasNext();) {
					gap = (int[]) singlePGapIt.next();
					coverage = 0;
					gapWithFlanksStart = Math.max(0, gap[0] - 1 - _gapFlank);
					gapWithFlanksEnd = Math.min(gap[1] + _gapFlank - 1,
							chrLength);

					for (p = gapWithFlanksStart; p <= gapWithFlanksEnd; p++) {
						if (seedProfile[p] > coverage)
							coverage = seedProfile[p];
					}
					// Peak singleP seed depth around the gap.
					gap[2] = coverage;
				}

				profileDir = _mainDirName.concat(_SEP).concat("readProfiles");

				if (!new File(profileDir).exists())
					new File(profileDir).mkdirs();

				pw = new PrintWriter(new FileWriter(profileDir.concat(_SEP)
						.concat(chr)));

				for (Iterator writeGapIt = gaps.iterator(); writeGapIt.hasNext();) {
					gap = (int[]) writeGapIt.next();
					// A gap is kept when either single-read kind reaches the cutoff.
					if (gap[2] < _singleCoverageCutoff
							&& gap[3] < _singleCoverageCutoff) {
						continue;
					}

					// Output columns: gap start, gap end, singleP peak, singleM peak.
					pw.write(new StringBuilder().append(gap[0]).append("\t")
							.append(gap[1]).append("\t").append(gap[2]).append(
									"\t").append(gap[3]).append("\n").toString());
				}
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
