/*
 * Builds chains of genomic regions joined by paired-end reads and writes each chain as a BED12
 * line. Paired reads streamed from samtools view are mapped through a per-chromosome profile of
 * region ids. Each pair whose two ends fall in two different regions adds support to a link
 * between those regions. The resulting undirected graph is walked by extend(), which grows chains
 * towards higher ids one region per round, and chains are written for each region that has no
 * lower-id neighbour.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import src.model.GenomicLocation;
import src.utils.Util;

public class Chaining {

	private static final String _USAGE = "Usage: java -jar ../Chaining.jar -r <regionsFileName> -b <bamFile> -s <species, mm9, hg18, etc> -h <region height threshold> -l <link support threshold> -p <maximalPETlength> -m <maximalNumber of chains per expressed region> -o <outputDirName>";
	private static final String _SEP = File.separator;
	private static final String _SAMVIEW = System.getProperty("samtools", "/home/pubseq/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools").concat(" view ");

	/**
	 * Set by extend() to record whether any chain grew in its last call, and read by execute()
	 * afterwards, so extend must run before the flag is checked.
	 */
	private static boolean _extended = false;

	public static void main(String[] args) {
		Chaining c = new Chaining();
		c.execute(args);
	}

	private void execute(String[] args) {
		// Because -h is also the height-threshold option, giving it as the first argument prints
		// usage and exits instead of setting the threshold.
		if (args[0].equals("-h")) {
			System.out.println(_USAGE);
			System.exit(0);
		}

		if (args.length < 8) {
			System.out.println(_USAGE);
			System.exit(-1);
		}

		String regionsFileName = null;
		String outDirName = null;
		String bamFileName = null;
		String species = null;

		int QCcut = 10;
		// inclusive (will include regions whose height is equal to this threshold)
		int regionHeightThreshold = 2;
		// inclusive (will include links whose support is equal to this threshold)
		int linkSupportThreshold = 1;
		int petLengthThreshold = 1000000;
		int maxNumberOfChains = 500;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-r")) {
				regionsFileName = args[i + 1];
				continue;
			} else if (args[i].equals("-s")) {
				species = args[i + 1];
				continue;
			} else if (args[i].equals("-b")) {
				bamFileName = args[i + 1];
				continue;
			} else if (args[i].equals("-h")) {
				regionHeightThreshold = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-l")) {
				linkSupportThreshold = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-p")) {
				petLengthThreshold = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-m")) {
				maxNumberOfChains = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-m")) {
				maxNumberOfChains = Integer.parseInt(args[i + 1]);
				continue;
			} else if (args[i].equals("-o")) {
				outDirName = args[i + 1];
				continue;
			}
		}
		// Every occurrence of bam in the BAM file's base name becomes chains, e.g. sample.bam is
		// written as <outDir>/sample.chains.
		String outFileName = outDirName.concat(File.separator)
				.concat(new File(bamFileName).getName().replaceAll("bam", "chains"));
		System.out.println("Output: ".concat(outFileName));

		Map<String, Integer> chrSize = Util.readChromosomeSizesForSpecies(species);
		Map<String, GenomicLocation[]> chrToRegions = null;
		if (regionsFileName != null) {
			chrToRegions = Util.readChrStartEndFile(regionsFileName);
		}

		String chr = "";
		Map<Integer, GenomicLocation> idToRegion = new HashMap();
		// get all regions and map ids --> genomic locations
		for (Iterator it = chrToRegions.keySet().iterator(); it.hasNext();) {
			chr = it.next().toString();
			GenomicLocation[] regions = chrToRegions.get(chr);
			for (int r = 0; r < regions.length; r++) {
				idToRegion.put(regions[r].getId(), regions[r]);
			}
		}
		chr = "";

		int chrLength = 0;
		Map<String, int[]> chrToProfile = new HashMap();
		int[] profile = null;

		Map<String, Integer> linksToLinkSupport = null;
		Set<Integer> links = new TreeSet();
		String link = null;
		// Undirected adjacency: each link is stored under both of its ids. Insertion order is
		// kept, so start regions are later tried in the order they first took part in a link.
		Map<Integer, Set<Integer>> idToLinks = null;
		idToLinks = new LinkedHashMap();
		// Key is startId_endId in the order the pair was seen; value is the number of read pairs
		// supporting it.
		linksToLinkSupport = new HashMap();
		try {
			Object[] std = createCommand(_SAMVIEW, bamFileName);
			String s = null;
			char[] flagBits = null;
			String[] temp = null;
			long countAll = 0;
			String chrCurrent = null;
			int flag = 0;
			int flagBitsLength = 0;
			// SAM fields used (0-based indexes): 1 flag, 2 reference name, 3 position, 4 mapping
			// quality, 6 mate reference, 8 template length.
			while ((s = ((BufferedReader) std[0]).readLine()) != null) {
				temp = s.split("\t");
				if (temp.length < 7) {
					continue;
				}
				if (Integer.valueOf(temp[4]) < QCcut) {
					continue;
				}
				// Only pairs whose mate is on the same reference (=) or unset (*) are kept.
				if (!(temp[6].equals("=") || temp[6].equals("*"))) {
					continue;
				}
				flag = Integer.parseInt(temp[1]);
				flagBits = Integer.toBinaryString(flag).toCharArray();
				flagBitsLength = flagBits.length;

				// The profile is rebuilt whenever the reference name, with chr/Chr removed,
				// differs from the previous line's, so a BAM sorted by position builds each
				// chromosome once.
				if (!chr.equals(temp[2].replaceAll("chr", "").replaceAll("Chr", ""))) {
					chr = temp[2].replaceAll("chr", "").replaceAll("Chr", "");
					chrLength = chrSize.get(chr);
					System.out.println("Profiling chr ".concat(chr).concat(" Chromosome length: ").concat(
							String.valueOf(chrLength)));
					// One int per base: 0 means no qualifying region covers that base, any other
					// value is the id of the region that does.
					profile = new int[chrLength + 1];
					GenomicLocation[] regions = chrToRegions.get(chr);
					// With no regions on this chromosome the profile stays all zero, so every
					// later read here is dropped at the zero-id check.
					if (regions == null) {
						continue;
					}
					for (int r = 0; r < regions.length; r++) {
						int rHeight = Integer.parseInt(regions[r].getMisc()[0]);
						float qVal = Float.parseFloat(regions[r].getMisc()[1]);
						// Regions whose height (first misc field) is below the threshold stay out
						// of the profile, so reads landing in them form no links. Each region is
						// clipped to 1..chromosome length, and on overlap a later region
						// overwrites an earlier one; e.g. region 100-105 fills indices 99 to 104.
						if (rHeight >= regionHeightThreshold) {
							int rStart = Math.max(1, regions[r].getStart());
							int rEnd = Math.min(regions[r].getEnd(), chrLength);
							for (int p = rStart - 1; p < rEnd; p++) {
								profile[p] = regions[r].getId();
							}
						}
					}
				}

				// select only PETs between expressed time-intervals on the current chromosome

				int petLength = Integer.parseInt(temp[8]);
				if (petLength > petLengthThreshold) {
					continue;
				}
				int petStart = Integer.parseInt(temp[3]);
				if (profile == null) {
					continue;
				}
				// A negative template length marks the rightmost mate, so each pair is counted
				// once, from its leftmost read; a zero length gives startId == endId and is
				// dropped below.
				if (petLength < 0) {
					continue;
				}
				if (petStart >= chrLength || ((petStart + petLength) >= chrLength)) {
					continue;
				}
				// The pair's two ends are looked up in the profile at the read position and at
				// position plus template length.
				int startId = profile[petStart];
				int endId = profile[petStart + petLength];
				// Pairs with an end outside every qualifying region (id 0), or with both ends in
				// the same region, add no link.
				if (startId == 0 || endId == 0) {
					continue;
				}
				if (startId == endId) {
					continue;
				}

				// update links network
				link = String.valueOf(startId).concat("_").concat(String.valueOf(endId));
				Integer linkWeight = linksToLinkSupport.get(link);
				if (linkWeight == null) {
					linksToLinkSupport.put(link, 1);
				} else {
					linksToLinkSupport.put(link, linkWeight + 1);
				}
				links = idToLinks.get(startId);
				if (links == null) {
					links = new TreeSet();
					links.add(endId);
					idToLinks.put(startId, links);
				} else {
					if (!links.contains(endId)) {
						links.add(endId);
					}
				}
				links = idToLinks.get(endId);
				if (links == null) {
					links = new TreeSet();
					links.add(startId);
					idToLinks.put(endId, links);
				} else {
					if (!links.contains(startId)) {
						links.add(startId);
					}
				}
			}
			while ((s = ((BufferedReader) std[1]).readLine()) != null) {
				System.out.println("Error: ".concat(s));
			}
			((BufferedReader) std[0]).close();
			((BufferedReader) std[1]).close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// processing
		int regionId = 0;
		GenomicLocation region = null;
		List<List<Integer>> chains = null;
		List<List<Integer>> newChains = null;
		List<Integer> chain = null;
		System.out.println("Chaining...");
		Integer id = null;
		boolean ok = true;
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));

			for (Iterator regionIt = idToLinks.keySet().iterator(); regionIt.hasNext();) {
				regionId = Integer.parseInt(regionIt.next().toString());
				// only start chains at regions that have no link to a lower id
				ok = true;
				// A region is a start only if none of its neighbours has a lower id; in the
				// ascending TreeSet this is decided by the first element.
				for (Iterator linkIt = idToLinks.get(regionId).iterator(); linkIt.hasNext();) {
					if (((Integer) linkIt.next()).intValue() < regionId) {
						ok = false;
						break;
					}
				}
				if (!ok) {
					continue;
				}
				chains = new ArrayList();
				chain = new ArrayList();
				chain.add(regionId);
				chains.add(chain);
				ok = true;
				// Each pass calls extend on the current chains; chains only takes the result when
				// it is non-empty and under the cap.
				while (true) {
					newChains = extend(chains, idToLinks, linksToLinkSupport, linkSupportThreshold);
					// stopping rules

					// stop if too many chains have been generated
					if (newChains.size() >= maxNumberOfChains) {
						// Breaking here keeps the previous round, e.g. with a cap of 500 a round
						// producing 600 chains is discarded and the earlier, shorter chains are
						// written.
						break;
					}
					// stop if there are no more new chains generated
					if (newChains.isEmpty()) {
						break;
					}
					chains = newChains;
					if (!_extended) {
						break;
					}
				}
				id = 0;
				GenomicLocation reg = null;
				Set<GenomicLocation> blocksSet = null;
				StringBuffer blocks = null;
				StringBuffer starts = null;
				StringBuffer chainName = null;
				StringBuffer out = null;
				String linkName = null;
				// These extremes are initialised per start region, not per chain, so each chain's
				// name reflects the weakest and strongest link support over all chains written so
				// far for this start.
				int maxLinkSupportForChain = Integer.MIN_VALUE;
				int minLinkSupportForChain = Integer.MAX_VALUE;
				int linkSupport = 0;
				int regStart = 0;
				int regEnd = 0;
				int regLength = 0;
				int txStart = Integer.MAX_VALUE;
				int txEnd = Integer.MIN_VALUE;
				if (chains != null) {
					if (!chains.isEmpty()) {
						for (Iterator chainIt = chains.iterator(); chainIt.hasNext();) {
							txStart = Integer.MAX_VALUE;
							txEnd = Integer.MIN_VALUE;
							chain = (List) chainIt.next();

							// tailor bed12 info for the current chain
							blocks = new StringBuffer();
							starts = new StringBuffer();
							blocksSet = new TreeSet();
							// build the blocks
							linkName = null;
							// linkName carries the previous id, so each step looks up the support
							// of the consecutive pair, e.g. chain 3,5,9 looks up 3_5 then 5_9.
							for (Iterator chainIdIt = chain.iterator(); chainIdIt.hasNext();) {
								id = (Integer) chainIdIt.next();

								// support
								if (linkName != null) {
									if ((linkName.indexOf("_") == -1)) {
										linkName = linkName.concat("_").concat(String.valueOf(id));
										linkSupport = linksToLinkSupport.get(linkName);
										if (maxLinkSupportForChain < linkSupport) {
											maxLinkSupportForChain = linkSupport;
										}
										if (minLinkSupportForChain > linkSupport) {
											minLinkSupportForChain = linkSupport;
										}
										linkName = String.valueOf(id);
									} else {
										linkName = String.valueOf(id);
									}
								} else {
									linkName = String.valueOf(id);
								}

								reg = idToRegion.get(id);
								blocksSet.add(reg);
							}
							chainName = new StringBuffer("CHAIN:").append(String.valueOf(minLinkSupportForChain))
									.append(":").append(maxLinkSupportForChain);

							// Blocks come out in the ordering GenomicLocation defines. txStart and
							// txEnd become the smallest clipped start and largest clipped end, and
							// chr is left at the last block's chromosome for the output line.
							for (Iterator blockIt = blocksSet.iterator(); blockIt.hasNext();) {
								reg = (GenomicLocation) blockIt.next();
								chr = reg.getChr();
								chrLength = chrSize.get(chr);
								regStart = Math.max(1, reg.getStart());
								regEnd = Math.min(reg.getEnd(), chrLength);
								regLength = regEnd - regStart;
								blocks.append(regLength).append(",");
								if (regStart < txStart) {
									txStart = regStart;
								}
								if (regEnd > txEnd) {
									txEnd = regEnd;
								}

								txStart = Math.max(1, txStart);// correct for the region outside of the chromosome
								txEnd = Math.min(txEnd, chrLength);
							}
							// Block starts are taken in chain order relative to txStart, e.g.
							// regions starting at 100 and 400 with txStart 100 give 0,300,.
							for (Iterator startIt = chain.iterator(); startIt.hasNext();) {
								id = (Integer) startIt.next();
								reg = idToRegion.get(id);
								regStart = Math.max(1, reg.getStart());
								starts.append(regStart - txStart).append(",");
							}
							// BED12 fields: chromosome with a chr prefix, start, end, name, score
							// 1, strand ., thick start/end equal to start/end, colour, block count
							// from the chain length, block sizes, block starts.
							out = new StringBuffer("chr");
							out.append(chr);
							out.append("\t").append(String.valueOf(txStart)); // start
							out.append("\t").append(String.valueOf(txEnd)); // end
							out.append("\t").append(chainName.toString()); // name
							out.append("\t1").append("\t.");
							out.append("\t").append(String.valueOf(txStart)); // start
							out.append("\t").append(String.valueOf(txEnd)); // end
							out.append("\t0,0,250"); // color
							out.append("\t").append(chain.size());// number of blocks
							out.append("\t").append(blocks.toString()); // block lengths
							out.append("\t").append(starts.toString()); // block starts from txStart
							out.append("\n");
							pw.write(out.toString());
						}
					}
				}
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Produces the next round: each chain whose last id has a higher-id neighbour with link
	 * support at or above the threshold yields one copy per such neighbour with that id appended.
	 * If any chain grew, the chains collected in oldChains are appended after the new ones; if
	 * none grew, the result is empty and _extended is false.
	 */
	private List<List<Integer>> extend(List<List<Integer>> chains, Map<Integer, Set<Integer>> idToLinks,
			Map<String, Integer> linksToLinkSupport, int linkSupportThreshold) {
		// iterate over chains, generate new chains that will be returned
		List<List<Integer>> newChains = new ArrayList();
		List<List<Integer>> oldChains = new ArrayList();
		List<Integer> chain = null;
		List<Integer> newChain = null;
		Set<Integer> links = null;
		String link = null;
		_extended = false;
		boolean extended = false;
		for (Iterator it = chains.iterator(); it.hasNext();) {
			chain = (List) it.next();
			Integer lastId = chain.get(chain.size() - 1);
			links = idToLinks.get(lastId);
			Integer regionId = null;
			for (Iterator linkIt = links.iterator(); linkIt.hasNext();) {
				regionId = Integer.parseInt(linkIt.next().toString());
				// avoid loops in the chaining process
				if (regionId > lastId) {
					link = lastId + "_" + regionId;
					Integer linkSupport = linksToLinkSupport.get(link);
					if (linkSupport >= linkSupportThreshold) {
						_extended = true;
						extended = true;
						newChain = new ArrayList(chain);
						newChain.add(regionId);
						newChains.add(newChain);
					}
				} else {
					extended = false;
				}
			}
			// extended is shared across chains: a qualifying higher neighbour sets it, a lower
			// neighbour clears it, a below-threshold one leaves it, and its value after the scan
			// decides whether this chain goes to oldChains.
			if (!extended) {
				oldChains.add(chain);
			}
		}
		// only if newChains are generated we need to append minimal old chains
		if (_extended) {
			newChains.addAll(oldChains);
		}
		return newChains;
	}

	/**
	 * @param view
	 *            samtools view command (location and executable name)
	 * @param bamFileName
	 *            name of the input sam/bam file
	 * @return readers for the standard output and the error output of the command
	 * @throws IOException
	 */
	private Object[] createCommand(String view, String bamFileName) throws IOException {

		// Runtime.exec splits the command string on whitespace, e.g. into samtools, view and the
		// BAM name; the caller must read and close both returned readers.
		String command = view.concat(bamFileName);
		Process p = Runtime.getRuntime().exec(command);
		Object[] ret = new Object[2];
		ret[0] = new BufferedReader(new InputStreamReader(p.getInputStream()));
		ret[1] = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		return ret;
	}
}
