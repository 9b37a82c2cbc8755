/*
 * Command-line tool that takes one chromosome's BAM file and writes the regions a BAMReader
 * reports as unmappable for paired-end fragments of a given length to a BED file. main calls init,
 * which parses the options, checks the BAM file, its index and the output folder, and returns the
 * reader. run then queries that reader and writes one line per region. The chromosome name comes
 * from the BAM file name and is used both in the output file name and in the first column.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

/**
 * Process mapping files.
 */
public class ProcessMap {
    private static final String _USAGE = "Usage:   java -jar -Xmx12G <jar location>/FindER.jar {parameters}...\n";

    private String _mapBamFileName = null; // input file names
    private String _outDirName = null; // output folder
    private String _outMapFileName;
    private String _samtools = "/home/appuser/BioSw/samtools/samtools-0.1.16/samtools";
    
    private static final String _I = "INFO: ", _W = "WARNING: ", _E = "ERROR: ";

    /**
     * _PETLength is set only by -PE and otherwise stays 0. _minPET and _maxPET are passed
     * unchanged to the BAMReader.
     */
    private int _minPET = 75, _maxPET = 1000, _PETLength;
    private String _q = "5", _f = "0";
    private int _F = 0x0404; // filter unmapped reads and duplicates
    private String _region = null;
    private String _chr = null;
       
    /**
     * Main
     * @param args
     */
	public static void main( String[] args ) {
		String svnid = "$Id:$";
		System.out.println(_I + "SVN version, compile time, version >>> " + svnid);
		ProcessMap pm = new ProcessMap();
	    // init must finish before run, because it sets _chr and _outMapFileName, which run uses.
	    pm.run(pm.init(args));
	}
	/**
	 * Most straightforward implementation. Works on one chromosome only.
	 */
	private void run(BAMReader bamr) {
		// Each array holds a start in element 0 and an end in element 1, written as the second and
		// third columns.
		List<int[]> unMappableLocations = bamr.generatePETUnmappableRegions(_PETLength, _region);
		PrintWriter pwER = null;
		try {
			pwER = new PrintWriter(new FileWriter(_outMapFileName));
			for (Iterator<int[]> it = unMappableLocations.iterator(); it.hasNext(); ) {
				int[] location = it.next();
				// Any case of "chr" is removed before a lower-case "chr" is prefixed. File names
				// beginning chr5, CHR5 or 5 therefore all give chr5.
				pwER.write("chr".concat(_chr.replaceAll("(?i)chr", "")).concat("\t")
									.concat(String.valueOf(location[0]).concat("\t").concat(String.valueOf(location[1])))
			    					.concat("\n"));
			}
			pwER.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	/**
	 * Writes the stretches between consecutive positions reported as mappable, from the previous
	 * position s to one before the current one. Positions 1, 2, 3, 10 give a single line, 3 to 9.
	 * Because s starts at 0, a first position of 5 gives 0 to 4.
	 */
	private void run1(BAMReader bamr) {
		List<Integer> mappableLocations = bamr.generatePETMappableLocations(_PETLength, _region);
		PrintWriter pwER = null;
		try {
			pwER = new PrintWriter(new FileWriter(_outMapFileName));
			int s = 0;
			for (Iterator<Integer> it = mappableLocations.iterator(); it.hasNext(); ) {
				int location = it.next();
				if ((s + 1) != location)  // write only regions between positions that can belong to some sequenced fragment
					pwER.write("chr".concat(_chr.replaceAll("(?i)chr", "")).concat("\t")
										.concat(String.valueOf(s).concat("\t").concat(String.valueOf(location - 1)))
				    					.concat("\n"));
				s = location;
			}
			pwER.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	/**
	 * initialise and check parameters
	 * @param args
	 */
    private BAMReader init(String[] args) {
        // At least two arguments are needed, and -h is recognised only as the second argument.
        if(args.length < 2 || args[1].equals("-h")) {
            System.out.println(_USAGE);
            System.exit(-1);
        }
        // Each option reads the following argument, so an option given last throws
        // ArrayIndexOutOfBoundsException. Unknown arguments are ignored.
        for(int i = 0; i < args.length; i++) {
            if (args[i].equals("-i"))     _mapBamFileName = args[i + 1];                        
            else if (args[i].equals("-o")) _outDirName = args[i + 1];        
            else if (args[i].equals("-PE")) _PETLength = Integer.parseInt(args[i + 1]);        
            else if (args[i].equals("-regions")) _region = args[i + 1];        
            else if (args[i].equals("-samtools")) _samtools = args[i + 1];        
        }     
        if(_mapBamFileName == null) {
            System.out.println(_E + "BAM file name is missing.");
            System.exit(-1);
        }
        if(_outDirName == null) {
            System.out.println(_E + "Output directory name is missing.");
            System.exit(-1);
        }
        // checkBAMFileName sets _chr, which checkOutDirName needs to build the output name, so
        // this order must stay.
        BAMReader bamr = checkBAMFileName();
        bamr.getSpecies();
        checkOutDirName(); 
        return bamr;
    }
    private BAMReader checkBAMFileName() {
        if(! new File(_mapBamFileName).canRead()) {
            System.out.println(_E + " BAM file " + _mapBamFileName + " can't be read");
            System.exit(-1);
        } else {        
        	// The index must sit beside the BAM file, with .bai appended to the full name, e.g.
        	// chr5.bam.bai.
        	if (! (new File(_mapBamFileName.concat(".bai")).canRead())) {
        		System.out.println(_E + "No index for BAM file" + _mapBamFileName + 
        		                   ". Generate and run FindER again (index has to be in the same folder as BAM.");
        		System.exit(-1); 
        	}
        }        
        BAMReader bamr = new BAMReader(_F, _f, _q, _minPET, _maxPET, _mapBamFileName, _samtools);               
        System.out.println(new File(_mapBamFileName).getName()); 
        // Takes the text before the first dot of the file name; chr5.sorted.bam gives chr5.
        _chr = new File(_mapBamFileName).getName().split("\\.")[0];
        System.out.println(_I + "processing ".concat(_chr));

        return bamr;
    }
    private void checkOutDirName() {
        if(! new File(_outDirName).exists()) {
            System.out.println(_E + "Wrong output folder path " + _outDirName);
            System.exit(-1);
        }
        // For example, folder out and chromosome chr5 give out/chr5.map.BED where the separator is
        // /.
        _outMapFileName = _outDirName.concat(File.separator).concat(_chr).concat(".map.BED");
    }

}
