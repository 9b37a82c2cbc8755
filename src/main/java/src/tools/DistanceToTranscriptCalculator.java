/*
 * Relates peaks to transcripts on the same chromosome. Both are read as chromosome-keyed maps:
 * peaks from a peak file or a database query, transcripts from a database query, with every
 * setting taken from a Properties object. When the distance step is on, reportMinDistance writes
 * each peak's nearest TSS and TTS to a .distance file and returns signed distances, which
 * calculateHist bins and writeHist prints to a .hist file. When the association step is on,
 * transcripts are tallied by how many peaks fall in a flank window, the tally is repeated on
 * randomized peaks, and the result is written with the random mean and standard deviation to an
 * .association file.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import src.model.GenomicLocation;
import src.model.Peak;
import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.Util;

public class DistanceToTranscriptCalculator {
	/**
	 * Static, yet every constructor call replaces it, so execute reads the configuration of the
	 * instance built last.
	 */
	private static Properties _configuration = new Properties();

	public DistanceToTranscriptCalculator(Properties configuration){
		_configuration = configuration;
	}
	public static void main(String[] args){
		DistanceToTranscriptCalculator dc = new DistanceToTranscriptCalculator(MiscIO.readProperties(args));
		dc.execute();
	}
	private void execute(){
		String server = _configuration.getProperty("server");
		String port = _configuration.getProperty("port");
		String user = _configuration.getProperty("user");
		String passwd = _configuration.getProperty("passwd");
		String peaksDb = _configuration.getProperty("peaksDb");
		String peaksQuery = _configuration.getProperty("peaksQuery");
		String peaksfile = _configuration.getProperty("peaks_file");
		String transcriptsDb = _configuration.getProperty("transcriptsDb");
		String transcriptsQuery = _configuration.getProperty("transcriptsQuery");
		String outputFileName = _configuration.getProperty("outputFileName");
		String[] tssBins = _configuration.getProperty("tssBins").split(",");
		String[] ttsBins = _configuration.getProperty("ttsBins").split(",");
		// Boolean.valueOf yields true only for "true" in any case, so any other text switches from
		// summit distances to peak-edge distances.
		boolean usePeakMax = Boolean.valueOf(_configuration.getProperty("usePeakMax", "true"));

		// Creates the output file's parent directories before any writer opens a file there; a
		// bare file name has no parent and lands in the working directory.
		String outputParent = new File(outputFileName).getParent();
		if (outputParent != null) {
			File outputDir = new File(outputParent);
			if (!outputDir.exists()) outputDir.mkdirs();
		}

		Map chrToPeaks = null;
		Map chrToTranscripts = null;
		try {
			// A peaks_file setting takes precedence over the peaks database query, while
			// transcripts are read from the database in both cases.
			if(peaksfile!=null) chrToPeaks = Util.load_peak_from_file(peaksfile);
			else chrToPeaks = Util.getChrToPeaks(server,port,user,passwd,peaksDb,peaksQuery);
			
			chrToTranscripts = Util.getChrToPeaks(server,port,user,passwd,transcriptsDb,transcriptsQuery);

		} catch (SQLException e) {
			// The process exits with status 1, since neither step can run without both maps.
			e.printStackTrace();
			System.exit(1);
		}

		boolean distance = Boolean.valueOf(_configuration.getProperty("distance","true"));

		boolean association = Boolean.valueOf(_configuration.getProperty("association","true"));

		if (distance){
			// Index 0 and 1 hold oriented nearest distances to TSS and TTS, index 2 the
			// nearest-TSS transcript lengths and index 3 the negated nearest-TTS lengths, so each
			// histogram pairs a distance list with the boundary list built for the same peaks in
			// the same order.
			List[] distances = reportMinDistance(chrToPeaks, chrToTranscripts, usePeakMax, outputFileName);
			int[] histTTS = calculateHist(ttsBins, distances[1], distances[3]);
			int[] histTSS = calculateHist(tssBins, distances[0], distances[2]);
			writeHist(tssBins, histTSS, ttsBins, histTTS, outputFileName);
		}

		if (association){
			// Transcripts with this many peaks or more share the last slot, so each count array
			// has maxCount + 1 entries.
			int maxCount = 10;

			int flank1 = Integer.parseInt(_configuration.getProperty("flank1", "-10000"));
			String flank1Location = _configuration.getProperty("flank1Location", "TSS");
			int flank2 = Integer.parseInt(_configuration.getProperty("flank2", "1000"));
			String flank2Location = _configuration.getProperty("flank2Location", "TTS");

			// transcriptCount[c] is the number of transcripts with exactly c peaks in their
			// window, or at least c in the last slot.
			int[] transcriptCount = peakToTranscriptAssociation(chrToPeaks,
					chrToTranscripts,
					flank1,
					flank1Location,
					flank2,
					flank2Location,
					maxCount);

			// Chromosome lengths for the configured species, defaulting to hg18, passed to the
			// randomizer each round.
			Map<String,List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_configuration.getProperty("species", "hg18"),"\t");

			Random r = new Random();
			int numberOfRandomizations = Integer.parseInt(_configuration.getProperty("numberOfRandomizations", "30"));
			int[] randomTranscriptCount = null;
			double[] aveRandomTranscriptCount = new double[maxCount + 1];
			double[] aveRandomTranscriptCount2 = new double[maxCount + 1];
			for (int i = 0; i < numberOfRandomizations; i++) {
				// Each round gets a new HashMap holding the same entries, so the map object
				// chrToPeaks itself is never the argument, though the peak lists inside are the
				// same objects; every round draws from the one unseeded Random r.
				randomTranscriptCount = peakToTranscriptAssociation(Util.randomizePeaks(new HashMap<String,List<GenomicLocation>>(chrToPeaks), chrToLengthMap, r),
						chrToTranscripts,
						flank1,
						flank1Location,
						flank2,
						flank2Location,
						maxCount);
				// Per slot, the sum and the sum of squares across rounds; mean and spread are
				// finished only after all rounds.
				for (int c = 0; c <= maxCount; c++) {
					aveRandomTranscriptCount[c] += randomTranscriptCount[c];
					// Accumulates the sum of squares for the standard deviation below, in double
					// arithmetic so that large counts do not overflow.
					aveRandomTranscriptCount2[c] += ((double) randomTranscriptCount[c] * randomTranscriptCount[c]);
				}

			}
			double[] sigRandomTranscriptCount = new double[maxCount + 1];
			try {
				// The name records the window, e.g. with defaults it is outputFileName plus
				// .TSS.-10000.TTS.1000.association.
				String relOutputFileName = outputFileName.concat(".").concat(flank1Location)
						.concat(".").concat(String.valueOf(flank1))
						.concat(".").concat(flank2Location)
						.concat(".").concat(String.valueOf(flank2))
						.concat(".association");
				System.out.println(relOutputFileName);
				PrintWriter pw = new PrintWriter(new FileWriter(relOutputFileName));
				for (int c = 0; c <= maxCount; c++) {
					// Turns the sum into the mean. The next step is sample variance = (sum of
					// squares - n*mean^2)/(n-1), with Math.max clamping tiny negative rounding
					// results before the square root. Example, n = 3 with counts 2, 4, 6: mean 4,
					// sum of squares 56, 56/2 - 16*3/2 = 28 - 24 = 4, sigma 2.
					aveRandomTranscriptCount[c] /= (double)numberOfRandomizations;
					// sample standard deviation over all randomizations
					sigRandomTranscriptCount[c] = Math.sqrt((Math.max(0,
							aveRandomTranscriptCount2[c] / (numberOfRandomizations - 1) - (aveRandomTranscriptCount[c] * aveRandomTranscriptCount[c] * numberOfRandomizations/(numberOfRandomizations - 1))
					)));
					// Each row is the count slot, the observed number of transcripts, the random
					// mean and the random standard deviation, sent to standard output and the
					// file.
					System.out.println(c+"\t"+transcriptCount[c]+"\t"+aveRandomTranscriptCount[c] + "\t" + sigRandomTranscriptCount[c]);
					pw.write(c+"\t"+transcriptCount[c]+"\t"+aveRandomTranscriptCount[c] + "\t" + sigRandomTranscriptCount[c]+"\n");
				}
				pw.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * For each transcript, writes one line per peak on its chromosome whose summit lies strictly
	 * closer than absMaxDistanceToTSS to the TSS, giving the transcript id and oriented distance,
	 * to outputFileName plus .rel and the limit. Only chromosomes present in both maps are
	 * visited.
	 */
	private void relationshipToTranscript(Map chrToPeaks, Map chrToTranscripts, int absMaxDistanceToTSS, String outputFileName) {
		try {
			String relOutputFileName = outputFileName.concat(".rel").concat(String.valueOf(absMaxDistanceToTSS));
			System.out.println(relOutputFileName);
			PrintWriter pw = new PrintWriter(new FileWriter(relOutputFileName));
			Iterator it = chrToTranscripts.keySet().iterator();
			while (it.hasNext()) {
				String chr = it.next().toString();
				List transcripts = (List)chrToTranscripts.get(chr);
				List peaks = (List)chrToPeaks.get(chr);
				if ((peaks == null) || (transcripts == null))
					continue;

				Iterator trit = transcripts.iterator();
				while (trit.hasNext()) {
					GenomicLocation transcript = (GenomicLocation)trit.next();
					int start = transcript.getStart();
					int end = transcript.getEnd();
					// The first misc field is parsed as an integer; 1 means plus strand and any
					// other value puts the TSS at the end coordinate.
					int strand = Integer.parseInt(transcript.getMisc()[0]);
					int tLength = end - start;
					int tss;
					int tts;
					if (strand == 1) {
						tss = start;
						tts = end;
					}
					else {
						tts = start;
						tss = end;
					}

					Iterator pit = peaks.iterator();
					while (pit.hasNext()) {
						Peak peak = (Peak)pit.next();
						int peakStart = peak.getStart();
						int peakEnd = peak.getEnd();
						int absPeakMax = peakStart + peak.getMaxPos();

						// Multiplying by strand below orients the distance along the transcript:
						// with strand -1, TSS 5000 and summit 5200, the written value is -200,
						// upstream.
						int distanceToTSS = absPeakMax - tss;
						if (Math.abs(distanceToTSS) < absMaxDistanceToTSS)
							pw.write(transcript.getId() + "\t" + distanceToTSS * strand + "\n");
					}
				}
			}
			pw.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For each transcript, finds the nearest peak summit on each genomic side of the TSS within
	 * the limit and writes the transcript id with its 5' and 3' distances, using the same .rel
	 * file name as relationshipToTranscript.
	 */
	private void closestPeakToTranscript(Map chrToPeaks, Map chrToTranscripts, int absMaxDistanceToTSS, String outputFileName)
	{
		try
		{
			String relOutputFileName = outputFileName.concat(".rel").concat(String.valueOf(absMaxDistanceToTSS));
			System.out.println(relOutputFileName);
			PrintWriter pw = new PrintWriter(new FileWriter(relOutputFileName));
			Iterator it = chrToTranscripts.keySet().iterator();
			while (it.hasNext()) {
				String chr = it.next().toString();
				List transcripts = (List)chrToTranscripts.get(chr);
				List peaks = (List)chrToPeaks.get(chr);
				if ((peaks == null) || (transcripts == null))
					continue;

				Iterator trit = transcripts.iterator();
				while (trit.hasNext()) {
					GenomicLocation transcript = (GenomicLocation)trit.next();
					int start = transcript.getStart();
					int end = transcript.getEnd();
					int strand = Integer.parseInt(transcript.getMisc()[0]);
					int tLength = end - start;
					int tss;
					int tts;
					if (strand == 1) {
						tss = start;
						tts = end;
					}
					else {
						tts = start;
						tss= end;
					}

					// Sentinels one past the limit on each side stay in the output when no summit
					// on that side is within absMaxDistanceToTSS; a summit exactly at the TSS
					// counts on the right side as 0.
					int minDistanceLeft = -(absMaxDistanceToTSS + 1);
					int minDistanceRight = absMaxDistanceToTSS + 1;
					Iterator pit = peaks.iterator();
					while (pit.hasNext()) {
						Peak peak = (Peak)pit.next();
						int peakStart = peak.getStart();
						int peakEnd = peak.getEnd();
						int absPeakMax = peakStart + peak.getMaxPos();

						int distanceToTSS = absPeakMax - tss;
						if ((distanceToTSS < 0) && (distanceToTSS > minDistanceLeft))
							minDistanceLeft = distanceToTSS;
						if ((distanceToTSS >= 0) && (distanceToTSS < minDistanceRight))
							minDistanceRight = distanceToTSS;
					}

					int minDistance5Prime = 0;int minDistance3Prime = 0;
					// On the minus strand the genomic right side is upstream, so the sides swap
					// and signs flip. Example, limit 1000, TSS 5000, one summit at 4800: left
					// -200, right 1001, giving 5' -1001 and 3' 200.
					if (strand == -1) {
						minDistance5Prime = -minDistanceRight;
						minDistance3Prime = -minDistanceLeft;
					} else {
						minDistance5Prime = minDistanceLeft;
						minDistance3Prime = minDistanceRight;
					}

					pw.write(transcript.getId() + "\t" + minDistance5Prime + "\t" + minDistance3Prime + "\n");
				}
			}
			pw.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * For each transcript, counts the peaks whose position falls inside a window built from two
	 * anchored flanks, and returns how many transcripts had each count. Anchors other than "TSS"
	 * or "TTS" raise IllegalArgumentException. Only chromosome keys of chrToPeaks that also exist
	 * in chrToTranscripts contribute.
	 */
	private int[] peakToTranscriptAssociation(Map<String,List<GenomicLocation>> chrToPeaks, Map<String,List<GenomicLocation>> chrToTranscripts, int flank1, String flank1Location, int flank2, String flank2Location, int maxCount) {
		if (!((flank1Location.equals("TSS")) || (flank1Location.equals("TTS"))) ||
				(!((flank2Location.equals("TSS")) || (flank2Location.equals("TTS")))))
			throw new IllegalArgumentException("Wrong flank locations!");

		int[] transcriptCount = new int[maxCount + 1];
		int countPeaksPerTranscript;
		Iterator it = chrToPeaks.keySet().iterator();
		while (it.hasNext()) {
			String chr = it.next().toString();
			List transcripts = (List)chrToTranscripts.get(chr);
			List peaks = (List)chrToPeaks.get(chr);
			if ((peaks == null) || (transcripts == null))
				continue;

			Iterator trit = transcripts.iterator();
			while (trit.hasNext()) {
				GenomicLocation transcript = (GenomicLocation)trit.next();
				int start = transcript.getStart();
				int end = transcript.getEnd();
				// "+" or "1" in the strand column means plus strand; anything else is treated as minus.
				int strand = (transcript.getMiscElement("strand").equals("+")) || (transcript.getMiscElement("strand").equals("1")) ? 1 : -1;

				int associationStart = 0;int associationEnd = 0;
				// Plus-strand window runs from anchor1 + flank1 to anchor2 + flank2 with TSS at
				// start. Example: start 1000, end 5000 and the defaults -10000 at TSS and 1000 at
				// TTS give [-9000, 6000].
				if (strand > -1) {
					associationStart = (flank1Location.equals("TSS") ? start : end) + flank1;
					associationEnd = (flank2Location.equals("TSS") ? start : end) + flank2;
				} else {
					// On the minus strand TSS is the end coordinate and flanks are mirrored, so
					// the same transcript gives [1000 - 1000, 5000 + 10000] = [0, 15000]; the test
					// below includes both bounds.
					associationStart = (flank2Location.equals("TSS") ? end : start) - flank2;
					associationEnd = (flank1Location.equals("TSS") ? end : start) - flank1;
				}

				countPeaksPerTranscript = 0;

				Iterator pit = peaks.iterator();
				while (pit.hasNext()) {
					Object peak = pit.next();
					int peakStart = ((GenomicLocation)peak).getStart();
					int absPeakMax;
					// A Peak is placed at its summit, any other location at the midpoint of start
					// and end, truncated by integer division.
					if ((peak instanceof Peak))
						absPeakMax = 
							peakStart + 
							((Peak)peak).getMaxPos();
					else {
						absPeakMax = (
								((GenomicLocation)peak).getEnd() + peakStart) / 2;
					}

					if ((absPeakMax <= associationEnd) && (absPeakMax >= associationStart)) {
						countPeaksPerTranscript++;
					}
				}

				// Counts above maxCount fold into the last slot.
				transcriptCount[Math.min(countPeaksPerTranscript, maxCount)]++;
			}
		}

		return transcriptCount;
	}

	/**
	 * Each distance goes to the first bin whose bound it does not exceed, bins read in order with
	 * numbers in kilobases, times 1000; the token transcriptBoundary uses the item's paired entry
	 * in transcriptBoundarys as the bound. Example, bins 1,5,10: 1000 goes to slot 0, 3000 to slot
	 * 1, 20000 to overflow slot 3. Both lists must match in length and order.
	 */
	private static int[] calculateHist(String[] bins, List distances, List transcriptBoundarys) {
		int[] hist = new int[bins.length + 1];
		for (int j = 0; j < distances.size(); j++) {
			long distance = Long.parseLong(distances.get(j).toString());
			long transcriptBoundary = Long.parseLong(transcriptBoundarys.get(j).toString());
			boolean placed = false;
			int i = 0;
			while (i < bins.length) {
				double binsDouble;
				if (bins[i].equals("transcriptBoundary"))
					binsDouble = transcriptBoundary;
				else {
					binsDouble = Double.parseDouble(bins[i]) * 1000.0D;
				}
				if (distance <= binsDouble) {
					hist[i]++;
					placed = true;
					break;
				}
				i++;
			}

			// Here i equals bins.length, the extra slot for values above every bound.
			if (!placed) {
				hist[i]++;
			}
		}
		return hist;
	}

	/**
	 * Writes the TSS table then the TTS table to outputFileName plus .hist, ending with a blank
	 * line.
	 */
	private static void writeHist(String[] tssBins, int[] histTSS, String[] ttsBins, int[] histTTS, String outputFileName)
	{
		DecimalFormat formatter = new DecimalFormat("###.#");
		try {
			String histOutputFileName = outputFileName.concat(".hist");
			System.out.println(histOutputFileName);
			PrintWriter pw = new PrintWriter(new FileWriter(histOutputFileName));

			doWrite("TSS", tssBins, histTSS, pw, formatter);
			doWrite("TTS", ttsBins, histTTS, pw, formatter);
			pw.write("\n");

			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a header of bin labels, a row of counts and a row of percentages of the row total
	 * with at most one decimal place. With a zero total each percentage is 0/0, NaN in double
	 * arithmetic.
	 */
	private static void doWrite(String description, String[] bins, int[] hist, PrintWriter pw, DecimalFormat formatter) {
		pw.write(description + "\n");
		int total = 0;
		if (description.equals("TSS")) {
			pw.write("<" + bins[0] + "K");
			for (int j = 1; j < bins.length - 1; j++)
			{
				pw.write("\t" + bins[(j - 1)] + "K : " + bins[j] + "K");
			}
			// The TSS header names the last bin TTS and adds a >TTS column, giving bins.length + 1
			// labels, one per slot; it reads bins[bins.length - 2], so at least two bins are
			// needed.
			pw.write("\t" + bins[(bins.length - 2)] + "K : TTS\t>TTS\n");
			for (int j = 0; j < hist.length; j++) {
				total += hist[j];
				pw.write(hist[j] + "\t");
			}
			pw.write("\n");
			for (int j = 0; j < hist.length; j++)
				pw.write(formatter.format((double)hist[j] / total * 100.0D) + "\t");
			pw.write("\n");
		}

		if (description.equals("TTS")) {
			// The TTS header starts with <TSS and TSS : bins[1], so bins[0] is labelled as the
			// TSS; again bins.length + 1 labels.
			pw.write("<TSS\tTSS : " + bins[1] + "K");
			for (int j = 2; j < bins.length; j++)
			{
				pw.write("\t" + bins[(j - 1)] + "K : " + bins[j] + "K");
			}
			pw.write("\t>" + bins[(bins.length - 1)] + "K\n");
			for (int j = 0; j < hist.length; j++) {
				total += hist[j];
				pw.write(hist[j] + "\t");
			}
			pw.write("\n");
			for (int j = 0; j < hist.length; j++)
				pw.write(formatter.format((double)hist[j] / total * 100.0D) + "\t");
			pw.write("\n");
		}
	}

	/**
	 * For each peak, scans every transcript on its chromosome for the nearest TSS and TTS and
	 * writes one line per peak to outputFileName plus .distance. Peaks must be Peak objects.
	 * Chromosomes missing from either map are skipped, so their peaks appear neither in the file
	 * nor in the lists. If writing fails the exception is printed and the lists gathered so far
	 * are still returned.
	 */
	public static List[] reportMinDistance(Map chrToPeaks, Map chrToTranscripts, boolean usePeakMax, String outputFileName)
	{
		List<Long> minDistancesToTSS = new ArrayList<Long>();
		List<Long> minDistancesToTTS = new ArrayList<Long>();
		List<Long> transcriptLengthsTTS = new ArrayList<Long>();
		List<Long> transcriptLengthsTSS = new ArrayList<Long>();
		String distanceOutputFileName = outputFileName.concat(".distance");
		System.out.println(distanceOutputFileName);
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(distanceOutputFileName));
			Iterator it = chrToPeaks.keySet().iterator();
			while (it.hasNext()) {
				String chr = it.next().toString();
				List peaks = (List)chrToPeaks.get(chr);
				List transcripts = (List)chrToTranscripts.get(chr);

				if ((transcripts == null) || (peaks == null))
					continue;
				Iterator pit = peaks.iterator();
				while (pit.hasNext()) {
					Peak peak = (Peak)pit.next();
					int peakStart = peak.getStart();
					int peakEnd = peak.getEnd();
					int absPeakMax = peakStart + peak.getMaxPos();

					// Starting at Long.MAX_VALUE makes the first transcript the nearest; with an
					// empty transcript list the ids stay 0, names null and distances 0.
					long minAbsDistanceToTSS = Long.MAX_VALUE;
					long minDistanceToTSS = 0L;
					int minIdTSS = 0;
					String minNameTSS = null;
					long minAbsDistanceToTTS = Long.MAX_VALUE;
					long minDistanceToTTS = 0L;
					int minIdTTS = 0;
					String minNameTTS = null;
					long transcriptLengthTSS = 0L;
					long transcriptLengthTTS = 0L;
					StringBuffer inTranscriptIds = new StringBuffer();
					boolean inTranscript = false;

					Iterator trit = transcripts.iterator();
					while (trit.hasNext()) {
						GenomicLocation transcript = (GenomicLocation)trit.next();
						int start = transcript.getStart();
						int end = transcript.getEnd();
						int strand=1;
						// A transcript without a strand column is treated as plus strand.
						if (transcript.getMiscElement("strand") != null) {
							strand = (transcript.getMiscElement("strand").equals("+")) || (transcript.getMiscElement("strand").equals("1")) ? 1 : -1;
						}
						
						int tLength = end - start;
						int tss;
						int tts;
						if (strand == 1) {
							tss = start;
							tts = end;
						}
						else {
							tts = start;
							tss = end;
						}

						// Without usePeakMax, the distance is taken from the peak edge nearer to
						// the TSS (the end on a tie).
						int distanceToTSS = usePeakMax ? absPeakMax - tss : (Math.abs(peakStart - tss) < Math.abs(peakEnd - tss) ? peakStart - tss : peakEnd - tss);
						int absDistanceToTSS = Math.abs(distanceToTSS);
						// Strict less-than keeps the earliest transcript on ties, and the stored
						// distance is multiplied by strand so negative means upstream along the
						// transcript.
						if (absDistanceToTSS < minAbsDistanceToTSS) {
							minAbsDistanceToTSS = absDistanceToTSS;
							minDistanceToTSS = distanceToTSS * strand;
							minIdTSS = transcript.getId();
							minNameTSS = transcript.getMiscElement("name");
							// The length of the nearest transcript.
							transcriptLengthTSS = tLength;
						}

						int distanceToTTS = usePeakMax ? absPeakMax - tts : (Math.abs(peakStart - tts) < Math.abs(peakEnd - tts) ? peakStart - tts : peakEnd - tts);
						int absDistanceToTTS = Math.abs(distanceToTTS);
						if (absDistanceToTTS < minAbsDistanceToTTS) {
							minAbsDistanceToTTS = absDistanceToTTS;
							minDistanceToTTS = distanceToTTS * strand;
							minIdTTS = transcript.getId();
							minNameTTS = transcript.getMiscElement("name");
							transcriptLengthTTS = tLength;
						}

						// Containment uses the summit even when usePeakMax is false, includes both
						// ends, and the distances recorded here are not multiplied by strand.
						if ((absPeakMax >= start) && (absPeakMax <= end)) {
							inTranscriptIds.append(String.valueOf(transcript.getId()));
							inTranscriptIds.append(";");
							inTranscriptIds.append(String.valueOf(absPeakMax - tss));
							inTranscriptIds.append(";");
							inTranscriptIds.append(String.valueOf(absPeakMax - tts));
							inTranscriptIds.append(",");
							inTranscript = true;
						}
					}
					StringBuffer out = new StringBuffer(String.valueOf(peak.getId()));
					out.append("\t").append(chr);
					out.append("\t").append(peak.getStart());
					out.append("\t").append(peak.getEnd());
					out.append("\t").append(peak.getMaxPos());
					out.append("\t").append(peak.getHeight());
					out.append("\t").append(peak.getNRead());
					out.append("\t").append(minIdTSS);
					out.append("\t").append(minNameTSS);
					out.append("\t").append(minDistanceToTSS);
					out.append("\t").append(minIdTTS);
					out.append("\t").append(minNameTTS);
					out.append("\t").append(minDistanceToTTS);
					// Columns: peak id, chromosome, start, end, summit offset, height, read count,
					// nearest-TSS id, name and distance, nearest-TTS id, name and distance, then 1
					// with comma-ended id;distToTSS;distToTTS entries, or 0 and NA.
					if (!inTranscript) out.append("\t0\tNA\n");
					else out.append("\t1\t").append(inTranscriptIds.toString()).append("\n");
					pw.write(out.toString());

					minDistancesToTSS.add(minDistanceToTSS);
					minDistancesToTTS.add(minDistanceToTTS);
					transcriptLengthsTSS.add(transcriptLengthTSS);
					// Negated because the TSS lies at oriented distance -length from the TTS, so a
					// transcriptBoundary bin on the TTS side has the TSS as its bound.
					transcriptLengthsTTS.add(-transcriptLengthTTS);
				}

			}

			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Order matches the indices execute reads: TSS distances, TTS distances, TSS lengths,
		// negated TTS lengths.
		return new List[] { minDistancesToTSS, minDistancesToTTS, transcriptLengthsTSS, transcriptLengthsTTS };
	}
}
