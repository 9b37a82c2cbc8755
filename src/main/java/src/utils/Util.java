/*
 * Static helpers that load genomic intervals and sequencing reads into per-chromosome maps and
 * derive statistics from them. Peaks and regions come either from MySQL queries, whose result set
 * must carry chr, id, start and end columns, or from tab-separated files. Reads come from
 * per-chromosome files in a directory or from one paired-end fragment file. Many loaders strip the
 * text "chr" from chromosome names, so maps from different loaders share keys. Chromosome lengths
 * travel either as a string map or as a map to a one-element list whose location ends at the
 * length, read through get(0).getEnd(). Other methods draw random intervals, subsample reads,
 * build coverage profiles, fit Poisson coverage with Newton steps, pick an FDR height threshold
 * and compare profiles; the only shared state is three constants.
 */
package src.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;
import src.model.Peak;
import src.model.XSET;

public class Util {
	/**
	 * Lower-cased operating system name, read once when the class loads;
	 * readChromosomeSizesForSpecies uses the Windows prefix only when this starts with "win".
	 */
	public final static String _OS = System.getProperty("os.name").toLowerCase();
	
	/**
	 * Directory prefix for chromosome size files on other systems, taken from the system property
	 * chr.sizes.dir when it is set and from the built-in default otherwise. The species name is
	 * appended with no separator, so a value set through the property must end with a path
	 * separator.
	 */
	public static final String _UNIX_PREFIX = System.getProperty("chr.sizes.dir", "/home/user/UCSC_chr/");
	/**
	 * Prefix used instead of _UNIX_PREFIX when _OS starts with "win"; it must also end with a
	 * separator.
	 */
	public static final String _WINDOWS_PREFIX = "H:/UCSC_chr/";


	/**
	 * Returns n! as a double: an exact product for n up to 10 and Stirling's formula
	 * sqrt(2πn)(n/e)^n above that, with rounded constants for 2π and e. For n = 5 the loop gives
	 * 120; for n = 11 the formula gives about 3.97e7 against the exact 39916800, under 1% low, and
	 * the relative error shrinks as n grows. Zero or negative n skips the loop and returns 1.
	 */
	public static double factorial(int n) {
		if (n > 10) {
			return Math.sqrt(6.28318 * n) * 
			Math.pow(n / 2.718281828, n);// Stirling's approximation
		} else {
			double fact = 1;
			for (int i = 1; i <= n; i++) {
				fact *= i;
			}
			if (fact < 0) fact = Double.MAX_VALUE;
			return fact;
		}
	}

	/**
	 * Return reverse cumulative sum for {@code counts} , {@code sum(i) = sum(counts[i:end]);}
	 */
	public static int[] cumulative(int[] counts) {
		// Builds the suffix sums from the last element backwards, each entry reusing the one after
		// it, so one linear pass is enough. For {3, 1, 2} the result is {6, 3, 2}, and the first
		// entry is the grand total. An empty array fails with ArrayIndexOutOfBoundsException at
		// the seed step because it has no last element.
		int countsLength = counts.length;
		int[] cumCounts = new int[countsLength];
		cumCounts[countsLength - 1] = counts[countsLength - 1];
		for (int i = countsLength - 2; i > -1; i--)
			cumCounts[i] = cumCounts[i + 1] + counts[i];
		return cumCounts;
	}
	
	/**
	 * Return reverse cumulative sum for {@code counts} , {@code sum(i) = sum(counts[i:end]);}
	 */
	public static long[] cumulative(long[] counts) {
		// Same suffix sums over long values, for totals beyond the int range; {5, 0, 7} gives {12,
		// 7, 7}. An empty array fails the same way as the int version.
		int countsLength = counts.length;
		long[] cumCounts = new long[countsLength];
		cumCounts[countsLength - 1] = counts[countsLength - 1];
		for (int i = countsLength - 2; i > -1; i--)
			cumCounts[i] = cumCounts[i + 1] + counts[i];
		return cumCounts;
	}

	/**
	 * For each chromosome key of chrToReads, draws as many random intervals as that chromosome has
	 * reads, each xsetLength long, so the random set matches the read count per chromosome. The
	 * chromosome length is the end of the first location stored for that key in chrToLengthMap; a
	 * chromosome absent there fails with NullPointerException. Chromosomes with no entry in
	 * chrToReads get none in the result.
	 */
	public static Map<String, ArrayList<int[]>> generateChrToRandomXsetStartsMap(
			Map<String, List<GenomicLocation>> chrToLengthMap,
			Map<String, ArrayList<int[]>> chrToReads, int xsetLength) {
		Map<String, ArrayList<int[]>> chrToRandomXsetStarts = new HashMap<String, ArrayList<int[]>>();
		String chr = null;
		for (Iterator it = chrToReads.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();
			int nXsets = chrToReads.get(chr).size();
			int chrLength = chrToLengthMap.get(chr).get(0).getEnd();
			ArrayList<int[]> randomXsetStarts = generateRandomXsets(chrLength, xsetLength,
					nXsets);
			chrToRandomXsetStarts.put(chr,randomXsetStarts);
		}
		return chrToRandomXsetStarts;
	}

	/**
	 * Draws n distinct random starts in [0, chrLength - xsetLength) and turns each into an
	 * inclusive interval of xsetLength positions, returned in ascending start order. A fresh
	 * Random is created on every call, so results differ between calls. chrLength must exceed
	 * xsetLength or nextInt throws IllegalArgumentException, and n must not exceed chrLength -
	 * xsetLength, since the loop ends only once n distinct values have been drawn.
	 */
	public static ArrayList<int[]> generateRandomXsets(int chrLength, int xsetLength,
			int n) {
		Random r = new Random();
		Set<Integer> startSet = new TreeSet<Integer>(); // sets do not allow repetitions, thus keep current repetition elements in a set
		int start = 0;
		while (startSet.size() < n) {
			// A repeated draw leaves the set unchanged, so the number of loop turns grows as n
			// nears the number of available starts.
			start = r.nextInt(chrLength - xsetLength);
			startSet.add(start);
		}
		int[] starts = new int[n];
		int i = 0;
		// TreeSet iterates in ascending order, so the copied starts are already in order.
		for (Iterator<Integer> it = startSet.iterator(); it.hasNext();) {
			starts[i++] = it.next();
		}
		Arrays.sort(starts);
		
		ArrayList<int[]> randomXsets = new ArrayList<int[]>();
		for (i=0; i < starts.length; i++){
			int[] location = new int[2];
			location[0] = starts[i];
			// End is inclusive: start 100 with xsetLength 50 gives [100, 149].
			location[1] = starts[i]+xsetLength-1;
			randomXsets.add(location);
		}
		return randomXsets;
	}

	/**
	 * Determine the height threshold at which the FDR crosses FDRThreshold,
	 * looking at no more than n bins.
	 */
	public static int[] findHeightForFDR(long[] histPeaksVsHeightCum,
			double[] histPeaksVsHeightCumRandom, double FDRThreshold, int n) {
		// Null histograms, a negative threshold or a bin limit below 1 are refused before anything
		// is printed.
		if (histPeaksVsHeightCum == null
				|| histPeaksVsHeightCumRandom == null || (FDRThreshold < 0)
				|| n < 1)
			throw new IllegalArgumentException("findHeightForFDR: wrong input");
		// The scan never reads past n bins or past the end of either histogram, whichever comes
		// first.
		n = Math.min(Math.min(n, histPeaksVsHeightCum.length),
				histPeaksVsHeightCumRandom.length);
		// Find level crossing FDR=FDRThreshold
		int heightForFDR = 0;
		// All three results stay 0 when no bin meets the threshold, so {0, 0, 0} is returned in
		// that case.
		double actualFDR = 0;
		int peakNumberForFDRThreshold = 0;

		double FDR;
		// previousFDR starts at 1 and afterwards holds the FDR of the last bin with a positive
		// observed count; bins with no observed peaks leave it unchanged.
		double previousFDR = 100 / 100.;
		// Index h stands for height h + 1: the printed table lists 1 + h, and a crossing in bin h
		// reports heightForFDR = h + 1.
		for (int h = 0; h < n; h++) {
			// A bin with no observed peaks has no defined ratio; past the first bin it records
			// height h, the last FDR and the count of the bin before, then keeps scanning, so a
			// later crossing can still replace these values.
			if (histPeaksVsHeightCum[h] <= 0) {
				if (h != 0) {
					heightForFDR = h;
					actualFDR = previousFDR;
					peakNumberForFDRThreshold = (int) histPeaksVsHeightCum[h - 1];
				}
			} else {
				// FDR is the random count over the observed count: 12.5 random against 250
				// observed gives 0.05. Each such bin prints height, observed, random and FDR as
				// one tab-separated row.
				FDR = histPeaksVsHeightCumRandom[h] / histPeaksVsHeightCum[h];
				System.out.println((1 + h) + "\t"
						+ histPeaksVsHeightCum[h] + "\t"
						+ histPeaksVsHeightCumRandom[h] + "\t" + FDR);
				// Exact equality records height h + 1 and keeps scanning. previousFDR then equals
				// the threshold, so if the next bin drops below, the closeness test picks the
				// previous bin (height h), and the interpolation below returns that bin's count,
				// so the equal bin's values survive.
				if (FDR == FDRThreshold) {
					heightForFDR = h + 1;
					actualFDR = FDR;
					peakNumberForFDRThreshold = (int) histPeaksVsHeightCum[h];
				} else if (FDR < FDRThreshold) {
					// check is FDR is closer to FDRThreshold that previous FDR, then
					// take current FDR, otherwise take previous FDR
					if ((FDRThreshold - FDR < previousFDR - FDRThreshold)
							|| h == 0) {
						// Example: threshold 0.05, previous 0.08, current 0.03; the distances are
						// 0.02 and 0.03, so the current bin wins and the height is h + 1. With
						// previous 0.06 the distance would be 0.01 and the previous bin (height h)
						// would win.
						heightForFDR = h + 1;
						actualFDR = FDR;
					} else {
						heightForFDR = h;
						actualFDR = previousFDR;
					}
					// The first bin has no previous bin to interpolate from, so its own count is taken.
					if (h == 0) {
						peakNumberForFDRThreshold = (int) histPeaksVsHeightCum[h];
						break;
					}

					// The peak count is interpolated linearly in log FDR between the previous bin
					// (log previousFDR, count at h - 1) and this bin (log FDR, count at h), then
					// evaluated at log FDRThreshold. With counts 200 and 100, FDRs 0.08 and 0.03
					// and threshold 0.05, the threshold lies 0.479 of the way in log space, giving
					// 200 - 47.9, truncated to 152. The count does not depend on which height the
					// closeness test picked.
					double logFDR = Math.log(FDR);
					double logPreviousFDR = Math.log(previousFDR);
					double A = (histPeaksVsHeightCum[h] - histPeaksVsHeightCum[h - 1])
							/ (logFDR - logPreviousFDR);
					double B = (logFDR * histPeaksVsHeightCum[h - 1] - logPreviousFDR
							* histPeaksVsHeightCum[h])
							/ (logFDR - logPreviousFDR);
					peakNumberForFDRThreshold = (int) (A * Math
							.log(FDRThreshold) + B);
					// Only the first bin that falls below the threshold is used; later bins are
					// never examined.
					break;
				}
				previousFDR = FDR;
			}
		}
		System.out.println("Threshold ht>=" + heightForFDR + " for FDR<="
				+ FDRThreshold + " [actual FDR=" + actualFDR
				+ ", actual Peak Number=" + peakNumberForFDRThreshold + "]");
		// The actual FDR is returned scaled by 100000 and truncated to int, so 0.25 becomes 25000
		// and digits beyond the fifth decimal are lost.
		return new int[] { heightForFDR, (int) (actualFDR * 100000),
				peakNumberForFDRThreshold };
	}

	/**
	 * Returns one flag per requested name, in the order of columns, set when any result-set column
	 * matches that name ignoring case; a repeated result column just sets the same flag again.
	 * Only metadata is read, so the cursor position is untouched. A null result set yields null.
	 */
	public static boolean[] compareColumnNames(ResultSet rs, String[] columns)
			throws SQLException {
		if (rs == null)
			return null;

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		boolean[] founded = new boolean[columns.length];
		String[] columnsName = new String[numberOfColumns];
		// get the column names; column indexes start from 1
		for (int i = 1; i < numberOfColumns + 1; i++) {
			columnsName[i - 1] = rsMetaData.getColumnName(i);
			for (int j = 0; j < columns.length; j++)
				if (rsMetaData.getColumnName(i).equalsIgnoreCase(
						columns[j]))
					founded[j] = true;
		}
		return founded;
	}

	public static Connection openConnection(String server, String port,
			String user, String passwd, String db) {
		StringBuffer url = new StringBuffer("jdbc:mysql://");
		url.append(server).append(":").append(port).append("/").append(db);
		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection(url.toString(), user, passwd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Same as the five-argument form, but the URL ends at the slash, so no default database is
	 * selected for the session.
	 */
	public static Connection openConnection(String server, String port,
			String user, String passwd) {
		StringBuffer url = new StringBuffer("jdbc:mysql://");
		url.append(server).append(":").append(port).append("/");
		Connection conn = null;
		try {
			conn = ConnectionManager.getConnection(url.toString(), user, passwd);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Closes the connection, printing rather than throwing any SQLException; conn must not be
	 * null, since close is called on it directly.
	 */
	public static void closeConnection(Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Import peaks from database, make sure 1) the field names are {<b>
	 * chr,id,start,end,max,height,nreads</b>}, there are a least 4 fields:{<b>
	 * chr,id,start,end</b>}. The number of reads is optional
	 * 
	 * @throws SQLException
	 */
	public static Map<String, List<GenomicLocation>> getChrToPeaks(
			String server, String port, String user, String passwd, String db,
			String query) throws SQLException {
		// Prints a banner with the database and query, then opens its own connection, which is
		// closed after all rows are read.
		System.out.println(">>>>>>>>>>>>");
		System.out.println("Util: generating Map[chr, peaks] using original peak coordinates");

		System.out.println("Database: " + db);
		System.out.println("Query used: " + query);

		Connection conn = openConnection(server, port, user, passwd, db);

		// nbPeaks counts the rows turned into peaks, for the closing printout.
		int nbPeaks = 0;
		Map<String, List<GenomicLocation>> chrToPeakLocationsMap = new HashMap<String, List<GenomicLocation>>();
		Statement stat;
		try {
			stat = conn.createStatement();
			ResultSet rset = stat.executeQuery(query);

			// Indexes into this array match the flags from compareColumnNames: 0 to 3 are
			// mandatory, 4 and 5 together select the fuller Peak form, and 6 is optional.
			String[] column = { "chr", "id", "start", "end", "max", "height",
					"nreads" };
			String chr = null;
			int id = -1;
			int start = -1;
			int end = -1;
			int max = -1;
			float height = -1;
			int nread = -1;
			// All result column names; the standard names are removed below, and whatever remains
			// is carried on each peak as parallel key and value arrays.
			List<String> rSetColumn = getColumnNames(rset);
			String[] misc;
			String[] miscKey;

			List<GenomicLocation> locations;
			Peak peak;
			boolean[] founded = compareColumnNames(rset, column);
			// check if all mandatory columns are present:
			if (!founded[0] || !founded[1] || !founded[2] || !founded[3])
				throw new SQLException(
						"One of the mandatory field has not been found");
			// max and height are read and passed on only when both are present; otherwise the
			// shorter Peak constructor is used and both columns are ignored.
			if (founded[4] && founded[5]) {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					// replace drops every occurrence of "chr", so "chr1" becomes "1" and "chrX"
					// becomes "X", the same keys the file loaders produce.
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					start = rset.getInt(column[2]);
					end = rset.getInt(column[3]);
					max = rset.getInt(column[4]);
					height = rset.getFloat(column[5]);
					// When nreads is missing, nread keeps its initial -1 for every row.
					if (founded[6])
						nread = rset.getInt(column[6]);
					// column.length is 7, so this removes all seven standard names; after the
					// first row they are already gone and the removals change nothing. Removal
					// uses exact equals while compareColumnNames ignores case, so a column
					// reported as "CHR" stays among the extras.
					for (int i = 0; i < column.length || i < 7; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					// Extra columns are read as strings under their own names, in result-set
					// order.
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, max, height, nread,
							miscKey, misc);
					// Rows are grouped by chromosome in query order; a list is created the first
					// time a chromosome appears.
					locations = chrToPeakLocationsMap.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						chrToPeakLocationsMap.put(chr, locations);
					}
					locations.add(peak);
					nbPeaks++;
				}
			} else {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					start = rset.getInt(column[2]);
					end = rset.getInt(column[3]);

					for (int i = 0; i < column.length || i < 4; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, miscKey, misc);
					locations = chrToPeakLocationsMap.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						chrToPeakLocationsMap.put(chr, locations);
					}
					locations.add(peak);
					nbPeaks++;
				}
			}
			rset.close();
			stat.close();
		} catch (SQLException e) {
			// SQLExceptions, including the missing-column one above, reach the caller unchanged.
			throw e;
		}
		closeConnection(conn);
		System.out.println("Total number of peaks: " + nbPeaks+"\n");
		return chrToPeakLocationsMap;
	}
	
	/**
	 * Import peaks from database, make sure 1) the field names are {<b>
	 * chr,id,start,end,max,height,nreads</b>}, the are a least 4 fields:{<b>
	 * chr,id,start,end</b>}. The number of reads is optional
	 * 
	 * @throws SQLException
	 */
	public static Map<Integer, GenomicLocation> getIdToPeaks(	String server, String port, String user, String passwd, String db,
			String query) throws SQLException {
		// Reads the same columns and builds the same Peak objects as getChrToPeaks, but keys them
		// by the id column instead of grouping them by chromosome.
		System.out.println(">>>>>>>>>>>>");
		System.out.println("Util: generating Map[chr, peaks] using original peak coordinates");

		System.out.println("Database: " + db);
		System.out.println("Query used: " + query);

		Connection conn = openConnection(server, port, user, passwd, db);

		int nbPeaks = 0;
		// A later row with an id already seen replaces the earlier peak while nbPeaks still counts
		// every row, so the printed total can exceed the map size.
		Map<Integer, GenomicLocation> idToPeakLocationsMap = new HashMap<Integer, GenomicLocation>();
		Statement stat;
		try {
			stat = conn.createStatement();
			ResultSet rset = stat.executeQuery(query);

			String[] column = { "chr", "id", "start", "end", "max", "height",
					"nreads" };
			String chr = null;
			int id = -1;
			int start = -1;
			int end = -1;
			int max = -1;
			float height = -1;
			int nread = -1;
			List<String> rSetColumn = getColumnNames(rset);
			String[] misc;
			String[] miscKey;

			GenomicLocation peak;
			boolean[] founded = compareColumnNames(rset, column);
			// check if all mandatory columns are present:
			if (!founded[0] || !founded[1] || !founded[2] || !founded[3])
				throw new SQLException(
						"One of the mandatory field has not been found");
			// max and height together select the full Peak constructor; nreads stays -1 when
			// absent.
			if (founded[4] && founded[5]) {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					start = rset.getInt(column[2]);
					end = rset.getInt(column[3]);
					max = rset.getInt(column[4]);
					height = rset.getFloat(column[5]);
					if (founded[6])
						nread = rset.getInt(column[6]);
					// Same one-time removal of the seven standard names as in getChrToPeaks,
					// leaving only the extra columns.
					for (int i = 0; i < column.length || i < 7; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, max, height, nread,
							miscKey, misc);
					idToPeakLocationsMap.put(id, peak);
					nbPeaks++;
				}
			} else {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					start = rset.getInt(column[2]);
					end = rset.getInt(column[3]);

					for (int i = 0; i < column.length || i < 4; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, miscKey, misc);
					idToPeakLocationsMap.put(id, peak);
					nbPeaks++;
				}
			}
			rset.close();
			stat.close();
		} catch (SQLException e) {
			throw e;
		}
		closeConnection(conn);
		System.out.println("Total number of peaks: " + nbPeaks+"\n");
		return idToPeakLocationsMap;
	}

	/**
	 * Import peaks from database, extending start by flankStart and end by
	 * flankEnd.
	 * 
	 * @throws SQLException
	 */
	public static Map<String, List<GenomicLocation>> getChrToPeaksWithFlankToStartEnd(
			String server, String port, String user, String passwd, String db,
			String query, int flankStart, int flankEnd) throws SQLException {
		// Works like getChrToPeaks except that each interval is widened before its Peak is built.
		System.out.println(">>>>>>>>>>>>");
		System.out
				.println("Util: generating Map[chr, peaks] using original peak coordinates + flank on both side");
		System.out.println("Database: " + db);
		System.out.println("Query used: " + query);
		Connection conn = openConnection(server, port, user, passwd, db);

		int nbPeaks = 0;
		Map<String, List<GenomicLocation>> chrToPeakLocationsMap = new HashMap<String, List<GenomicLocation>>();
		Statement stat;
		try {
			stat = conn.createStatement();
			ResultSet rset = stat.executeQuery(query);

			String[] column = { "chr", "id", "start", "end", "max", "height",
					"nreads" };
			String chr = null;
			int id = -1;
			int start = -1;
			int end = -1;
			int max = -1;
			float height = -1;
			int nread = -1;
			List<String> rSetColumn = getColumnNames(rset);
			String[] misc;
			String[] miscKey;

			List<GenomicLocation> locations;
			Peak peak;
			boolean[] founded = compareColumnNames(rset, column);
			// check if all mandatory columns are present:
			if (!founded[0] || !founded[1] || !founded[2] || !founded[3])
				throw new SQLException(
						"One of the mandatory field has not been found");
			// The max column keeps its stored value; only start and end are shifted.
			if (founded[4] && founded[5]) {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					// Start moves left by flankStart and is clamped at 0: start 1000 with flank
					// 200 gives 800, while start 100 gives 0. End moves right by flankEnd with no
					// upper clamp, so it can pass the chromosome end.
					start = rset.getInt(column[2]) - flankStart;
					start = Math.max(start, 0);
					end = rset.getInt(column[3]) + flankEnd;
					max = rset.getInt(column[4]);
					height = rset.getFloat(column[5]);
					if (founded[6])
						nread = rset.getInt(column[6]);
					for (int i = 0; i < column.length || i < 7; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, max, height, nread,
							miscKey, misc);
					locations = chrToPeakLocationsMap.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						chrToPeakLocationsMap.put(chr, locations);
					}
					locations.add(peak);
					nbPeaks++;
				}
			} else {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					// Same widening and lower clamp for rows without max and height.
					start = rset.getInt(column[2]) - flankStart;
					start = Math.max(start, 0);
					end = rset.getInt(column[3]) + flankEnd;

					for (int i = 0; i < column.length || i < 4; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, miscKey, misc);
					locations = chrToPeakLocationsMap.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						chrToPeakLocationsMap.put(chr, locations);
					}
					locations.add(peak);
					nbPeaks++;
				}
			}
			rset.close();
			stat.close();
		} catch (SQLException e) {
			throw e;
		}
		closeConnection(conn);
		System.out.println("Total number of peaks: " + nbPeaks+"\n");
		return chrToPeakLocationsMap;
	}

	/**
	 * Loads rows with chr, id, start and end through a connection with no default database,
	 * grouping Peak objects by chromosome with the same extra-column handling as getChrToPeaks.
	 */
	public static Map<String, List<GenomicLocation>> getChrToGenomicLocation(
			String server, String port, String user, String passwd, String query)
			throws SQLException {
		System.out.println("Util: generating Map[chr, peaks] using original peak coordinates");
		System.out.println("Query used: " + query);

		Connection conn = openConnection(server, port, user, passwd);

		int nbPeaks = 0;
		Statement stat;
		try {
			stat = conn.createStatement();
			ResultSet rset = stat.executeQuery(query);

			// Only four standard names here, so any max, height or nreads columns the query
			// returns are kept as extra columns.
			String[] column = { "chr", "id", "start", "end" };
			String chr = null;
			int id = -1;
			int start = -1;
			int end = -1;
			List<String> rSetColumn = getColumnNames(rset);
			String[] misc;
			String[] miscKey;

			Map<String, List<GenomicLocation>> chrToGenomicLocationsMap = new HashMap<String, List<GenomicLocation>>();
			List<GenomicLocation> locations;
			Peak peak;
			boolean[] founded = compareColumnNames(rset, column);
			// check if all mandatory columns are present:
			if (founded[0] && founded[1] && founded[2] && founded[3]) {
				while (rset.next()) {
					chr = rset.getString(column[0]);
					chr = chr.replace("chr", "");
					id = rset.getInt(column[1]);
					start = rset.getInt(column[2]);
					end = rset.getInt(column[3]);

					// column.length is 4 here, so the loop removes exactly the four standard
					// names.
					for (int i = 0; i < column.length || i < 4; i++)
						rSetColumn.remove(column[i]);
					misc = new String[rSetColumn.size()];
					miscKey = new String[rSetColumn.size()];
					for (int i = 0; i < misc.length; i++) {
						miscKey[i] = rSetColumn.get(i);
						misc[i] = rset.getString(rSetColumn.get(i));
					}
					peak = new Peak(chr, id, start, end, miscKey, misc);
					locations = chrToGenomicLocationsMap.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						chrToGenomicLocationsMap.put(chr, locations);
					}
					locations.add(peak);
					nbPeaks++;
				}
				rset.close();
				stat.close();
			} else
				throw new SQLException(
						"One of the mandatory field has not been found");

			// The return inside try still runs the finally block, so the connection is closed
			// whether rows were read or an SQLException was thrown.
			return chrToGenomicLocationsMap;
		} catch (SQLException e) {
			throw e;
		} finally {
			closeConnection(conn);
		}
	}

	/**
	 * Import peaks from database, redefining each peak as its max position
	 * plus flankWidth on both sides, limited by the chromosome length.
	 * 
	 * @throws SQLException
	 */
	public static Map<String, List<GenomicLocation>> getChrToPeaksWithWindowFlank(
			String server, String port, String user, String passwd, String db,
			String query, int flankWidth,
			Map<String, String> chrToLength)
			throws SQLException {
		System.out.println(">>>>>>>>>>>>");
		System.out
				.println("Util: generating Map[chr, peaks] using peak max puls flanks as a peak definition");
		System.out.println("Database: " + db);
		System.out.println("Query used: " + query);
		System.out.println("Peak max flanks: " + flankWidth);

		Connection conn = openConnection(server, port, user, passwd, db);

		int nbPeaks = 0;
		// initialising a map
		Map<String, List<GenomicLocation>> chrToPeakLocationsMap = new HashMap<String, List<GenomicLocation>>();
		Statement stat;
		try {
			stat = conn.createStatement();
			ResultSet rset = stat.executeQuery(query);

			String[] column = { "chr", "id", "start", "end", "max", "height",
					"nreads" };
			String chr = null;
			int id = -1;
			int start = -1;
			int end = -1;
			int max = -1;
			float height = -1;
			int nread = -1;
			List<String> rSetColumn = getColumnNames(rset);
			String[] misc;
			String[] miscKey;

			List<GenomicLocation> locations;
			Peak peak;
			// Only chr, id, start and height are checked here; end and max are still read on every
			// row, so a missing one surfaces as an SQLException from the getter.
			boolean[] founded = compareColumnNames(rset, column);
			// check if all mandatory columns are present:
			if (!founded[0] || !founded[1] || !founded[2] || !founded[5])
				throw new SQLException(
						"One of the mandatory field has not been found");
			// Assumes that peak max is in field of max
			while (rset.next()) {
				chr = rset.getString(column[0]);
				chr = chr.replace("chr", "");
				// Rows on chromosomes absent from chrToLength are skipped before any other column
				// is read and are not counted.
				if (chrToLength.get(chr) == null)
					continue;
				id = rset.getInt(column[1]);
				// 2, 3 overridden for max-flank
				start = rset.getInt(column[2]);
				end = rset.getInt(column[3]);
				max = rset.getInt(column[4]);
				height = rset.getFloat(column[5]);
				if (founded[6])
					nread = rset.getInt(column[6]);

				// max is taken as an offset from start: start 1000, max 150 and flankWidth 300
				// give end 1450, then start 850. End is computed first because start is
				// overwritten on the next line.
				end = start + max + flankWidth;
				start = start + max - flankWidth;

				// Start is clamped to 0, and end to the chromosome length parsed from the string
				// map.
				if (start < 0)
					start = 0;
				try {
					if (end > Integer.parseInt(chrToLength.get(chr))) {
						end = Integer.parseInt(chrToLength.get(chr));
					}
				} catch (Exception ex) {
					// A length that does not parse as an int drops the row with a warning.
					System.err.println("Warning unrecognised chromosome "
							+ chr + " region ignored");
					continue;
				}
				// The extras are the columns left after removing all seven standard names; the
				// stored end was read but replaced above.
				for (int i = 0; i < column.length || i < 7; i++)
					rSetColumn.remove(column[i]);
				misc = new String[rSetColumn.size()];
				miscKey = new String[rSetColumn.size()];
				for (int i = 0; i < misc.length; i++) {
					miscKey[i] = rSetColumn.get(i);
					misc[i] = rset.getString(rSetColumn.get(i));
				}
				peak = new Peak(chr, id, start, end, max, height, nread,
						miscKey, misc);
				locations = chrToPeakLocationsMap.get(chr);
				if (locations == null) {
					locations = new ArrayList<GenomicLocation>();
					chrToPeakLocationsMap.put(chr, locations);
				}
				locations.add(peak);
				nbPeaks++;
			}

			rset.close();
			stat.close();
		} catch (SQLException e) {
			throw e;
		}
		closeConnection(conn);
		System.out.println("Total number of peaks: " + nbPeaks + "\n");
		return chrToPeakLocationsMap;
	}

	/**
	 * Returns the result-set column names in column order, reading metadata from index 1 as JDBC
	 * requires; null input gives null. The list is new on each call, so the loaders can remove
	 * names from it freely.
	 */
	public static List<String> getColumnNames(ResultSet rs)
			throws SQLException {
		if (rs == null)
			return null;

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int numberOfColumns = rsMetaData.getColumnCount();
		List<String> columnsName = new ArrayList<String>();
		// get the column names; column indexes start from 1
		for (int i = 1; i < numberOfColumns + 1; i++) {
			columnsName.add(rsMetaData.getColumnName(i));
		}
		return columnsName;
	}

	/**
	 * Reads a two-column text file into a map, splitting each trimmed line with sep as a regular
	 * expression, so a separator such as "." or "|" must be escaped. Later lines overwrite earlier
	 * ones with the same key, and fields after the second are ignored. A line with fewer than two
	 * fields throws ArrayIndexOutOfBoundsException, which is not caught; an IOException is printed
	 * and the pairs read so far are returned.
	 */
	public static Map<String, String> readMap(String mapFileName, String sep) {
		File listFile = new File(mapFileName);
		if (!listFile.canRead()) {
			throw new IllegalArgumentException(
					"Util.readMap> can't read the file : " + mapFileName);
		}
		System.out.println("Util: reading map file...");
		Map<String, String> map = new HashMap<String, String>();
		try {
			BufferedReader br = new BufferedReader(
					new FileReader(mapFileName));
			String line = null;
			String[] temp;
			while ((line = br.readLine()) != null) {
				temp = line.trim().split(sep);
				map.put(temp[0], temp[1]);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Util: ...done, map size " + map.size());
		return map;
	}

	/**
	 * Read lines from the file and split them with a given separator, then
	 * retrieve field of the column.
	 * 
	 * @param listFileName
	 *            - name of the file
	 * @param sep
	 *            - separator used to splitt the read lines
	 * @param column
	 *            - 1-based column of each line to be added to the list
	 * @return list - the selected field of every line
	 */
	public static List<String> readList(String listFileName, String sep, int column) {
		// A column below 1 is refused with the same message as an unreadable file.
		File listFile = new File(listFileName);
		if (!listFile.canRead() || column < 1) {
			throw new IllegalArgumentException(
					"Util.readList> can't read the file : " + listFileName);
		}
		System.out.println("Util: reading map file...");
		List<String> list = new ArrayList<String>();
		int index = column - 1;
		String[] temp = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(listFileName));
			// Only the first line is checked for enough fields; an empty file makes readLine
			// return null and the trim call then throws NullPointerException.
			String line = br.readLine();
			temp = line.trim().split(sep);
			if (temp.length < column)
				throw new IllegalArgumentException(
						"Util.readList> wrong column index for file : "
								+ listFileName + " column=" + column
								+ " number of columns=" + temp.length);
			list.add(temp[index]);
			// Later lines are split the same way; with sep "\t" and column 2, the line "a\tb\tc"
			// contributes "b".
			while ((line = br.readLine()) != null) {
				temp = line.trim().split(sep);
				list.add(temp[index]);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Util: ...done, map size " + list.size());
		return list;
	}

	/**
	 * Turns a file of one number per line into a falling curve: the first minXsetLength entries
	 * are 1, and entry minXsetLength + k is the share of the total left after subtracting values 0
	 * to k. Example: minXsetLength 2 and values 1, 2, 1 (sum 4) give [1, 1, 0.75, 0.25, 0]. A zero
	 * sum turns the tail into NaN, and a non-numeric line throws NumberFormatException.
	 */
	public static float[] buildDistr(String distrFileName, int minXsetLength) {
		if (distrFileName == null || !new File(distrFileName).canRead()
				|| minXsetLength < 0)
			throw new IllegalArgumentException(
					"Util.buildDistr> bad arguments : " + distrFileName + "\t"
							+ minXsetLength);
		List<Float> temp = new ArrayList<Float>();
		float sum = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(distrFileName));
			String line = null;
			while ((line = br.readLine()) != null) {
				float d = Float.parseFloat(line.trim());
				temp.add(d);
				sum += d;
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int length = minXsetLength + temp.size();
		float[] coverageDistr = new float[length];
		int i;
		for (i = 0; i < minXsetLength; i++)
			coverageDistr[i] = 1;
		float rest = sum;
		for (i = minXsetLength; i < length; i++) {
			rest -= temp.get(i - minXsetLength);
			coverageDistr[i] = rest / sum;
		}
		return coverageDistr;
	}

	/**
	 * Builds the one-location-per-chromosome length map that other methods read through
	 * get(0).getEnd(): each chromosome gets a location from 1 to its length. LinkedHashMap keeps
	 * the iteration order of chrToLength. The counter i is never incremented, so every location
	 * has id 0; a length that is not an int throws NumberFormatException.
	 */
	public static Map<String, List<GenomicLocation>> getGenomicLoactionFromChrLength(
			Map<String, String> chrToLength) {
		Map<String, List<GenomicLocation>> chrLength = new LinkedHashMap<String, List<GenomicLocation>>();
		List<GenomicLocation> list;
		int i=0;
		for (Iterator<String> iterChr = chrToLength.keySet().iterator(); iterChr.hasNext();) {
			String chr = iterChr.next();
			list = new ArrayList<GenomicLocation>();
			list.add(new GenomicLocation(chr, i, 1, Integer.parseInt(chrToLength.get(chr)), new String[0]) );
			chrLength.put(chr, list);
		}
		return chrLength;

	}
	/**
	 * Reads paired-end fragments with the end taken from the file, not extended from the start.
	 */
	public static Map<String, ArrayList<int[]>> getChrToPETlength(
			String PETreadsFile, int widthThreshold) {
		return getChrToPETlength(PETreadsFile, widthThreshold, 0);
	}

	/**
	 * Loads fragments from a tab-separated chromosome, start and end file into per-chromosome
	 * lists of {start, end}, keeping only those narrower than widthThreshold. A positive
	 * xSetLength ignores the end column and sets end = start + xSetLength.
	 */
	public static Map<String, ArrayList<int[]>> getChrToPETlength(
			String PETreadsFile, int widthThreshold, int xSetLength) {
		if (PETreadsFile == null || !new File(PETreadsFile).exists())
			throw new IllegalArgumentException("PETreadsFile=" + PETreadsFile);

		Map<String, ArrayList<int[]>> chrToPETlength = new HashMap<String, ArrayList<int[]>>();

		System.out
				.println("Reading PET length from file: " + PETreadsFile);

		// extension is fixed before reading, so every line uses the same rule.
		boolean extension = false;

		if (xSetLength > 0) {
			System.out.println("Extending PET from start with " + xSetLength
					+ " bp");
			extension = true;
		}

		BufferedReader br;
		String line;
		String[] splittedLine;

		int start;
		int end;

		String chr = null;
		String previousChr;
		int[] location;

		ArrayList<int[]> currentList = null;

		int countExcluded = 0;
		int countIncluded = 0;

		try {
			br = new BufferedReader(new FileReader(new File(PETreadsFile)));

			previousChr = "";

			while ((line = br.readLine()) != null) {
				splittedLine = line.split("\t");
				// Start is shifted up by one while end is kept as in the file: the line
				// "1\t99\t350" gives {100, 350}, width 251.
				start = Integer.parseInt(splittedLine[1]) + 1;
				end = 0;

				if (extension) {
					end = start + xSetLength;
				} else {
					end = Integer.parseInt(splittedLine[2]);
				}

				// The width test is strict: with widthThreshold 3000 a fragment of exactly 3000
				// positions is excluded and counted in countExcluded.
				if ((end - start + 1) < widthThreshold) {
					location = new int[] { start, end };
					// Both "chr" and "Chr" are removed anywhere in the name.
					chr = splittedLine[0].replaceAll("chr", "").replaceAll(
							"Chr", "");
					// check read-length
					if (start >= end) {
						// Fragments whose start is not below their end are printed for inspection
						// but still kept.
						System.out.println(chr + "\t" + start + "\t" + end);
					}
					// The list is looked up again only when the chromosome changes between lines,
					// which saves a map lookup per line in files sorted by chromosome; a
					// chromosome that reappears later is appended to its existing list.
					if (!previousChr.equals(chr)) {
						previousChr = chr;
						currentList = chrToPETlength.get(chr);

						if (currentList == null) {
							currentList = new ArrayList<int[]>();
							chrToPETlength.put(chr, currentList);
						}
					}

					currentList.add(location);
					countIncluded++;
				} else {
					countExcluded++;
				}

			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error while reading " + PETreadsFile);
			// Any read or parse error ends the JVM with exit status 1.
			System.exit(1);
		}
		System.out.println(countIncluded + " fragments loaded");
		System.out.println(countExcluded + " fragments >" + widthThreshold
				+ " excluded");
		return chrToPETlength;

	}

	/**
	 * Same loader as getChrToPETlength with two differences: the start column is used without the
	 * +1 shift, and chromosome names are kept exactly as in the file, "chr" included, so its keys
	 * differ from those of the stripping loaders.
	 */
	public static Map<String, ArrayList<int[]>> getChrToPETlengthFromPETDir(
			String PETreadsFile, int widthThreshold, int xSetLength) {
		if (PETreadsFile == null || !new File(PETreadsFile).exists())
			throw new IllegalArgumentException("PETreadsFile=" + PETreadsFile);

		Map<String, ArrayList<int[]>> chrToPETlength = new HashMap<String, ArrayList<int[]>>();

		System.out
				.println("Reading PET length from file: " + PETreadsFile);

		boolean extension = false;

		if (xSetLength > 0) {
			System.out.println("Extending PET from start with " + xSetLength
					+ " bp");
			extension = true;
		}

		BufferedReader br;
		String line;
		String[] splittedLine;

		int start;
		int end;

		String previousChr;
		int[] location;

		ArrayList<int[]> currentList = null;

		int countExcluded = 0;
		int countIncluded = 0;

		try {
			br = new BufferedReader(new FileReader(new File(PETreadsFile)));

			previousChr = "";

			while ((line = br.readLine()) != null) {
				splittedLine = line.split("\t");
				start = Integer.parseInt(splittedLine[1]);
				end = 0;

				if (extension) {
					end = start + xSetLength;
				} else {
					end = Integer.parseInt(splittedLine[2]);
				}

				if ((end - start + 1) < widthThreshold) {
					location = new int[] { start, end };
					String chr = splittedLine[0];
					// check read-length
					if (start >= end) {
						System.out.println(chr + "\t" + start + "\t" + end);
					}
					if (!previousChr.equals(chr)) {
						currentList = chrToPETlength.get(chr);
						if (currentList == null) {
							currentList = new ArrayList<int[]>();
							chrToPETlength.put(chr, currentList);
						}
					}
					// previousChr is set on every kept line; the effect is the same as setting it
					// only when the chromosome changes.
					previousChr = chr;
					currentList.add(location);
					countIncluded++;
				} else {
					countExcluded++;
				}

			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Error while reading " + PETreadsFile);
			// Any exception ends the JVM with status 1, as in getChrToPETlength.
			System.exit(1);
		}
		System.out.println(countIncluded + " fragments loaded");
		System.out.println(countExcluded + " fragments >" + widthThreshold
				+ " excluded");
		return chrToPETlength;

	}

	/**
	 * 
	 * @param chrToLengthMap
	 *            - chromosomes which should be taken into account, with their
	 *            lengths
	 * @param readsFileDirName
	 *            - a directory that contains reads files
	 * @param selectedReadsFileName
	 *            - a particular file name to use, all files will be used if
	 *            argument is null or empty
	 * @param xsetLength
	 * @param dups
	 *            - "N"-each read start is taken once, "Y"-all reads will be
	 *            taken into account, "F" - multiread with count <=
	 *            multiReadsCountThreshold will be considered
	 * @param multiReadsCountThreshold
	 *            - if dups is equal to "F" and it's count <=
	 *            multiReadsCountThreshold will be considered
	 * @return
	 */
	public static Map<String, int[]> getChrToXsetStartsMap(
			Map<String, List<GenomicLocation>> chrToLengthMap,
			String readsFileDirName, String selectedReadsFileName,int xsetLength,
			char dups, int multiReadsCountThreshold) {
		if (chrToLengthMap == null)
			throw new IllegalArgumentException("chrToLengthMap="
					+ chrToLengthMap);
		if (readsFileDirName == null)
			throw new IllegalArgumentException("readsFileDirName="
					+ readsFileDirName);
		// xsetLength must be at least 2 and dups one of N, Y or F; every argument is checked
		// before the directory is touched.
		if (xsetLength <= 1) {
			throw new IllegalArgumentException("xsetLength="
					+ xsetLength);
		}
		if ("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		if (multiReadsCountThreshold < 0) {
			throw new IllegalArgumentException("multiReadsCountThreshold="
					+ multiReadsCountThreshold);
		}

		File readsFileDir = new File(readsFileDirName);
		if (!readsFileDir.canRead()) {
			throw new IllegalArgumentException("The directory - "
					+ readsFileDirName + " - does not exist");
		}

		// listFiles gives no guaranteed order, so when two files map to the same chromosome the
		// last one read replaces the other's starts.
		File[] readsFiles = readsFileDir.listFiles();

		System.out.println("Reading reads from " + readsFileDirName);

		Map<String, int[]> chrToXSETStarts = new HashMap<String, int[]>();
		File readsFile = null;
		String readsFileName = null;
		int xStart;
		int xEnd;

		List<Integer> reads;
		int[] readsArray;
		int index;
		String chr = null;

		String line = null;
		String[] temp;
		int multi;
		BufferedReader br;

		for (int f = 0; f < readsFiles.length; f++) {
			readsFile = readsFiles[f];
			readsFileName = readsFile.getName();
			// A null or empty selectedReadsFileName accepts every file; otherwise only that exact
			// name passes. Names must also contain ".reads".
			if (!(selectedReadsFileName == null || selectedReadsFileName.equals("") || readsFileName.equals(selectedReadsFileName))) continue;
			if (!readsFileName.contains(".reads")) continue;
			reads = new ArrayList<Integer>();
			// The chromosome is the second-to-last token after splitting on dots and underscores:
			// "sample_2.reads" gives "2". Files whose chromosome is not a key of chrToLengthMap
			// are skipped.
			String xtemp[] = readsFileName.split("\\.|_");
			chr = xtemp[xtemp.length - 2];

			List<GenomicLocation> list=chrToLengthMap.get(chr);
			if(list==null) continue;
			int chrLength = list.get(0).getEnd();
			try {
				br = new BufferedReader(new FileReader(readsFile));
				// Each line is position, strand and multiplicity, tab separated. A "+" read starts
				// at the position; any other strand is treated as ending there, so "-" at 500 with
				// xsetLength 200 starts at 301.
				while ((line = br.readLine()) != null) {
					temp = line.split("\t");
					xStart = 0;
					xEnd = 0;
					if (temp[1].equals("+")) {
						xStart = Integer.parseInt(temp[0]);
						xEnd = xStart + xsetLength - 1;
					} else {
						xEnd = Integer.parseInt(temp[0]);
						xStart = xEnd - xsetLength + 1;
					}

					// check read-length
					xStart = Math.max(1, xStart);
					xEnd = Math.max(chrLength, xEnd);
					// The multiplicity is parsed for every line, so even with dups N the third
					// column must be an integer.
					multi = (Integer.parseInt(temp[2]));
					// If 'N' only one start site is added, otherwise the
					// multiread positions are added in the else block
					if (dups == 'N') {
						reads.add(xStart);
						continue;
					}
					// if mulitireads are planned to be taken into account then
					// will be added as many times as they appear
					// if 'F' then checks the read-count is <=
					// multiReadsCountThreshold
					else if (dups == 'Y'
							|| (dups == 'F' && multi <= multiReadsCountThreshold)) {
						// With F, reads above the threshold are dropped entirely, not capped at
						// the threshold.
						for (int i = 0; i < multi; i++)
							reads.add(xStart);
					}
				}
				br.close();
			} catch (Exception e) {
				// On any error the offending line is printed and the rest of that file is skipped;
				// starts read before it are kept.
				System.out.println(line);
				e.printStackTrace();
			}

			readsArray = new int[reads.size()];
			index = 0;
			for (Iterator rit = reads.iterator(); rit.hasNext();)
				readsArray[index++] = (Integer) rit.next();

			// Starts are sorted ascending, so copies added for one multiread sit next to each
			// other.
			Arrays.sort(readsArray);

			chrToXSETStarts.put(chr, readsArray);
		}
		return chrToXSETStarts;
	}

	/**
	 * Runs getChrToXsetStartsMap with the same arguments and turns each start into an int[2] of
	 * XSETlength positions clamped to [1, chromosome length]. chrToLengthMap is raw, but its
	 * values must be lists of GenomicLocation whose first end is the length. With chromosome
	 * length 1000 and XSETlength 200, start 900 gives {900, 1000}.
	 */
	public static Map<String, Object[]> getChrToXSETLocationsMap(
			Map chrToLengthMap, String readsFileDirName,
			String selectedReadsFileName, int XSETlength, char dups,
			int multiReadsCountThreshold) {
		Map<String, int[]> chrToXSETStarts = getChrToXsetStartsMap(
				chrToLengthMap, readsFileDirName, selectedReadsFileName, XSETlength, dups,
				multiReadsCountThreshold);
		Map<String, Object[]> chrToXSETLocations = new HashMap<String, Object[]>();

		String chr = null;
		int[] XSETstarts = null;
		int length = 0;
		Object[] XSETlocations = null;
		int[] XSETlocation = null;
		int chrLength;
		for (Iterator it = chrToXSETStarts.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();
			chrLength = ((List<GenomicLocation>) chrToLengthMap.get(chr)).get(0).getEnd();
			XSETstarts = chrToXSETStarts.get(chr);

			length = XSETstarts.length;
			XSETlocations = new Object[length];
			// The array is stored in the result before it is filled; the map holds that same array
			// object.
			chrToXSETLocations.put(chr, XSETlocations);

			for (int i = 0; i < length; i++) {
				XSETlocation = new int[2];
				XSETlocation[0] = Math.max(1, XSETstarts[i]);
				XSETlocation[1] = Math.min(chrLength, XSETstarts[i] + XSETlength
						- 1);
				XSETlocations[i] = XSETlocation;
			}
		}
		return chrToXSETLocations;
	}
	
	/**
	 * 
	 * @param readsFileDirName
	 * @param dups
	 * @param multiReadsCountThreshold
	 * @return {chrToReadsp,chrToReadsm}
	 */
	public static Object[] getChrToReadsMap(String readsFileDirName, char dups,
			int multiReadsCountThreshold) {
		if ("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		if (multiReadsCountThreshold < 0) {
			throw new IllegalArgumentException("multiReadsCountThreshold="
					+ multiReadsCountThreshold);
		}

		if (readsFileDirName == null) {
			throw new IllegalArgumentException("readsFileDirName="
					+ readsFileDirName);
		}

		File readsFileDir = new File(readsFileDirName);
		if (!readsFileDir.canRead()) {
			throw new IllegalArgumentException("The directory - "
					+ readsFileDirName + " - does not exist");
		}

		// Every file in the directory is read, with no name filter; the chromosome is the
		// second-to-last dot-separated token, so "1.reads" gives "1".
		File[] readsFiles = readsFileDir.listFiles();

		System.out
				.println("Reading reads from folder: " + readsFileDirName);

		Map<String, int[]> chrToReadsp = new HashMap<String, int[]>();
		Map<String, int[]> chrToReadsm = new HashMap<String, int[]>();
		File readsFile = null;
		String readsFileName = null;
		int readCoord;
		int readMmultiplicity;

		List<Integer> readsp;
		List<Integer> readsm;

		String chr = null;

		String line = null;
		String[] temp;
		BufferedReader br;
		for (int f = 0; f < readsFiles.length; f++) {
			readsFile = readsFiles[f];

			readsFileName = readsFile.getName();
			readsp = new ArrayList<Integer>();
			readsm = new ArrayList<Integer>();
			String xtemp[] = readsFileName.split("\\.");
			chr = xtemp[xtemp.length - 2];
			try {
				br = new BufferedReader(new FileReader(readsFile));
				// Lines are coordinate, strand and multiplicity; "+" and "-" reads go to separate
				// lists through addRead, which applies the same N, Y and F rule as
				// getChrToXsetStartsMap.
				while ((line = br.readLine()) != null) {
					temp = line.split("\t");
					readCoord = Integer.parseInt(temp[0]);
					readMmultiplicity = (Integer.parseInt(temp[2]));

					if (temp[1].equals("+"))
						addRead(dups, multiReadsCountThreshold, readsp,
								readCoord, readMmultiplicity);
					else if (temp[1].equals("-"))
						addRead(dups, multiReadsCountThreshold, readsm,
								readCoord, readMmultiplicity);
					else {
						// An unknown strand throws inside the try, so reading of that file stops
						// after a stack trace; reads gathered before it are still stored.
						throw new IllegalArgumentException("Unknown strand: "
								+ temp[1]);
					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each file adds an entry to both maps even if one strand got no reads, and a later
			// file with the same chromosome replaces it.
			addReads(chrToReadsp, readsp, chr);
			addReads(chrToReadsm, readsm, chr);
		}
		// Element 0 holds the forward-strand map and element 1 the reverse-strand map; callers
		// have to cast each back to Map<String, int[]>.
		Object[] chrToReads = new Object[2];
		chrToReads[0] = chrToReadsp;
		chrToReads[1] = chrToReadsm;
		return chrToReads;
	}

	/**
	 * 
	 * @param chr
	 * @param chrLength
	 * @param readsFileName
	 *            - reads file of the chromosome
	 * @param dups
	 * @param multiReadsCountThreshold
	 * @param coverageDistr
	 * @return
	 */
	public static float[] generateProfileForChr(String chr, int chrLength, String readsFileName, char dups, int multiReadsCountThreshold,
			float[] coverageDistr) {
		if ("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		if (multiReadsCountThreshold < 0) {
			throw new IllegalArgumentException("multiReadsCountThreshold="
					+ multiReadsCountThreshold);
		}
		if (readsFileName == null) {
			throw new IllegalArgumentException("readsFileDirName="
					+ readsFileName);
		}
		File readsFile = new File(readsFileName);
		if (!readsFile.canRead()) {
			throw new IllegalArgumentException("The directory - "
					+ readsFileName + " - does not exist");
		}

		int readStart;
		int readEnd;
		int readMmultiplicity;
		int coverageDistrLength = coverageDistr.length;
		float[] profile;
		String line = null;
		String[] temp;
		BufferedReader br;
		int p, i;
		// The profile has chrLength entries, starts at 0, and each read adds distribution values
		// on top.
		profile = new float[chrLength];
		try {
			br = new BufferedReader(new FileReader(readsFileName));
			while ((line = br.readLine()) != null) {
				temp = line.split("\t");
				readMmultiplicity = (Integer.parseInt(temp[2]));

				// The profile is indexed directly by the file coordinate. "+" reads spread
				// coverageDistr forward from the start and "-" reads spread it backward from the
				// end. The part of a read outside [0, chrLength) is left out.
				if (temp[1].equals("+")) {
					readStart = Integer.parseInt(temp[0]);
					if (dups == 'N') {
						// For a "+" read at 95 on a chromosome of length 100 with a distribution
						// of 10 values, p runs 0 to 4 and fills positions 95 to 99.
						for (p = 0; p < Math.min(coverageDistrLength, chrLength - readStart); p++) {
							profile[readStart + p] += coverageDistr[p];
						}
					} else if (dups == 'Y'
							|| (dups == 'F'
									&& readMmultiplicity <= multiReadsCountThreshold)) {
						// With Y, or with F when the multiplicity is within the threshold, the
						// same spread is added multiplicity times; F reads above the threshold add
						// nothing.
						for (i = 0; i < readMmultiplicity; i++)
							for (p = 0; p < Math.min(coverageDistrLength, chrLength - readStart); p++) {
								profile[readStart + p] += coverageDistr[p];
							}
					}
				} else if (temp[1].equals("-")) {
						readEnd = Integer.parseInt(temp[0]);
					if (dups == 'N') {
						// For a "-" read at 5 with 10 values, p runs 0 to 5 and fills positions 5
						// down to 0; the lower bound on p skips offsets that would land at or past
						// chrLength when readEnd lies beyond the end.
						for (p = Math.max(0, readEnd - chrLength + 1); p < Math.min(coverageDistrLength, readEnd + 1); p++) {
							profile[readEnd - p] += coverageDistr[p];
						}
					} else if (dups == 'Y'
							|| (dups == 'F'
									&& readMmultiplicity <= multiReadsCountThreshold)) {
						for (i = 0; i < readMmultiplicity; i++)
							for (p = Math.max(0, readEnd - chrLength + 1); p < Math.min(coverageDistrLength, readEnd + 1); p++) {
								profile[readEnd  - p] += coverageDistr[p];
							}
					}
				}
					else {
						// Unknown strands throw inside the try; the stack trace is printed and the
						// profile built so far is returned.
						throw new IllegalArgumentException("Unknown strand: "
								+ temp[1]);
					}
					
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * Copies the list into an int array, sorts it ascending and stores it under chr, replacing any
	 * earlier array for that chromosome.
	 */
	private static void addReads(Map<String, int[]> chrToReads, List<Integer> reads, String chr) {
		int[] readsArray = new int[reads.size()];
		int index = 0;
		for (Iterator rit = reads.iterator(); rit.hasNext();)
			readsArray[index++] = (Integer) rit.next();

		Arrays.sort(readsArray);
		chrToReads.put(chr, readsArray);
	}

	/**
	 * Under dups N appends the coordinate once whatever its multiplicity; under Y, or under F when
	 * the multiplicity is at most the threshold, appends it multiplicity times; otherwise appends
	 * nothing. Despite its name, readsp receives the list of either strand.
	 */
	private static void addRead(char dups, int multiReadsCountThreshold,
			List<Integer> readsp, int readCoord, int readMmultiplicity) {
		if (dups == 'N') {
			readsp.add(readCoord);
		}
		else if (dups == 'Y'
				|| (dups == 'F' && readMmultiplicity <= multiReadsCountThreshold)) {
			for (int i = 0; i < readMmultiplicity; i++)
				readsp.add(readCoord);
		}
	}
	
	/**
	 * Reads directory read files into sorted XSET arrays per chromosome. Unlike
	 * getChrToXsetStartsMap, lines carry five integer fields (position, strand, length, mismatch,
	 * count), the strand is numeric with 1 meaning forward, and the chromosome length is parsed
	 * from the string form of the chrToLengthMap value rather than read from a location list.
	 */
	public static Map<String, XSET[]> getChrToXSETsMap(Map chrToLengthMap,
			String readsFileDirName,
			String selectedReadsFileName, 
			int xsetLength, 
			char dups,
			int multiReadsCountThreshold) {
		if (chrToLengthMap == null)
			throw new IllegalArgumentException("chrToLengthMap="
					+ chrToLengthMap);
		if (readsFileDirName == null)
			throw new IllegalArgumentException("readsFileDirName="
					+ readsFileDirName);
		if (xsetLength <= 1) {
			throw new IllegalArgumentException("xsetLength="
					+ xsetLength);
		}
		if ("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		if (multiReadsCountThreshold < 0) {
			throw new IllegalArgumentException("multiReadsCountThreshold="
					+ multiReadsCountThreshold);
		}

		File readsFileDir = new File(readsFileDirName);
		if (!readsFileDir.canRead()) {
			throw new IllegalArgumentException("The directory - "
					+ readsFileDirName + " - does not exist");
		}

		File[] readsFiles = readsFileDir.listFiles();

		System.out
				.println("Reading reads from folder: " + readsFileDirName);

		Map<String, XSET[]> chrToXsets = new HashMap<String, XSET[]>();
		File readsFile = null;
		String readsFileName = null;
		int start;
		int end;
		int strand;
		int length;
		int mismatch;
		int count;
		XSET xset;

		List<XSET> xsets;
		XSET[] xsetsArray;
		int index;
		String chr = null;

		String line = null;
		String[] temp;
		BufferedReader br;
		for (int f = 0; f < readsFiles.length; f++) {
			readsFile = readsFiles[f];
			readsFileName = readsFile.getName();
			if (!(selectedReadsFileName == null || selectedReadsFileName.equals("") || readsFileName.equals(selectedReadsFileName))) continue;
			if (!readsFileName.contains(".reads")) continue;
			xsets = new ArrayList<XSET>();
			// The chromosome is the second-to-last dot-separated token; a chromosome missing from
			// chrToLengthMap makes toString throw NullPointerException outside the try, which ends
			// the whole call.
			String xtemp[] = readsFileName.split("\\.");
			chr = xtemp[xtemp.length - 2];
			long chrLength = Integer.parseInt(chrToLengthMap.get(chr).toString());
			try {
				br = new BufferedReader(new FileReader(readsFile));
				while ((line = br.readLine()) != null) {
					temp = line.split("\t");

					start = 0;
					end = 0;

					strand = Integer.parseInt(temp[1]);
					if (strand == 1) {
						start = Integer.parseInt(temp[0]);
						end = start + xsetLength - 1;
					} else {
						end = Integer.parseInt(temp[0]);
						start = end - xsetLength + 1;
					}
					// Start is clamped into [1, chrLength - xsetLength - 1] and end into
					// [xsetLength, chrLength]. With chrLength 1000 and xsetLength 200, a forward
					// read at 900 gives start 799 and end 1000.
					start=(int)Math.min(Math.max(1, start),chrLength-xsetLength-1);
					end=(int) Math.max(Math.min(chrLength, end),xsetLength);
					
					length = Integer.parseInt(temp[2]);
					mismatch = Integer.parseInt(temp[3]);
					count = Integer.parseInt(temp[4]);
					xset = new XSET(start, end, strand, length,
							mismatch, count);

					if (dups == 'N') {
						xsets.add(xset);
					}
					// if mulitireads are planned to be taken into account then
					// will be added as many times as they appear
					// if 'F' then checks the read-count is <=
					// multiReadsCountThreshold
					else if (dups == 'Y'
							|| (dups == 'F' && count <= multiReadsCountThreshold)) {
						// Under Y and F the same XSET object is added count times, so the array
						// holds shared references rather than copies.
						for (int i = 0; i < count; i++)
							xsets.add(xset);
					}
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			xsetsArray = new XSET[xsets.size()];
			index = 0;
			for (Iterator rit = xsets.iterator(); rit.hasNext();) {
				xsetsArray[index++] = (XSET) rit.next();
			}
			// Sorting relies on the natural ordering of XSET.
			Arrays.sort(xsetsArray);
			chrToXsets.put(chr, xsetsArray);
		}
		return chrToXsets;
	}

	/**
	 * Import regions from a bed file, the first three tab separated columns
	 * have to be {<b>chr,start,end</b>}.
	 * 
	 * @param mapFileName
	 *            - name of the bed file
	 * @return - Map(chr,list[]) of genomic locations in file order
	 */
	public static Map<String, List<GenomicLocation>> readBedFile(String mapFileName) {
		File listFile = new File(mapFileName);
		if (!listFile.canRead()) {
			throw new IllegalArgumentException(
					"Util.readBedFile >> can't read the file : " + mapFileName);
		}

		System.out.println("Util: reading bed file...");
		Map<String, List<GenomicLocation>> chrToGenomicLocationsMap = new HashMap<String, List<GenomicLocation>>();
		String[] temp;
		int i = 0;
		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFileName));
			String line = null;
			GenomicLocation loc;
			List<GenomicLocation> locations;
			while ((line = br.readLine()) != null) {
				// Lines are trimmed and split on tabs; fewer than three fields throws
				// IllegalArgumentException, and a non-numeric start or end throws
				// NumberFormatException, neither caught here, so either ends the load.
				temp = line.trim().split("\t");
				if (temp.length < 3) {
					throw new IllegalArgumentException(mapFileName
							+ " isn't a bed file");
				}
				// i is a running 1-based id over all lines of the file, shared across chromosomes,
				// and the final count printed is the same number.
				i++;
				temp[0] = temp[0].replace("chr", "");
				loc = new GenomicLocation(temp[0], i, Integer.parseInt(temp[1]),
						Integer.parseInt(temp[2]), new String[0]);
				locations = chrToGenomicLocationsMap.get(temp[0]);
				if (locations == null) {
					locations = new ArrayList<GenomicLocation>();
					chrToGenomicLocationsMap.put(temp[0], locations);
				}
				locations.add(loc);

			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Util: ...done, map size " + (i));
		return chrToGenomicLocationsMap;

	}

	/**
	 * 
	 * @param peaks_file
	 *            - name of the file contains the peaks
	 * @return map<chromosome, list of genomic locations>
	 */
	public static Map<String, List<GenomicLocation>> load_peak_from_file(
			String peaks_file) {

		// Reads tab-separated peak lines laid out as id, chr, start, end, then optionally max,
		// height and nreads, grouping Peak objects by chromosome with "chr" removed. Lines with
		// fewer than four fields are skipped silently. An IOException returns null instead of a
		// partial map, while a non-numeric field throws NumberFormatException out of the method;
		// the reader is closed in either case.
		System.out.println("load " + peaks_file);
		int count_peak = 0;

		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(peaks_file));
			String line = new String();
			while ((line = br.readLine()) != null) {
				String[] sp_line = line.split("\t");
				if (sp_line.length >= 4) {

					String chr = sp_line[1];
					chr = chr.replace("chr", "");
					int id = Integer.parseInt(sp_line[0]);
					int start = Integer.parseInt(sp_line[2]);
					int end = Integer.parseInt(sp_line[3]);
					HashMap<String, String> misc = new HashMap<String, String>();
					int stopped_at = 4;
					int max = -1;
					float height = -1;
					int nread = 1;
					// max, height and nreads are parsed only when the line has more than six
					// fields; otherwise max and height stay -1, nread stays 1, and everything from
					// the fifth column on is kept as extras.
					if (sp_line.length > 6) {
						max = Integer.parseInt(sp_line[4]);
						height = Float.parseFloat(sp_line[5]);
						nread = Integer.parseInt(sp_line[6]);
						stopped_at = 6;
					}
					// Extras are keyed misc_0, misc_1 and so on from stopped_at; with eight fields
					// stopped_at is 6, so the nreads field itself becomes misc_0 and the eighth
					// field misc_1.
					for (int i = stopped_at; i < sp_line.length; i++) {
						misc
								.put("misc_" + (i - stopped_at), sp_line[i]);
					}
					GenomicLocation loc = new Peak(chr, id, start, end, max, height, nread, misc);

					List<GenomicLocation> locations = peaks.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						peaks.put(chr, locations);
					}
					locations.add(loc);
					count_peak++;
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		System.out.println(count_peak + " regions loaded from file");
		return peaks;
	}

	/**
	 * Reads a BED-style file of chromosome, start and end plus optional extras into plain
	 * GenomicLocation objects grouped by chromosome with "chr" removed. An IOException returns
	 * null, and the reader is closed in finally.
	 */
	public static Map<String, List<GenomicLocation>> load_bed_from_file(
			String peaks_file) {
		System.out.println("load " + peaks_file);
		int count_peak = 0;

		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		BufferedReader br = null;
		int id = 0;
		try {
			br = new BufferedReader(new FileReader(peaks_file));
			String line = new String();
			while ((line = br.readLine()) != null) {
				// id grows for every line, including lines skipped for having fewer than three
				// fields, so each location's id is its 1-based line number.
				id++;
				String[] sp_line = line.split("\t");
				if (sp_line.length >= 3) {
					String chr = sp_line[0];
					chr = chr.replace("chr", "");
					int start = Integer.parseInt(sp_line[1]);
					int end = Integer.parseInt(sp_line[2]);
					HashMap<String, String> misc = new HashMap<String, String>();
					int stopped_at = 3;
					// Fields after the third are stored as misc_0, misc_1 and so on.
					for (int i = stopped_at; i < sp_line.length; i++) {
						misc
								.put("misc_" + (i - stopped_at), sp_line[i]);
					}
					GenomicLocation loc = new GenomicLocation(chr, id, start, end, misc);
					List<GenomicLocation> locations = peaks.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						peaks.put(chr, locations);
					}
					locations.add(loc);
					count_peak++;
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		System.out.println(count_peak + " regions loaded from file");
		return peaks;
	}

	public static Map<String, GenomicLocation[]> readChrStartEndFile(
			String chrStartEndFileName) {

		// A null file name is refused; a name ending in .gz is read through GZIPInputStream,
		// anything else as plain text.
		if (chrStartEndFileName == null)
			throw new IllegalArgumentException("Input file name is null");
		System.out.println("load " + chrStartEndFileName);
		int count_peak = 0;

		Map<String, List<GenomicLocation>> chrStartEnd = new HashMap<String, List<GenomicLocation>>();
		Map<Integer,Integer> location = null;
		BufferedReader br = null;
		String chr = null;
		String[] misc = null;
		GenomicLocation loc=null;
		List<GenomicLocation> locs=null;
		try {
			if (chrStartEndFileName.endsWith(".gz")) {
				br = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(new FileInputStream(
								chrStartEndFileName))));
			} else
				br = new BufferedReader(new FileReader(chrStartEndFileName));

			String line = "";
			String[] temp=null;
			int id = 1;
			int start, end, i;
			while ((line = br.readLine()) != null) {
				// check if the line is a comment
				if (line.startsWith("#"))
					continue;
				// Lines starting with # and lines with fewer than three tab fields are skipped
				// without using an id, so ids run 1, 2, 3 over accepted lines only.
				temp=line.split("\t");
				// check if the line contains allowed number of (min-3, max-data
				// present) columns
				if (temp.length < 3)
					continue;
				chr = temp[0].replaceAll("chr", "");
				start = Integer.parseInt(temp[1]);
				end = Integer.parseInt(temp[2]);
				// misc is null rather than empty when there are exactly three fields; fields from
				// the fourth on are copied in order.
				misc = null;
				if (temp.length > 3) {
					// Miscellaneous columns
					misc = new String[temp.length - 3];
					for (i = 3; i < temp.length; i++) {
						misc[i - 3] = temp[i];
					}
				}
				loc= new GenomicLocation(chr, id++, start, end, misc);
				locs = chrStartEnd.get(chr);
				if (locs == null) {
					locs = new ArrayList<GenomicLocation>();
					chrStartEnd.put(chr, locs);
				}
				locs.add(loc);
			}
		} catch (IOException exception) {
			System.out.println("Error when parsing "+chrStartEndFileName+" ...");
			exception.printStackTrace();
			// An IOException returns null rather than a partial map.
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}

		Map<String,GenomicLocation[]> chrStartEndOut = new HashMap<String, GenomicLocation[]>();
		GenomicLocation[] locsa=null;
		int index=0;
		ArrayList<int[]> temp = new ArrayList<int[]>();
		// Each chromosome's list becomes an array sorted by the natural order of GenomicLocation;
		// count_peak is summed here, after parsing.
		for (Iterator itc = chrStartEnd.keySet().iterator(); itc.hasNext();) {
			chr = itc.next().toString();
			locs = chrStartEnd.get(chr);
			locsa = new GenomicLocation[locs.size()];
			index = 0;
			for (Iterator itl = locs.iterator(); itl.hasNext();) {
				locsa[index++] =(GenomicLocation) itl.next();
			}
			Arrays.sort(locsa);
			count_peak += locsa.length;
			chrStartEndOut.put(chr, locsa);
		}
		System.out.println(count_peak + " regions loaded from file");
		return chrStartEndOut;
	}

	/**
	 * Windows flanks will be considered a peak.
	 * 
	 * @param peaks_file
	 *            - name of the file with peak definition
	 * @param flankWidth
	 *            - flanks width which should be taken into account
	 * @param chrToLength
	 *            - chromosome lengths
	 * @return - return Maps{chr,list{GenomicLocation}}, each location is
	 *         extended by flanks which are not more that chromosome length
	 *         limits
	 */
	public static Map<String, List<GenomicLocation>> load_peak_from_file_with_window_flank(
			String peaks_file, int flankWidth, Map<String,String> chrToLength
			) throws IllegalArgumentException {

		System.out.println("load " + peaks_file);
		System.out.println("Peak max flanks: " + flankWidth);
		int count_peak = 0;

		Map<String, List<GenomicLocation>> peaks = new HashMap<String, List<GenomicLocation>>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(peaks_file));
			String line = new String();
			String chr = new String();
			String[] sp_line;
			int start = -1;
			int end = -1;
			int i;
			int max;
			float height;
			int nread;
			HashMap<String, String> misc;
			GenomicLocation loc;
			List<GenomicLocation> locations;
			while ((line = br.readLine()) != null) {
				sp_line = line.split("\t");
				// Lines with fewer than four fields are skipped; lines with four or five throw
				// IllegalArgumentException, which ends the whole load because only IOException is
				// caught.
				if (sp_line.length >= 4) {
					chr = sp_line[1];
					chr = chr.replace("chr", "");
					int id = Integer.parseInt(sp_line[0]);
					start = Integer.parseInt(sp_line[2]);
					end = Integer.parseInt(sp_line[3]);
					misc = new HashMap<String, String>();
					int stopped_at = 4;
					max = -1;
					height = -1;
					nread = 1;
					if (sp_line.length >= 6) {
						max = Integer.parseInt(sp_line[4]);
						// A max strictly inside (start, end) is an absolute position: start 1000,
						// end 2000, max 1500 and flank 100 give [1400, 1600]. Any other max is an
						// offset from start: max 300 gives [1200, 1400]. Start is not clamped at 0
						// here.
						if (max > start && max < end) {
							start = max - flankWidth;
							end = max + flankWidth;
						} else {
							end = start + max + flankWidth;
							start = start + max - flankWidth;
						}
						height = Float.parseFloat(sp_line[5]);
						stopped_at = 6;
						// Extras are the fields after height, keyed misc_0 onward; nread stays 1
						// for every peak.
						for (i = stopped_at; i < sp_line.length; i++) {
							misc.put("misc_"
									+ (i - stopped_at), sp_line[i]);
						}
					} else {
						throw new IllegalArgumentException(
								"The file contains less than 6 column!! Max is requiered in column 5 for windows flank");
					}
					try{
					// End is clamped to the chromosome length; a chromosome missing from
					// chrToLength makes parseInt fail on null, which skips the line with a
					// warning.
					if (end > Integer.parseInt(chrToLength.get(chr))){
						end = Integer.parseInt(chrToLength.get(chr));
					}
					}catch (Exception ex) {
						System.err.println("Warning unrecognised chromosome "+chr+" region ignored");
						continue;
					}
					loc = new Peak(chr, id, start, end, max, height,
							nread, misc);

					locations = peaks.get(chr);
					if (locations == null) {
						locations = new ArrayList<GenomicLocation>();
						peaks.put(chr, locations);
					}
					locations.add(loc);
					count_peak++;
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			return null;
		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		System.out.println(count_peak
				+ " loaded from file with window flank");
		return peaks;
	}

	/**
	 * Parses a text track of per-position mappability values into a float array covering the range
	 * named on its first line, filling it from constant segments and from runs of one value per
	 * line.
	 */
	public static float[] calculateMappabilityProfileMK(
			File mappabilityWigFile, int binSize) {

		if (mappabilityWigFile == null || !mappabilityWigFile.canRead())
			throw new IllegalArgumentException(
					"Problem with mappabilityWigFileName: "
							+ mappabilityWigFile.getName());

		int chrStart;
		int chrEnd;
		float[] mappability = null;
		try {
			BufferedReader br = new BufferedReader(
					new FileReader(mappabilityWigFile));

			int i, p, pStart, pEnd;
			i = 0;
			String line = null;
			String[] temp = null;
			float map;

			int pointer = 1;
			int segStart;
			int segEnd;

			float aveMappability;
			int length;
			float[] mappabilityProfile;

			// The first line's third space-separated token must hold a range after a colon, in the
			// form name:start-end; its two numbers set the array size to end - start + 1.
			line = br.readLine();
			temp = line.split(" ")[2].split(":")[1].split("-");
			chrStart = Integer.parseInt(temp[0]);
			chrEnd = Integer.parseInt(temp[1]);

			mappability = new float[chrEnd - chrStart + 1];

			// The second line is read and discarded.
			line = br.readLine();
			boolean inVariableSegment = false;
			while ((line = br.readLine()) != null) {
				// A line starting with chr is a constant segment, space separated as name, start,
				// end and value; 1-based positions start to end - 1 get the value. pointer ends at
				// segEnd, where the next segment is expected to begin, and a mismatch is only
				// printed.
				if (line.startsWith("chr")) {
					inVariableSegment = false;
					temp = line.split(" ");
					segStart = Integer.parseInt(temp[1]);
					segEnd = Integer.parseInt(temp[2]);
					if (pointer != segStart) {
						System.out.println("problem with pointer: "
								+ pointer + "\t" + segStart);
					}
					map = Float.parseFloat(temp[3]);
					for (pointer = segStart; pointer < segEnd; pointer++) {
						mappability[pointer - 1] = map;
					}
					continue;
				}

				// A fixedStep line starts a run of one value per line; its third token gives the
				// start position and pointer moves there.
				if (line.startsWith("fixedStep")) {
					inVariableSegment = true;
					temp = line.split(" ");
					segStart = Integer.parseInt(temp[2].replaceAll(
							"start=", ""));
					if (pointer != segStart) {
						System.out.println("problem with pointer");
					}
					pointer = segStart;
					continue;
				}

				if (inVariableSegment) {
					// Each value line fills position pointer, stored at index pointer - 1, and
					// advances by one.
					mappability[pointer - 1] = Float.parseFloat(line);
					pointer++;
				}
			}

			br.close();

			// binning profile
			length = (int) Math.ceil((chrEnd - chrStart + 1)
					/ (double) binSize) + 1;
			mappabilityProfile = new float[length];
			for (i = 0; i < length; i++) {
				pStart = i * binSize;
				pEnd = Math.min(pStart + binSize, chrEnd);
				aveMappability = 0;
				for (p = pStart; p < pEnd; p++)
					aveMappability += mappability[p];
				mappabilityProfile[i] = aveMappability / binSize;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// The array holds one value per position, index 0 for position 1; positions covered by no
		// segment stay 0.
		return mappability;
	}

	/**
	 * Fits a Poisson rate lambda to the counts of positions with coverage 0 and 1 and returns the
	 * expected number of positions at each coverage from 0 to 29. Newton steps from doNewton2
	 * repeat until two successive estimates differ by at most eps, with no cap on the number of
	 * steps.
	 */
	public static double[] evaluateRandomCoverage2(int xsetLength, double totalNReads,
			double totalGenomeLength, double coeff, double totalCoverage0,
			double totalCoverage1, double eps) {

		double lambda0 = xsetLength * totalNReads / totalGenomeLength / coeff;
		lambda0=1;
		// use Newton's method
		double lambda = doNewton2(totalGenomeLength, totalCoverage0,
				totalCoverage1, lambda0);
		while (Math.abs(lambda - lambda0) > eps) {
			lambda0 = lambda;
			lambda = doNewton2(totalGenomeLength, totalCoverage0,
					totalCoverage1, lambda0);
		}

		// Effective genome length divides the covered positions by the Poisson chance of being
		// covered, 1 - e^-lambda: 900 covered positions with lambda = ln 10 give 900 / 0.9 = 1000.
		double exp = Math.exp(-lambda);
		double effectiveGenomeLength = (totalGenomeLength - totalCoverage0)
				/ (1 - exp);
		// Expected random reads are lambda times the effective length, divided by the extension
		// length.
		double randomNReads = lambda * effectiveGenomeLength / xsetLength + 0;
		System.out.println("Effective genome L: " + effectiveGenomeLength
				+ " N of random reads: " + randomNReads);

		int cov = 30;
		double coverage[] = new double[cov];
		// Entries 0 and 1 keep the observed counts; from 2 on each is the previous one times
		// lambda / c, the Poisson ratio P(c) / P(c - 1). With lambda 2 and 1000 positions at
		// coverage 1, coverage 2 is 1000 and coverage 3 about 667.
		coverage[0] = totalCoverage0;
		coverage[1] = totalCoverage1;
		for (int c = 2; c < cov; c++) {
			coverage[c] = coverage[c - 1] * lambda / c;
		}
		return coverage;
	}

	public static double[] evaluateRandomCoverage4(int xsetLength, double totalNReads,
			double totalGenomeLength, double totalCoverage0,
			double totalCoverage1, double totalCoverage2,
			double totalCoverage3, double fraction, double eps) {

		// d holds the shares of covered positions, all but totalCoverage0, that have coverage 1, 2
		// and 3.
		double[] d = new double[3];
		d[0] = totalCoverage1 / (totalGenomeLength - totalCoverage0);
		d[1] = totalCoverage2 / (totalGenomeLength - totalCoverage0);
		d[2] = totalCoverage3 / (totalGenomeLength - totalCoverage0);

		double[] c = new double[3];
		// c weights the three equations f1, f2 and f3, so that doNewton4 drives a single combined
		// function to zero.
		c[0] = 1 - 2 * d[2] + 3 * d[1];
		c[1] = -2 + d[2] - 3 * d[0];
		c[2] = 1 + 2 * d[0] - d[1];
		// Newton starts from the mean coverage, xsetLength * totalNReads spread over a fraction of
		// the genome, and iterates until successive steps are within eps, with no cap on the
		// number of steps.
		double lambda0 = xsetLength * totalNReads / (totalGenomeLength * fraction);

		// use Newton's method
		double lambda = doNewton4(d, c, lambda0);
		while (Math.abs(lambda - lambda0) > eps) {
			lambda0 = lambda;
			lambda = doNewton4(d, c, lambda0);
		}

		double exp = Math.exp(-lambda);
		// a and b come from the fitted f1 and f2 values; b lowers the covered share used for the
		// effective length below.
		double b = (2 * f1(d[0], lambda, exp)[0] - f2(d[1], lambda,
				exp)[0])
				/ (1 + 2 * d[0] - d[1]);
		double a = (f2(d[1], lambda, exp)[0] * (1 + d[0]) - f1(d[0],
				lambda, exp)[0]
				* (1 + d[1]))
				/ (1 + 2 * d[0] - d[1]);
		System.out.println("a and b: " + a + "\t" + b);
		double effectiveGenomeLength = (totalGenomeLength - totalCoverage0)
				/ (1 - exp - b);
		double randomNReads = lambda * effectiveGenomeLength / xsetLength + 0;
		System.out.println("Effective genome L: " + effectiveGenomeLength
				+ " N of random reads: " + randomNReads);

		int cov = 30;
		double coverage[] = new double[cov];

		// Unlike evaluateRandomCoverage2, every entry is modelled: coverage 0 is
		// effectiveGenomeLength * e^-lambda, and each later entry multiplies the one before by
		// lambda / x.
		coverage[0] = effectiveGenomeLength * exp;
		for (int x = 1; x < cov; x++) {
			coverage[x] = coverage[x - 1] * lambda / x;
		}
		return coverage;
	}

	public static double[] evaluateRandomCoverage0(int xsetLength, double totalNReads,
			double totalGenomeLength, double effectiveFraction, double totalCoverage0,
			double eps) {
		
		// Closed form: if a share f of the genome is covered by Poisson(lambda) and the rest never
		// is, the zero-coverage count is (1 - f)L + fL e^-lambda, and solving for lambda gives
		// this logarithm. With L 1000, f 0.8 and totalCoverage0 400, lambda = ln(800 / 200) = ln
		// 4, about 1.386. totalCoverage0 must exceed (1 - f)L for a finite result.
		double lambda = Math.log(effectiveFraction * totalGenomeLength
				/ (totalCoverage0 - (1 - effectiveFraction) * totalGenomeLength));
		double effectiveGenomeLength = totalGenomeLength * effectiveFraction;

		double randomNReads = lambda * effectiveGenomeLength / xsetLength + 0;
		System.out.println("Effective genome L: " + effectiveGenomeLength
				+ " N of random reads: " + randomNReads);

		int cov = 30;
		double coverage[] = new double[cov];
		// Entry 0 keeps the observed count, and each later entry follows the Poisson ratio lambda
		// / c.
		coverage[0] = totalCoverage0;
		for (int c = 1; c < cov; c++) {
			coverage[c] = coverage[c - 1] * lambda / c;
		}
		return coverage;
	}
	

	/**
	 * One Newton step for lambda, starting from lambda0.
	 */
	private static double doNewton2(double totalGenomeLength, double totalCoverage0,
			double totalCoverage1, double lambda0) {
		// f is zero when totalCoverage1 / (L - totalCoverage0) equals lambda e^-lambda / (1 -
		// e^-lambda), the share of covered positions with coverage exactly 1 under a
		// zero-truncated Poisson; fprime is its exact derivative. A zero fprime makes the step
		// infinite or NaN.
		double exp = Math.exp(-lambda0);

		double f = totalCoverage1 * (1 - exp) - lambda0 * exp
				* (totalGenomeLength - totalCoverage0);
		double fprime = exp
				* (lambda0 * (totalGenomeLength - totalCoverage0) - (totalGenomeLength
						- totalCoverage0 - totalCoverage1));

		System.out.println(lambda0 + "\t" + f + "\t" + fprime);
		return lambda0 - f / fprime;
	}

	/**
	 * One Newton step on c0 f1 + c1 f2 + c2 f3 at lambda, using the derivative each helper returns
	 * as its second element.
	 */
	private static double doNewton4(double[] d, double[] c, double lambda) {
		double exp = Math.exp(-lambda);

		double[] f1 = f1(d[0], lambda, exp);
		double[] f2 = f2(d[1], lambda, exp);
		double[] f3 = f3(d[2], lambda, exp);

		double f = c[0] * f1[0] + c[1] * f2[0] + c[2] * f3[0];
		double fprime = c[0] * f1[1] + c[1] * f2[1] + c[2] * f3[1];

		System.out.println(lambda + "\t" + f + "\t" + fprime);

		return lambda - f / fprime;
	}

	/**
	 * Returns {f, f'} for d1(1 - e^-lambda) - lambda e^-lambda, zero when d1 equals the
	 * zero-truncated Poisson share with coverage 1. exp must be e^-lambda; it is passed in so it
	 * is computed once per step.
	 */
	private static double[] f1(double d1, double lambda, double exp) {
		double f1 = d1 * (1 - exp) - exp * lambda;
		double f1prime = exp * (d1 - 1 + lambda);
		return new double[] { f1, f1prime };
	}

	/**
	 * Same for coverage 2, with lambda^2 / 2 in place of lambda; the derivative is e^-lambda (d2 -
	 * lambda + lambda^2 / 2).
	 */
	private static double[] f2(double d2, double lambda, double exp) {
		double lambda2 = lambda * lambda / 2;
		double f2 = d2 * (1 - exp) - exp * lambda2;
		double f2prime = exp * (d2 - lambda + lambda2);
		return new double[] { f2, f2prime };
	}

	/**
	 * Same for coverage 3, using lambda^3 / 6 built from lambda2 so the factorials stay implicit.
	 */
	private static double[] f3(double d3, double lambda, double exp) {
		double lambda2 = lambda * lambda / 2;
		double lambda3 = lambda * lambda2 / 3;
		double f3 = d3 * (1 - exp) - exp * lambda3;
		double f3prime = exp * (d3 - lambda2 + lambda3);
		return new double[] { f3, f3prime };
	}

	/**
	 * Place each peak at a random position inside the limit region it
	 * overlaps, trying to avoid overlaps with already placed peaks.
	 * 
	 * @param peaks
	 * @param limitsRandom
	 * @param r
	 * @return
	 */
	public static Map<String, List<GenomicLocation>> randomizePeaks(
			Map<String, List<GenomicLocation>> peaks,
			Map<String, List<GenomicLocation>> limitsRandom, Random r) {
		int countNonRandom = 0;
		int countOv = 0;

		String chr = null;
		int countRandom = 0;
		// The Random is passed in, so a seeded generator reproduces the same placement.
		Map<String, List<GenomicLocation>> randomizedPeaks = new HashMap<String, List<GenomicLocation>>();
		for (Iterator<String> it = peaks.keySet().iterator(); it
				.hasNext();) {
			chr = it.next().toString();
			List<GenomicLocation> locations = peaks.get(chr);
			// Limits are looked up under the bare name first, then with a chr prefix; a chromosome
			// with neither is skipped and all its peaks count as not randomized.
			List<GenomicLocation> limits = limitsRandom.get(chr);
			if(limits == null)
				limits=limitsRandom.get("chr".concat(chr));
			List<GenomicLocation> randomizedLocations = new ArrayList<GenomicLocation>();

			if (limits == null) {
				System.err.println("no random limit for chr " + chr);
				 countNonRandom += locations.size();
				continue;
			}
			for (Iterator<GenomicLocation> lit = locations.iterator(); lit
					.hasNext();) {

				GenomicLocation loc = lit.next();
				int[] rLoc = new int[3];
				rLoc[0] = loc.getId();
				GenomicLocation limit = null;

				// The first limit in list order that overlaps the peak, bounds inclusive, is used;
				// later overlapping limits are ignored.
				for (Iterator<GenomicLocation> iterLim = limits.iterator(); iterLim
						.hasNext();) {
					GenomicLocation l = iterLim.next();
					if (l.getStart() <= loc.getEnd()
							&& l.getEnd() >= loc.getStart()) {
						limit = l;
						break;
					}

				}
				// no limit overlaps the peak
				if (limit == null) {
					countNonRandom++;
					continue;
				}
				// The new start is drawn uniformly from limit start to limit end, both inclusive.
				int lengthLimit = limit.getEnd() - limit.getStart() + 1;
				int tryout = 0;
				boolean ok;
				do {
					// A start that would push the end past the limit is redrawn, and these redraws
					// count toward the 100-try limit, after which the placement is kept.
					ok = true;
					rLoc[1] = r.nextInt(lengthLimit);
					rLoc[1] += limit.getStart();
					// The new end is the start plus the original inclusive length, so [100, 199]
					// placed at 5000 becomes [5000, 5100].
					rLoc[2] = rLoc[1] + loc.getEnd() - loc.getStart() + 1;
					if (rLoc[2] > limit.getEnd() && tryout <= 100) {
						ok = false;
						tryout++;
						continue;
					}

					for (Iterator<GenomicLocation> rlit = randomizedLocations
							.iterator(); rlit.hasNext();) {										
						// allow some overlapping
						GenomicLocation temp = rlit.next();
						// s1 and s2 are both positive exactly when the two intervals overlap with
						// inclusive bounds, touching ends included; only peaks already placed on
						// this chromosome are checked.
						int s1 = temp.getEnd() - rLoc[1] >= 0 ? 1 : -1;
						int s2 = rLoc[2] - temp.getStart() >= 0 ? 1 : -1;
						if (s1 * s2 > 0 && tryout <= 100) {
							ok = false;
							tryout++;
							break;
						}
						// microsatellites problem: after too many tries accept the placement
						if (tryout > 100 && s1 * s2 > 0) {
							// countOv grows at most once per peak, at the first overlapping
							// neighbour found after the try limit.
							countOv++;
							break;
						}
					}
				} while (!ok);
				// Ids are kept from the input peaks; the output holds plain GenomicLocation
				// objects in input order, unsorted.
				countRandom++;
				randomizedLocations
						.add(new GenomicLocation(chr, rLoc[0],
								rLoc[1], rLoc[2], new String[0]));
			}
			randomizedPeaks.put(chr, randomizedLocations);
		}
		if (countNonRandom > 0) {
			System.err.println(countNonRandom + " region over "
					+ countRandom + " has not been randomized");
		}
		if (countOv > 0) {
			System.err.println(countOv + " region over "
					+ countRandom + " are overlapping with another region");
		}
		return randomizedPeaks;
	}

	/**
	 * Turns each start array into {start, end} pairs of xsetLength positions, the end clamped to
	 * the chromosome length from chrToLengthMap: start 990 with length 50 on a 1000-long
	 * chromosome gives {990, 1000}. Chromosomes missing from chrToLengthMap are dropped, and the
	 * order of starts is kept.
	 */
	public static Map<String, ArrayList<int[]>> ExtendReadsStarts(
			int xsetLength, 
			Map<String, int[]> chrToReadStarts,
			Map<String, List<GenomicLocation>> chrToLengthMap) {

		Map<String, ArrayList<int[]>> chrToReads = new HashMap<String, ArrayList<int[]>>();

		int[] readStarts;
		String chr = null;
		ArrayList<int[]> listLoc;
		int chrLength;
		for (Iterator<String> it = chrToReadStarts.keySet().iterator(); it
				.hasNext();) {
			chr = it.next();
			List<GenomicLocation> list=chrToLengthMap.get(chr);
			if(list==null) continue;
			chrLength = list.get(0).getEnd();
			listLoc = new ArrayList<int[]>();
			readStarts = chrToReadStarts.get(chr);
			int readStartsLength = readStarts.length;
			for (int i = 0; i < readStartsLength; i++)
				listLoc.add(new int[] {
						readStarts[i],
						Math.min(chrLength, readStarts[i]
								+ xsetLength - 1) });
			chrToReads.put(chr, listLoc);
		}
		return chrToReads;
	}

	/**
	 * Sorts every chromosome's list and stores the result under the same key. Replacing the value
	 * of an existing key while iterating the key set is not a structural change, so the iteration
	 * is not disturbed; the same map object is returned.
	 */
	public static Map<String, ArrayList<int[]>> sortReads(
			Map<String, ArrayList<int[]>> chrToReads) {
		for (Iterator<String> iterChr = chrToReads.keySet().iterator(); iterChr
				.hasNext();) {
			String chr = iterChr.next();
			ArrayList<int[]> listReads = chrToReads.get(chr);
			chrToReads.put(chr, sortReads(listReads));
		}
		return chrToReads;
	}

	/**
	 * Sort a list of reads according to their start point
	 * 
	 * @param reads
	 * @return
	 */
	public static ArrayList<int[]> sortReads(ArrayList<int[]> reads) {
		// Copies the list to an array, sorts it by start with Java's stable object sort, so reads
		// with equal starts keep their order, and returns a new list; the input list is not
		// changed.
		int[][] arrayReads = reads.toArray(new int[reads.size()][]);
		Arrays.sort(arrayReads, new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				return o1[0] - o2[0];
			}
		});
		
		ArrayList<int[]> sortedRead = new ArrayList<int[]>();
		for (int i = 0; i<arrayReads.length; i++) sortedRead.add(i, arrayReads[i]);
		return sortedRead;
	}

	/**
	 * Same replace-in-place pattern as the map form of sortReads, using the natural order of
	 * GenomicLocation.
	 */
	public static Map<String, List<GenomicLocation>> sortGenomicLocations(
			Map<String, List<GenomicLocation>> chrToGenomicLocations) {
		for (Iterator<String> iterChr = chrToGenomicLocations.keySet().iterator(); iterChr
				.hasNext();) {
			String chr = iterChr.next();
			List<GenomicLocation> genomicLocations = chrToGenomicLocations.get(chr);
			chrToGenomicLocations.put(chr, sortGenomicLocations(genomicLocations));
		}
		return chrToGenomicLocations;
	}

	/**
	 * Sort a list of genomic locations according to their natural order
	 * 
	 * @param genomicLocations
	 * @return
	 */
	public static List<GenomicLocation> sortGenomicLocations(
			List<GenomicLocation> genomicLocations) {
		// Returns a new sorted list and leaves the input list as it was; the sort is stable, so
		// equal locations keep their order.
		int size = genomicLocations.size();
		GenomicLocation[] genomicLocationsArray = genomicLocations
				.toArray(new GenomicLocation[size]);
		Arrays.sort(genomicLocationsArray);

		List<GenomicLocation> genomicLocationsSorted = new ArrayList<GenomicLocation>();
		for (int i = 0; i < size; i++)
			genomicLocationsSorted.add(genomicLocationsArray[i]);
		return genomicLocationsSorted;
	}
	
	/**
	 * Loads reads from a directory when readsFileDirName is set, taking every ".reads" file with
	 * one copy per line (dups N) and extending each start to xsetLength positions; otherwise loads
	 * paired-end fragments narrower than 3000 from PETReadFileName. With neither, the JVM exits
	 * with status 0, and the directory wins when both are given.
	 */
	public static Map<String, ArrayList<int[]>> readElandOrPETBed(
			Map<String, List<GenomicLocation>> chrToLengthMap,
			String readsFileDirName, int xsetLength, String PETReadFileName) {
		Map<String, ArrayList<int[]>> chrToReads=null;
		if (readsFileDirName != null) {
			Map<String, int[]> chrToReadStarts = getChrToXsetStartsMap(
					chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
			chrToReads = Util.ExtendReadsStarts(xsetLength,	chrToReadStarts, chrToLengthMap);
		}
		else if (PETReadFileName != null) {
			chrToReads = getChrToPETlength(PETReadFileName, 3000);
		} else {
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			System.exit(0);
		}
		return chrToReads;
	}

	/**
	 * XSETlength for read extension
	 */
	public static Map<String, ArrayList<int[]>> readElandOrPETBed2(
			Map<String, List<GenomicLocation>> chrToLengthMap,
			String readsFileDirName, int xsetLength, String PETReadFileName) {
		// Same as readElandOrPETBed except that paired-end fragments are extended too: each end
		// becomes start + xsetLength instead of the end in the file.
		Map<String, ArrayList<int[]>> chrToReads=null;
		if (readsFileDirName != null) {
			Map<String, int[]> chrToReadStarts = getChrToXsetStartsMap(
					chrToLengthMap, readsFileDirName, null, xsetLength, 'N', 0);
			chrToReads = Util.ExtendReadsStarts(xsetLength,	chrToReadStarts, chrToLengthMap);
		}
		else if (PETReadFileName != null) {
			chrToReads = getChrToPETlength(PETReadFileName, 3000, xsetLength);
		} else {
			System.err.println("Must specify either the readFileDirName or PETReadFileName");
			System.exit(0);
		}
		return chrToReads;
	}
	
	public static Map<String, ArrayList<int[]>> getChrToFragmentsFromBEDFile(
			String BEDreadsFile) {
		Map<String, ArrayList<int[]>> chrToPETlength = new HashMap<String, ArrayList<int[]>>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(BEDreadsFile));
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chrToPETlength;
	}

	/**
	 * Builds integer coverage per position for one chromosome's read file, extending each read
	 * xset positions along its strand.
	 */
	public static int[] generateProfileForChr(String readsFileName, int chrLength,
			char dups, int xset) {
		if ("NYF".indexOf(String.valueOf(dups)) == -1) {
			throw new IllegalArgumentException("dups=" + dups);
		}
		if (readsFileName == null) {
			throw new IllegalArgumentException("readsFileName="
					+ readsFileName);
		}
		// An unreadable file returns null with a message instead of throwing.
		File readsFile = new File(readsFileName);
		if (!readsFile.canRead()) {
			System.out.println("File "
					+ readsFileName + " - does not exist");
			return null;
		}

		int profileStart;
		int profileEnd;
		int readStart;
		int readEnd;
		int readMmultiplicity;

		int[] profile;
		String line = null;
		String[] temp;
		BufferedReader br;
		int p;
		// Index 0 holds file position 1.
		profile = new int[chrLength];
		profileStart = 0;
		profileEnd = 0;

		try {
			br = new BufferedReader(new FileReader(readsFileName));
			while ((line = br.readLine()) != null) {
				temp = line.split("\t");
				readMmultiplicity = (Integer.parseInt(temp[2]));

				if (temp[1].equals("+")) {
					// A "+" read at file position p covers indexes p - 1 up to p - 2 + xset, cut
					// at chrLength: position 1 with xset 3 fills indexes 0, 1 and 2.
					readStart = Integer.parseInt(temp[0]) - 1;
					profileStart = readStart;
					profileEnd = Math.min(chrLength, readStart + xset);
					// N adds 1 per line; Y and F both add the multiplicity, and no threshold is
					// applied in this method.
					if (dups == 'N') {
						for (p = profileStart; p < profileEnd; p++) {
							profile[p]++;
						}
					} else {
						for (p = profileStart; p < profileEnd; p++) {
							profile[p] += readMmultiplicity;
						}
					}
				} else if (temp[1].equals("-")) {
					// A "-" read at position p covers the xset indexes before p - 1, not p - 1
					// itself, floored at 0: position 10 with xset 3 fills 6, 7 and 8.
					readEnd = Integer.parseInt(temp[0]) - 1;
					profileStart = Math.max(0, readEnd - xset);
					profileEnd = readEnd;
					if (dups == 'N') {
						for (p = profileStart; p < profileEnd; p++) {
							profile[p]++;
						}
					} else {
						for (p = profileStart; p < profileEnd; p++) {
							profile[p] += readMmultiplicity;
						}
					}
				} else {
					// An unknown strand throws inside the try; the trace is printed and the
					// profile built so far is returned.
					throw new IllegalArgumentException(
							"Unknown strand: " + temp[1]);
				}
				
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profile;
	}

	/**
	 * Keeps a random share of each chromosome's intervals, drawn with the given Random, and
	 * returns the kept intervals sorted by start.
	 */
	public static Map<String, ArrayList<int[]>> getRandomFraction(
			Map<String, ArrayList<int[]>> chrToXsets, float fraction, Random r) {
		if (chrToXsets == null)
			throw new IllegalArgumentException("Wrong input: chrToReads "
					+ chrToXsets);

		Map<String, ArrayList<int[]>> chrToRndmSubFrag = new HashMap<String, ArrayList<int[]>>();

		// A fraction at or below 0 returns null, and at or above 1 returns the input map itself
		// rather than a copy.
		if (fraction <= 0)
			return null;
		if (fraction >= 1)
			return chrToXsets;
		int total = 0;
		int index;

		String chr = null;
		ArrayList<int[]> xsets = null;
		int xsetsSize = 0;
		ArrayList<int[]> xsetsFraction = null;
		int xsetsFractionSize = 0;

		

		for (Iterator<String> it = chrToXsets.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();

			// Each list is copied first, so the input map's lists are never changed.
			xsets = new ArrayList<int[]>(chrToXsets.get(chr));
			xsetsSize = xsets.size();
			// The loop removes random elements until the target number remain. For fraction up to
			// 0.5 the target is the wanted size and the remainder is kept; above it the target is
			// the unwanted size and the removed part is kept. With 10 reads, 0.3 keeps the 3 left
			// over and 0.7 keeps the 7 removed.
			xsetsFractionSize = (int) (fraction <= 0.5 ? xsetsSize
					* fraction : xsetsSize * (1.0 - fraction));
			xsetsFraction = new ArrayList<int[]>();

			while (xsetsSize > xsetsFractionSize) {
				index = r.nextInt(xsetsSize);
				// ArrayList.remove by index shifts the later elements, so each removal costs time
				// linear in the list size.
				xsetsFraction.add(xsets.remove(index));
				xsetsSize--;
			}

			// Either kept part is sorted by start again, since random removal scrambles the order.
			if (fraction >= 0.5)
				chrToRndmSubFrag.put(chr, sortReads(xsetsFraction));
			else
				chrToRndmSubFrag.put(chr, sortReads(xsets));
		}
		return chrToRndmSubFrag;
	}

	public static double calculatePearson(Map<String, Float> regionIdToCoverage1,
			Map<String, Float> regionIdToCoverage2) {
		if (regionIdToCoverage1 == null || regionIdToCoverage2 == null)
			throw new IllegalArgumentException("Input NULL: "+regionIdToCoverage1+"\t"+regionIdToCoverage2);
		
		// Both maps must have the same size, and every key of the first must be present in the
		// second, since values are looked up by key and unboxed.
		int size = regionIdToCoverage1.size();
		if(size!=regionIdToCoverage2.size())
			throw new IllegalArgumentException("Wrong sizes");
		// Calculate x1,x2 average
		double x1ave = 0;
		for (Iterator it = regionIdToCoverage1.values().iterator(); it.hasNext();) {
			x1ave += ((Float) it.next()).doubleValue();
		}
		x1ave /= size;

		double x2ave = 0;
		for (Iterator it = regionIdToCoverage2.values().iterator(); it.hasNext();) {
			x2ave += ((Float) it.next()).doubleValue();
		}
		x2ave /= size;

		String regionId = null;
		double covariance = 0;
		double variance1 = 0;
		double variance2 = 0;
		float x1 = 0;
		float x2 = 0;
		// Sums run in double though each value is a float; constant coverage in either map makes
		// its variance 0 and the result NaN.
		for (Iterator it = regionIdToCoverage1.keySet().iterator(); it.hasNext();) {
			regionId = it.next().toString();
			x1 = regionIdToCoverage1.get(regionId);
			x2 = regionIdToCoverage2.get(regionId);
			covariance += (x1 - x1ave) * (x2 - x2ave);
			variance1 += (x1 - x1ave) * (x1 - x1ave);
			variance2 += (x2 - x2ave) * (x2 - x2ave);
		}
		return covariance / Math.sqrt(variance1 * variance2);
	}

	/**
	 * Same Pearson correlation over two equal-length arrays, position by position: {1, 2, 3}
	 * against {2, 4, 6} gives 1.0 and against {3, 2, 1} gives -1.0. Empty arrays give NaN means
	 * and a NaN result.
	 */
	public static double pearson(float[] array1, float[] array2) {
		if (array1 == null || array2 == null)
			throw new IllegalArgumentException("Input NULL: "+array1+"\t"+array2);
		
		int size = array1.length;
		if(size!=array2.length)
			throw new IllegalArgumentException("Wrong sizes");
		// Calculate x1,x2 average
		double x1ave = 0;
		for (int i=0; i<size; i++) {
			x1ave += array1[i];
		}
		x1ave /= size;

		double x2ave = 0;
		for (int i=0; i<size; i++) {
			x2ave += array2[i];
		}
		x2ave /= size;

		String regionId = null;
		double covariance = 0;
		double variance1 = 0;
		double variance2 = 0;
		float x1 = 0;
		float x2 = 0;
		for (int i=0; i<size; i++) {
			x1 = array1[i];
			x2 = array2[i];
			covariance += (x1 - x1ave) * (x2 - x2ave);
			variance1 += (x1 - x1ave) * (x1 - x1ave);
			variance2 += (x2 - x2ave) * (x2 - x2ave);
		}
		return covariance / Math.sqrt(variance1 * variance2);
	}

	/**
	 * Symmetric chi-square distance: sums (x1 - x2)^2 / (x1 + x2) over bins whose sum is not zero
	 * and divides by one less than the number of such bins. {1, 3, 0} against {3, 1, 0} gives 1 +
	 * 1 over 1, so 2.0; with one such bin or none the result is -1.
	 */
	public static double chi2(float[] array1, float[] array2) {
		if (array1 == null || array2 == null)
			throw new IllegalArgumentException("Input NULL: " + array1 + "\t"
					+ array2);

		int size = array1.length;
		if (size != array2.length)
			throw new IllegalArgumentException("Wrong sizes");
		double chi2 = 0;
		float x1 = 0;
		float x2 = 0;
		int nonZeroBins = 0;
		for (int i = 0; i < size; i++) {
			x1 = array1[i];
			x2 = array2[i];
			if (x1 + x2 != 0) {
				nonZeroBins++;
				chi2 += (x1 - x2) * (x1 - x2) / (x1 + x2);
			}
		}
		if (nonZeroBins <= 1)
			return -1;
		return chi2 / (nonZeroBins - 1);
	}

	/**
	 * Reads fragments from a directory holding one file per chromosome, taking the start from
	 * field locField and the length from field readLengthField, both 0-based, of each
	 * tab-separated line.
	 */
	public static Map<String, ArrayList<int[]>> getChrToFragmentsFromLocLengthFiles(
			String locLengthDirName, char dups, int locField,
			int readLengthField,
			Map<String, List<GenomicLocation>> chrToLengthMap) {
		File readsFileDir = new File(locLengthDirName);
		if (!readsFileDir.canRead()) {
			throw new IllegalArgumentException("BAD directory - "
					+ locLengthDirName);
		}

		File[] readsFiles = readsFileDir.listFiles();

		System.out.println("Reading reads from " + locLengthDirName);

		Map<String, ArrayList<int[]>> chrToFragments = new HashMap<String, ArrayList<int[]>>();
		File readsFile = null;
		String readsFileName = null;
		int readStart = 0;
		int readEnd = 0;
		int readLength = 0;
		int prevReadStart = 0;
		int prevReadLength = 0;

		ArrayList<int[]> reads;

		String chr = null;

		String line = null;
		String[] temp;
		BufferedReader br;
		int chrLength = 0;
		for (int f = 0; f < readsFiles.length; f++) {
			readsFile = readsFiles[f];
			readsFileName = readsFile.getName();
			// The chromosome is the text before the first dot, so "2.txt" gives "2"; files for
			// chromosomes missing from chrToLengthMap are skipped.
			String xtemp[] = readsFileName.split("\\.");
			chr = xtemp[0];
			List<GenomicLocation> list=chrToLengthMap.get(chr);
			if(list==null) continue;
			chrLength = list.get(0).getEnd();
			reads = new ArrayList<int[]>();
			try {
				br = new BufferedReader(new FileReader(readsFile));
				while ((line = br.readLine()) != null) {
					temp = line.split("\t");
					// Lines with fewer than two fields are skipped without updating the
					// previous-line values.
					if (temp.length < 2)
						continue;
					// Start is clamped to 1 and end to the chromosome length: start 995 with
					// length 10 on a 1000-long chromosome gives {995, 1000}.
					readStart = Math.max(1, Integer
							.parseInt(temp[locField]));
					readLength = Integer.parseInt(temp[readLengthField]);
					readEnd = Math.min(readStart + readLength - 1, chrLength);
					// skip consecutive duplicates unless dups == 'Y'
					if (dups == 'Y'
							|| (readStart != prevReadStart || readLength != prevReadLength))
						reads.add(new int[] { readStart, readEnd });
					// Only a line equal to the one just before is dropped, so duplicates are
					// removed completely only when identical lines are adjacent, as in a file
					// sorted by start and length.
					prevReadStart = readStart;
					prevReadLength = readLength;
				}
				br.close();
			} catch (Exception e) {
				// On a parse error the line is printed and the rest of the file skipped; fragments
				// read before it are kept.
				System.out.print("Problem at: " + chr + "\t" + line);
				e.printStackTrace();
			}
			System.out.println(chr+"\t"+reads.size());
			chrToFragments.put(chr, reads);
		}
		return chrToFragments;

	}

	/**
	 * Reads a tab-separated chromosome name and length per line into a map, removing "chr" from
	 * names; lines with fewer than two fields are skipped, and a repeated name keeps its last
	 * length. An unreadable file throws IllegalArgumentException and a non-numeric length throws
	 * NumberFormatException, both out of the method, while an IOException during reading is
	 * printed and the sizes read so far are returned.
	 */
	public static Map<String, Integer> readChromosomeSizes(
			String chrSizeFileName) {
		Map<String, Integer> chrSize = new HashMap<String, Integer>();

		String line = null;
		String[] temp = null;
		try {
			if (!new File(chrSizeFileName).canRead())
				throw new IllegalArgumentException(
						"Can't read chromosome sizes file");
			System.out.println("Loading chromosome lengths from "
					+ chrSizeFileName);
			BufferedReader br = new BufferedReader(
					new FileReader(chrSizeFileName));

			while ((line = br.readLine()) != null) {
				temp = line.trim().split("\t");
				if (temp.length < 2)
					continue;
				chrSize
						.put(temp[0].replaceAll("chr", ""), Integer
								.parseInt(temp[1]));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Lengths for " + chrSize.size()
				+ " chromosomes are loaded");
		return chrSize;
	}

	/**
	 * Builds the file name from the OS-specific prefix, the species and ".chrom.sizes", so species
	 * abc gives the prefix followed by "abc.chrom.sizes", then reads it with readChromosomeSizes.
	 */
	public static Map<String, Integer> readChromosomeSizesForSpecies(
			String species) {
		String chrSizeFileName = null;
		String prefix = null;
		if (_OS.startsWith("win")) {
			prefix = _WINDOWS_PREFIX;
		} else {
			prefix = _UNIX_PREFIX;
		}

		chrSizeFileName = prefix.concat(species).concat(".chrom.sizes");
		return readChromosomeSizes(chrSizeFileName);
	}

	/**
	 * Return minimum and maximum length of regions
	 * 
	 * @param chrToRegions
	 * @return
	 */
	public static int[] getRegionsLength(Map<String, GenomicLocation[]> chrToRegions) {
		// The starting values are replaced by any real region; an empty map, or one holding only
		// empty arrays, returns {1000000000, -1}.
		int maxLength = -1;
		int minLength = 1000000000;
		GenomicLocation[] regions = null;
		String chr = null;
		int length;
		for (Iterator it = chrToRegions.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();
			regions = chrToRegions.get(chr);
			for (int r = 0; r < regions.length; r++) {
				// Lengths are inclusive: [10, 19] has length 10.
				length = regions[r].getEnd()- regions[r].getStart() + 1;
				if (length > maxLength)
					maxLength = length;
				if (length < minLength)
					minLength = length;
			}

		}
		return new int[] { minLength, maxLength };
	}
}
