/*
 * Compares where reads start in a sample directory and a control directory, one chromosome at a
 * time, to find stretches where one set has relatively more reads than the other. The constructor
 * parses flags into static fields and fills in defaults, so it must run before profileStarts,
 * which main calls next. profileStarts pairs files by name prefix and counts read starts per
 * window. It then slides a bin of _nWindows windows along the chromosome and scores each bin
 * position with a log2 ratio or one of two Z-scores. Positions in either percentile tail are
 * merged into runs that go to one summary file, and every scored position goes to a per-chromosome
 * .profile file.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

public class CNVDetector {
	private static final String _USAGE = "Usage: ... CNVDetector.jar -sample <readsDirName1>  -control <readsDirName2> -bin <binSize> -window <window size, such that binSize/window = integer> -spec <species hg18/mm8> -observable <type of the observable: 1) log2(ratio) 2) Z-score> -prctile <integer> -thS <threshold on sample count> -thC <threshold on control count> -o <outDir>";
	private static final String _SEP = File.separator;
	/**
	 * Codes for the -observable flag; 3 selects the Poisson-style Z-score, and any other value is
	 * scored in profileStarts as a log2 ratio.
	 */
	private static final int _LOG2RATIO = 1, _ZSCORE = 2, _ZSCORE_POISSON = 3;
	private final static double _LOG2 = Math.log(2.0);
	private static String _readsDirName1 = null, _readsDirName2 = null, _outDirName = null, _species = null;
	/**
	 * _th1 and _th2 only affect the log2-ratio observable, and _nWindows is derived as binSize /
	 * window.
	 */
	private static int _binSize = 0, _window = 0, _nWindows = 0, _observable = 1, _th1 = 0, _th2 = 0;
	/**
	 * Holds half the given percentage as a fraction, since each tail gets that share; for example
	 * -prctile 1 becomes 1 / 200 = 0.005.
	 */
	private static float _prctile = 0.5f / 100f;

	public CNVDetector(String[] args) {
		// Read parameters from command line
		for (int i = 0; i < args.length; i++) {
			// Each flag reads the following argument, so a flag given last throws
			// ArrayIndexOutOfBoundsException, and unrecognised arguments are ignored.
			if (args[i].equals("-sample"))
				_readsDirName1 = args[i + 1];
			else if (args[i].equals("-control"))
				_readsDirName2 = args[i + 1];
			else if (args[i].equals("-thS"))
				_th1 = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-thC"))
				_th2 = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-o"))
				_outDirName = args[i + 1];
			else if (args[i].equals("-bin"))
				_binSize = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-window"))
				_window = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-spec"))
				_species = args[i + 1];
			else if (args[i].equals("-observable"))
				_observable = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-prctile"))
				_prctile = Float.parseFloat(args[i + 1]) / (2.0f * 100f);
		}
		if ((_readsDirName1 == null) || (_readsDirName2 == null) || (!(new File(_readsDirName1)).canRead())
				|| (!new File(_readsDirName2).canRead()))
			throw new IllegalArgumentException("Input files are not properly defined.\n" + _USAGE);

		if (_outDirName == null | !(new File(_outDirName).canRead())) {
			System.out.println("Creating directory: " + _outDirName);
			(new File(_outDirName)).mkdirs();
		}

		if (_binSize < 1) {
			System.out.println("'binSize' is set to default = '1000'");
			_binSize = 1000;
		}

		if (_window < 1) {
			System.out.println("'window' is set to default = '100'");
			_window = 100;
		} else if (_window > _binSize) {
			_window = _binSize;
			System.out.println("'binSize' is set to 'window'");
		}

		// For example, binSize 1000 and window 100 give 10 windows per bin.
		_nWindows = _binSize / _window;

		// Integer division hides a remainder, so the product is checked; binSize 1000 with window
		// 300 gives 3 × 300 = 900, and the program exits.
		if (_nWindows * _window != _binSize) {
			System.out.println("'binSize' is not equal 'window' x integer \n please change parameters");
			System.exit(-1);
		} else
			System.out.println("Window size: " + _window);

		if (_species == null) {
			System.out.println("'species' is set to default = 'hg18'");
			_species = "hg18";
		} else
			System.out.println("'species' is set to  = '" + _species + "'");

		// Only an explicit -prctile 0 reaches this branch, and it restores the 0.005 fraction.
		if (_prctile == 0) {
			System.out.println("Percentile is not defined: set to default 1%");
			_prctile = 0.5f / 100f;
		}

		// An unknown code only prints a message; _observable keeps its value and is later scored
		// as log2 ratio.
		if (_observable != _LOG2RATIO && _observable != _ZSCORE && _observable != _ZSCORE_POISSON) {
			System.out.println("Observable is not defined: set to default Log2(ratio)");
		}
	}

	public static void main(String[] args) {
		CNVDetector dc = new CNVDetector(args);
		dc.profileStarts();
	}

	private void profileStarts() {
		// Chromosome length is taken from the end of the first location listed for each chromosome
		// name.
		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		String[] files1 = (new File(_readsDirName1)).list(), files2 = (new File(_readsDirName2)).list();
		List<String[]> pairs = new ArrayList<String[]>();
		for (int i = 0; i < files1.length; i++) {
			for (int j = 0; j < files2.length; j++) {
				// Files pair on the text before the first dot, so "chr1.txt" matches
				// "chr1.bed.gz"; only the first matching control file is used for each sample
				// file.
				if (files1[i].split("\\.")[0].equals(files2[j].split("\\.")[0])) {
					pairs.add(new String[] { files1[i], files2[j] });
					break;
				}
			}
		}

		if (pairs.isEmpty()) {
			System.out.println("No matching files between two sets");
			System.exit(-1);
		}

		String chr = null;
		int[] profile1 = null, profile2 = null;
		int profileLength = 0, chrLength = 0, readLocation = 0, location = 0, count1 = 0, count2 = 0, countr = 0, starth = 0, endh = 0, startl = 0,
				endl = 0;
		double observable = 0, ratio1 = 0, ratio2 = 0, ratio = 0, aveObservable = 0, minObservable = 0, maxObservable = 0, sum1 = 0, sum2 = 0;
		String file = null;
		String[] pair = null;
		double[] observables = null;
		int[] acount1 = null, acount2 = null;
		double[] observablesToSort = null;
		int usefulBins = 0, index = 0, regionIndex = 1;
		try {
			// One summary file holds the regions from every chromosome, and its name carries the
			// fraction, for example summary_0.005.
			PrintWriter pws = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat("summary_").concat(String.valueOf(_prctile))));
			for (int f = 0; f < pairs.size(); f++) {
				pair = pairs.get(f);
				System.out.println(pair[0] + "\t" + pair[1]);
				chr = pair[0].split("\\.")[0];
				// Pairs whose prefix is not a known chromosome name are skipped without a message.
				List<GenomicLocation> chrLocations = chrToLengthMap.get(chr);
				if (chrLocations != null) {
					chrLength = chrLocations.get(0).getEnd();
					System.out.println("Chromosome: " + chr);
					// The profile must hold at least one bin of _nWindows slots.
					if (chrLength >= _window && chrLength / _window + 1 >= _nWindows) {
						// One slot per window plus one for the partial tail; a length of 1050 with
						// window 100 gives 11 slots and, with 10 windows per bin, 2 bin positions.
						profileLength = chrLength / _window + 1;
						profile1 = new int[profileLength];
						profile2 = new int[profileLength];
						// Counts and read totals restart for each chromosome, so normalisation is
						// per chromosome.
						count1 = count2 = 0;
						sum1 = sum2 = 0.0;
						observables = new double[profileLength - _nWindows + 1];
						acount1 = new int[profileLength - _nWindows + 1];
						acount2 = new int[profileLength - _nWindows + 1];

						file = _readsDirName1.concat(_SEP).concat(pair[0]);
						System.out.println("Reading " + file);
						BufferedReader br = null;
						// A name ending in "gz" is read through gzip decompression; any other file
						// is read as plain text.
						if (!file.endsWith("gz"))
							br = new BufferedReader(new FileReader(file));
						else
							br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
						String line = null;
						while ((line = br.readLine()) != null) {
							if (line.equals(""))
								continue;
							// The first tab field is the read position, and it must be below
							// profileLength × _window or the slot index goes out of range.
							readLocation = Integer.valueOf(line.split("\t")[0]);
							profile1[readLocation / _window]++;
							sum1++;
						}
						br.close();

						file = _readsDirName2.concat(_SEP).concat(pair[1]);
						System.out.println("Reading " + file);
						if (!file.endsWith("gz"))
							br = new BufferedReader(new FileReader(file));
						else
							br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
						line = null;
						while ((line = br.readLine()) != null) {
							if (line.equals(""))
								continue;
							readLocation = Integer.valueOf(line.split("\t")[0]);
							profile2[readLocation / _window]++;
							sum2++;
						} // end of while
						br.close();
						usefulBins = 0;

						// Sums the first _nWindows slots to seed the sliding bin count.
						for (int w = 0; w < _nWindows; w++) {
							count1 += profile1[w];
							count2 += profile2[w];
						}

						// Difference of the two read proportions over its standard error;
						// Math.max(1, count) keeps a zero count from giving a zero proportion, and
						// -777 marks a bin with no reads in either set.
						if (_observable == _ZSCORE) {
							if (count1 == 0 && count2 == 0) {
								observable = -777;
							} else {
								ratio1 = Math.max(1, count1) / sum1;
								ratio2 = Math.max(1, count2) / sum2;
								observable = (ratio1 - ratio2)
										/ Math.sqrt((ratio1 / sum1) + (ratio2/sum2));
								usefulBins++;
							}
						} else if (_observable == _ZSCORE_POISSON) {
							if (count1 == 0 && count2 == 0) {
								observable = -777;
							} else {
								// Scales the control count by the library size ratio; sum1 2000,
								// sum2 1000, count1 30, count2 10 give (30 − 20) / √(30 + 40) ≈
								// 1.20.
								ratio = sum1 / sum2;
								observable = (count1 - (ratio * count2)) / Math.sqrt(count1 + (ratio * ratio * count2));
								usefulBins++;
							}
						} else {
							// A bin is dropped only when both counts are under their thresholds;
							// count1 20 and count2 10 with both totals 1000 give log2(0.02 / 0.01)
							// = 1.
							if (count1 < _th1 & count2 < _th2) {
								observable = -777;
							} else {
								ratio1 = Math.max(1, count1) / sum1;
								ratio2 = Math.max(1, count2) / sum2;
								observable = Math.log(ratio1 / ratio2) / _LOG2;
								usefulBins++;
							}
						}

						observables[0] = observable;
						acount1[0] = count1;
						acount2[0] = count2;
						// Moves the bin one window right by removing the slot that leaves and
						// adding the one that enters; the last position reads slot profileLength −
						// 1.
						for (int p = 1; p < profileLength - _nWindows + 1; p++) {
							count1 = count1 - profile1[p - 1] + profile1[p + _nWindows - 1];
							count2 = count2 - profile2[p - 1] + profile2[p + _nWindows - 1];

							if (_observable == _ZSCORE) {
								if (count1 == 0 && count2 == 0) {
									observable = -777;
								} else {
									ratio1 = Math.max(1, count1) / sum1;
									ratio2 = Math.max(1, count2) / sum2;
									observable = (ratio1 - ratio2)
											/ Math.sqrt((ratio1 / sum1) + (ratio2/sum2));
									usefulBins++;
								}
							} else if (_observable == _ZSCORE_POISSON) {
								if (count1 == 0 && count2 == 0) {
									observable = -777;
								} else {
									ratio = sum1 / sum2;
									observable = (count1 - (ratio * count2)) / Math.sqrt(count1 + (ratio * ratio * count2));
									usefulBins++;
								}
							} else {
								if (count1 < _th1 & count2 < _th2)
									observable = -777;
								else {
									ratio1 = Math.max(1, count1) / sum1;
									ratio2 = Math.max(1, count2) / sum2;
									observable = Math.log(ratio1 / ratio2) / _LOG2;
									usefulBins++;
								}
							}

							observables[p] = observable;
							acount1[p] = count1;
							acount2[p] = count2;
						}

						// usefulBins counts the bins not marked -777. When there are none it falls
						// back to the number of slid bins.
						if (usefulBins == 0) {
							usefulBins = profileLength - _nWindows;
						}
						// One slot more than the scored count, so that indexHigh, which can round
						// up to usefulBins, stays inside the array.
						observablesToSort = new double[usefulBins + 1];

						index = 0;
						for (int p = 0; p < profileLength - _nWindows + 1; p++) {
							if (observables[p] != -777)
								observablesToSort[index++] = observables[p];
						}

						Arrays.sort(observablesToSort);
						// With 1000 useful bins and fraction 0.005, indexLow is 5 and indexHigh is
						// 995.
						int indexLow = Math.round(_prctile * usefulBins);
						int indexHigh = Math.round((1f - _prctile) * usefulBins);
						double observableLow = observablesToSort[indexLow], observableHigh = observablesToSort[indexHigh];
						System.out.println("Thresholds: " + observableLow + "\t" + observableHigh);

						PrintWriter pw = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat(chr).concat(".profile")));
						for (int p = 0; p < profileLength - _nWindows + 1; p++) {
							if (observables[p] != -777) {
								// Converts the bin index to a 1-based start; p = 3 with window 100
								// gives 301.
								location = p * _window + 1;
								pw.write(location + "\t" + observables[p] + "\t" + acount1[p] + "\t" + acount2[p] + "\n");
								// A low-tail value first closes any open high run ("g"); the two
								// run kinds share aveObservable, countr, min and max, which works
								// because only one run is open at a time.
								if (observables[p] <= observableLow) {
									if (starth != 0) {
										pws.write(regionIndex++ + "\t" + chr + "\t" + starth + "\t" + endh + "\t" + aveObservable / countr + "\t"
												+ minObservable + "\t" + maxObservable + "\tg\n");
										starth = 0;
									}
									if (startl == 0) {
										startl = location;
										// A run ends one bin length past the start of its last
										// member.
										endl = startl + _binSize;
										countr = 1;
										aveObservable = observables[p];
										minObservable = observables[p];
										maxObservable = observables[p];
									} else {
										endl = location + _binSize;
										aveObservable += observables[p];
										if (observables[p] > maxObservable)
											maxObservable = observables[p];
										if (observables[p] < minObservable)
											minObservable = observables[p];
										countr++;
									}
								} else if (observables[p] >= observableHigh) {
									if (startl != 0) {
										pws.write(regionIndex++ + "\t" + chr + "\t" + startl + "\t" + endl + "\t" + aveObservable / countr + "\t"
												+ minObservable + "\t" + maxObservable + "\tl\n");
										startl = 0;
									}

									if (starth == 0) {
										starth = location;
										endh = starth + _binSize;
										countr = 1;
										aveObservable = observables[p];
										minObservable = observables[p];
										maxObservable = observables[p];
									} else {
										endh = location + _binSize;
										aveObservable += observables[p];
										if (observables[p] > maxObservable)
											maxObservable = observables[p];
										if (observables[p] < minObservable)
											minObservable = observables[p];
										countr++;
									}
								} else {
									if (startl != 0) {
										pws.write(regionIndex++ + "\t" + chr + "\t" + startl + "\t" + endl + "\t" + aveObservable / countr + "\t"
												+ minObservable + "\t" + maxObservable + "\tl\n");
										startl = 0;
									}
									if (starth != 0) {
										pws.write(regionIndex++ + "\t" + chr + "\t" + starth + "\t" + endh + "\t" + aveObservable / countr + "\t"
												+ minObservable + "\t" + maxObservable + "\tg\n");
										starth = 0;
									}
								}
							}
						} // end for p
						// A run still open at the chromosome's end is closed here.
						if (startl != 0)
							pws.write(regionIndex++ + "\t" + chr + "\t" + startl + "\t" + endl + "\t" + aveObservable / countr + "\t"
									+ minObservable + "\t" + maxObservable + "\tl\n");
						if (starth != 0)
							pws.write(regionIndex++ + "\t" + chr + "\t" + starth + "\t" + endh + "\t" + aveObservable / countr + "\t"
									+ minObservable + "\t" + maxObservable + "\tg\n");
						// Clears run state so no region spans two chromosomes, while regionIndex
						// keeps counting across them.
						startl = starth = 0;

						// Summary rows are pushed to disk after each chromosome.
						pws.flush();
						pw.close();
					} else
						System.out.println("Chr length is less then window or bin size");
				}
			} // end for f

			pws.close();
		} catch (IOException e1) {
			// An I/O error ends processing of all remaining pairs.
			e1.printStackTrace();
		}
	}
}
