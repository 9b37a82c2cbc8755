package src.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import joptsimple.OptionSet;

import src.model.GenomicLocation;
import src.model.Overlap;
import src.utils.MiscIO;
import src.utils.Util;

/**
 * Counts, chromosome by chromosome, the overlaps between two sets of genomic locations, read from
 * the files given with -1/-2 (id, chr, start, end[, max, height, nreads]) or from db1/query1 and
 * db2/query2. With flank_width1/2 > 0 a location is its peak max plus that flank on both sides
 * (chromosome lengths from chrToMapFileName, default the species' file). An overlap needs at least
 * "overlap" bases and "fractionOverlap" of the set-1 location. The set setToRandomize (1 or 2) is
 * placed at random numberOfRandomizations times inside the regions of randomizeLimitBedFile,
 * randomizeLimitQuery or the chromosomes, to compare the counts with chance. whatToReport
 * (overlaps, set1, set2) chooses the files written under outputDirName (or -o).
 */
public class OverlapLocator {

	private static final String _SEP = File.separator;

	private Properties _configuration = new Properties();
	private OptionSet _options;
	private Map<String, Map<String, Double>> _totResSet1 = new LinkedHashMap<String, Map<String, Double>>();
	private Map<String, Map<String, Double>> _totResSet2 = new LinkedHashMap<String, Map<String, Double>>();

	public OverlapLocator(Properties configuration) {
		this(null, configuration);
	}

	public OverlapLocator(OptionSet options, Properties configuration) {
		_options = options;
		_configuration = configuration;
	}

	/**
	 * @return 0, or 1 when a set could not be read
	 */
	public int execute() {
		String name1 = _configuration.getProperty("name1", "Unname Set");
		String name2 = _configuration.getProperty("name2", "Unname Set");
		int overlap = Integer.parseInt(_configuration.getProperty("overlap", "1"));
		Float fraction = Float.parseFloat(_configuration.getProperty("fractionOverlap", "0"));
		int numberOfRandomizations = Integer.parseInt(_configuration.getProperty("numberOfRandomizations", "0"));
		String setToRandomize = _configuration.getProperty("setToRandomize", "2");
		String whatToReport = _configuration.getProperty("whatToReport", "overlaps");
		String species = _configuration.getProperty("species", "hg18");
		Map<String, String> chrToLength = MiscIO.readMap(_configuration.getProperty("chrToMapFileName", species + "_chrLength.txt"), "\t");
		String outputDirName = _configuration.getProperty("outputDirName");
		if (_options != null && _options.has("o")) {
			outputDirName = (String) _options.valueOf("o");
		}

		Map<String, List<GenomicLocation>> set1 = null;
		Map<String, List<GenomicLocation>> set2 = null;
		Map<String, List<GenomicLocation>> limits = null;
		try {
			set1 = readSet("1", chrToLength);
			set2 = readSet("2", chrToLength);
			if (numberOfRandomizations > 0) {
				String limitBedFile = _configuration.getProperty("randomizeLimitBedFile");
				String limitQuery = _configuration.getProperty("randomizeLimitQuery");
				if (limitBedFile != null) {
					limits = Util.readBedFile(limitBedFile);
				} else if (limitQuery != null) {
					// the query names its database: "select ... from db.table"
					limits = Util.getChrToGenomicLocation(_configuration.getProperty("server"), _configuration.getProperty("port"),
							_configuration.getProperty("user"), _configuration.getProperty("passwd"), limitQuery);
				} else {
					limits = Util.getGenomicLoactionFromChrLength(chrToLength);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return 1;
		}

		Map<String, List<Overlap>> overlaps = calculateNumberOfOverlaps(set1, set2, overlap, fraction, 1);
		int[] count = countOverlapping(overlaps);
		double[] sum = new double[2];
		double[] sum2 = new double[2];
		Random r = new Random();
		for (int i = 0; i < numberOfRandomizations; i++) {
			int[] randomCount = setToRandomize.equals("1")
					? countOverlapping(calculateNumberOfOverlaps(Util.randomizePeaks(set1, limits, r), set2, overlap, fraction, 1))
					: countOverlapping(calculateNumberOfOverlaps(set1, Util.randomizePeaks(set2, limits, r), overlap, fraction, 1));
			for (int s = 0; s < 2; s++) {
				sum[s] += randomCount[s];
				sum2[s] += (double) randomCount[s] * randomCount[s];
			}
		}
		_totResSet1.put(name1, results(size(set1), count[0], sum[0], sum2[0], numberOfRandomizations));
		_totResSet2.put(name2, results(size(set2), count[1], sum[1], sum2[1], numberOfRandomizations));

		new File(outputDirName).mkdirs();
		try {
			if (whatToReport.contains("overlaps")) {
				String outputFileName = outputDirName + _SEP + name1 + "_" + name2 + ".overlaps";
				System.out.println("Writing " + outputFileName);
				PrintWriter pw = MiscIO.pw(outputFileName);
				for (Iterator<String> iterChr = overlaps.keySet().iterator(); iterChr.hasNext();) {
					for (Overlap ov : overlaps.get(iterChr.next())) {
						GenomicLocation l1 = ov.getPeak1();
						GenomicLocation l2 = ov.getPeak2();
						pw.write(l1.getChr() + "\t" + l1.getId() + "\t" + l1.getStart() + "\t" + l1.getEnd() + "\t"
								+ l2.getId() + "\t" + l2.getStart() + "\t" + l2.getEnd() + "\t" + ov.getOverlapLength() + "\n");
					}
				}
				pw.close();
			}
			// the overlapping locations of a set, in the -1/-2 file format
			for (int s = 0; s < 2; s++) {
				if (!whatToReport.contains("set" + (s + 1))) continue;
				String outputFileName = outputDirName + _SEP + (s == 0 ? name1 : name2) + ".overlapping";
				System.out.println("Writing " + outputFileName);
				PrintWriter pw = MiscIO.pw(outputFileName);
				for (GenomicLocation l : overlapping(overlaps, s)) {
					pw.write(l.getId() + "\t" + l.getChr() + "\t" + l.getStart() + "\t" + l.getEnd() + "\n");
				}
				pw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private Map<String, List<GenomicLocation>> readSet(String set, Map<String, String> chrToLength) throws SQLException {
		int flankWidth = Integer.parseInt(_configuration.getProperty("flank_width" + set, "0"));
		if (_options != null && _options.has(set)) {
			String fileName = (String) _options.valueOf(set);
			return flankWidth > 0 ? Util.load_peak_from_file_with_window_flank(fileName, flankWidth, chrToLength)
					: Util.load_peak_from_file(fileName);
		}
		String server = _configuration.getProperty("server");
		String port = _configuration.getProperty("port");
		String user = _configuration.getProperty("user");
		String passwd = _configuration.getProperty("passwd");
		String db = _configuration.getProperty("db" + set);
		String query = _configuration.getProperty("query" + set);
		return flankWidth > 0 ? Util.getChrToPeaksWithWindowFlank(server, port, user, passwd, db, query, flankWidth, chrToLength)
				: Util.getChrToPeaks(server, port, user, passwd, db, query);
	}

	/**
	 * Pairs each location of set 1 with each location of set 2 it overlaps on the same chromosome
	 * (set-1 location first), keeping pairs of at least "overlap" bases and at least "fraction" of
	 * the length of the location of set "setThreshold" (1 or 2).
	 */
	public Map<String, List<Overlap>> calculateNumberOfOverlaps(Map<String, List<GenomicLocation>> set1,
			Map<String, List<GenomicLocation>> set2, int overlap, Float fraction, int setThreshold) {
		Map<String, List<Overlap>> chrToOverlaps = new HashMap<String, List<Overlap>>();
		for (Iterator<String> iterChr = set1.keySet().iterator(); iterChr.hasNext();) {
			String chr = iterChr.next();
			List<GenomicLocation> locations2 = set2.get(chr);
			if (locations2 == null) continue;
			List<Overlap> overlaps = new ArrayList<Overlap>();
			for (GenomicLocation l1 : set1.get(chr)) {
				for (GenomicLocation l2 : locations2) {
					if (l2.getStart() > l1.getEnd() || l1.getStart() > l2.getEnd()) continue;
					Overlap ov = new Overlap(l1, l2);
					int length = setThreshold == 2 ? l2.getLength() : l1.getLength();
					if (ov.getOverlapLength() >= overlap && ov.getOverlapLength() >= fraction * length) {
						overlaps.add(ov);
					}
				}
			}
			chrToOverlaps.put(chr, overlaps);
		}
		return chrToOverlaps;
	}

	/**
	 * The distinct locations of set s+1 found in the overlaps, in order of appearance.
	 */
	private static Set<GenomicLocation> overlapping(Map<String, List<Overlap>> overlaps, int s) {
		Set<GenomicLocation> locations = new LinkedHashSet<GenomicLocation>();
		for (List<Overlap> list : overlaps.values()) {
			for (Overlap ov : list) {
				locations.add(s == 0 ? ov.getPeak1() : ov.getPeak2());
			}
		}
		return locations;
	}

	private static int[] countOverlapping(Map<String, List<Overlap>> overlaps) {
		return new int[] { overlapping(overlaps, 0).size(), overlapping(overlaps, 1).size() };
	}

	private static int size(Map<String, List<GenomicLocation>> set) {
		int size = 0;
		for (List<GenomicLocation> list : set.values()) size += list.size();
		return size;
	}

	private static Map<String, Double> results(int total, int count, double sum, double sum2, int n) {
		Map<String, Double> res = new LinkedHashMap<String, Double>();
		res.put("total", (double) total);
		res.put("overlapping", (double) count);
		res.put("fraction", (double) count / total);
		if (n > 0) {
			double average = sum / n;
			res.put("randomAverage", average);
			res.put("randomSigma", Math.sqrt(Math.max(0, sum2 / n - average * average)));
		}
		return res;
	}

	public Map<String, Map<String, Double>> getTotResSet1() {
		return _totResSet1;
	}

	public Map<String, Map<String, Double>> getTotResSet2() {
		return _totResSet2;
	}

	/**
	 * One line per set name: name, then key=value for each result.
	 */
	public void printOutputResultsToConsole(Map<String, Map<String, Double>> totResSet1, Map<String, Map<String, Double>> totResSet2) {
		for (int s = 0; s < 2; s++) {
			System.out.println("Set " + (s + 1) + ":");
			Map<String, Map<String, Double>> totRes = s == 0 ? totResSet1 : totResSet2;
			for (Iterator<String> it = totRes.keySet().iterator(); it.hasNext();) {
				String name = it.next();
				StringBuffer out = new StringBuffer(name);
				for (Map.Entry<String, Double> e : totRes.get(name).entrySet()) {
					out.append("\t").append(e.getKey()).append("=").append(e.getValue());
				}
				System.out.println(out.toString());
			}
		}
	}
}
