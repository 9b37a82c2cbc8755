/*
 * Turns a wig track of per-base values into counts of CpG sites per region, grouped by methylation
 * level. init parses flags and chromosome lengths into static fields. execute streams the wig into
 * one per-base array per chromosome, and as each chromosome ends, enumerateRegions reads that
 * chromosome's FASTA, scores every CG inside each region and adds it to a 12-slot counter in
 * _data. printData then writes the counters as a table. The three calls must run in that order, as
 * each uses state the previous one fills.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.biojava.bio.seq.io.SeqIOTools;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;
import src.utils.MiscIO;
import src.utils.Util;

/**
   Enumerates locations defined in the given regions file by
   methylation level defined in the given wig file.
 */
public class SMEnumerator {
   
    /**
     * Printed when a required flag is missing.
     */
    private static final String _USAGE = "Usage: java -jar .../lib/SMEnumerator.jar -w <wigFileName> -r <regionsFileName> -o <outputDirName> -s <species> [-n <name> - will be added to the output files name -t <total profile, Y/N, default N]";

    private static String _wigFileName;
    private static String _regionsFileName;
    private static String _outputDirName;
    /**
     * Chromosome name to length, taken as the end of the first location GenomicParameters returns
     * for it; sizes the value arrays.
     */
    private static Map<String, Integer> _chrSize;
    /**
     * Row key to counts: slot 0 for sites with no value, slots 1..11 for levels 0.0..1.0;
     * insertion order fixes the output row order.
     */
    private static Map<String, int[]> _data;
    /**
     * The species argument, used as the directory holding chr<chr>.fa.
     */
    private static String _genomeDirName;
    private static int _motifLength;
    private static String _name;
    private static boolean _total;
   
    public SMEnumerator() {
    }

    public static void main(String[] args) {
	SMEnumerator sme = new SMEnumerator();
	sme.init(args);
	sme.execute();
	sme.printData();
	System.out.println("INFO: finished");
	System.exit(0);
    }

    /**
     * The motif is CpG; the genome is <species>/chr<chr>.fa.
     */
    private void init(String[] args) {
	String species = null;
	// Each flag takes the next argument; a flag given last throws ArrayIndexOutOfBoundsException.
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-w")) {
		_wigFileName = args[i+1];
	    } else if (args[i].equals("-r")) {
		_regionsFileName = args[i+1];
	    } else if (args[i].equals("-o")) {
		_outputDirName = args[i+1];
	    } else if (args[i].equals("-s")) {
		species = args[i+1];
	    } else if (args[i].equals("-n")) {
		_name = args[i+1];
	    } else if (args[i].equals("-t")) {
		// Only Y (any case) enables the total; other values leave it off.
		_total = args[i+1].equalsIgnoreCase("Y");
	    }
	}
	// -n and -t are optional; the other four must be present or usage is printed and the JVM exits
	// with status 0.
	if (_wigFileName == null || _regionsFileName == null || _outputDirName == null || species == null) {
	    System.out.println(_USAGE);
	    System.exit(0);
	}
	_genomeDirName = species;
	_motifLength = 2;
	_chrSize = new HashMap<String, Integer>();
	for (Map.Entry<String, List<GenomicLocation>> e : GenomicParameters.getChrLength(species, "\t").entrySet()) {
	    _chrSize.put(e.getKey(), e.getValue().get(0).getEnd());
	}
	_data = new LinkedHashMap<String, int[]>();
    }
    
    /**
     * Reads the wig (fixedStep or variableStep, with span) one chromosome at a time and enumerates
     * that chromosome's regions when the next one starts; regions on chromosomes the wig lacks have
     * no values.
     */
    private void execute() {
	Map<String, GenomicLocation[]> regionsByChr = Util.readChrStartEndFile(_regionsFileName);
	Set<String> done = new HashSet<String>();
	String chr = null;
	float[] values = null;
	int pos = 0, step = 1, span = 1;
	boolean variable = false;
	String line = null;
	try {
	    BufferedReader br = MiscIO.br(_wigFileName);
	    while ((line = br.readLine()) != null) {
		// Fields are split on any whitespace, so header key=value pairs and data columns parse
		// alike.
		String[] temp = line.trim().split("\\s+");
		if (temp[0].equals("fixedStep") || temp[0].equals("variableStep")) {
		    variable = temp[0].equals("variableStep");
		    // step and span reset on every header, while pos keeps its old value if the header has
		    // no start=.
		    step = 1;
		    span = 1;
		    String newChr = null;
		    for (String f : temp) {
			// All occurrences of "chr" are removed, so chrom=chr12 gives "12"; region keys must
			// use this form, since sequence file names and output keys add "chr" back.
			if (f.startsWith("chrom=")) newChr = f.substring(6).replaceAll("chr", "");
			else if (f.startsWith("start=")) pos = Integer.parseInt(f.substring(6));
			else if (f.startsWith("step=")) step = Integer.parseInt(f.substring(5));
			else if (f.startsWith("span=")) span = Integer.parseInt(f.substring(5));
		    }
		    // A header for the same chromosome keeps the current array; only a change finishes the
		    // previous chromosome.
		    if (!newChr.equals(chr)) {
			if (chr != null) enumerateRegions(chr, _motifLength, values, regionsByChr);
			done.add(chr);
			chr = newChr;
			// a chromosome that the species lacks has no values: its data lines are skipped
			values = _chrSize.containsKey(chr) ? new float[_chrSize.get(chr)] : null;
			if (values != null) Arrays.fill(values, Float.NaN);
		    }
		} else if (values != null && temp[0].matches("[-+0-9.eE]+")) {
		    // variableStep lines carry their own position; fixedStep lines use pos and then
		    // advance it by step.
		    if (variable) pos = Integer.parseInt(temp[0]);
		    float value = Float.parseFloat(temp[temp.length - 1]);
		    // Writes the value to span bases starting at 1-based pos, stopping at the chromosome
		    // end: pos 100, span 3 fills indices 99..101.
		    for (int p = pos; p < pos + span && p <= values.length; p++) values[p - 1] = value;
		    if (!variable) pos += step;
		}
	    }
	    br.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	// The last chromosome has no following header, so it is enumerated after the loop.
	if (chr != null) enumerateRegions(chr, _motifLength, values, regionsByChr);
	done.add(chr);
	// Chromosomes with regions but no wig data are still enumerated, with every CG site counted as
	// having no value.
	for (String c : regionsByChr.keySet()) {
	    if (!done.contains(c)) enumerateRegions(c, _motifLength, null, regionsByChr);
	}
    }
    
    /**
     * Writes <outputDir>/<regions file name>[_<name>].SM: per region (or, with -t Y, in total) the
     * number of motif locations with no value, then with each methylation level 0.0, 0.1 .. 1.0.
     */
    private void printData() {
	String fileName = _outputDirName + File.separator + new File(_regionsFileName).getName() + (_name == null ? "" : "_" + _name) + ".SM";
	try {
	    new File(_outputDirName).mkdirs();
	    PrintWriter pw = new PrintWriter(new FileWriter(fileName));
	    pw.write(_total ? "#total" : "#chr\tstart\tend");
	    pw.write("\tNA");
	    // level / 10f gives the headers 0.0 through 1.0 in tenths, matching slots 1..11.
	    for (int level = 0; level <= 10; level++) pw.write("\t" + level / 10f);
	    pw.write("\n");
	    for (String key : _data.keySet()) {
		pw.write(key);
		for (int count : _data.get(key)) pw.write("\t" + count);
		pw.write("\n");
	    }
	    pw.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	System.out.println("INFO: wrote " + fileName);
    }
    
    /**
     * Reads the first FASTA record and upper-cases it so lowercase bases still match "CG"; on any
     * failure it returns an empty string, which yields no sites.
     */
    private String getGenomicSequence(String chr) {  
	String fileName = _genomeDirName + File.separator + "chr" + chr + ".fa";
	System.out.println("INFO: reading " + fileName);
	try {
	    return SeqIOTools.readFastaDNA(MiscIO.br(fileName)).nextSequence().seqString().toUpperCase();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return "";
    }

    /**
     * A motif location's level is the mean wig value over its bases, rounded to tenths (a
     * fraction 0..1); "no value" if none of its bases has one.
     */
    private void enumerateRegions(String chr, int motifLength, float[] values, Map<String, GenomicLocation[]> regionsByChr) {
	GenomicLocation[] regions = regionsByChr.get(chr);
	// A chromosome with no regions records nothing, not even empty rows.
	if (regions == null) return;
	String seq = getGenomicSequence(chr);
	for (GenomicLocation loc : regions) {
	    // In total mode every region shares one key, so all counts sum into one row; otherwise
	    // each distinct chr/start/end gets its own row, and duplicate regions add into the same
	    // one.
	    String key = _total ? "total" : "chr" + chr + "\t" + loc.getStart() + "\t" + loc.getEnd();
	    int[] counts = _data.get(key);
	    if (counts == null) _data.put(key, counts = new int[12]);
	    // p is a 1-based site start; starts below 1 are raised to 1, and the loop ends where the
	    // motif would pass the region end or the sequence end.
	    for (int p = Math.max(1, loc.getStart()); p + motifLength - 1 <= Math.min(loc.getEnd(), seq.length()); p++) {
		if (!seq.startsWith("CG", p - 1)) continue;
		float sum = 0;
		int n = 0;
		// A null values array leaves n at 0, so the site lands in slot 0.
		for (int m = p; values != null && m < p + motifLength; m++) {
		    if (!Float.isNaN(values[m - 1])) {
			sum += values[m - 1];
			n++;
		    }
		}
		// Mean of the valued bases, scaled by 10, rounded, clamped to 0..10 and shifted past slot
		// 0: values 0.84 and 0.9 give mean 0.87, round(8.7) = 9, slot 10 (level 0.9).
		counts[n == 0 ? 0 : 1 + Math.max(0, Math.min(10, Math.round(10 * sum / n)))]++;
	    }
	}
    }


}
