/*
 * Produces PET length distributions from a BAM file through BAMReader. init parses flags, builds
 * the output name and the BAMReader, and loads the chromosome lengths and the regions: either from
 * a chr/start/end file or as one whole-chromosome region per chromosome. run then writes either
 * one row of counts per region or one summed distribution for the whole genome. Both modes write
 * to the same file, <out>/<name>.PETlength.dist. main calls init and then run and exits with
 * status 0.
 */
package src.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.Util;

public class PETLengthAnalyzer {

	private static final String _SEP = File.separator;
	/**
	 * Together with _MAX_PET_LENGTH, this selects array indexes 49 through 649 for output, 601
	 * values per row.
	 */
	private static final int _MIN_PET_LENGTH = 50; // have to have the smallest library
	private static final int _MAX_PET_LENGTH = 650; // hard coded

	private String _bamFileName = null;
	private String _outDirName = null;
	private String _name = null;
	private String _regionsFileName = null;

	/**
	 * Quality and required flag are kept as strings and passed to BAMReader. _F is an int because
	 * its bits are tested in init.
	 */
	private String _q = null;
	private String _f = null;
	private int _F = 0;

	/**
	 * Default samtools location, replaced by -samtools.
	 */
	private static String _samtools = "/home/tooluser/BioSw/samtools/samtools-0.1.16/samtools";

	/**
	 * Filled from the BAM file's header. Chromosomes in the regions but not in this map are
	 * skipped with a warning.
	 */
	private Map<String,Integer> _chrToChrLength = null;
	private Map<String,GenomicLocation[]> _chrToRegions = null;

	/**
	 * Set by -genomeWide, which takes no value.
	 */
	private boolean _genomeWide = false;
	
	public static void main(String[] args) {
		String svnid = "$Id:";
		System.out.println(svnid);

		// init
		PETLengthAnalyzer pla = new PETLengthAnalyzer();
		BAMReader bamr = pla.init(args);

		pla.run(bamr);

		System.exit(0);
	}

	/** Returns resources - for now BAMreader */
	private BAMReader init (String[] args) {

		// With fewer than 4 arguments, or -h as the second argument, the program exits with status
		// 0 without printing anything.
		if (args.length < 4 || args[1].equals("-h")) {
			System.exit(0);
		}

		// Flags with a value read args[i+1], so such a flag given last throws
		// ArrayIndexOutOfBoundsException.
		for (int i=0; i<args.length; i++) {

			if (args[i].equals("-bamFile")) { // bam pe
				_bamFileName = args[i+1];

			} else if (args[i].equals("-out")) { // output location
				_outDirName = args[i+1];

			} else if (args[i].equals("-q")) { // mapping quality
				_q = args[i+1];
				
			} else if (args[i].equals("-f")) { // presence of flag: 0x2 (proper paired) or 0x1 (paired)
				_f = args[i+1];

			} else if (args[i].equals("-F")) { // absence of flag
				_F = Integer.parseInt(args[i+1]);

			} else if (args[i].equals("-reg")) { // file with regions of interest: chr start end
				_regionsFileName = args[i+1];

			} else if (args[i].equals("-genomeWide")) { // agglomerate results at the genome level
				_genomeWide = true;

			} else if (args[i].equals("-n")) { // name 
				_name = args[i+1];

			} else if (args[i].equals("-samtools")) { // samtools app 
				_samtools = args[i+1];
			}
		}

		// check if the bam file can be read
		if (_bamFileName == null) {
			System.out.println("BAM file is not defined / can't be read");
			System.exit(0);
		} else if (!new File(_bamFileName).canRead()) {
			System.out.println("Can't be read BAM file: ".concat(_bamFileName));
			System.exit(0);
		} else {
			System.out.println("Reading BAM file: ".concat(_bamFileName));
		}

		// check if the output dir is defined
		if (_outDirName == null) {
			System.out.println("Output dir is not defined");
			System.exit(0);
		} else {
			System.out.println("Output PET distribution file into: ".concat(_outDirName));
			File f = new File(_outDirName);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		
		// name, fix it
		if (_name == null) {
			// For example, "lib1.bam" with -q 20 -f 2 and F adjusted to 4 gives "lib1.q20.f2.F4".
			_name = new File(_bamFileName).getName().replaceAll(".bam", "");
		}
		if (_q != null) {
			_name = _name.concat(".q").concat(_q);
		}
		if (_f != null) {
			_name = _name.concat(".f").concat(_f);
		}
		
		// check if the _F is OK; print warning and auto resolve
		char[] flagBits = Integer.toBinaryString(_F).toCharArray();
		int flagBitsLength = flagBits.length;
		if ( flagBitsLength < 3 || flagBits[flagBitsLength-3] == '0') {
			_F += 4;
			System.out.println("Flag is adjusted: F=" + _F + " ( added 4 to exclude unmapped reads)");
		}
		_name = _name.concat(".F").concat(String.valueOf(_F));
		
		// get a bamReader
		BAMReader bamr = new BAMReader(_F, _f, _q, 0, 1000, _bamFileName, _samtools);
		_chrToChrLength = bamr.getChrToChrLengthMap();

		// check if need to get regions of interest
		if (_regionsFileName != null && new File(_regionsFileName).canRead()) {
			System.out.println("INFO: reading regions from: ".concat(_regionsFileName));
			_chrToRegions = Util.readChrStartEndFile(_regionsFileName);

		} else { // WG calc; add for eaf chr an array with 1 location = the full length
			System.out.println("INFO: calculate PET distribution for each chromosome");

			_chrToRegions = new HashMap<String,GenomicLocation[]>();

			GenomicLocation loc = null;
			String chr = null;
			for (Iterator<String> it = _chrToChrLength.keySet().iterator(); it.hasNext();) {
				chr = it.next();
				// The location's misc array holds the chromosome name, which becomes the row label
				// in per-region output.
				_chrToRegions.put(chr, new GenomicLocation[] {new GenomicLocation(chr, 0, 1, _chrToChrLength.get(chr), new String[] {chr})});
			}
		}

		return bamr;
	}

	private void run (BAMReader bamr) {
		// Only the -genomeWide flag chooses between the two output formats.
		if (_genomeWide) { 
			// that means agglomerate the reads from all the regions at a genome level
			System.out.println("INFO: agglomerating genome wide");
			runGenomeWide(bamr);
		} else {
			runPerRegion(bamr);
		}
	}

	private void runPerRegion (BAMReader bamr) {

		// reaging types
		String chr = null;
		GenomicLocation[] regions = null;
		String region = null;
		StringBuffer out = null;

		// PE 
		int[] PETLengthArray = null;

		// counters
		int countRegions = 0;

		try {

			PrintWriter pw = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat(_name).concat(".PETlength.dist")));

			System.out.println("Start analysis...");
			System.out.println("\nParsing ".concat(_bamFileName));

			for (Iterator<String> it = _chrToRegions.keySet().iterator(); it.hasNext();) {

				chr = it.next();

				// Region chromosomes absent from the BAM header are skipped before any
				// distribution is requested.
				if (!_chrToChrLength.containsKey(chr)) {
					System.out.println("WARNING: chr=".concat(chr).concat(" is not in the bam file. Skipping it ..."));
					continue;
				}

				regions = _chrToRegions.get(chr);

				System.out.println("INFO: chr=".concat(chr).concat(". ").concat(String.valueOf(regions.length)).concat(" regions."));

				for (int r = 0; r < regions.length; r++) {

					region = regions[r].toUCSCString();

					PETLengthArray = bamr.generatePETLengthDistribution(region, _MAX_PET_LENGTH);

					// Each row is the region's first misc value followed by 601 tab-separated
					// counts.
					out = new StringBuffer(regions[r].getMisc()[0]);
					for (int l = _MIN_PET_LENGTH - 1; l < _MAX_PET_LENGTH; l++) {
						out.append("\t").append(String.valueOf(PETLengthArray[l]));
					}
					out.append("\n");

					pw.write(out.toString());
					// Flushing after each row keeps finished rows on disk if a later region fails.
					pw.flush();
				}	
			}

			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	private void runGenomeWide (BAMReader bamr) {

		// reaging types
		String chr = null;
		GenomicLocation[] regions = null;
		String region = null;
		StringBuffer out = null;

		// PE 
		int[] PETLengthArray = null;
		int[] temp = null; // to get back the PE length distr

		// counters
		int countRegions = 0;

		try {
			PrintWriter pw = new PrintWriter(new FileWriter(_outDirName.concat(_SEP).concat(_name).concat(".PETlength.dist")));

			System.out.println("Start analysis...");
			System.out.println("\nParsing ".concat(_bamFileName));

			for (Iterator<String> it = _chrToRegions.keySet().iterator(); it.hasNext();) {

				chr = it.next();

				if (!_chrToChrLength.containsKey(chr)) {
					System.out.println("WARNING: chr=".concat(chr).concat(" is not in the bam file. Skipping it ..."));
					continue;
				}

				regions = _chrToRegions.get(chr);

				System.out.println("INFO: chr=".concat(chr).concat(". ").concat(String.valueOf(regions.length)).concat(" regions."));

				for (int r = 0; r < regions.length; r++) {

					region = regions[r].toUCSCString();

					temp = bamr.generatePETLengthDistribution(region, _MAX_PET_LENGTH);

					// panic check
					if (PETLengthArray == null) {
						PETLengthArray = new int[temp.length];
					}

					// put all together
					for (int c = 0; c < temp.length; c++) {
						PETLengthArray[c] += temp[c];
					}
				}
			}

			// write the agglomerated distribution
			out = new StringBuffer();
			for (int l = _MIN_PET_LENGTH - 1; l < _MAX_PET_LENGTH; l++) {
				// Each line is the array index itself, 49 to 649, followed by a tab and the summed
				// count.
				out.append(l).append("\t").append(PETLengthArray[l]).append("\n");
			}

			pw.write(out.toString());
			pw.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
