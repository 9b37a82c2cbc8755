/*
 * Finds regions where a ChIP-seq signal BAM is enriched over an input DNA BAM, and writes them as
 * gzipped BED or narrowPeak lines. main calls init, which parses the flags, opens both BAMReader
 * objects and builds the output names, the analysis regions and the optional blacklist. run then
 * picks saturation, test or the default per-region analysis. For each analysis region the default
 * path takes per-base coverage from both readers and hands it to findERs. findERs bins the
 * coverage at several offsets, flags input outliers and blacklisted bins, and derives empirical
 * p-values from bins judged to be background. It then applies a Benjamini-Hochberg style FDR cut
 * and merges the accepted bins into regions. Settings live in instance fields that init fills once
 * and every later step reads, so init must run before run.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

public class FindER {

    private static final String _VERSION = "v 1.0.0b";
    private static final String _DATE = "January 31, 2016";
    /**
     * Plot file extensions, indexed by _plot - 1: -plot png sets _plot to 1 and -plot svg sets it
     * to 2. checkOutDirName only indexes this array when _plot > 0.
     */
    private final static String _PLOT_FILES_FORMAT[] = { ".png", ".svg" };

    /**
     * Set once by init to one of the two static name tables below, according to the species that
     * both BAM files report.
     */
    private static Map<String, String> _bam2UCSCChrNamesMap = null;

    private static final double _EPS = 0.0;

    /**
     * Saturation partition as {groups, parts per group}; runSaturation opens groups × parts output
     * files. The default of one group with ten parts is replaced by a fresh array whenever
     * -saturation is parsed.
     */
    private int[] _partitions = { 1, 10 };

    /**
     * Enriched region in genome coordinates. mergeERs builds one per offset pass and findERs
     * rebuilds them after merging passes. In both places maxOffset holds half the region length
     * and pval the mean p-value of the merged pieces.
     */
    public class ER implements Comparable<ER> {
	int start;
	int end;
	int maxOffset;
	float pval;
	float maxSignal;

	ER(int start, int end, float maxSignal, int maxOffset, float pval) {
	    this.start = start;
	    this.end = end;
	    this.maxSignal = maxSignal;
	    this.maxOffset = maxOffset;
	    this.pval = pval;
	}

	public void setMaxSignal(float maxSignal) {
	    this.maxSignal = maxSignal;
	}

	public void setMaxOffset(int maxOffset) {
	    this.maxOffset = maxOffset;
	}

	public void setPval(float pval) {
	    this.pval = pval;
	}

	public void setStart(int start) {
	    this.start = start;
	}

	public void setEnd(int end) {
	    this.end = end;
	}

	/**
	 * A region is written only when end exceeds start, so findERs skips a zero-length region such
	 * as start 500, end 500.
	 */
	public boolean valid() {
	    if (end - start > 0) {
		return true;
	    }
	    return false;
	}

	/**
	 * Orders by start alone, so regions with equal starts compare as 0. Because Arrays.sort on
	 * objects is stable, findERs keeps such regions in the order the offset passes produced them.
	 */
	@Override
	public int compareTo(ER er) {
	    if (start == er.start) {
		return 0;
	    } else if (start > er.start) {
		return 1;
	    } else {
		return -1;
	    }
	}

	/**
	 * generates BED regexp-like String
	 * 
	 * @param chr
	 *            chromosome name
	 * @return String chr <tab> start <tab> end <tab> -log10(pval) <eol>
	 */
	public String toBEDString(String chr) {
	    // The chromosome name gets a "chr" prefix here, so callers pass it without one. The fourth
	    // column is -log10(pval): 0.001 prints as 3.0, and a p-value of 0 prints as Infinity.
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t").append(start).append("\t")
		    .append(end).append("\t").append(-Math.log10(pval)).append("\n");
	    return sb.toString();
    	}

	/**
	 * Writes the ten narrowPeak columns: chrom, start, end, name ".", score 1000, strand ".",
	 * maxSignal as the signal value, -log10(pval), -1 for the q-value, and maxOffset as the summit
	 * offset from start. findERs uses this layout when -TF is set, which matches the narrowPeak
	 * track header written then.
	 */
	public String toERString(String chr) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t").append(start).append("\t")
		    .append(end).append("\t").append(".").append("\t")
		    .append(1000).append("\t").append(".").append("\t")
		    .append(String.valueOf(maxSignal)).append("\t")
		    .append(-Math.log10(pval)).append("\t").append(-1)
		    .append("\t").append(maxOffset).append("\n");
	    return sb.toString();
	}
    }

    /**
     * A peak of a profile as found by findPeaks. istart, imax and iend are indexes into the
     * scanned array, and pstart, pmax and pend are its values there. pint is the sum of those
     * values across the peak, and bint the sum of the second array at the same positions. misc
     * carries the Poisson tail probability that analyseBin assigns. compareTo orders by pmax,
     * which analyseBin relies on when it sorts a window's peaks.
     */
    class Peak implements Comparable<Peak> {
	int istart;
	int imax;
	int iend;
	float pstart;
	float pmax;
	float pend;
	float pint;
	float bint;
	double misc;

	public Peak(int istart, int imax, int iend, float pstart, float pmax,
		float pend, float pint, float bint) {
	    super();
	    this.istart = istart;
	    this.imax = imax;
	    this.iend = iend;
	    this.pstart = pstart;
	    this.pmax = pmax;
	    this.pend = pend;
	    this.pint = pint;
	    this.bint = bint;
	}

	/**
	 * Absorbs a peak lying to the right: the end moves to p's end, the larger maximum and its
	 * index win, and both sums add up. mergeLeft mirrors this on the start side.
	 */
	public void mergeRight(Peak p) {
	    iend = p.iend;
	    pend = p.pend;
	    if (pmax < p.pmax) {
		imax = p.imax;
		pmax = p.pmax;
	    }
	    pint += p.pint;
	    bint += p.bint;
	}

	public double getMisc() {
	    return misc;
	}

	public void setMisc(double misc) {
	    this.misc = misc;
	}

	public void mergeLeft(Peak p) {
	    istart = p.istart;
	    pstart = p.pstart;
	    if (pmax < p.pmax) {
		imax = p.imax;
		pmax = p.pmax;
	    }
	    pint += p.pint;
	    bint += p.bint;
	}

	/**
	 * Merges only when the other peak starts exactly one index after this peak's start and has a
	 * nonzero maximum. Unlike mergeRight it leaves iend and imax untouched, and updates pend, pmax
	 * and the two sums.
	 */
	public void rightMerge(Peak peak) {
	    if (peak.istart - 1 == istart && peak.pmax != 0) {
		if (peak.pmax > pmax) {
		    pmax = peak.pmax;
		}
		pint += peak.pint;
		bint += peak.bint;
		pend = peak.pend;
		return;
	    }
	    return;
	}

	public int getSize() {
	    return iend - istart + 1;
	}

	/**
	 * istart imax iend pstart pmax pend pint bint
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer(String.valueOf(istart));
	    sb = sb.append("\t").append(imax).append("\t").append(iend)
		    .append("\t").append(pstart).append("\t").append(pmax)
		    .append("\t").append(pend).append("\t").append(pint)
		    .append("\t").append(bint).append("\n");
	    return sb.toString();
	}

	@Override
	public int compareTo(Peak p) {
	    if (pmax == p.pmax) {
		return 0;
	    } else if (pmax > p.pmax) {
		return 1;
	    } else {
		return -1;
	    }
	}
    }

    /**
     * One bin of a region at a given offset: binIx is its position counted from the offset, and
     * sig and bkg are the binned signal and input values. fsig and fbkg start as copies of sig and
     * bkg, but fsig also serves as a flag: -1 marks a bin empty in both profiles and -2 a
     * blacklisted bin. Every later step treats fsig < 0 as excluded. pval comes from
     * generateSigPvalMap and qval from FDRProc.
     */
    public class SigBkgPair implements Comparable<SigBkgPair> {
	int binIx;
	float sig;
	float bkg;
	float fsig;
	float fbkg;
	float pval;
	float qval;

	/**
	 * The copy starts with fsig and fbkg reset to the source's raw sig and bkg, so a flag or
	 * smoothed value on the source is not carried over; pval and qval stay 0.
	 */
	SigBkgPair(SigBkgPair sbp) {
	    this.binIx = sbp.binIx;
	    this.sig = sbp.sig;
	    this.bkg = sbp.bkg;
	    this.fsig = sbp.sig;
	    this.fbkg = sbp.bkg;
	}

	SigBkgPair(int binIx, float sig, float bkg) {
	    this.binIx = binIx;
	    this.sig = sig;
	    this.bkg = bkg;
	    this.fsig = sig;
	    this.fbkg = bkg;
	}

	public void setPval(float pval) {
	    this.pval = pval;
	}

	public void setQval(float qval) {
	    this.qval = qval;
	}

	@Override
	public int compareTo(SigBkgPair pair) {
	    // Orders by raw sig. Taking the sign before the int cast keeps a difference such as 0.4
	    // from truncating to 0.
	    return (int) Math.signum(sig - pair.sig);
	}

	public void blacklistInput() {
	    fsig = -2;
	}

	public void setUnmapped() {
	    fsig = -1;
	}

	public void setSmoothedValues(float fsig, float fbkg) {
	    this.fsig = fsig;
	    this.fbkg = fbkg;
	}

	public String toString() {
	    StringBuffer sb = new StringBuffer(String.valueOf(binIx));
	    sb = sb.append("\t").append(sig).append("\t").append(bkg)
		    .append("\t").append(fsig).append("\n");
	    return sb.toString();
	}

	/**
	 * BED line for the bin, using coordinates binIx * bin to (binIx + 1) * bin with no shift by a
	 * region start or scan offset; binIx 3 with bin 200 gives 600 to 800. findERs writes these
	 * lines for input-blacklisted bins.
	 */
	public String toLocString(String chr, int bin) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t")
		    .append(String.valueOf(binIx * bin)).append("\t")
		    .append((binIx + 1) * bin).append("\n");
	    return sb.toString();
	}

	public String toPvalBEDString(String chr, int bin) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t")
		    .append(String.valueOf(binIx * bin)).append("\t")
		    .append((binIx + 1) * bin).append("\t")
		    .append(-Math.log10(pval)).append("\n");
	    return sb.toString();
	}

	/**
	 * Same layout as toPvalBEDString, but with -log10 of the q* value that FDRProc stores on the
	 * bin.
	 */
	public String toQStarValBEDString(String chr, int bin) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t")
		    .append(String.valueOf(binIx * bin)).append("\t")
		    .append((binIx + 1) * bin).append("\t")
		    .append(-Math.log10(qval)).append("\n");
	    return sb.toString();
	}

	public String toSignalBEDString(String chr, int bin) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t")
		    .append(String.valueOf(binIx * bin)).append("\t")
		    .append((binIx + 1) * bin).append("\t").append(sig)
		    .append("\n");
	    return sb.toString();
	}

	/**
	 * Unlike the other BED writers, this one shifts by the region start and clamps the end to the
	 * region end. Start 1000, bin 200, binIx 4 and region end 1900 give 1800 to 1900. The value
	 * written is sig scaled by 1 - pval.
	 */
	public String toNormalizedSignalBEDString(String chr, int bin,
		int[] startEnd) {
	    StringBuffer sb = new StringBuffer("chr");
	    sb = sb.append(chr).append("\t")
		    .append(startEnd[0] + binIx * bin).append("\t")
		    .append(Math.min(startEnd[1], startEnd[0] + (binIx + 1) * bin))
		    .append("\t").append(sig * (1 - pval)).append("\n");
	    return sb.toString();
	}
    }

    /**
     * Sort order for findSigBkgSeparationThreshold: ascending fsig, so flagged bins with negative
     * fsig come first.
     */
    public class SigBkgPairComparatorByFsig implements Comparator<SigBkgPair> {

	public int compare(SigBkgPair p1, SigBkgPair p2) {
	    return (int) Math.signum(p1.fsig - p2.fsig);
	}
    }

    /**
     * Restores genome order. binIx values are small non-negative bin counts, so subtracting them
     * cannot overflow. Later steps index the array by binIx and depend on this order.
     */
    public class SigBkgPairComparatorByLocation implements Comparator<SigBkgPair> {

	public int compare(SigBkgPair p1, SigBkgPair p2) {
	    return p1.binIx - p2.binIx;
	}
    }

    public class SigBkgPairComparatorByMsig implements Comparator<SigBkgPair> {

	public int compare(SigBkgPair p1, SigBkgPair p2) {
	    return (int) Math.signum(p1.sig - p2.sig);
	}
    }

    /**
     * Maps chromosome names as stored in hg19 BAM headers (bare numbers, X, Y, MT and versioned GL
     * contigs) to UCSC names. The LinkedHashMap keeps the listed order when iterated.
     */
    public static final Map<String, String> _BAM2UCSC_CHR_NAMES_MAP_HG19 = new LinkedHashMap<>();
    static {
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("1", "chr1");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("2", "chr2");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("3", "chr3");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("4", "chr4");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("5", "chr5");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("6", "chr6");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("7", "chr7");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("8", "chr8");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("9", "chr9");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("10", "chr10");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("11", "chr11");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("12", "chr12");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("13", "chr13");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("14", "chr14");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("15", "chr15");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("16", "chr16");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("17", "chr17");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("18", "chr18");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("19", "chr19");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("20", "chr20");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("21", "chr21");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("22", "chr22");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("X", "chrX");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("Y", "chrY");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("MT", "chrM");

	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000202.1", "chr11_gl000202_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000203.1", "chr17_gl000203_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000204.1", "chr17_gl000204_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000205.1", "chr17_gl000205_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000206.1", "chr17_gl000206_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000207.1", "chr18_gl000207_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000208.1", "chr19_gl000208_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000209.1", "chr19_gl000209_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000191.1", "chr1_gl000191_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000192.1", "chr1_gl000192_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000210.1", "chr21_gl000210_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000193.1", "chr4_gl000193_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000194.1", "chr4_gl000194_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000195.1", "chr7_gl000195_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000196.1", "chr8_gl000196_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000197.1", "chr8_gl000197_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000198.1", "chr9_gl000198_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000199.1", "chr9_gl000199_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000200.1", "chr9_gl000200_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000201.1", "chr9_gl000201_random");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000211.1", "chrUn_gl000211");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000212.1", "chrUn_gl000212");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000213.1", "chrUn_gl000213");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000214.1", "chrUn_gl000214");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000215.1", "chrUn_gl000215");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000216.1", "chrUn_gl000216");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000217.1", "chrUn_gl000217");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000218.1", "chrUn_gl000218");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000219.1", "chrUn_gl000219");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000220.1", "chrUn_gl000220");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000221.1", "chrUn_gl000221");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000222.1", "chrUn_gl000222");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000223.1", "chrUn_gl000223");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000224.1", "chrUn_gl000224");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000225.1", "chrUn_gl000225");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000226.1", "chrUn_gl000226");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000227.1", "chrUn_gl000227");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000228.1", "chrUn_gl000228");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000229.1", "chrUn_gl000229");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000230.1", "chrUn_gl000230");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000231.1", "chrUn_gl000231");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000232.1", "chrUn_gl000232");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000233.1", "chrUn_gl000233");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000234.1", "chrUn_gl000234");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000235.1", "chrUn_gl000235");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000236.1", "chrUn_gl000236");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000237.1", "chrUn_gl000237");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000238.1", "chrUn_gl000238");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000239.1", "chrUn_gl000239");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000240.1", "chrUn_gl000240");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000241.1", "chrUn_gl000241");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000242.1", "chrUn_gl000242");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000243.1", "chrUn_gl000243");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000244.1", "chrUn_gl000244");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000245.1", "chrUn_gl000245");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000246.1", "chrUn_gl000246");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000247.1", "chrUn_gl000247");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000248.1", "chrUn_gl000248");
	_BAM2UCSC_CHR_NAMES_MAP_HG19.put("GL000249.1", "chrUn_gl000249");
    }

    /**
     * Same mapping for mm10. It is a HashMap, so its iteration order is not the listed order.
     */
    public static final Map<String, String> _BAM2UCSC_CHR_NAMES_MAP_MM10 = new HashMap<>();
    static {
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("1", "chr1");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("2", "chr2");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("3", "chr3");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("4", "chr4");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("5", "chr5");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("6", "chr6");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("7", "chr7");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("8", "chr8");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("9", "chr9");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("10", "chr10");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("11", "chr11");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("12", "chr12");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("13", "chr13");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("14", "chr14");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("15", "chr15");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("16", "chr16");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("17", "chr17");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("18", "chr18");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("19", "chr19");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("X", "chrX");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("Y", "chrY");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("MT", "chrM");

	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456210.1", "chr1_GL456210_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456211.1", "chr1_GL456211_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456212.1", "chr1_GL456212_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456213.1", "chr1_GL456213_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456216.1", "chr4_GL456216_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456219.1", "chr7_GL456219_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456221.1", "chr1_GL456221_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456233.1", "chrX_GL456233_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456239.1", "chrUn_GL456239");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456350.1", "chr4_GL456350_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456354.1", "chr5_GL456354_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456359.1", "chrUn_GL456359");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456360.1", "chrUn_GL456360");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456366.1", "chrUn_GL456366");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456367.1", "chrUn_GL456367");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456368.1", "chrUn_GL456368");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456370.1", "chrUn_GL456370");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456372.1", "chrUn_GL456372");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456378.1", "chrUn_GL456378");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456379.1", "chrUn_GL456379");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456381.1", "chrUn_GL456381");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456382.1", "chrUn_GL456382");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456383.1", "chrUn_GL456383");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456385.1", "chrUn_GL456385");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456387.1", "chrUn_GL456387");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456389.1", "chrUn_GL456389");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456390.1", "chrUn_GL456390");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456392.1", "chrUn_GL456392");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456393.1", "chrUn_GL456393");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456394.1", "chrUn_GL456394");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("GL456396.1", "chrUn_GL456396");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584292.1", "chr4_JH584292_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584293.1", "chr4_JH584293_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584294.1", "chr4_JH584294_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584295.1", "chr4_JH584295_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584296.1", "chr5_JH584296_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584297.1", "chr5_JH584297_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584298.1", "chr5_JH584298_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584299.1", "chr5_JH584299_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584300.1", "chrY_JH584300_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584301.1", "chrY_JH584301_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584302.1", "chrY_JH584302_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584303.1", "chrY_JH584303_random");
	_BAM2UCSC_CHR_NAMES_MAP_MM10.put("JH584304.1", "chrUn_JH584304");
    }

    /** logging-printing type: INFO */
    private static final String _I = "INFO";
    /** logging-printing type: WARNING */
    private static final String _W = "WARNING";
    /** logging-printing type: ERROR */
    private static final String _E = "ERROR";

    /**
     * Buffer size in bytes for each GZIPOutputStream that carries enriched-region output.
     */
    private static final int _BUFFER_SIZE = 32 * 1024;

    /** output name suffix */
    private static final String _OUT_NAME_SUFFIX = "FindER";

    /**
     * Chromosomes used as whole-chromosome analysis regions when neither -regions nor -regionsFile
     * supplies any. Each is kept only if the signal BAM's length map has it, and MT is not listed.
     */
    public static final String[] _HUMAN_CHR = { "1", "2", "3", "4", "5", "6",
	    "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
	    "18", "19", "20", "21", "22", "X", "Y" };

    private static final int _MIN_PEAK_SIZE = 100;
    private static final int _MIN_COVERAGE_START = 0;
    private static final int _MIN_COVERAGE_END = 0;
    /**
     * annotatePeaks drops a peak whose highest raw coverage is below this value.
     */
    private static final int _MIN_COVERAGE_MAX = 1;
    /**
     * Normalised Cauchy smoothing kernel of 2 * _SPREAD + 1 = 151 weights, built in the static
     * block below and used by filterProfile.
     */
    private static final float[] _CAUCHY;
    /**
     * FDR level for both FDRProc methods. It is also written into the ER output name, for example
     * .FDR_0.05.
     */
    private double _fdr = 0.05;

    /**
     * Signal extension length. -seS:N sets N, and a bare -seS leaves -1; any value ≤ 0 makes init
     * estimate the length from the fragment length distribution.
     */
    private int _xsetS = 0;

    private int _xsetI = 0;

    /**
     * Fragment length distribution for the signal. It is set only when init estimates the
     * extension length, passed on to generateCoverageProfile, and null otherwise.
     */
    private float[] _xsetDistS = null;

    private float[] _xsetDistI = null;

    private String _outDirName = null;

    private String _outPlotsDirName = null;

    private String _outERFileName = null;

    private String _outTestFileName = null;
    private String _outBLFileName = null;

    private String _outInfoFileName = null;

    private String _outSignalFileName = null;

    private String _outSatFileName = null;

    private String _blackListRegionsFileName = null;
    /**
     * Analysis regions by chromosome, each as {start, end}, and every run mode loops over this
     * map. Regions from -regions or from whole chromosomes are clamped to 1 and the chromosome
     * length; regions read from a file are taken as given.
     */
    private Map<String, List<int[]>> _analysisRegionsMap = null;

    // extend fragment to uniform size

    private boolean _seS = false;

    private boolean _seI = false;

    private boolean _verbose = false;

    private boolean _info = false;
    /**
     * -TF switches ER output to narrowPeak lines preceded by a track header, instead of plain BED.
     */
    private boolean _tf = false;

    private boolean _signal = false;

    private boolean _outBL = false;

    private boolean _test = false;

    private boolean _saturation = false;

    /**
     * -noBL skips the input-outlier blacklisting in findERs; intervals from -blFile still apply.
     */
    private boolean _noBL = false;

    /**
     * -uniformInput makes the separation threshold treat input as evenly spread instead of using
     * its own cumulative sum.
     */
    private boolean _uniformInput = false;

    private boolean _uniform = false;
    private int _plot = 0;

    private Map<String, Integer> _chrLengthMap = null;

    /**
     * Starts at 5e7 and is divided by the signal BAM's total genome length in init.
     */
    private double _normFactor = 5e7;

    private float _fractionS = 1.0f;

    private float _fractionI = 1.0f;

    private int _minSize = 175;
    private int _maxGap = 125;

    private String _species = "hg19";
    /**
     * Bin width in bp. The default 0 lets the run methods ask the signal reader for a bin per
     * region, and -bin sets a fixed width. runSaturation overwrites this field with the bin found
     * for each partition.
     */
    private int _bin = 0;

    /**
     * Step between scan offsets in findERs. With bin 100 and step 30 the bins are laid out from
     * offsets 0, 30, 60 and 90, and the regions from all four passes are pooled.
     */
    private int _refineStep = 30;
    /**
     * How generateSigBkgPairs reduces a bin: 0 means mean, 1 maximum, and anything else the centre
     * value. It also indexes _SIGNAL_TYPE for the test file name, so only 0 to 2 keep that lookup
     * inside the array.
     */
    private int _signalType = 0;
    private final static String[] _SIGNAL_TYPE = { "mean", "max", "center" };
    private String _name = null;

    /**
     * Blacklist intervals from -blFile, keyed by the file's first column as written. findERs looks
     * them up with the analysis-region chromosome name, so entries apply only when the two
     * spellings match.
     */
    private Map<String, List<LocationsPair>> _blMap = null;
    /**
     * Length limits handed to evaluateFragmentLengthDistr when init estimates extension lengths.
     */
    private int _maxFragmentLength = 350;
    private int _minFragmentLength = 80;

    /**
     * Fraction of a region's maximum signal that findSubPeaks uses as its sub-peak threshold.
     */
    private double _subRatio = 0.25;

    // Cauchy kernel parameters
    private static final float _GAMMA = 75f;

    /**
     * Half-width of the kernel in bp, equal to the Cauchy scale _GAMMA.
     */
    private static final int _SPREAD = (int) (_GAMMA);
    /**
     * blackList groups input peaks by summit position into windows of this many bp. analyseBin
     * fits a Poisson only to windows with at least _BLACK_COUNT peaks, and uses the lowest
     * _BLACK_PERC share of peak heights for the mean.
     */
    private static final int _BLACK_BIN = 500000;
    private static final int _BLACK_COUNT = 10;
    private static final float _BLACK_PERC = 0.99f;

    static {
	// Each weight is 1 / (1 + (i / 75)^2) for i in -75..75, minus the same curve at 76, so the
	// outermost weights stay just above 0 instead of ending near 0.5. The weights are then scaled
	// to sum to 1. Before scaling, the centre is about 1 - 0.4934 = 0.507 and the edges about 0.5
	// - 0.4934 = 0.007.
	_CAUCHY = new float[2 * _SPREAD + 1];
	float min = 1 / (1 + (float) Math.pow(((double) _SPREAD + 1) / _GAMMA, 2));
	float norm = 0;
	for (int i = -_SPREAD; i <= _SPREAD; i++) {
	    _CAUCHY[i + _SPREAD] = 1 / (1 + (float) Math.pow(((double) i) / _GAMMA, 2)) - min;
	    norm += _CAUCHY[i + _SPREAD];
	}
	for (int i = 0; i < _CAUCHY.length; i++) {
	    _CAUCHY[i] = _CAUCHY[i] / norm;
	}

    }
    private final static String _WRONG_PARAMETERS = "Wrong input parameters, see USAGE message bellow.\n";

    private final static String _USAGE = "Usage:   java -jar -Xmx12G <jar location>/FindER.jar {parameters}...\n" + "Required parameters:\n "
	    + "        -signalBam <string>; full path to a ChIP-seq (signal) BAM file\n "
	    + "        -inputBam <string>; full path to an Input DNA (control) BAM file\n "
	    + "         [both BAM files has to be indexed; index files has to be located in the same folder(s) with the BAM]\n "
	    + "        -out <string>; full path to an output folder>\n\n" + "Optional parameters:\n "
	    + "        -regionsFile <string>; full path to an analysis regions file, the background distribution is inferred individually for each analysis region. [By default FindER uses individual chromosomes]\n "
	    + "        -regions <string>; comma separated analysis regions, e.g. chr1:1000-600000,chr7:3007894-10000876 [null]\n\n "
	    + "        -q <int>; min read quality [5, multimapped reads/pairs are discareded]>\n "
	    + "        -f <int>; required flag, 0 for unset [0] (e.g. -f 2 : take only proper pairs)\n "
	    + "        -F <int>; filtering flag, 0 for unset [1028, unmapped and duplicated reads/fragments are filtered] (e.g. -F 1540 : chastity failed reads to be filtered out)\n\n "
	    + "        -FDR <float, 0:1>; False Discovery Rate [0.05]\n\n "
	    + "        -mn <int>; lower limit for the PET fragment length [75]. Shorter fragments are ignored. Used for ChIP-seq (PET) only\n "
	    + "        -mx <int>; upper limit for the PET fragment length [1000]. Longer fragments are ignored. Used for ChIP-seq (PET) only\n\n "
	    + "        -bin <int, >0>; user specified bin size; superseed the bin size evaluated by FindER [Evaluated]\n\n "

	    + "        -minSize <int>; user specified minimal length of enriched region [300] (minimal size of enriched region is max(binSize, minSize)\n "
	    + "        -maxGap <int >; user specified max gap size for which neighbouring enriched regions are merged [100]\n" + "NOTE: use above (minSize and maxGap) parameters with caution as they can strongly affect your output\n "
	    + "        -noBL <>; set this flag to suppress blacklisting of alignment artifacts using 'input' [false]\n "
	    + "        -blFile <string>; full path to the bed file with blacklisted regions (if this file is provided, no enrichment will be reported for those regions)\n\n "
	    + "        -fractionS <float, 0:1>, fraction of reads to be sub-sampled [1]\n\n " + "        -fractionI <float, 0:1>, fraction of reads to be sub-sampled [1]\n\n "
	    + "        -saturation <partition>; flag used for saturation analysis; partition format Ngroups:Nparts; [1:5] default partition, "
	    + "one group, all reads are split into 5 equal parts. FindER will report enriched regions identified for part 1, 1+2, 1+2+3, etc for each group.\n\n "
	    + "        -v <>; set thisflag to have a verbose STDOUT outout [false]\n\n "
	    + "        -samtools <string>, full PATH to the location of the samtools [/home/pubseq/BioSw/samtools/samtools-0.1.16/samtools]\n "
	    + "        -h <printing this help>\n" + "Output:\nbed file containing coordinates of enriched regions (chr, start, end) and -log10(p-value)\n";

    /**
     * Runs init to parse arguments and open both readers, then run for the selected mode. The
     * final message prints only if neither step called System.exit.
     */
    public static void main(String[] args) {
	String svnid = "$Id: FindER.java 125718 2016-12-06 04:23:24Z developer $";
	System.out.println("INFO: SVN version, compile time, version >>> "
		+ svnid + "\t" + _VERSION);
	System.out
		.println("####################################################################################\n#\n# "
			+ _VERSION + " (beta), " + _DATE
			+ " : Please report problems to:  support@finder.example\n#\n####################################################################################");
	FindER fer = new FindER();
	// init returns the signal reader first and the input reader second.
	BAMReader[] bamr = fer.init(args);
	fer.run(bamr[0], bamr[1]);
	System.out.println("INFO: Finished OK");
    }

    /**
     * Mode precedence: -saturation wins over -test, and without either the default analysis runs.
     */
    private void run(BAMReader bamrS, BAMReader bamrI) {
	if (_saturation) {
	    runSaturation(bamrS, bamrI);
	} else if (_test) {
	    runTest(bamrS, bamrI);
	} else {
	    runAnalysisBis(bamrS, bamrI);
	}
    }

    /**
     * Parses the command line into fields, then prepares the readers, species name table, output
     * names, analysis regions, extension lengths and external blacklist, in that order. Each fatal
     * problem prints a message and exits. The order matters: initAnalysisRegionsMap clamps regions
     * with the chromosome length map taken from the signal reader, and checkOutDirName sets the
     * plot folder handed to the readers.
     */
    private BAMReader[] init(String[] args) {

	// Fewer than six arguments cannot hold the three required flags with their values. The -h
	// check looks only at the second argument, and only when six or more arguments are present.
	if (args.length < 6) {
	    System.out.println(_WRONG_PARAMETERS);
	    System.out.println(_USAGE);
	    System.exit(-1);
	} else if (args[1].equals("-h")) {
	    System.out.println(_USAGE);
	    System.exit(0);
	}

	String analysisRegionsFileName = null;
	String analysisRegions = null;
	String signalBamFileName = null;
	String inputBamFileName = null;
	String samtools = "/home/pubseq/BioSw/samtools/samtools-0.1.16/samtools";

	int minPET = 75;
	int maxPET = 1000;
	int F = 1028;
	String q = "5";
	String f = "0";

	String[] temp = null;
	// Each value flag reads the next argument, so it must be followed by its value. Unrecognised
	// arguments, and the values themselves, fall through every branch and are ignored.
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-signalBam")) {
		// full path to the ChIP-seq bam file
		signalBamFileName = args[(i + 1)];
	    } else if (args[i].equals("-inputBam")) {
		// full path to the Input DNA bam
		inputBamFileName = args[(i + 1)];
	    } else if (args[i].equals("-out")) {
		// full path to the output folder
		_outDirName = args[(i + 1)];
	    } else if (args[i].equals("-regionsFile")) {
		// analysis regions file in BED format
		analysisRegionsFileName = args[(i + 1)];
	    } else if (args[i].equals("-regions")) {
		// analysis regions in the form
		// chr3:70403234-72823433,chr11:50501-50746
		analysisRegions = args[(i + 1)];
	    } else if (args[i].equals("-q")) {
		q = args[(i + 1)];
	    } else if (args[i].equals("-f")) {
		f = args[(i + 1)];
	    } else if (args[i].equals("-F")) {
		F = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-FDR")) {
		_fdr = Double.parseDouble(args[(i + 1)]);
	    } else if (args[i].equals("-mn")) {
		minPET = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-mx")) {
		maxPET = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].startsWith("-seS")) {
		_seS = true;
		temp = args[i].split(":");
		if (temp.length > 1) {
		    _xsetS = Integer.parseInt(temp[1]);
		} else {
		    _xsetS = -1;
		}
	    } else if (args[i].startsWith("-seI")) {
		_seI = true;
		temp = args[i].split(":");
		if (temp.length > 1) {
		    _xsetI = Integer.parseInt(temp[1]);
		} else {
		    _xsetI = -1;
		}
	    } else if (args[i].equals("-bin")) {
		_bin = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-minSize")) {
		_minSize = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-maxGap")) {
		_maxGap = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-TF")) {
		_tf = true;
	    } else if (args[i].equals("-noBL")) {
		_noBL = true;
	    } else if (args[i].equals("-uniformInput")) {
		_uniformInput = true;
	    } else if (args[i].equals("-blFile")) {
		_blackListRegionsFileName = args[(i + 1)];
	    } else if (args[i].equals("-fractionS")) {
		_fractionS = Float.parseFloat(args[(i + 1)]);
		// Fractions above 1 are clamped to 1 and non-positive ones end the run; -fractionI below
		// follows the same rule.
		if (_fractionS <= 0) {
		    System.out
			    .println("Subsample Signal fraction requested <= 0. Exiting...");
		    System.exit(-1);
		} else if (_fractionS > 1) {
		    System.out.println("Subsample Signal fraction requested > 1. Setting to 1");
		    _fractionS = 1;
		}
	    } else if (args[i].equals("-fractionI")) {
		_fractionI = Float.parseFloat(args[(i + 1)]);
		if (_fractionI <= 0) {
		    System.out
			    .println("Subsample Input fraction requested <= 0. Exiting...");
		    System.exit(-1);
		} else if (_fractionI > 1) {
		    System.out.println("Subsample Input fraction requested > 1. Setting to 1");
		    _fractionI = 1;
		}
	    } else if (args[i].equals("-saturation")) {
		_saturation = true;
		_partitions = new int[2];
		// The partition must be given as groups:parts, for example 2:5 for two groups of five
		// parts. Without a colon both counts stay 0.
		if (args[(i + 1)].indexOf(":") != -1) {
		    _partitions[0] = Integer.parseInt(args[(i + 1)].split(":")[0]);
		    _partitions[1] = Integer.parseInt(args[(i + 1)].split(":")[1]);
		}
		System.out.println("INFO: performing saturation analysis for "
			+ _partitions[0]
			+ " partition(s), each partitions has "
			+ _partitions[1] + " element(s).");
	    } else if (args[i].equals("-signalType")) {
		_signalType = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-refineStep")) {
		_refineStep = Integer.parseInt(args[(i + 1)]);
	    } else if (args[i].equals("-name")) {
		_name = args[(i + 1)];
	    } else if (args[i].equals("-v")) {
		_verbose = true;
	    } else if (args[i].equals("-info")) {
		_info = true;
	    } else if (args[i].equals("-signal")) {
		_signal = true;
	    } else if (args[i].equals("-samtools")) {
		samtools = args[(i + 1)];
	    } else if (args[i].equals("-test")) {
		_test = true;
	    } else if (args[i].equals("-plot")) {
		// -plot needs png or svg as the next argument; anything else leaves _plot at 0 and only
		// prints a warning.
		if ((i < args.length - 1) && args[(i + 1)].equals("png")) {
		    _plot = 1;
		} else if ((i < args.length - 1) && args[(i + 1)].equals("svg")) {
		    _plot = 2;
		} else {
		    System.out.println("WARNING: wrong plotting output format. No plots will be produced");
		}
	    }

	}

	if (signalBamFileName == null) {
	    // BAM file name is missing
	    System.out.println("ERROR: BAM file name is missing.");
	    System.exit(-1);
	}
	if (_outDirName == null) {
	    // output dirname is missing
	    System.out.println("ERROR: Output directory name is missing.");
	    System.exit(-1);
	}
	// init bam reader: signal bam
	BAMReader bamrS = createBAMReader("Signal", signalBamFileName, F, f, q,
		minPET, maxPET, samtools);
	// Chromosome lengths come from the signal BAM only; the input reader's lengths are not
	// consulted. The normalisation factor becomes 5e7 per base of genome, for example 5e7 / 3e9 ≈
	// 0.0167.
	_chrLengthMap = bamrS.getChrToChrLengthMap();
	_normFactor = _normFactor / bamrS.getTotalGenomeLength();

	// init bam reader: input bam
	BAMReader bamrI = createBAMReader("Input", inputBamFileName, F, f, q,
		minPET, maxPET, samtools);
	// The assignment stores the signal BAM's species ("null" when unknown) even when the check
	// fails. Any species starting with "mm" uses the mm10 name table.
	if (!(_species = String.valueOf(bamrS.getSpecies())).equals(String.valueOf(bamrI.getSpecies()))) {
	    System.out.println("ERROR: species detected in Signal bam ("
		    + _species + ")" + " and Input bam ("
		    + bamrI.getSpecies() + ") are different. Exiting...");
	    System.exit(-1);
	}
	if (_species.startsWith("mm")) {
	    _bam2UCSCChrNamesMap = _BAM2UCSC_CHR_NAMES_MAP_MM10;
	} else if (_species.equals("hg19")) {
	    _bam2UCSCChrNamesMap = _BAM2UCSC_CHR_NAMES_MAP_HG19;
	} else {
	    System.out.println("ERROR: Unknown / unsupported species " + _species
		    + "[Currently hg19 and mm10 genomes are supported]. Exiting...");
	    System.exit(-1);
	}
	// Output names must exist before the plot folder is handed to the readers, since
	// checkOutDirName sets _outPlotsDirName.
	checkOutDirName(signalBamFileName, inputBamFileName);
	if (_plot > 0) {
	    bamrS.setOutPlotsDir(_outPlotsDirName, _plot);
	    bamrI.setOutPlotsDir(_outPlotsDirName, _plot);
	}
	initAnalysisRegionsMap(analysisRegionsFileName, analysisRegions);
	if (_seS) {
	    // find extension length for Signal
	    if (_xsetS <= 0) {
		// The estimate ends as the last index whose distribution value is at least 0.5. If no
		// index reaches 0.5, the length keeps its earlier value of 0 or -1. The distribution is
		// measured on chromosome "1" only.
		_xsetDistS = bamrS.evaluateFragmentLengthDistr("1", _minFragmentLength,
			_maxFragmentLength, _fractionS);
		for (int i = 0; i < _xsetDistS.length; i++) {
		    if (_xsetDistS[i] >= 0.5f) {
			_xsetS = i;
		    }
		}
		System.out
			.println("INFO: evaluated fragment length distribution (signal), with median fragment length="
				+ _xsetS);
	    } else {
		System.out
			.println("INFO: user input fragment length (signal)="
				+ _xsetS);
	    }
	}
	if (_seI) {
	    // find extension length for Input
	    if (_xsetI <= 0) {
		// Same estimation for the input BAM, with the input sub-sampling fraction.
		_xsetDistI = bamrI.evaluateFragmentLengthDistr("1", _minFragmentLength,
			_maxFragmentLength, _fractionI);
		for (int i = 0; i < _xsetDistI.length; i++) {
		    if (_xsetDistI[i] >= 0.5f) {
			_xsetI = i;
		    }
		}
		System.out
			.println("INFO: evaluated fragment length distribution (input), with median fragment length="
				+ _xsetI);
	    } else {
		System.out.println("INFO: user input fragment length (input)="
			+ _xsetI);
	    }
	}
	// The external blacklist must be readable or the run stops. Each line needs at least three
	// tab-separated fields, and start and end are parsed as integers into per-chromosome lists. An
	// IOException is only printed, leaving _blMap with whatever was read.
	if (_blackListRegionsFileName != null) {
	    if (new File(_blackListRegionsFileName).canRead()) {
		int countBL = 0;
		try {
		    BufferedReader br = new BufferedReader(new FileReader(_blackListRegionsFileName));
		    String line = null;
		    List<LocationsPair> blList = null;
		    _blMap = new HashMap<>();
		    while ((line = br.readLine()) != null) {
			temp = line.trim().split("\t");
			if (temp.length < 3) {
			    System.out.println("ERROR: blacklist regions file "
				    + _blackListRegionsFileName
				    + " has a wrong format. Exiting...");
			    System.exit(-1);
			}
			countBL++;
			String chr = temp[0];
			if (_blMap.get(chr) == null) {
			    blList = new ArrayList<>();
			    _blMap.put(chr, blList);
			} else {
			    blList = _blMap.get(chr);
			}
			blList.add(new LocationsPair(Integer
				.parseInt(temp[1]), Integer
				.parseInt(temp[2])));
		    }
		    br.close();
		    System.out.println("INFO: read " + countBL
			    + " blacklisted _regions from "
			    + _blackListRegionsFileName);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    } else {
		System.out.println("ERROR: blacklist regions file ["
			+ _blackListRegionsFileName
			+ "] can't be read. Exiting...");
		System.exit(-1);
	    }
	} else {
	    System.out.println("INFO: no external blacklisting.");
	}
	return new BAMReader[] { bamrS, bamrI };
    }

    /**
     * Requires the BAM and an index whose name appends .bai to the full BAM path, for example
     * sample.bam.bai. The label text names the data in messages and is passed to the reader.
     */
    private BAMReader createBAMReader(String text, String bamFileName, int F,
	    String f, String q, int minPET, int maxPET, String samtools) {
	if (!new File(bamFileName).canRead()) {
	    printIWE("ERROR", text
		    .concat(" BAM file [").concat(bamFileName)
		    .concat("] can't be read"));
	    System.exit(-1);
	} else if (!new File(bamFileName.concat(".bai")).canRead()) {
	    printIWE("ERROR",
		    "No index for BAM file".concat(bamFileName)
		    .concat(". Generate and run FindER again (index has to be in the same folder as BAM."));
	    System.exit(-1);
	}

	BAMReader bamr = new BAMReader(F, f, q, minPET, maxPET, bamFileName,
		samtools);
	bamr.setDataIdentifier(text);
	return bamr;
    }

    /**
     * Creates the output folder if needed and derives every output file name from one prefix. The
     * prefix is the -name value, or the two BAM file names joined by .vs., then tagged with the
     * bin and any sub-sampling fractions.
     */
    private void checkOutDirName(String signalBamFileName,
	    String inputBamFileName) {
	if (!new File(_outDirName).exists()) {
	    printIWE("WARNING",
		    "Output folder "
			    .concat(_outDirName)
			    .concat(" does not exist. Will try to create..."));
	    if (!new File(_outDirName).mkdirs()) {
		printIWE("ERROR",
			"Failed to create output folder ".concat(_outDirName));
		System.exit(-1);
	    }
	}

	String outFileNamePrefix = null;
	if (_name != null) {
	    outFileNamePrefix = _outDirName.concat(File.separator).concat(_name);
	} else {
	    outFileNamePrefix = _outDirName
		    .concat(File.separator)
		    .concat(new File(signalBamFileName)
			    .getName()
			    .replaceAll(".bam", "")).concat(".vs.")
		    .concat(new File(inputBamFileName)
			    .getName()
			    .replaceAll(".bam", ""));
	}
	// The bin tag is added unless _bin is -1, so with the default of 0 the prefix ends in .bin_0.
	if (_bin != -1) {
	    outFileNamePrefix = outFileNamePrefix.concat(".bin_").concat(
		    String.valueOf(_bin));
	}
	// Fractions are truncated to three decimals for the name: 0.12345 gives (int) 123.45 = 123 and
	// then 0.123.
	if (_fractionS != 1) {
	    outFileNamePrefix = outFileNamePrefix
		    .concat(".fracS_")
		    .concat(String
			    .valueOf(((int) (_fractionS * 1000)) / 1000.0f));
	}
	if (_fractionI != 1) {
	    outFileNamePrefix = outFileNamePrefix
		    .concat(".fracI_")
		    .concat(String
			    .valueOf(((int) (_fractionI * 1000)) / 1000.0f));
	}
	_outInfoFileName = outFileNamePrefix.concat(".").concat(_OUT_NAME_SUFFIX).concat(".info");

	// The ER name carries the FDR. The run methods add .FindER.bed.gz, and runSaturation also
	// inserts a .part<j>_<i> tag.
	_outERFileName = outFileNamePrefix.concat(".FDR_").concat(String
		.valueOf(_fdr));
	_outTestFileName = outFileNamePrefix.concat(".").concat(_OUT_NAME_SUFFIX)
		.concat(".").concat(_SIGNAL_TYPE[_signalType]).concat(".test");
	_outBLFileName = _outDirName
		.concat(new File(inputBamFileName)
			.getName()
			.replaceAll(".bam", ""))
		.concat(".BL")
		.concat(".")
		.concat(_OUT_NAME_SUFFIX)
		.concat(".bed");
	_outSignalFileName = outFileNamePrefix.concat(".").concat(_OUT_NAME_SUFFIX)
		.concat(".bedGraph");
	_outSatFileName = outFileNamePrefix.concat(".").concat(_OUT_NAME_SUFFIX)
		.concat(".saturationInfo");
	// Plots go into a plots subfolder; the result of mkdirs is not checked here.
	if (_plot > 0) {
	    _outPlotsDirName = _outDirName.concat(File.separator)
		    .concat("plots");
	    if (!new File(_outPlotsDirName).exists()) {
		new File(_outPlotsDirName).mkdirs();
	    }
	    System.out
		    .println("INFO: plotting PET distribution in "
			    + _outPlotsDirName + ". All plots are in "
			    + _PLOT_FILES_FORMAT[(_plot - 1)] + " format.");
	}
    }

    /**
     * Test mode. For each analysis region it smooths both profiles and finds peaks in each
     * smoothed profile against the other. It then re-bounds the peaks on raw coverage and writes
     * them to the .test file: input peaks tagged 0, signal peaks tagged 1. No enriched regions are
     * produced.
     */
    private void runTest(BAMReader bamS, BAMReader bamI) {
	PrintWriter pwTest = null;
	try {
	    pwTest = new PrintWriter(new FileWriter(_outTestFileName));

	    String chr = null;
	    String region = null;
	    int[] startEnd = null;
	    float[] sigProfile = null;
	    float[] bkgProfile = null;
	    float[] fSigProfile = null;
	    float[] fBkgProfile = null;
	    for (Iterator it = _analysisRegionsMap.keySet().iterator(); it.hasNext();) {
		chr = it.next().toString();
		if (!_analysisRegionsMap.keySet().contains(chr)) {
		    continue;
		}
		for (Iterator rit = _analysisRegionsMap.get(chr).iterator(); rit.hasNext();) {
		    startEnd = (int[]) rit.next();
		    region = regionString(chr, startEnd);
		    System.out.println("\nINFO: profiling region >>> " + region);

		    sigProfile = bamS.generateCoverageProfile(region, _seS, _xsetS, _xsetDistS, _fractionS);
		    bkgProfile = bamI.generateCoverageProfile(region, _seI, _xsetI, _xsetDistI, _fractionI);
		    // filterProfile returns the smoothed signal and the smoothed input, in that order,
		    // inside an Object array.
		    Object[] temp = filterProfile(sigProfile, bkgProfile, _CAUCHY);
		    fSigProfile = (float[]) temp[0];
		    fBkgProfile = (float[]) temp[1];
		    System.out.println("INFO: finding signal peaks...");
		    Vector<Peak> sigPeaks = findPeaks(fSigProfile, fBkgProfile);
		    System.out.println("INFO: finding input peaks...");
		    // The roles swap here: input is scanned for peaks, and bint sums the smoothed signal
		    // under them.
		    Vector<Peak> bkgPeaks = findPeaks(fBkgProfile, fSigProfile);

		    System.out.println("INFO: annotating signal peaks...");
		    // Peaks are found on smoothed data but annotated on raw coverage, so their bounds and
		    // heights describe the unsmoothed profile.
		    sigPeaks = annotatePeaks(sigPeaks, sigProfile);
		    System.out.println("INFO: annotating input peaks...");
		    bkgPeaks = annotatePeaks(bkgPeaks, bkgProfile);

		    writeTestFile(pwTest, bkgPeaks, sigPeaks);
		}
	    }
	    pwTest.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * For each peak, the raw profile between istart and iend is rescanned. istart moves to the
     * last non-positive position before the first positive one, iend to one past the last positive
     * one, and pmax to the highest raw value. Example: values 0,0,3,5,2,0 at indexes 0..5 give
     * istart 1, pmax 5 and iend 5. Peaks are changed in place, and those with pmax below
     * _MIN_COVERAGE_MAX are left out of the result.
     */
    private Vector<Peak> annotatePeaks(Vector<Peak> peaks, float[] profile) {
	Vector<Peak> annotatedPeaks = new Vector<>();
	float pmax = 0f;
	boolean leftDone = false;
	int istart;
	int iend;
	for (Peak p : peaks) {
	    pmax = 0;
	    istart = p.istart;
	    iend = p.iend;
	    leftDone = false;
	    for (int i = p.istart; i <= p.iend; i++) {
		if (profile[i] <= 0 && !leftDone) {
		    istart = i;
		} else {
		    leftDone = true;
		}
		if (profile[i] > pmax) {
		    pmax = profile[i];
		}
		if (profile[i] > 0) {
		    iend = i;
		}
	    }

	    if (pmax >= _MIN_COVERAGE_MAX) {
		p.istart = istart;
		p.pstart = profile[istart];
		p.pmax = pmax;
		p.iend = iend + 1;
		p.pend = profile[iend + 1];
		annotatedPeaks.add(p);
	    }
	}
	System.out.println("INFO: filtered "
		+ (peaks.size() - annotatedPeaks.size())
		+ " peaks smaller than < " + _MIN_COVERAGE_MAX + " from "
		+ peaks.size() + " peaks.");
	return annotatedPeaks;
    }

    /**
     * Variant of the default analysis. Before calling findERs it also finds, annotates and
     * blacklists smoothed peaks, and prints per-window input maxima. It opens the same output
     * files, with the same header, as runAnalysisBis.
     */
    private void runAnalysis(BAMReader bamrS, BAMReader bamrI) {

	PrintWriter pwInfo = null;
	PrintWriter pwER = null;
	PrintWriter pwSignal = null;
	PrintWriter pwBL = null;
	Map<String, PrintWriter> pws = new HashMap<>();
	try {
	    pwER = new PrintWriter(new GZIPOutputStream(new FileOutputStream(
		    _outERFileName.concat(".").concat(_OUT_NAME_SUFFIX).concat(".bed.gz")), _BUFFER_SIZE));
	    // With -TF the gzipped file starts with a narrowPeak track line and a browser position 10
	    // kb either side of the first region's midpoint, clamped to 1 and the chromosome length;
	    // region 1 to 200000 gives 90000-110000. "First" means the first key the HashMap's
	    // iterator yields.
	    if (_tf) {
		String chr = _analysisRegionsMap.keySet().iterator().next();
		int[] startEnd = _analysisRegionsMap.get(chr).iterator().next();
		int bs = Math.max(1, (startEnd[0] + startEnd[1]) / 2 - 10000);
		int be = Math.min(_chrLengthMap.get(chr), (startEnd[0] + startEnd[1]) / 2 + 10000);
		pwER.write("track type=narrowPeak visibility=2 db="
			+ _species + " name='"
			+ new File(_outERFileName).getName()
			+ "' description='"
			+ new File(_outERFileName).getName()
			+ "'\nbrowser position chr" + chr + ":"
			+ bs + "-" + be + "\n");
	    }
	    pws.put("ER", pwER);
	    System.out
		    .println("INFO: outputting enriched regions (ER) into "
			    + _outERFileName);
	    if (_outBL) {
		pwBL = new PrintWriter(new FileWriter(_outBLFileName));
		System.out
			.println("INFO: outputting BL regions "
				+ _outBLFileName);
		pws.put("BL", pwBL);
	    }
	    if (_signal) {
		pwSignal = new PrintWriter(new FileWriter(_outSignalFileName));
		System.out
			.println("INFO: outputting signal bedGraph into "
				+ _outSignalFileName);
		pws.put("Signal", pwSignal);
	    }
	    if (_info) {
		pwInfo = new PrintWriter(new FileWriter(_outInfoFileName));
		System.out
			.println("INFO: outputting info into "
				+ _outInfoFileName);
		pws.put("Info", pwInfo);
	    }
	    String chr = null;
	    String region = null;
	    int[] startEnd = null;
	    float[] sigProfile = null;
	    float[] bkgProfile = null;
	    float[] fSigProfile = null;
	    float[] fBkgProfile = null;
	    for (Iterator it = _analysisRegionsMap.keySet().iterator(); it.hasNext();) {
		chr = it.next().toString();
		if (!_analysisRegionsMap.keySet().contains(chr)) {
		    continue;
		}
		for (Iterator rit = _analysisRegionsMap.get(chr).iterator(); rit.hasNext();) {
		    startEnd = (int[]) rit.next();
		    region = regionString(chr, startEnd);
		    System.out.println("\nINFO: profiling region >>> " + region);
		    bkgProfile = bamrI.generateCoverageProfile(region, _seI, _xsetI,_xsetDistI, _fractionI);
		    sigProfile = bamrS.generateCoverageProfile(region, _seS, _xsetS,_xsetDistS, _fractionS);
		    // binProfile prints one line per 2000 bp window, prefixed @, with the window's input
		    // maximum and whether any signal is present; its returned array is not kept.
		    binProfile(bkgProfile, sigProfile, 2000);
		    Object[] temp = filterProfile(sigProfile, bkgProfile, _CAUCHY);
		    fSigProfile = (float[]) temp[0];
		    fBkgProfile = (float[]) temp[1];

		    Vector<Peak> sigPeaks = findPeaks(fSigProfile, fBkgProfile);
		    Vector<Peak> bkgPeaks = findPeaks(fBkgProfile, fSigProfile);
		    sigPeaks = annotatePeaks(sigPeaks, sigProfile);
		    bkgPeaks = annotatePeaks(bkgPeaks, bkgProfile);
		    findMaxPeak(sigPeaks);
		    findMaxPeak(bkgPeaks);

		    sigPeaks = blackList(startEnd, sigPeaks, bkgPeaks);
		    findERs(chr, startEnd, sigProfile, bkgProfile, (_bin > 0) ? _bin : bamrS.findBin(region, _seS, _fractionS), pws);
		}
	    }
	    pwER.close();
	    if (_info) {
		pwInfo.close();
	    }
	    if (_signal) {
		pwSignal.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Splits the input profile into windows of bin positions and records each window's maximum
     * input value, or -1 when input and signal are both zero throughout. The loop handles full
     * windows while their start is below N - bin, and the remaining one to bin positions go into
     * the last slot. Example: N 5000 and bin 2000 give windows 0-1999 and 2000-3999 in the loop,
     * 4000-4999 as the tail, and K = 3.
     */
    private float[] binProfile(float[] bkgProfile, float[] sigProfile, int bin) {
	int N = bkgProfile.length;
	int K = (int) Math.ceil((double) N / bin);
	float[] maxProfileInBin = new float[K];
	int l = 0;
	int c = 0;
	for (int i; (i = l * bin) < N - bin; l++) {
	    c = 0;
	    for (int k = i; k < i + bin; k++) {
		if (sigProfile[k] > 0) {
		    c = 1;
		}
		if (bkgProfile[k] > maxProfileInBin[l]) {
		    maxProfileInBin[l] = bkgProfile[k];
		}
	    }
	    if (c == 0 && maxProfileInBin[l] == 0) {
		maxProfileInBin[l] = -1;
	    }

	    System.out.println("@\t" + maxProfileInBin[l] + "\t" + c);
	}

	c = 0;
	for (int k = l * bin; k < N; k++) {
	    if (bkgProfile[k] > maxProfileInBin[l]) {
		maxProfileInBin[l] = bkgProfile[k];
	    }
	    if (sigProfile[k] > 0) {
		c = 1;
	    }
	}

	if (c == 0 && maxProfileInBin[l] == 0) {
	    maxProfileInBin[l] = -1;
	}
	return maxProfileInBin;
    }

    /**
     * Largest pmax among the peaks, or 0 for an empty list or when no pmax is positive.
     */
    private float findMaxPeak(Vector<Peak> peaks) {
	float pmax = 0f;
	for (Peak p : peaks) {
	    if (p.pmax > pmax) {
		pmax = p.pmax;
	    }
	}
	return pmax;
    }

    /**
     * Groups input peaks by summit into consecutive _BLACK_BIN windows and fits a Poisson model in
     * each window through analyseBin. It then runs FDRProc on the resulting tail probabilities and
     * gathers the input peaks below the cut into a local list. Peaks are expected in summit order,
     * as findPeaks produces them. The method returns null; its lasting effect is the misc value
     * set on each input peak.
     */
    private Vector<Peak> blackList(int[] startEnd, Vector<Peak> sigPeaks,
	    Vector<Peak> bkgPeaks) {
	System.out
		.println("INFO: blacklisting position with potential artifacts using Input...");
	int locMin = 0;
	int locMax = _BLACK_BIN - 1;
	List<Peak> peaksInBin = new ArrayList<>();
	// When a peak falls outside the current window, the window moves forward by one step only, and
	// that peak opens the new group whatever its position.
	for (Peak p : bkgPeaks) {
	    if (p.imax >= locMin && p.imax < locMax) {
		peaksInBin.add(p);
	    } else {
		locMin = locMax + 1;
		locMax = locMin + _BLACK_BIN - 1;
		analyseBin(peaksInBin);
		peaksInBin = new ArrayList<>();
		peaksInBin.add(p);

	    }

	}
	analyseBin(peaksInBin);

	// Peaks in windows with fewer than _BLACK_COUNT peaks keep misc at its default of 0. FDRProc
	// sorts this array in place; the peaks themselves are not reordered.
	double[] pval = new double[bkgPeaks.size()];
	for (int i = 0; i < bkgPeaks.size(); i++) {
	    pval[i] = bkgPeaks.get(i).getMisc();
	}
	double pvalMax = FDRProc(pval, _fdr);
	List<Peak> blackPeaks = new ArrayList<>();
	for (Peak p : bkgPeaks) {
	    if (p.getMisc() < pvalMax) {
		blackPeaks.add(p);
	    }
	}
	return null;
    }

    /**
     * Poisson check for one window of at least _BLACK_COUNT peaks. The peaks are sorted by pmax,
     * and lambda is the mean height of the lowest round(count * 0.99) of them. Each peak's misc
     * becomes P(X > floor(pmax)) for X ~ Poisson(lambda). With ten peaks round(9.9) = 10, so all
     * enter the mean; with 200 peaks the top two are left out. Smaller windows are left unchanged.
     */
    private void analyseBin(List<Peak> peaksInBin) {
	int count = peaksInBin.size();
	int i;
	float sum;
	float lambda;
	int j;
	int max;
	double[] poissonCDF;
	double poissonPDF;
	if (count >= _BLACK_COUNT) {
	    Collections.sort(peaksInBin);

	    sum = 0f;
	    for (i = 0; i < Math.round(count * _BLACK_PERC); i++) {
		sum += peaksInBin.get(i).pmax;
	    }
	    lambda = sum / i;

	    max = (int) peaksInBin.get(count - 1).pmax;
	    poissonCDF = new double[max + 1];

	    // The running term starts at 1 and becomes lambda^j / j!, so the array holds the CDF
	    // without the exp(-lambda) factor, which is applied once below. It runs up to the largest
	    // height, which is the last peak after sorting.
	    poissonPDF = 1;
	    poissonCDF[0] = poissonPDF;
	    for (j = 1; j <= max; j++) {
		poissonPDF = poissonPDF * lambda / j;
		poissonCDF[j] = poissonCDF[j - 1] + poissonPDF;

	    }
	    for (Peak pb : peaksInBin) {
		// Example: lambda 2 and pmax 3 give CDF = e^-2 * (1 + 2 + 2 + 4/3) ≈ 0.857, so misc ≈
		// 0.143.
		pb.setMisc(1 - poissonCDF[(int) pb.pmax] * Math.exp(-lambda));
	    }
	}
    }

    /**
     * Benjamini-Hochberg style cut on raw p-values. It sorts pVal in place, changing the caller's
     * array, and forms q = p * N / rank for ranks N down to 2. It returns the p-value at the
     * largest index i ≥ 1 whose q is at most FDR, or the largest p-value when none qualifies.
     * Example: p 0.01, 0.02, 0.5 with FDR 0.05 give q 0.03 at index 1, so 0.02 is returned. At
     * least one value is needed.
     */
    private double FDRProc(double[] pVal, double FDR) {
	// pVal - original pVal array
	int N = pVal.length;

	float pValMax = -1;
	// Sort the p-values
	Arrays.sort(pVal);
	double[] qVal = new double[N];

	// Method QStar
	qVal[N - 1] = pVal[N - 1];
	double qValStar = qVal[N - 1];
	boolean foundFDR = false;
	int ix = N - 1;
	for (int i = N - 1; i > 0; i--) {
	    qVal[i - 1] = (pVal[i - 1] * N / i);
	    qValStar = Math.min(qValStar, qVal[i - 1]);
	    if (!foundFDR && qVal[i] <= FDR) {
		ix = i;
		foundFDR = true;
	    }
	}

	return pVal[ix];
    }

    /**
     * Splits the positive stretches of x into peaks. A peak opens at the first positive value and
     * closes just before a value ≤ 0. It is also split at a local minimum that follows a local
     * maximum, with the minimum opening the next peak. imax is the most recent local maximum, not
     * necessarily the highest. Example: x = 0,1,3,1,2,4,2,0,0 gives peak 1-2 with summit 2 and
     * peak 3-6 with summit 5. Indexes 0 and L-1 are never scanned, so a peak still open at L-2 is
     * not emitted.
     */
    private Vector<Peak> findPeaks(float[] x, float[] y) {
	Vector<Peak> peaks = new Vector<>();
	int L = x.length;
	int imax = 0;
	int istart = -1;
	int iend = 0;
	boolean passedMax = false;
	float pint = 0;
	float bint = 0;
	for (int i = 1; i < L - 1; i++) {
	    if (istart == -1 && x[i] > 0.0) {
		istart = i;
		imax = i;
		pint = x[i];
		bint = y[i];
		passedMax = false;
	    } else if (istart != -1 && x[i] <= 0.0) {
		iend = i - 1;
		peaks.add(new Peak(istart, imax, iend, x[istart], x[imax],
			x[iend], pint, bint));
		istart = -1;
	    } else if (istart != -1
		    && ((x[i] - x[(i - 1)] > 0.0F && x[i] - x[(i + 1)] >= 0.0F) || (x[i] - x[(i - 1)] >= 0.0F && x[i] - x[(i + 1)] > 0.0F))) {
		// A local maximum is strictly above one neighbour and not below the other. On a
		// two-position plateau both positions qualify, and the later one ends as imax.
		imax = i;
		pint += x[i];
		bint += y[i];
		passedMax = true;
	    } else if (istart != -1
		    && (((x[i] - x[(i - 1)] <= 0.0F && x[i] - x[(i + 1)] < 0.0F) || (x[i] - x[(i - 1)] < 0.0F && x[i] - x[(i + 1)] <= 0.0F)) && passedMax)) {
		// A local minimum after a maximum ends the current peak at i-1 and starts a new one at i,
		// so touching peaks are kept apart.
		iend = i - 1;
		peaks.add(new Peak(istart, imax, iend, x[istart], x[imax],
			x[iend], pint, bint));
		istart = i;
		imax = i;
		pint = x[i];
		bint = y[i];
		passedMax = false;
	    } else if (istart != -1 && x[i] > 0.0) {
		pint += x[i];
		bint += y[i];
	    }
	}
	return peaks;
    }

    /**
     * Smooths signal and input with the kernel while ignoring positions where both are 0. Both
     * profiles are padded with halfW zeros on each side, and a mask marks positions with any
     * coverage. Each covered position gets the kernel-weighted mean of the covered positions in
     * its window, divided by the weight those positions carry. Positions with no coverage in
     * either profile stay 0. With the 151-weight kernel, halfW is 75.
     */
    private Object[] filterProfile(float[] sigProfile, float[] bkgProfile,
	    float[] filter) {
	int L = 0;
	if ((L = sigProfile.length) != bkgProfile.length) {
	    System.out
		    .println("ERROR: signal and background profiles have different lengths, Something wrong, exiting ...");
	    System.exit(-1);
	} else {
	    System.out.println("INFO: filtering both signal and input...");
	}
	int W = filter.length;
	int halfW = (filter.length - 1) / 2;
	float[] sigTemp = new float[L + W - 1];
	float[] bkgTemp = new float[L + W - 1];
	float[] zero = new float[halfW];
	for (int i = 0; i < halfW; i++) {
	    zero[i] = 0.0f;
	}
	System.arraycopy(zero, 0, sigTemp, 0, halfW);
	System.arraycopy(sigProfile, 0, sigTemp, halfW, L);
	System.arraycopy(zero, 0, sigTemp, L + halfW, halfW);
	System.arraycopy(zero, 0, bkgTemp, 0, halfW);
	System.arraycopy(bkgProfile, 0, bkgTemp, halfW, L);
	System.arraycopy(zero, 0, bkgTemp, L + halfW, halfW);
	int[] mask = generateMask(sigTemp, bkgTemp);
	float[] fSigProfile = new float[L];
	float[] fBkgProfile = new float[L];
	for (int i = 0; i < L; i++) {
	    double temps = 0.0;
	    double tempb = 0.0;
	    // mask[i + halfW] is the position itself in padded coordinates; the window runs from
	    // padded index i to i + W - 1, centred on it.
	    if (mask[(i + halfW)] == 1) {
		double norm = 0.0;
		for (int j = i; j < i + W; j++) {
		    temps += (double) sigTemp[j] * mask[j] * filter[(j - i)];
		    tempb += (double) bkgTemp[j] * mask[j] * filter[(j - i)];
		    norm += (double) mask[j] * filter[(j - i)];
		}
		if (norm == 0.0) {
		    temps = 0.0;
		    tempb = 0.0;
		} else {
		    temps /= norm;
		    tempb /= norm;
		}
	    }
	    fSigProfile[i] = ((float) temps);
	    fBkgProfile[i] = ((float) tempb);
	}
	return new Object[] { fSigProfile, fBkgProfile };
    }

    private int[] generateMask(float[] sigTemp, float[] bkgTemp) {
	int L = sigTemp.length;
	int[] mask = new int[L];
	for (int i = 0; i < L; i++) {
	    mask[i] = ((sigTemp[i] + bkgTemp[i] == 0.0F) ? 0 : 1);
	}
	return mask;
    }

    /**
     * Default analysis. It opens the gzipped ER writer plus any optional writers, keyed ER, BL,
     * Signal and Info in the map handed to findERs. It then runs findERs on the raw signal and
     * input coverage of every analysis region. An IOException is printed and ends the run.
     */
    private void runAnalysisBis(BAMReader bamrS, BAMReader bamrI) {

	PrintWriter pwInfo = null;
	PrintWriter pwER = null;
	PrintWriter pwSignal = null;
	PrintWriter pwBL = null;
	Map<String, PrintWriter> pws = new HashMap<>();
	try {
	    pwER = new PrintWriter(new GZIPOutputStream(new FileOutputStream(
		    _outERFileName.concat(".").concat(_OUT_NAME_SUFFIX).concat(".bed.gz")), _BUFFER_SIZE));
	    if (_tf) {
		String chr = _analysisRegionsMap.keySet().iterator().next();
		int[] startEnd = _analysisRegionsMap.get(chr).iterator().next();
		int bs = Math.max(1, (startEnd[0] + startEnd[1]) / 2 - 10000);
		int be = Math.min(_chrLengthMap.get(chr), (startEnd[0] + startEnd[1]) / 2 + 10000);
		pwER.write("track type=narrowPeak visibility=2 db="
			+ _species + " name='"
			+ new File(_outERFileName).getName()
			+ "' description='"
			+ new File(_outERFileName).getName()
			+ "'\nbrowser position chr" + chr + ":"
			+ bs + "-" + be + "\n");
	    }
	    pws.put("ER", pwER);
	    System.out
		    .println("INFO: outputting enriched regions (ER) into "
			    + _outERFileName);
	    if (_outBL) {
		pwBL = new PrintWriter(new FileWriter(_outBLFileName));
		System.out
			.println("INFO: outputting BL regions "
				+ _outBLFileName);
		pws.put("BL", pwBL);
	    }
	    if (_signal) {
		pwSignal = new PrintWriter(new FileWriter(_outSignalFileName));
		System.out
			.println("INFO: outputting signal bedGraph into "
				+ _outSignalFileName);
		pws.put("Signal", pwSignal);
	    }
	    if (_info) {
		pwInfo = new PrintWriter(new FileWriter(_outInfoFileName));
		System.out
			.println("INFO: outputting info into "
				+ _outInfoFileName);
		pws.put("Info", pwInfo);
	    }

	    String chr = null;
	    String region = null;
	    int[] startEnd = null;
	    float[] sigProfile = null;
	    float[] bkgProfile = null;
	    // Chromosomes are processed in the HashMap's iteration order, and the regions of each
	    // chromosome in list order.
	    for (Iterator it = _analysisRegionsMap.keySet().iterator(); it.hasNext();) {
		chr = it.next().toString();
		if (!_analysisRegionsMap.keySet().contains(chr)) {
		    continue;
		}
		for (Iterator rit = _analysisRegionsMap.get(chr).iterator(); rit.hasNext();) {
		    startEnd = (int[]) rit.next();
		    region = regionString(chr, startEnd);
		    System.out.println("\nINFO: profiling region >>> " + region);

		    sigProfile = bamrS.generateCoverageProfile(region, _seS, _xsetS,_xsetDistS, _fractionS);
		    bkgProfile = bamrI.generateCoverageProfile(region, _seI, _xsetI,_xsetDistI, _fractionI);
		    // without -bin, the bin is evaluated for each region from the signal, as in saturation mode
		    findERs(chr, startEnd, sigProfile, bkgProfile, (_bin > 0) ? _bin : bamrS.findBin(region, _seS, _fractionS), pws);
		}

	    }

	    pwER.close();
	    if (_info) {
		pwInfo.close();
	    }
	    if (_signal) {
		pwSignal.close();
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Saturation analysis. Each signal fragment of a region is given a random partition element.
     * For every group, findERs then runs on growing unions of the group's parts (part 0, then
     * parts 0-1, then 0-2 and so on), each into its own gzipped file. The input profile is
     * computed once per region and shared by all these runs. Fragment counts per region go to the
     * .saturationInfo file.
     */
    private void runSaturation(BAMReader bamrS, BAMReader bamrI) {
	int totalNumberOfPartitionElements = _partitions[0] * _partitions[1];

	PrintWriter pwSat = null;
	Map<String, PrintWriter> pws = null;
	PrintWriter[] pwER = new PrintWriter[totalNumberOfPartitionElements];
	try {
	    pwSat = new PrintWriter(new FileWriter(_outSatFileName));
	    for (int j = 0; j < _partitions[0]; j++) {
		for (int i = 0; i < _partitions[1]; i++) {
		    // Element (group j, part i) is stored at index j * parts + i, and its file carries
		    // .part<j>_<i>; with 2 groups of 5 parts, group 1 part 3 is index 8.
		    pwER[(j * _partitions[1] + i)] = new PrintWriter(new GZIPOutputStream(new FileOutputStream(_outERFileName
			    .concat(".part")
			    .concat(String.valueOf(j))
			    .concat("_")
			    .concat(String.valueOf(i))
			    .concat(".")
			    .concat(_OUT_NAME_SUFFIX)
			    .concat(".bed.gz")), _BUFFER_SIZE));
		    if (_tf) {
			String chr = _analysisRegionsMap.keySet().iterator().next();
			int[] startEnd = _analysisRegionsMap.get(chr).iterator().next();
			int bs = Math.max(1, (startEnd[0] + startEnd[1]) / 2 - 10000);
			int be = Math.min(_chrLengthMap.get(chr), (startEnd[0] + startEnd[1]) / 2 + 10000);
			pwER[(j * _partitions[1] + i)].write("track type=narrowPeak visibility=1 db="
				+ _species
				+ " name='"
				+ new File(_outERFileName).getName()
				+ "' description='"
				+ new File(_outERFileName)
				.getName()
				+ "'\nbrowser position chr"
				+ chr
				+ ":" + bs + "-" + be + "\n");
		    }
		}
	    }
	    String chr = null;
	    String region = null;
	    int[] startEnd = null;
	    float[] sigProfile = null;
	    float[] bkgProfile = null;
	    float[] sigProfilePartition = null;
	    Random r = new Random();
	    int[] partitionIndices = null;
	    for (Iterator it = _analysisRegionsMap.keySet().iterator(); it.hasNext();) {
		chr = it.next().toString();
		if (!_analysisRegionsMap.keySet().contains(chr)) {
		    continue;
		}
		for (Iterator rit = _analysisRegionsMap.get(chr).iterator(); rit.hasNext();) {
		    startEnd = (int[]) rit.next();
		    region = regionString(chr, startEnd);
		    System.out.println("\nINFO: profiling region >>> " + region);

		    int fragmentCount = bamrS.getFragmentCount(region, _seS);
		    System.out.println("INFO: total # of fragments for region is "
			    + fragmentCount);
		    pwSat.write(region + "\t" + fragmentCount + "\n");
		    pwSat.flush();
		    // each fragment is randomly assigned a partition element
		    partitionIndices = new int[fragmentCount];
		    for (int i = 0; i < fragmentCount; i++) {
			// Uniform draw of an element index in 0 .. groups × parts - 1. With 2 × 5, a draw of
			// 0.73 gives 7, so that fragment belongs to group 1, part 2. The generator is
			// unseeded, so assignments differ between runs.
			partitionIndices[i] = (int) Math.floor(r.nextDouble()
				* totalNumberOfPartitionElements);
		    }

		    bkgProfile = bamrI.generateCoverageProfile(region, _seI, _xsetI,_xsetDistI, _fractionI);
		    for (int j = 0; j < _partitions[0]; j++) {
			// The bin is searched on the group's first element alone and written into _bin, which
			// replaces any -bin value in this mode.
			_bin = bamrS.findBin(region, _seS, j * _partitions[1],j * _partitions[1], partitionIndices);
			sigProfile = bamrS.generateCoverageProfile(region, _seS, _xsetS, j * _partitions[1],partitionIndices);
			pws = new HashMap<>();
			pws.put("ER", pwER[(j * _partitions[1])]);
			findERs(chr,startEnd, sigProfile, bkgProfile, _bin, pws);

			pwER[(j * _partitions[1])].flush();
			// Each further part is added position by position onto sigProfile, so the file for
			// part i reflects parts 0 through i of the group. findBin is called with the group's
			// first element index and the current one.
			for (int i = 1; i < _partitions[1]; i++) {
			    System.out
				    .println("INFO: partition group "
					    + j
					    + ", partition element "
					    + i);
			    _bin = bamrS
				    .findBin(region, _seS, j
					    * _partitions[1], j
					    * _partitions[1]
					    + i, partitionIndices);

			    sigProfilePartition = bamrS.generateCoverageProfile(region, _seS, _xsetS,j * _partitions[1] + i,partitionIndices);
			    for (int l = 0; l < sigProfile.length; l++) {
				sigProfile[l] += sigProfilePartition[l];
			    }
			    pws = new HashMap<>();
			    pws.put("ER", pwER[(j * _partitions[1] + i)]);
			    findERs(chr, startEnd, sigProfile, bkgProfile, _bin, pws);

			    pwER[(j * _partitions[1] + i)].flush();
			}

		    }

		}

	    }
	    for (int i = 0; i < totalNumberOfPartitionElements; i++) {
		pwER[i].close();
	    }
	    pwSat.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Core detection for one region, with index 0 of the profiles at the region start. For each
     * scan offset the region is cut into bins, and input outliers and external blacklist intervals
     * are flagged. A signal level separating enriched from background bins is found, and bins
     * below it that lie in background stretches form an empirical null. Every bin gets a p-value
     * from that null, and the FDR cut selects bins that are merged into regions. Regions from all
     * offsets are then pooled, joined across small gaps, filtered by size and written to the ER
     * writer.
     */
    private void findERs(String chr, int[] startEnd, float[] sigProfile, float[] bkgProfile, int bin, Map<String, PrintWriter> pws) {
	if (sigProfile.length != bkgProfile.length) {
	    printIWE(_E, "profiles have a different length. Exiting...");
	    System.exit(-1);
	}

	int offset = 0;

	List<ER[]> allERs = new ArrayList<>();
	SigBkgPair[] sigBkg = null;

	SigBkgPair[] acceptedSigBkg = null;
	float sigBkgCut = 0f;
	List<Float> sigValuesForBkg = null;
	Map<Float, Float> sigPval = null;
	// The body always runs once for offset 0, even when bin is no larger than _refineStep.
	do {
	    printIWE(_I, "scan region with offset " + offset + " (bp).");
	    // 0. Generate array of signal/background pairs
	    sigBkg = generateSigBkgPairs(sigProfile, bkgProfile, bin, offset);

	    // 1. Blacklist positions with potential artifacts
	    if (!_noBL) {
		// Outliers flagged here and intervals flagged in the next step share fsig = -2. They are
		// written as BL lines when a BL writer exists, and the threshold, background and p-value
		// steps all skip them.
		blackListInputOld(sigBkg, chr, bin);
		// write blacklisted regions
		if (_outBL) {
		    PrintWriter pwBL = pws.get("BL");
		    if (pwBL != null) {
			for (int ix = 0; ix < sigBkg.length; ix++) {
			    if (sigBkg[ix].fsig == -2) {
				pwBL.write(sigBkg[ix].toLocString(chr, bin));
			    }
			}
			pwBL.flush();
		    }
		}

	    }
	    // 1.1 Blacklist the bins overlapping the -blFile regions (BED: 0-based start, end exclusive)
	    if (_blMap != null && _blMap.get(chr) != null) {
		for (LocationsPair lp : _blMap.get(chr)) {
		    // Example: region start 1001, offset 0, bin 200 and interval 1500-1700 start at ix
		    // (1501 - 1001) / 200 = 2 and flag bins 2 and 3, which begin at 1401 and 1601. Bin 4
		    // begins at 1801, beyond the interval end.
		    for (int ix = Math.max(0, (lp.loc1 + 1 - startEnd[0] - offset) / bin); ix < sigBkg.length && startEnd[0] + offset + ix * bin <= lp.loc2; ix++) {
			sigBkg[ix].blacklistInput();
		    }
		}
	    }
	    // 2. Find signal-input separation threshold
	    sigBkgCut = findSigBkgSeparationThreshold(sigBkg, _uniformInput);
	    if (_verbose) {
		System.out.format("INFO: signal threshold for best 'true signal'/background separation: %f%n", sigBkgCut);
	    }

	    // 3. infer distr. of signal for background
	    sigValuesForBkg = findSigValuesForBkg(sigBkg, sigBkgCut, 10, 2);
	    // findSigBkgSeparationThreshold returned sigBkg to location order, which
	    // findSigValuesForBkg needs because it indexes by binIx. It takes as background the bins
	    // whose five-bin mean signal is at most the cut, in stretches of at least ten bins. A null
	    // result ends the whole region, so regions found at earlier offsets are not written
	    // either.
	    if (sigValuesForBkg == null) {
		// no "bkg" locations
		return;
	    }

	    // 4.1 Find unique values of signal
	    Float[] sigUniqueValues = findUniqueSigValues(sigBkg);

	    // 4.2 Assign p-value to signal values
	    sigPval = generateSigPvalMap(sigValuesForBkg, sigUniqueValues);
	    // Flagged bins get p-value 1. Every unflagged bin's sig is a key of sigPval, because
	    // generateSigPvalMap adds each unique unflagged value, so this lookup yields no null.
	    for (SigBkgPair sbp : sigBkg) {
		sbp.setPval((sbp.fsig < 0) ? 1 : sigPval.get(sbp.sig));
	    }

	    // 4.3 get the significant elements
	    acceptedSigBkg = FDRProc(sigBkg, _fdr);

	    // 5. find ER
	    if (acceptedSigBkg != null) {
		// FDRProc returns the accepted bins in location order, which mergeERs needs to join
		// neighbours.
		allERs.add(mergeERs(startEnd, bin, offset, acceptedSigBkg));

		if (_verbose) {
		    System.out.println();
		}
	    }
	    offset += _refineStep;
	} while (offset < bin);
	// Regions from all offset passes are pooled into one array before sorting by start.
	int allERsLength = 0;
	for (ER[] ers : allERs) {
	    allERsLength += ers.length;
	}

	if (allERsLength == 0) {
	    printIWE(_W, "ZERO enriched reagions are found ...");
	    return;
	}

	ER[] rowERs = new ER[allERsLength];
	int pos = 0;
	for (ER[] ers : allERs) {
	    System.arraycopy(ers, 0, rowERs, pos, ers.length);
	    pos += ers.length;
	}

	Arrays.sort(rowERs);

	// combine neighbouring enriched regions
	System.out
		.println("INFO: merging enriched regions if gap size < "
			+ _maxGap
			+ "(bp), and discarding enriched regions with size < "
			+ _minSize + "(bp)");
	List<ER> refinedERs = new ArrayList<>();
	int erStart = rowERs[0].start;
	int erEnd = rowERs[0].end;
	float erPval = 0;
	float erMaxSignal = 0;
	double totSignal = 0;
	int numberOfCombined = 0;
	// The first region matches itself, which seeds the count at 1 and the p-value sum with its own
	// value. A region is joined when it starts no more than _maxGap past the current end. Example
	// with gap 125 and minimum size 175: 100-300, 350-500 and 800-900 give 100-500 (401 bp, kept),
	// while 800-900 (101 bp) is dropped.
	for (ER er : rowERs) {
	    if (er.start <= erEnd + _maxGap) {
		erEnd = (erEnd > er.end) ? erEnd : er.end;
		numberOfCombined++;
		erPval += er.pval;
		if (erMaxSignal < er.maxSignal) {
		    erMaxSignal = er.maxSignal;
		}
	    } else {
		// add previous ER
		if (erEnd - erStart + 1 >= _minSize) {
		    // totSignal sums raw signal coverage inside kept regions, converting genome
		    // coordinates to profile indexes by subtracting the region start.
		    for (int i = erStart - startEnd[0]; i < erEnd - startEnd[0]; i++) {
			totSignal += sigProfile[i];
		    }
		    // maxOffset becomes half the merged length, and pval the mean p-value over the merged
		    // pieces.
		    refinedERs.add(new ER(erStart, erEnd, erMaxSignal, (erEnd
			    - erStart) / 2, erPval / numberOfCombined));

		}
		erStart = er.start;
		erEnd = er.end;
		erMaxSignal = er.maxSignal;
		erPval = er.pval;
		numberOfCombined = 1;
	    }
	}
	// add last ER
	if (erEnd - erStart + 1 >= _minSize) {
	    for (int i = erStart - startEnd[0]; i < erEnd - startEnd[0]; i++) {
		totSignal += sigProfile[i];
	    }
	    refinedERs.add(new ER(erStart, erEnd, erMaxSignal, (erEnd
		    - erStart) / 2, erPval / numberOfCombined));
	}

	PrintWriter pwER = pws.get("ER");
	// write to the output file
	int totalERLength = 0;
	int totalCount = 0;
	// Only valid regions are written and counted toward the reported number and total length.
	for (ER er : refinedERs) {
	    if (er.valid()) {
		pwER.write(_tf ? er.toERString(chr) : er.toBEDString(chr));
		totalERLength += er.end - er.start + 1;
		totalCount++;
	    }
	}
	pwER.flush();

	// For the mean signal type, sig * bin equals a bin's coverage sum. The last figure is
	// therefore the share of coverage in the bins of the last offset pass that falls inside kept
	// regions.
	double all = 0;
	for (SigBkgPair sbp : sigBkg) all+=sbp.sig;
	System.out
		.format("INFO: number of enriched regions after final processing %d "
			+ "[total length = %d (bp), fraction of region length = %f]"
			+ " with fraction of all sequences found in enriched regions = %f%n",
			totalCount, totalERLength, ((float) totalERLength)
			/ (startEnd[1] - startEnd[0] + 1), totSignal
			/ (all * bin));

    }

    /**
     * Joins runs of consecutive accepted bins into regions. A region starts at region start +
     * offset + first bin × bin and ends at the same formula for one past its last bin; only the
     * last region is clamped to the region end. Example: start 1000, offset 30, bin 200 and bins
     * 3, 4, 5, 9 give 1630-2230 and 2830-3030. The array must be non-empty and ordered by binIx.
     */
    private ER[] mergeERs(int[] startEnd, int bin, int offset,
	    SigBkgPair[] acceptedSigBkg) {
	ER[] mergedER = new ER[acceptedSigBkg.length];
	int erStartBinIx = acceptedSigBkg[0].binIx;
	int erEndBinIx = erStartBinIx + 1;
	float erPval = acceptedSigBkg[0].pval;
	float erMaxSignal = acceptedSigBkg[0].sig;
	int erBinCount = 1;
	int k = 0;
	for (int i = 1; i < acceptedSigBkg.length; i++) {
	    if (acceptedSigBkg[i].binIx == erEndBinIx) {
		erEndBinIx = acceptedSigBkg[i].binIx + 1;
		erBinCount++;
		erPval += acceptedSigBkg[i].pval;
		if (acceptedSigBkg[i].sig > erMaxSignal) {
		    erMaxSignal = acceptedSigBkg[i].sig;
		}
	    } else {
		int erStart = startEnd[0] + offset + erStartBinIx * bin;
		int erEnd = startEnd[0] + offset + erEndBinIx * bin;
		mergedER[k] = new ER(erStart, erEnd, erMaxSignal,
			(erEnd - erStart) / 2, erPval / erBinCount);
		k++;
		erStartBinIx = acceptedSigBkg[i].binIx;
		erEndBinIx = erStartBinIx + 1;
		erPval = acceptedSigBkg[i].pval;
		erMaxSignal = acceptedSigBkg[i].sig;
		erBinCount = 1;
	    }
	}
	int erStart = startEnd[0] + offset + erStartBinIx * bin;
	int erEnd = Math.min(startEnd[1], startEnd[0] + offset + erEndBinIx
		* bin);
	mergedER[k] = new ER(erStart, erEnd, erMaxSignal,
		(erEnd - erStart) / 2, erPval / erBinCount);
	// The array was sized for one region per bin, and is trimmed to the k + 1 regions built.
	mergedER = Arrays.copyOf(mergedER, k + 1);

	return mergedER;
    }

    /**
     * Empirical p-values from the sorted background signal: a distinct background value v gets the
     * fraction of background bins with a larger value, 1 - count(≤ v) / n. Example: background 1,
     * 1, 2, 3 gives 1 → 0.5 and 2 → 0.25, and the largest distinct background value gets no entry
     * from this loop. Signal values that are not yet keys then take the p-value of the nearest
     * smaller key met earlier in the sorted unique list. So 3 and 5 both get 0.25, and a value
     * below every key gets 0.
     */
    private Map<Float, Float> generateSigPvalMap(
	    List<Float> sigValuesForBkg, Float[] sigUniqueValues) {
	int numOfBkgBins = sigValuesForBkg.size();
	Map<Float, Float> sigPval = new TreeMap<>();
	int c = 1;
	float val0 = sigValuesForBkg.get(0);
	float val1 = 0f;
	// At each comparison c equals i, the number of background values before index i, all of which
	// are ≤ val0.
	for (int i = 1; i < sigValuesForBkg.size(); i++) {
	    if (val0 != (val1 = sigValuesForBkg.get(i))) {
		if (c < numOfBkgBins) {
		    sigPval.put(val0, (1.0f - (float) c / numOfBkgBins));
		} else {
		    sigPval.put(val0, (float) 1 / numOfBkgBins / 2);
		}
		val0 = val1;
	    }
	    c++;
	}

	float pval = 0;
	for (Float val : sigUniqueValues) {
	    if (sigPval.keySet().contains(val)) {
		pval = sigPval.get(val);
	    } else {
		sigPval.put(val, pval);
	    }
	}
	return sigPval;
    }

    /**
     * Collects the signal values of background bins. A bin counts as background when no bin within
     * flankForAveragingInBins of it is flagged and their mean sig is at most sigBkgCut.
     * Consecutive background bins form a stretch, and a stretch contributes only at
     * minBkgRegionSizeInBins bins or more. sigBkg must be in location order, since binIx is used
     * as an array index. Returns the values sorted, or null when no stretch qualifies.
     */
    private List<Float> findSigValuesForBkg(SigBkgPair[] sigBkg,
	    float sigBkgCut, int minBkgRegionSizeInBins, int flankForAveragingInBins) {
	List<Float> sigValuesForBkg = new ArrayList<>();
	List<Float> temp = new ArrayList<>();

	int numOfBkgRegions = 0;
	int binIx = 0;
	int imean = 0;
	float mean = 0;
	boolean ok = true;
	for (SigBkgPair sbp : sigBkg) {
	    mean = 0;
	    imean = 0;
	    ok = true;
	    // With flank 2 a bin's mean covers up to five bins, fewer at the ends; bin 0 averages bins
	    // 0 to 2.
	    for (int i = Math.max(0, sbp.binIx - flankForAveragingInBins); i <= Math.min(sbp.binIx + flankForAveragingInBins, sigBkg.length- 1); i++) {
		if (sigBkg[i].fsig < 0) {
		    ok = false;
		    break;
		}
		mean += sigBkg[i].sig;
		imean++;
	    }

	    if (ok) {
		mean /= imean;
		if (mean <= sigBkgCut) {
		    // A gap of more than one bin since the last background bin closes the current stretch.
		    // Stretches closed here need at least the minimum size. The final stretch, handled
		    // below, needs more than it, and also needs the last scanned bin to have had no
		    // flagged neighbour.
		    if (sbp.binIx > binIx + 1) {
			// check for minimal region (for Bkg)
			if (temp.size() >= minBkgRegionSizeInBins) {
			    numOfBkgRegions++;
			    sigValuesForBkg.addAll(temp);
			}
			// create new empty list
			temp = new ArrayList<>();
		    }
		    temp.add(sbp.sig);
		    binIx = sbp.binIx;
		}
	    }
	}
	if (ok & temp.size() > minBkgRegionSizeInBins) {
	    numOfBkgRegions++;
	    sigValuesForBkg.addAll(temp);
	}

	if (numOfBkgRegions == 0) {
	    System.out
		    .println("\nWARNING: no bkg locations were found for this analysis region. Skipping ...");
	    return null;
	}
	printIWE(_I, ("inferred ").concat(String.valueOf(sigValuesForBkg.size()))
		.concat(" 'background' bins in ")
		.concat(String.valueOf(numOfBkgRegions))
		.concat(" separate regions [ size >=")
		.concat(String.valueOf(minBkgRegionSizeInBins))
		.concat(" bins]."));
	Collections.sort(sigValuesForBkg);
	return sigValuesForBkg;
    }

    /**
     * Earlier selection rule: a bin is background when its own fsig is unflagged and below the
     * cut, without neighbour averaging, and stretches need more than minBkgRegionSizeInBins bins.
     */
    private List<Float> findSigValuesForBkgOld(SigBkgPair[] sigBkg,
	    float sigBkgCut, int minBkgRegionSizeInBins) {
	List<Float> sigValuesForBkg = new ArrayList<>();
	List<Float> temp = new ArrayList<>();

	int numOfBkgRegions = 0;
	int binIx = 0;
	for (SigBkgPair sbp : sigBkg) {
	    if (sbp.fsig < sigBkgCut && sbp.fsig >= 0) {
		if (sbp.binIx > binIx + 1) {
		    // check for minimal region (for Bkg)
		    if (temp.size() > minBkgRegionSizeInBins) {
			numOfBkgRegions++;
			sigValuesForBkg.addAll(temp);
		    }
		    // create new empty list
		    temp = new ArrayList<>();
		}
		temp.add(sbp.sig);
		binIx = sbp.binIx;
	    }
	}
	if (temp.size() > minBkgRegionSizeInBins) {
	    numOfBkgRegions++;
	    sigValuesForBkg.addAll(temp);
	}

	if (numOfBkgRegions == 0) {
	    System.out
		    .println("\nWARNING: no bkg locations were found for this analysis region. Skipping ...");
	    return null;
	}
	printIWE(_I, ("inferred ").concat(String.valueOf(sigValuesForBkg.size()))
		.concat(" 'background' bins in ")
		.concat(String.valueOf(numOfBkgRegions))
		.concat(" separate regions [ size >=")
		.concat(String.valueOf(minBkgRegionSizeInBins))
		.concat(" bins]."));
	Collections.sort(sigValuesForBkg);
	return sigValuesForBkg;
    }

    /**
     * Splits each enriched region into sub-peaks. After trimER cuts low flanks at sigBkgCut, runs
     * of the profile at or above _subRatio of the region's maximum signal become candidates, kept
     * when at least _minSize long. A closed run's p-value is looked up at the first unique signal
     * value not below its maximum, and must be below pvalMax. A run still open at the region end
     * keeps the region's own p-value. Each sub-peak's maxOffset is its maximum's distance from its
     * start.
     */
    private List<ER> findSubPeaks(int[] startEnd, float[] sigProfile,
	    Float[] sigUniqueValues, float sigBkgCut, Map<Float, Float> sigPval,
	    Float pvalMax, ER[] ers) {
	boolean inSub = false;
	double th = 0;
	int j = 0;
	int subStart = 0;
	int subEnd = 0;
	int subOffset = 0;
	List<ER> subpeakedEr = new ArrayList<>();
	float subMax = 0f;
	float tempPval;
	for (ER er : ers) {
	    er = trimER(sigProfile, sigBkgCut, er);

	    // With _subRatio 0.25, a region with maximum signal 40 uses threshold 10.
	    th = er.maxSignal * _subRatio;
	    // check first bin
	    j = er.start - 1;
	    if (sigProfile[j] >= th) {
		subStart = j;
		subOffset = j;
		subMax = sigProfile[j];
		inSub = true;
	    } else {
		inSub = false;
	    }

	    for (j = er.start; j < er.end; j++) {
		if (sigProfile[j] >= th && !inSub) {
		    inSub = true;
		    subStart = j;
		    subOffset = j;
		    subMax = sigProfile[j];
		} else if (sigProfile[j] < th && inSub) {
		    inSub = false;
		    subEnd = j - 1;
		    if (subEnd - subStart + 1 >= _minSize) {
			// find appropriate pvalue
			int k;
			for (k = 0; k < sigUniqueValues.length; k++) {
			    if (sigUniqueValues[k] >= subMax) {
				break;
			    }
			}
			if ((tempPval = sigPval.get(sigUniqueValues[Math.min(
				sigUniqueValues.length - 1, k)])) < pvalMax) {
			    subpeakedEr.add(new ER(subStart, subEnd, subMax,
				    subOffset - subStart, tempPval));
			}
		    }
		}
		if (subMax < sigProfile[j]) {
		    subOffset = j;
		    subMax = sigProfile[j];
		}
	    }

	    // check last bin
	    j = er.end - 1;
	    if (sigProfile[j] >= th || inSub) {
		subEnd = j;
		if (subMax < sigProfile[j]) {
		    subOffset = j;
		    subMax = sigProfile[j];
		}
		if (subEnd - subStart + 1 >= _minSize) {
		    subpeakedEr.add(new ER(subStart, subEnd, subMax,
			    subOffset - subStart, er.pval));
		}
	    }
	}

	int tl;
	System.out.println("INFO: number of ERs after subpeaking and filtering: "
		+ subpeakedEr.size()
		+ " [total length = "
		+ (tl = totalLengthForRegion(subpeakedEr
			.toArray(new ER[subpeakedEr.size()]))) + "bp"
		+ ", fraction of region length = "
		+ ((float) tl / (startEnd[1] - startEnd[0] + 1)) + "]");

	return subpeakedEr;
    }

    /**
     * Cuts the region's profiles into bins starting at offset, with numOfBins = ceil((N - offset)
     * / bin). N 1000, bin 300 and offset 30 give four bins covering 30-329, 330-629, 630-929 and
     * 930-999. The mean type divides by bin even for a short last bin, so that bin's 70 positions
     * are averaged over 300.
     */
    private SigBkgPair[] generateSigBkgPairs(float[] sigProfile,
	    float[] bkgProfile,
	    int bin,
	    int offset) {
	int N = sigProfile.length;
	int numOfBins = (int) Math.ceil((double) (N - offset) / bin);
	float sig = 0;
	float bkg = 0;
	int N0s = 0;
	int N0b = 0;
	int N0sandb = 0;
	int N0sorb = 0;
	SigBkgPair[] sigBkg = new SigBkgPair[numOfBins];
	// The centre type reads offset + i × bin + halfBin, clamped to the last position; bin 300
	// takes the value 150 positions into the bin.
	int halfBin = (int) Math.floor((double) bin / 2);
	for (int i = 0; i < numOfBins; i++) {
	    sig = 0;
	    bkg = 0;
	    if (_signalType == 0) {
		// MEAN value type
		for (int j = offset + i * bin; j < Math.min(N, offset+ (i + 1) * bin); j++) {
		    sig += sigProfile[j];
		    bkg += bkgProfile[j];
		}
		sig /= bin;
		bkg /= bin;
	    } else if (_signalType == 1){
		// MAX value type
		for (int j = offset + i * bin; j < Math.min(N,offset+ (i + 1) * bin); j++) {
		    if (sigProfile[j] > sig) {
			sig = sigProfile[j];
		    }
		    if (bkgProfile[j] > bkg) {
			bkg = bkgProfile[j];
		    }
		}
	    } else {
		// CENTER value type
		sig=sigProfile[Math.min(N-1, offset+i * bin +halfBin)];
		bkg=bkgProfile[Math.min(N-1, offset+i * bin +halfBin)];
	    }
	    sigBkg[i] = new SigBkgPair(i, sig, bkg);
	    // A bin that is zero in both profiles is flagged -1; the four counters only feed the log
	    // line.
	    if (sig == 0 && bkg == 0) {
		N0sandb += 1;
		sigBkg[i].setUnmapped();
	    }
	    if (sig == 0 || bkg == 0) {
		N0sorb++;
	    }
	    if (sig == 0) {
		N0s++;
	    }
	    if (bkg == 0) {
		N0b++;
	    }
	}
	printIWE(_I, ("total bins [").concat(String.valueOf(numOfBins))
		.concat("], signal|input=0 [")
		.concat(String.valueOf(N0sorb))
		.concat("], signal&input=0 [")
		.concat(String.valueOf(N0sandb))
		.concat("], signal=0 [")
		.concat(String.valueOf(N0s))
		.concat("], input=0 [")
		.concat(String.valueOf(N0b))
		.concat("]."));
	return sigBkg;
    }

    /**
     * Picks the signal level that best separates enriched bins from background. Bins are sorted by
     * fsig, flagged bins (fsig < 0) are skipped, and cumulative sums of fsig and fbkg are built
     * over the rest. With no unflagged bin the cut stays 1, so findSigValuesForBkg finds no
     * background and the region is skipped.
     */
    private float findSigBkgSeparationThreshold(SigBkgPair[] sigBkg,
	    boolean uniformInput) {
	// find signal threshold for best true Signal/background separation
	int numOfBins = sigBkg.length;
	float sigCut = 1f;
	Arrays.sort(sigBkg, new SigBkgPairComparatorByFsig());
	int k;
	for (k = 0; k < numOfBins && (sigBkg[k].fsig < 0); k++);
	if (k == numOfBins) {
	    Arrays.sort(sigBkg, new SigBkgPairComparatorByLocation());
	    return sigCut;
	}

	float[] sigPartialSum = new float[numOfBins - k];

	// Without -uniformInput the input's own cumulative sum is compared with the signal's; with it,
	// input is treated as evenly spread over the bins.
	if (!uniformInput) {
	    float[] bkgPartialSum = new float[numOfBins - k];
	    sigPartialSum[0] = sigBkg[k].fsig;
	    bkgPartialSum[0] = sigBkg[k].fbkg;
	    for (int i = 1; i < numOfBins - k; i++) {
		sigPartialSum[i] = sigPartialSum[i - 1] + sigBkg[(k + i)].fsig;
		bkgPartialSum[i] = bkgPartialSum[i - 1] + sigBkg[(k + i)].fbkg;
	    }
	    sigCut = calculateThreshold(sigBkg, k, sigPartialSum, bkgPartialSum);
	} else {
	    sigPartialSum[0] = sigBkg[k].fsig;
	    for (int i = 1; i < numOfBins - k; i++) {
		sigPartialSum[i] = sigPartialSum[i - 1] + sigBkg[(k + i)].fsig;
	    }
	    sigCut = calculateThreshold(sigBkg, k, sigPartialSum);
	}
	Arrays.sort(sigBkg, new SigBkgPairComparatorByLocation());
	return sigCut;
    }

    /**
     * Sorted distinct sig values of unflagged bins. The TreeSet already orders them, and
     * generateSigPvalMap relies on the ascending order.
     */
    private Float[] findUniqueSigValues(SigBkgPair[] sigBkg) {
	Set<Float> sigUnique = new TreeSet<>();
	for (SigBkgPair sbp : sigBkg) {
	    if (sbp.fsig >= 0) {
		sigUnique.add(sbp.sig);
	    }
	}

	Float[] sigUniqueValues = sigUnique.toArray(new Float[sigUnique.size()]);
	Arrays.sort(sigUniqueValues);
	return sigUniqueValues;
    }

    /**
     * Input peaks are written first with a leading 0 column, then signal peaks with 1, each line
     * in the Peak.toString layout.
     */
    private void writeTestFile(PrintWriter pwTest, Vector<Peak> bkgPeaks, Vector<Peak> sigPeaks) {
	for (Peak p : bkgPeaks) {
	    pwTest.write("0\t".concat(p.toString()));
	}
	for (Peak p : sigPeaks) {
	    pwTest.write("1\t".concat(p.toString()));
	}
	pwTest.flush();
    }

    private void writeTestFile(PrintWriter pwTest, SigBkgPair[] sigBkg) {
	for (SigBkgPair sbp : sigBkg) {
	    pwTest.write(sbp.toString());
	}
	pwTest.flush();

    }

    /**
     * Lengths count both ends, so 100-300 adds 201.
     */
    private int totalLengthForRegion(ER[] ers) {
	int totLength = 0;
	for (ER er : ers) {
	    totLength += er.end - er.start + 1;
	}
	return totLength;
    }

    /**
     * Moves the start forward and the end back past profile values below trimThreshold, scanning
     * from index start - 1 and from end - 1. Example: start 10, with values below the cut at
     * indexes 9 and 10 and above it at 11, gives start 11. End 20, with low values at 19 and 18
     * and a high one at 17, gives end 19. The region is changed in place and also returned.
     */
    private ER trimER(float[] sigProfile, double trimThreshold, ER er) {
	int js = er.start;
	int je = er.end;
	for (int j = er.start - 1; j < er.end; j++) {
	    if (sigProfile[j] < trimThreshold) {
		js = j;
	    } else {
		break;
	    }
	}
	for (int j = er.end - 1; j > er.start; j--) {
	    if (sigProfile[j] < trimThreshold) {
		je = j;
	    } else{
		break;
	    }
	}
	er.setStart(js + 1);
	er.setEnd(je + 1);
	return er;
    }

    /**
     * Quartile outlier rule on input. The input maximum of each full block of W = 1000 bins is
     * square-rooted, and A and B are the sorted values at 25% and 75% of that list. Every bin
     * whose input exceeds (B + 1.5 × (B - A))² is flagged; A 2 and B 3 give (3 + 1.5)² = 20.25.
     * More than W bins are needed, since otherwise no block is formed. Trailing bins after the
     * last full block belong to no block.
     */
    private void blackListInputQ(SigBkgPair[] sigBkg, String chr, int bin) {
	if (_verbose) {
	    System.out.print("INFO: itertive blacklisting using  outlier bins in input...");
	}

	int W = 1000;
	double LP = 0.25;
	double UP = 0.75;
	double w = 1.5;
	int N = sigBkg.length;
	float maxBkg = -1;
	List<Float> binnedBkg = new ArrayList<>();
	for (int i = 0; i < N - W; i += W) {
	    maxBkg = -1;
	    for (int j = i; j < i + W; j++) {
		if (sigBkg[j].bkg > maxBkg) {
		    maxBkg = sigBkg[j].bkg;
		}
	    }
	    binnedBkg.add((float) Math.sqrt(maxBkg));
	}

	Collections.sort(binnedBkg);
	int M = binnedBkg.size();
	float A = binnedBkg.get((int) Math.round(M * LP));
	float B = binnedBkg.get((int) Math.round(M * UP));
	float bth = (float) Math.pow((B + w * (B - A)), 2);

	int NBL = 0;
	for (SigBkgPair sbp : sigBkg) {
	    if (sbp.bkg > bth) {
		sbp.blacklistInput();
		NBL++;
	    }
	}
	if (_verbose) {
	    System.out.print(" total " + NBL + " bins are blacklisted.\n");
	}

    }

    /**
     * Iterative outlier removal on input coverage. Only bins with bkg > 0 take part; with none,
     * nothing is blacklisted. In each pass a bin's value d is its bkg minus the mean bkg of up to
     * l=30 neighbours on each side. Neighbours are counted among the bins still in play, not by
     * genome distance. Bins with d above 3 * (2 * median(d) - 0.1% quantile(d)) are removed, and
     * passes repeat while a pass removes at least exclTh=10 bins. Example: median 0.5 and low
     * quantile -2 give a cut of 9. Removed bins are flagged with fsig = -2 at the end.
     */
    private List<Integer> blackListInputOld(SigBkgPair[] sigBkg, String chr,
	    int bin) {

	int N = sigBkg.length;
	int[] passedOld = new int[N];
	int[] passed = null;
	int L = 0;
	// passedOld lists the indexes of bins with positive input; L counts them and shrinks after
	// each pass.
	for (int i = 0; i < N; i++) {
	    if (!(sigBkg[i].bkg <= 0)) {
		passedOld[(L++)] = i;
	    }
	}

	if (_verbose) {
	    System.out.print("INFO: itertive blacklisting using  outlier bins in input...");
	}
	List<Integer> BL = new ArrayList<>();
	int exclTh = 10;
	int excl = exclTh;
	int l = 30;
	int i, incl;
	float[] d = null;
	float[] ds = null;
	while (L > 0 && excl >= exclTh) {
	    passed = Arrays.copyOf(passedOld, L);
	    d = new float[L];
	    ds = new float[L];
	    float current;
	    float sum = 0.f;

	    // The first bin's comparison mean uses the next l bins: sum holds bins 0 to l, and
	    // removing the current one leaves l values.
	    for (int j = 0; j <= Math.min(passed.length-1,l); j++) {
		sum += sigBkg[passed[j]].bkg;
	    }
	    current = sigBkg[passed[0]].bkg;
	    d[0] = current - (sum - current) / l;
	    ds[0] = d[0];

	    // For the next l bins the window grows on the right only, holding i + l neighbours, hence
	    // the divisor l + i.
	    for (i = 1; i <= l; i++) {
		if (i + l <= passed.length - 1 && i + l >= 0 && i >= 0 && i <= passed.length - 1) {
		    sum += sigBkg[passed[i+l]].bkg;
		    current = sigBkg[passed[i]].bkg;
		    d[i] = current - (sum - current) / (l+i);
		    ds[i] = d[i];
		}
	    }

	    // In the middle the window slides by one, keeping l bins on each side, 2l neighbours in
	    // all. The guards skip any position whose window would leave the list, and its d stays 0.
	    for (i = l + 1; i < L - l - 1; i++) {
		if (i - l - 1 <= passed.length - 1 && i - l - 1 >= 0 && i + l >= 0 && i + l <= passed.length - 1) {
		    sum -= sigBkg[passed[(i - l - 1)]].bkg;
		    sum += sigBkg[passed[(i + l)]].bkg;
		    current = sigBkg[passed[i]].bkg;
		    d[i] = (current - (sum - current) / (2 * l));
		    ds[i] = d[i];
		}
	    }
	    // At the tail bins drop out on the left only, and the divisor counts the neighbours left,
	    // which is l at the last bin.
	    for (i = L - l - 1; i < L; i++) {
		if (i - l <= passed.length - 1 && i - l >= 0 && i >= 0 && i <= passed.length - 1) {
		    sum -= sigBkg[passed[(i - l)]].bkg;
		    current = sigBkg[passed[i]].bkg;
		    d[i] = current - (sum - current) / (l-i+L-1);
		    ds[i] = d[i];
		}
	    }
	    Arrays.sort(ds);
	    // Order statistics come from the sorted copy: the median at index L/2 and the low cut at
	    // index L × 0.001, which is the minimum whenever L < 1000.
	    float med = ds[((int) (L * 0.5))];
	    float lowcut = ds[((int) (L * 0.001))];
	    excl = 0;
	    incl = 0;
	    passedOld = new int[L];
	    // Outliers are recorded by their original bin index and the survivors rebuilt into
	    // passedOld. Flags are applied only after the last pass.
	    for (i = 0; i < L; i++) {
		if (d[i] > 3.0f * (2.0f * med - lowcut)) {
		    BL.add(passed[i]);
		    excl++;
		} else {
		    passedOld[(incl++)] = passed[i];
		}
	    }
	    if (_verbose) {
		System.out.print(excl + " | ");
	    }
	    L -= excl;
	}
	if (_verbose) {
	    System.out.print(" total " + BL.size() + " bins are blacklisted.\n");
	}
	for (Integer ix : BL) {
	    sigBkg[ix].blacklistInput();
	}
	return BL;
    }

    /**
     * For each position, subtracts the upper median of 2y nearby values taken at least x positions
     * away. It collects y values to the left and then the rest to the right; for the last y
     * positions it collects y to the right and then the rest to the left. Example: x 1 and y 2 at
     * index 5 take a[4], a[3], a[6], a[7] and subtract the third smallest. At least y + 1 values
     * must be reachable for the median lookup.
     */
    private double[] diffFromMedian(double[] a, int x, int y) {
	int l = a.length;

	double[] b = new double[l];
	List<Double> templ = null;
	for (int i = 0; i < l - y; i++) {
	    templ = new ArrayList<>();
	    int j = i - x;
	    while (j > -1 & templ.size() < y) {
		templ.add(a[(j--)]);
	    }
	    j = i + x;
	    while (j < l & templ.size() < 2 * y) {
		templ.add(a[(j++)]);
	    }
	    Collections.sort(templ);
	    b[i] = a[i] - templ.get(y);
	}

	for (int i = l - y; i < l; i++) {
	    templ = new ArrayList<>();
	    int j = i + x;
	    while (j < l & templ.size() < y) {
		templ.add(a[(j++)]);
	    }
	    j = i - x;
	    while (j > -1 & templ.size() < 2 * y) {
		templ.add(a[(j--)]);
	    }
	    Collections.sort(templ);
	    b[i] = a[i] - templ.get(y);
	}
	return b;
    }

    /**
     * Walks the array from the start and skips values below lim1. Among the following values up to
     * lim2, it finds the index maximising i / l - (a[i] - lim1) / (lim2 - a[0]) and returns that
     * value, or a[0] if no difference is positive. A constant array returns its value at once.
     * Each candidate is printed as a diagnostic line.
     */
    private double getThreshold(double[] a, double lim1, double lim2) {
	System.out.println("TEST: limits " + lim1 + "\t" + lim2);
	int l = a.length;
	if (a[0] == a[(l - 1)]) {
	    System.out.println("WARNING: array is constant...");
	    return a[0];
	}
	int i = 0;

	while (a[i] < lim1) {
	    i++;
	}
	double diff = 0.0;
	double maxDiff = 0.0;
	int maxIndex = 0;
	while (a[i] <= lim2) {
	    diff = i / (double) l - (a[i] - lim1) / (lim2 - a[0]);
	    System.out.println("#\t" + i + "\t" + diff);
	    if (diff > maxDiff) {
		maxDiff = diff;
		maxIndex = i;
	    }
	    i++;
	}
	return a[maxIndex];
    }

    /**
     * Element-wise a - b; arrays of unequal length end the run.
     */
    private double[] difference(double[] a, double[] b) {
	int L = 0;
	if ((L = a.length) != b.length) {
	    System.out.println("ERROR: array difference can't be calculated, a_length ="
		    + a.length
		    + ", b_length="
		    + b.length
		    + ". Exiting...");
	    System.exit(-1);
	}
	double[] c = new double[L];
	for (int i = 0; i < L; i++) {
	    c[i] = (a[i] - b[i]);
	}
	return c;
    }

    /**
     * Maxima per segment for the segment ends listed in seg. Segment k covers indexes from the
     * previous end (0 at first) up to but not including seg[k], and a final segment runs to the
     * array end, giving seg.size() + 1 values. Maxima start at 0, so a segment holding only
     * negative values reports 0.
     */
    private double[] cacluateSegMax(double[] profile, List<Integer> seg) {
	double[] maxv = new double[seg.size() + 1];
	int segn = 0;
	double maxSeg = 0;
	int segp = 0;
	int iseg = 0;
	for (Iterator segit = seg.iterator(); segit.hasNext();) {
	    segn = (Integer) segit.next();
	    maxSeg = 0;
	    for (int i = segp; i < segn; i++) {
		if (profile[i] > maxSeg) {
		    maxSeg = profile[i];
		}
	    }
	    segp = segn;
	    maxv[(iseg++)] = maxSeg;
	}
	maxSeg = 0;
	for (int i = segp; i < profile.length; i++) {
	    if (profile[i] > maxSeg) {
		maxSeg = profile[i];
	    }
	}
	maxv[iseg] = maxSeg;
	return maxv;
    }

    /**
     * Same segment maxima computed for two equal-length profiles at once, returned as {maxima of
     * profile1, maxima of profile2}.
     */
    private Object[] cacluateSegMax(double[] profile1, double[] profile2, List<Integer> seg) {
	if (profile1.length != profile2.length) {
	    System.out.println("ERROR: two profiles have different length. Exiting...");
	    System.exit(-1);
	}
	double[] maxv1 = new double[seg.size() + 1];
	double[] maxv2 = new double[seg.size() + 1];
	int segn = 0;
	double maxSeg1 = 0;
	double maxSeg2;
	int segp = 0;
	int iseg = 0;
	for (Iterator segit = seg.iterator(); segit.hasNext();) {
	    segn = (Integer) segit.next();
	    maxSeg1 = 0;
	    maxSeg2 = 0;
	    for (int i = segp; i < segn; i++) {
		if (profile1[i] > maxSeg1) {
		    maxSeg1 = profile1[i];
		}
		if (profile2[i] > maxSeg2) {
		    maxSeg2 = profile2[i];
		}
	    }
	    segp = segn;
	    maxv1[iseg] = maxSeg1;
	    maxv2[iseg] = maxSeg2;
	    iseg++;
	}
	maxSeg1 = 0;
	maxSeg2 = 0;
	for (int i = segp; i < profile1.length; i++) {
	    if (profile1[i] > maxSeg1) {
		maxSeg1 = profile1[i];
	    }
	    if (profile2[i] > maxSeg2) {
		maxSeg2 = profile2[i];
	    }
	}
	maxv1 [iseg] = maxSeg1;
	maxv2[iseg] = maxSeg2;
	return new Object[] { maxv1,maxv2 };
    }

    private SigBkgPair[] cacluateSegStats(double[] profileSig, double[] profileBkg,
	    List<Integer> seg, int[] startEnd) {
	if (profileSig.length != profileBkg.length) {
	    System.out.println("ERROR: two profiles have different length. Exiting...");
	    System.exit(-1);
	}

	SigBkgPair[] sigBkg = new SigBkgPair[seg.size() -1];
	int segn;
	int segl;
	double maxSig = 0.0;
	double maxBkg, meanSig, meanBkg;
	int segp = seg.get(0);
	for (int j = 1; j < seg.size(); j++) {
	    segn = seg.get(j);
	    segl = segn-segp;
	    maxSig = 0;
	    maxBkg =0.0;
	    meanSig =0.0;
	    meanBkg =0.0;
	    for (int i = segp; i < segn; i++) {
		if (profileSig[i] > maxSig) {
		    maxSig = profileSig[i];
		}
		meanSig += profileSig[i];
		if (profileBkg[i] > maxBkg) {
		    maxBkg = profileBkg[i];
		}
		meanBkg += profileBkg[i];
	    }
	    segp = segn;
	}
	return sigBkg;
    }

    private SigBkgPair[] cacluateSegStats(double[] profileSig, double[] profileBkg, int bin,
	    int[] startEnd) {
	if (profileSig.length != profileBkg.length) {
	    System.out.println("ERROR: two profiles have different length. Exiting...");
	    System.exit(-1);
	}

	int Nbins = (startEnd[1]-startEnd[0]+1)/bin;
	if (Nbins*bin < (startEnd[1]-startEnd[0]+1)) Nbins++;
	SigBkgPair[] sigBkg = new SigBkgPair[Nbins];
	double maxSig = 0.0;
	double maxBkg, meanSig, meanBkg;
	int segp = 0;
	int i;
	for (int j = 0; j < Nbins-1; j++) {
	    maxSig = 0;
	    maxBkg =0.0;
	    meanSig =0.0;
	    meanBkg =0.0;
	    for (i = segp; i < segp+bin; i++) {
		if (profileSig[i] > maxSig) {
		    maxSig = profileSig[i];
		}
		meanSig += profileSig[i];
		if (profileBkg[i] > maxBkg) {
		    maxBkg = profileBkg[i];
		}
		meanBkg += profileBkg[i];
	    }
	    segp += bin;
	}
	maxSig = 0;
	maxBkg =0.0;
	meanSig =0.0;
	meanBkg =0.0;
	for (i = segp; i < startEnd[1]-startEnd[0]+1; i++) {
	    if (profileSig[i] > maxSig) {
		maxSig = profileSig[i];
	    }
	    meanSig += profileSig[i];
	    if (profileBkg[i] > maxBkg) {
		maxBkg = profileBkg[i];
	    }
	    meanBkg += profileBkg[i];
	}
	return sigBkg;
    }

    /**
     * Per-segment sums over the same boundaries as cacluateSegMax, each divided by its index span
     * plus one; the final segment runs to the array end.
     */
    private double[] cacluateSegMean(double[] profile, List<Integer> seg) {
	double[] meanv = new double[seg.size() + 1];
	int segn = 0;
	double meanSeg = 0;
	int segp = 0;
	int iseg = 0;
	for (Iterator segit = seg.iterator(); segit.hasNext();) {
	    segn = (Integer) segit.next();
	    meanSeg = 0;
	    for (int i = segp; i < segn; i++) {
		meanSeg += profile[i];
	    }
	    meanv[(iseg++)] = (meanSeg / (segn - segp + 1));
	    segp = segn;
	}
	meanSeg = 0;
	for (int i = segp; i < profile.length; i++) {
	    meanSeg += profile[i];
	}
	meanv[iseg] = (meanSeg / (profile.length - segp + 1));
	return meanv;
    }

    /**
     * Cuts a profile where it turns upward. The derivative is averaged over bin / 4 positions, and
     * a candidate is a position where this smoothed derivative changes sign from negative to
     * non-negative. A candidate more than bin / 2 past the previous one records the previous one
     * as a boundary and takes its place. A closer candidate replaces the previous one only when
     * the profile is no higher there. ip starts at 0, so 0 is the first boundary recorded.
     * profile.length always closes the list, and a last candidate is kept only when it lies more
     * than bin / 2 from the end.
     */
    private List<Integer> segment(double[] profile, int bin) {
	System.out.println("INFO: segmenting...");
	double[] der = new double[profile.length];
	der[0] = 0.0;
	for (int i = 1; i < profile.length; i++) {
	    der[i] = (profile[i] - profile[(i - 1)]);
	}

	double[] fDer = smooth(der, bin / 4);

	System.out.println("INFO: smoothing is done..." + fDer.length + "\n");
	List<Integer> seg = new LinkedList<>();
	int ip = 0;
	for (int i = 0; i < fDer.length - 1; i++) {
	    if (fDer[i] * fDer[(i + 1)] <= 0.0 && fDer[(i + 1)] - fDer[i] > 0.0) {
		if (i - ip > bin / 2) {
		    seg.add(ip);
		    ip = i;
		} else if (profile[i] <= profile[ip]) {
		    ip = i;
		}
	    }
	}
	if (profile.length - ip > bin / 2) {
	    seg.add(ip);
	}
	seg.add(profile.length);
	return seg;
    }

    /**
     * Moving average over range positions, made odd by adding 1 when even, so range 4 averages 5
     * positions. Near the ends the window is cut at the array edge, and the divisor is the number
     * of positions summed. An array shorter than half the range is returned as is, not copied.
     */
    private double[] smooth(double[] profile, int range) {
	int halfRange = range / 2;
	int N;
	if ((N = profile.length) < halfRange) {
	    return profile;
	}
	if (halfRange * 2 == range) {
	    range++;
	}
	double temp = 0.0f;
	double[] fProfile = new double[N];

	for (int i = 0; i < halfRange; i++) {
	    temp = 0.0f;
	    for (int j = 0; j <= i + halfRange; j++) {
		temp += profile[j];
	    }
	    fProfile[i] = (temp / (i + 1 + halfRange));
	}
	for (int i = halfRange; i < N - halfRange; i++) {
	    temp = 0.0f;
	    for (int j = i - halfRange; j <= i + halfRange; j++) {
		temp += profile[j];
	    }
	    fProfile[i] = (temp / range);
	}
	for (int i = N - halfRange; i < N; i++) {
	    temp = 0.0f;
	    for (int j = i - halfRange - 1; j < N; j++) {
		temp += profile[j];
	    }
	    fProfile[i] = (temp / (N - i + halfRange + 1));
	}
	return fProfile;
    }

    /**
     * Same windowing as smooth(double[], int), applied to bins. Each unflagged bin's fsig and fbkg
     * become the mean raw sig and bkg of the unflagged bins in its window, and flagged bins keep
     * their flag.
     */
    private void smooth(SigBkgPair[] sigBkg, int range) {
	int halfRange = range / 2;
	int N;
	if ((N = sigBkg.length) < halfRange) {
	    return;
	}
	if (halfRange * 2 == range) {
	    range++;
	}
	for (int i = 0; i < halfRange; i++) {
	    smoothBin(sigBkg[i], Arrays.copyOfRange(sigBkg, 0, i + halfRange + 1));
	}
	for (int i = halfRange; i < N - halfRange; i++) {
	    smoothBin(sigBkg[i], Arrays.copyOfRange(sigBkg, i - halfRange, i+ halfRange + 1));
	}
	for (int i = N - halfRange; i < N; i++) {
	    smoothBin(sigBkg[i], Arrays.copyOfRange(sigBkg, i- halfRange, N));
	}

    }

    /**
     * The centre bin is itself unflagged and inside the window, so norm is at least 1.
     */
    private void smoothBin(SigBkgPair sbp, SigBkgPair[] sigBkg) {
	if (sbp.fsig < 0) {
	    return;
	}
	float fsig = 0f;
	float fbkg = 0f;
	int norm = 0;
	for (SigBkgPair val : sigBkg) {
	    if (!(val.fsig < 0)) {
		fsig += val.sig;
		fbkg += val.bkg;
		norm++;
	    }
	}
	sbp.setSmoothedValues(fsig / norm, fbkg / norm);
    }

    /**
     * Benjamini-Hochberg style selection over bins. Sorted p-values give q = p × N / rank, and ix
     * is the largest index i ≥ 1 with q at most FDR. Every bin with a p-value up to pVal[ix] is
     * accepted and returned in location order. Example: p 0.001, 0.01, 0.2, 0.9 with FDR 0.05 give
     * q 0.02 at index 1, so the two bins up to 0.01 are accepted. ix left at N - 1 is read as no
     * significant bin and yields null.
     */
    private SigBkgPair[] FDRProc(SigBkgPair[] sigBkg, double FDR) {
	// pVal - original pVal array
	int N = sigBkg.length;
	float pVal[] = new float[N];
	for (int i = 0;i<N;i++) pVal[i]=sigBkg[i].pval;

	float pValMax = -1;
	// Sort the p-values
	Arrays.sort(pVal);

	// Method QStar
	float[] qVal = new float[N];
	qVal[N - 1] = pVal[N - 1];
	// pValqValStar maps each p-value to the running minimum of q from the top down, its q* value.
	// For tied p-values the entry from the highest index is kept.
	Map<Float, Float> pValqValStar = new HashMap<>();
	float qValStar = qVal[N - 1];
	pValqValStar.put(pVal[N - 1], qValStar);
	boolean foundFDR = false;
	int ix = N - 1;
	for (int i = N - 1; i > 0; i--) {
	    qVal[i - 1] = (pVal[i - 1] * N / i);
	    qValStar = Math.min(qValStar, qVal[i - 1]);
	    if (!pValqValStar.keySet().contains(pVal[i-1])) {
		pValqValStar.put(pVal[i-1], qValStar);
	    }
	    if (!foundFDR && qVal[i] <= FDR) {
		ix = i;
		foundFDR = true;
	    }
	}

	if (ix == N-1) {
	    // no FDR region is significant
	    printIWE(_W, "no significant bins (FDR="+_fdr+")...");
	    return null;
	}

	pValMax = pVal[ix];
	if (_verbose)
	    System.out.format("INFO: max pval (FDR=%5.3f) = %7.5f, number of accepted bins = %d%n", _fdr, pValMax,ix+1);
	SigBkgPair[] acceptedSigBkg = new SigBkgPair[ix+1];
	int k=0;
	// Every bin gets its q* value, including flagged bins, whose p-value is 1.
	for (SigBkgPair sbp: sigBkg){
	    sbp.setQval(pValqValStar.get(sbp.pval));
	    if (sbp.pval <= pValMax ) {
		acceptedSigBkg[k++] = sbp;
	    }
	}
	Arrays.sort(acceptedSigBkg, new SigBkgPairComparatorByLocation());
	return acceptedSigBkg;
    }

    /**
     * Builds the normalised cumulative sum of fragment counts, weighted by how many centres each
     * location has. Each location's count is repeated once per centre into sortedNFragments, which
     * is then sorted and summed. Example: counts 3 (one centre) and 1 (two centres) give 1, 1, 3,
     * cumulative 1, 2, 5, normalised 0.2, 0.4, 1.0. sortedNFragments must be exactly as long as
     * the total number of centres.
     */
    public double[] getPartialSum(Map<Integer, Integer> centersAndCounts,
	    Map<Integer, Integer> nFragmentsInFlankedRegionMap,
	    int[] sortedNFragments) {
	int index = 0;
	int counts;
	int nFragments;
	int N = sortedNFragments.length;
	for (Iterator cit = nFragmentsInFlankedRegionMap.keySet().iterator(); cit.hasNext();) {
	    int location = (Integer) cit.next();
	    nFragments = nFragmentsInFlankedRegionMap.get(location);
	    counts = centersAndCounts.get(location);
	    for (int c = 0; c < counts; c++) {
		sortedNFragments[(index++)] = nFragments;
	    }
	}
	Arrays.sort(sortedNFragments);
	double[] partialSum = new double[N];
	partialSum[0] = sortedNFragments[0];
	for (int i = 1; i < N; i++) {
	    partialSum[i] = (partialSum[(i - 1)] + sortedNFragments[i]);
	}
	for (int i = 0; i < N; i++) {
	    partialSum[i] /= partialSum[(N - 1)];
	}
	return partialSum;
    }

    /**
     * Index where partialSum2 exceeds partialSum1 the most, or -1 when it never does. A length
     * mismatch is only printed, and N comes from the first array.
     */
    public int calculateMaxDistanceIndex(double[] partialSum1,
	    double[] partialSum2) {
	int N = 0;
	if ((N = partialSum1.length) != partialSum2.length) {
	    System.out.println("TEST: two partial sums have different length");
	}
	double distance = 0.0;
	int imax = -1;
	for (int i = 0; i < N; i++) {
	    if (distance < partialSum2[i] - partialSum1[i]) {
		distance = partialSum2[i] - partialSum1[i];
		imax = i;
	    }
	}

	return imax;
    }

    /**
     * Finds where the uniform cumulative fraction (i + 1) / N leads partialSum the most, and takes
     * that bin's sig as a cut. It returns the first value in sigUnique's iteration order above the
     * cut, or the cut itself when none is. This is the next larger value when sigUnique iterates
     * in ascending order.
     */
    public double calculateMaxDistanceIndex(SigBkgPair[] sigBkgSorted,
	    float[] partialSum, Set<Double> sigUnique) {
	int N = partialSum.length;
	float distance = 0.0f;
	int imax = -1;
	for (int i = 0; i < N; i++) {
	    float cd = (float) (i + 1) / N - partialSum[i];
	    if (distance < cd) {
		distance = cd;
		imax = i;
	    }
	}
	double maxSigCut = sigBkgSorted[imax].sig;
	double sig = 0;
	for (Iterator teit = sigUnique.iterator(); teit.hasNext();) {
	    sig = (Double) teit.next();
	    if (sig > maxSigCut)
		return sig;
	}
	return maxSigCut;
    }

    /**
     * Walks the bins sorted by fsig from offset and finds where the cumulative input fraction
     * leads the cumulative signal fraction the most. The threshold is the next strictly larger
     * fsig, or that bin's fsig if none is larger. Example: fsig 1, 1, 2, 10 with fbkg 2 each give
     * signal fractions 0.07, 0.14, 0.29, 1 and input fractions 0.25, 0.5, 0.75, 1. The lead peaks
     * at the third bin, so the threshold is 10.
     */
    public float calculateThreshold(SigBkgPair[] sigBkgSorted, int offset,
	    float[] sigPartialSum, float[] bkgPartialSum) {
	int N = 0;
	if ((N = sigPartialSum.length) != bkgPartialSum.length) {
	    System.out.println("ERROR: problem, arrays have different size!");
	    System.exit(-1);
	}
	float maxd = 0.0f;
	int imax = -1;
	for (int i = 0; i < N; i++) {
	    float d = bkgPartialSum[i] / bkgPartialSum[(N - 1)] - sigPartialSum[i] / sigPartialSum[(N - 1)];
	    if (maxd < d) {
		maxd = d;
		imax = i;
	    }
	}
	for (int i = offset + imax; i < sigBkgSorted.length; i++) {
	    if (sigBkgSorted[i].fsig > sigBkgSorted[(offset + imax)].fsig) {
		return sigBkgSorted[i].fsig;
	    }
	}
	return sigBkgSorted[(offset + imax)].fsig;
    }

    /**
     * Same search with input taken as uniform: the input fraction at rank i is i / (N - 1).
     * Example: fsig 1, 1, 2, 10 give input fractions 0, 0.33, 0.67, 1 against signal fractions
     * 0.07, 0.14, 0.29, 1. The largest lead, 0.38, is at the third bin, so the threshold is again
     * 10.
     */
    public float calculateThreshold(SigBkgPair[] sigBkgSorted, int offset,
	    float[] sigPartialSum) {
	int N = sigPartialSum.length;

	float maxd = 0.0f;
	int imax = -1;
	for (int i = 0; i < N; i++) {
	    float d = i/ (float) (N-1)  -
		    sigPartialSum[i] / sigPartialSum[(N - 1)];
	    if (maxd < d) {
		maxd = d;
		imax = i;
	    }
	}
	for (int i = offset + imax; i < sigBkgSorted.length; i++) {
	    if (sigBkgSorted[i].fsig > sigBkgSorted[(offset + imax)].fsig) {
		return sigBkgSorted[i].fsig;
	    }
	}
	return sigBkgSorted[(offset + imax)].fsig;
    }

    /**
     * Region string in chr:start-end form as passed to the BAM readers, for example 7:1000-5000;
     * no chr prefix is added.
     */
    private String regionString(String chr, int[] startEnd) {
	return chr.concat(":")
		.concat(String.valueOf(startEnd[0]))
		.concat("-")
		.concat(String.valueOf(startEnd[1]));
    }

    /**
     * Fills _analysisRegionsMap from -regions when given, otherwise from the regions file,
     * otherwise from whole chromosomes. An unreadable regions file only warns and falls back to
     * whole chromosomes. Entries in -regions naming unknown chromosomes are skipped, and if none
     * is left the run stops.
     */
    private void initAnalysisRegionsMap(String analysisRegionsFileName,
	    String analysisRegions) {

	if (analysisRegionsFileName != null
		&& !new File(analysisRegionsFileName).canRead()) {
	    printIWE(_W, ("Can't read user input analysis regions file ").concat(analysisRegionsFileName));
	    analysisRegionsFileName = null;
	}
	String chr = null;
	List<int[]> chrStartEndList = null;
	int[] chrStartEnd = null;
	String[] temp = null;
	if (analysisRegions != null) {
	    // analysis regions were specified in the form
	    // chr3:70403234-72823433,chr11:50501-50746
	    _analysisRegionsMap = new HashMap<>();
	    temp = analysisRegions.split(",");
	    for (int i = 0; i < temp.length; i++) {
		// Chromosome names are upper-cased and stripped of CHR to match the BAM's length map, so
		// chr7:100-200 becomes 7 with {100, 200} and chrx becomes X. The start is raised to at
		// least 1 and the end cut at the chromosome length. An entry without a colon covers the
		// whole chromosome.
		chr = temp[i].split(":")[0].toUpperCase().replaceAll("CHR", "");
		if (_chrLengthMap.get(chr) == null) {
		    System.out.println("WARNING: chromosome "
			    + chr
			    + " was not found in the chromosome-length map, skipping...");
		} else {
		    chrStartEnd = new int[2];
		    if (temp[i].split(":").length > 1) {
			chrStartEnd[0] = Math.max(1, Integer.parseInt(temp[i]
				.split(":")[1].split("-")[0]));
			chrStartEnd[1] = Math.min(_chrLengthMap.get(chr),Integer.parseInt(temp[i].split(":")[1].split("-")[1]));
		    } else {
			chrStartEnd[0] = 1;
			chrStartEnd[1] = _chrLengthMap.get(chr);
		    }
		    if (_analysisRegionsMap.get(chr) == null) {
			chrStartEndList = new ArrayList<>();
			_analysisRegionsMap.put(chr, chrStartEndList);
		    } else {
			chrStartEndList = _analysisRegionsMap.get(chr);
		    }
		    chrStartEndList.add(chrStartEnd);
		}
	    }
	    if (_analysisRegionsMap.size() > 0)
		return;
	    System.out.println("ERROR: analysis regions string contains ALL chromosomes that were not found in the chromosome-length map. Check prefix 'chr', 'CHR',.. in the bam file. Exiting...");
	    System.exit(-1);
	}

	if (analysisRegionsFileName == null) {
	    // analysis regions were not specified -- use entire chromosomes as
	    // analysis regions
	    printIWE(_I, "Set analysis regions to entire chromosomes");
	    _analysisRegionsMap = new HashMap<>();
	    // Keys here are the bare names from _HUMAN_CHR, so whole-chromosome regions exist only for
	    // those listed in the signal BAM's length map.
	    for (int c = 0; c < _HUMAN_CHR.length; c++) {
		chr = _HUMAN_CHR[c];
		if (_chrLengthMap.get(chr) != null) {
		    chrStartEndList = new ArrayList<>();
		    _analysisRegionsMap.put(chr, chrStartEndList);
		    chrStartEnd = new int[2];
		    chrStartEndList.add(chrStartEnd);
		    chrStartEnd[0] = 1;
		    chrStartEnd[1] = _chrLengthMap.get(chr);
		}
	    }
	} else {
	    printIWE(_I, "Analysis regions map is initialized from ".concat(analysisRegionsFileName));
	    _analysisRegionsMap = readChrStartEndFile(analysisRegionsFileName);
	}
    }

    /**
     * Reads tab-separated chromosome, start and end lines into per-chromosome lists, in file
     * order. A line without exactly three fields stops the run. Any other failure while parsing,
     * such as a non-numeric coordinate, is swallowed, and the lines read so far are returned.
     */
    private Map<String, List<int[]>> readChrStartEndFile(
	    String chrStartEndFileName) {
	Map<String, List<int[]>> chrStartEndMap = new HashMap<>();
	BufferedReader br = null;
	String line = null;
	String[] temp = null;
	try {
	    try {
		br = new BufferedReader(new FileReader(chrStartEndFileName));
		while ((line = br.readLine()) != null) {
		    temp = line.trim().split("\t");
		    if (temp.length != 3) {
			System.out.println("ERROR: analysis regions file has a wrong format. Stop execution...");
			System.exit(-1);
		    }

		    String chr = temp[0];
		    int[] startEnd = { Integer.parseInt(temp[1]), Integer.parseInt(temp[2]) };
		    if (!chrStartEndMap.containsKey(chr)) {
			chrStartEndMap.put(chr, new ArrayList<>());
		    }
		    chrStartEndMap.get(chr).add(startEnd);
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	} catch (Throwable e) {
	}
	if (br != null) {
	    try {
		br.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	return chrStartEndMap;
    }

    /**
     * INFO messages print only with -v; warnings and errors always print.
     */
    private void printIWE(String type, String message) {
	if ((_verbose) || (!type.equals("INFO")))
	    System.out.println(type.concat(": ").concat(message));
    }

    /**
     * Pair of coordinates, which findERs reads as a BED start and end. compareTo returns 1 when
     * this loc1 is larger, otherwise -1 when this loc2 is smaller, otherwise 0. So (5, 10) against
     * (3, 20) gives 1, and (2, 10) against (3, 20) gives -1.
     */
    class LocationsPair implements Comparable {
	int loc1;
	int loc2;

	public LocationsPair(int loc1, int loc2) {
	    this.loc1 = loc1;
	    this.loc2 = loc2;
	}

	public int compareTo(Object p) {
	    if (this.loc1 > ((LocationsPair) p).loc1)
		return 1;
	    if (this.loc2 < ((LocationsPair) p).loc2)
		return -1;
	    return 0;
	}
    }

}
