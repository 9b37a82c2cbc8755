/*
 * Converts one or more BAM files into per-chromosome files of read positions and strands for peak
 * finding. init parses the options and loads the chromosome names for the species. run then opens
 * one ".reads" writer per chromosome and streams each BAM through an external view process started
 * by createCommand. Each SAM line is classified as unmapped, multi-mapped, chastity-failed,
 * low-quality or normal, and kept reads on a known chromosome are written out while static
 * counters gather the statistics printed at the end. init must run before run, which depends on
 * the chromosome list, file list and output folder that init fills.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

public class BAMReaderForFindPeaks2 {
	private static final String _USAGE="java -jar -Xmx2G /projects/03/genereg/projects/SOLEXA/lib/BAMReaderForFindPeaks2.jar -bamFile <bam file name> -species <mm9,hg18> -out <output folder [-chastity <Y - include chastity filtered reads, N - discard(default)>] [-list <list of bam files>] [-QCcut <integer>, default 7]> [-multi <H/X - depending on format, default X>] [-PET, assume library is PETs, default library is SETs] [-take-multi Y/N (default N)]";
	private static final String _SEP=File.separator;
	/**
	 * The view program path comes from the "samtools" system property, falling back to a fixed
	 * path; the trailing space lets the BAM name be appended directly.
	 */
	private static final String _SAMVIEW=System.getProperty("samtools", "/home/pubseq/BioSw/samtools/samtools-0.1.6_x86_64-linux/samtools")+" view ";
	/**
	 * These tallies span all input files and are printed by run; a multi-mapped or chastity-failed
	 * read that is kept is counted both in its own category and in _countNormal.
	 */
	private static double _countAll = 0d;
	private static double _countQC = 0d;
	private static double _countMulti = 0d;
	private static double _countNormal =0d;
	private static double _countChastityFiltered=0d;
	private static double _countUnmapped=0d;

	private List<String> _bamFileNames = new ArrayList<String>();
	private String _species = null;
	private int _QCcut = 7;
	/**
	 * Prefix of the optional tag used to detect uniquely placed reads; run looks for this prefix
	 * followed by "0:i:1" or "1:i:1".
	 */
	private String _multi="X";
	private String _outDirName=null;
	/**
	 * Filled by init from the species table; an entry's index selects its output writer in run,
	 * and reads are matched against it after "chr"/"Chr" is removed from the reference name.
	 */
	private List<String> _chrNames = new ArrayList<String>();
	private boolean _PET = false;
	private boolean _take_chastity_filtered= false;
	private boolean _take_multi=false;

	
	public static void main(String[] args) {
		String svnid = "$Id: BAMReaderForFindPeaks2.java 54284 2010-01-21 01:22:05Z devuser $";
		System.out.println(svnid);
		BAMReaderForFindPeaks2 reader = new BAMReaderForFindPeaks2();
		reader.init(args);
		reader.run();
		System.exit(0);
	}
	/******************************************
	 * Parses the command line arguments
	 * @param args
	 */
	
	private void init(String[] args) {
		// Fewer than six arguments cannot hold the three required options (-bamFile or -list,
		// -species and -out) with their values.
		if (args.length==0 || args.length<6 || args[1].equals("-h")) {
			System.out.println(_USAGE);
			System.exit(0);
		}
		String bamFileName=null;
		String bamFileNames=null;
		if (args[1].equals("-h")) {
			System.out.println(_USAGE);
			System.exit(0);
		}
		
		// Each option takes its value from the following argument; tokens that match no option,
		// including option values, are passed over.
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-bamFile")) {
				bamFileName=args[i+1];
			} else if (args[i].equals("-species")) {
				_species=args[i+1];
				System.out.println(_species);
			} else if (args[i].equals("-out")) {				
				_outDirName=args[i+1];
				System.out.println(_outDirName);
			} else if (args[i].equals("-list")) {
				bamFileNames=args[i+1];
			} else if (args[i].equals("-multi")) {
				_multi = args[i+1];
			} else if (args[i].equals("-QCcut")) {
				_QCcut= Integer.parseInt(args[i+1]);
			} else if (args[i].equals("-chastity")) {
				if (args[i+1].toUpperCase().equals("Y")) {
					_take_chastity_filtered = true;
				}
			} else if (args[i].equals("-take-multi")) {
				if (args[i+1].toUpperCase().equals("Y")) {
					_take_multi=true;
				} 
			} else if (args[i].equals("-PET")) {
				_PET=true;
				System.out.println("The PET option is not implemented yet");
				System.exit(-1);
			}
		}
		// Chromosome names are the keys of the species length map; the lengths themselves are not
		// used here.
		Map<String, List<GenomicLocation>> chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		_chrNames = new ArrayList<String>(chrToLengthMap.keySet());
		System.out.println("Read chr names/length " + _chrNames.size());
		// Exactly one of -bamFile and -list adds input files; when both are given neither branch
		// runs and the file list stays empty.
		if (bamFileName==null && bamFileNames==null) {
			System.out.println("BAM files are not defined");
			System.exit(0);
		} else if (bamFileName!=null && bamFileNames==null) {
			_bamFileNames.add(bamFileName);
		}else if (bamFileName==null && bamFileNames!=null) {
			if (new File (bamFileNames).canRead()) {
				BufferedReader br;
				try {
					br = new BufferedReader(new FileReader (bamFileNames));
					// Each line of the list file is one BAM path, trimmed; blank lines are kept as
					// empty names.
					while ((bamFileName=br.readLine())!=null) {
						_bamFileNames.add(bamFileName.trim());
					}
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (_species==null ) {
			System.out.println("Species are not defined (mm9, hg18,...");
			System.exit(0);
		}
		if (_outDirName==null ) {
			System.out.println("Output dir is not defined");
			System.exit(0);
		}
		
		System.out.println("QC cut: "+_QCcut);
		if (_take_multi) {
			System.out.println("Including multireads");
		}
	}
	
	private void run() {
		System.out.println("In the run");
		String s=null;
		String[] temp =null;
		int flag=0;
		int flagBitsLength=0;
		Object[] std=null;
		int chrIndex=0;
		String chr=null;
		String strand=null;
		int location=0;
		char[] flagBits =null;
		try {
			File f = new File (_outDirName);
			if (!f.exists()) {
				f.mkdirs();
			}
 			// One writer per chromosome, writing <out>/<name>.reads; every file is created, even
 			// for chromosomes that receive no reads.
 			PrintWriter[] pw = new PrintWriter[_chrNames.size()];
	       for (chrIndex=0; chrIndex<_chrNames.size(); chrIndex++) {
	    	   pw[chrIndex]= new PrintWriter (new FileWriter (_outDirName.concat(_SEP).concat(_chrNames.get(chrIndex)).concat(".reads")));
	       }

	      
	// 	Process each BAM file
			System.out.println("Start analysis...");
			String bamFileName =null;
			for (Iterator it = _bamFileNames.iterator(); it.hasNext();) {
				bamFileName= it.next().toString();
				System.out.println("\nParsing "+bamFileName);
				std=createCommand(_SAMVIEW, bamFileName);
				// Each line from the view process is one SAM record with tab-separated fields:
				// flag at 1, reference name at 2, position at 3, mapping quality at 4 and sequence
				// at 9.
				while ( (s=((BufferedReader)std[0]).readLine())!=null) {
					_countAll++;
					if (_countAll%1000000==0) 
						System.out.print(".");
					temp = s.split("\t");
					flag = Integer.parseInt(temp[1]);
					// The flag becomes a binary string with no leading zeros, so bit n sits at
					// index length-1-n and the length checks guard small flags; e.g. flag 4 gives
					// "100", where index length-3 is '1', marking the read unmapped.
					flagBits = Integer.toBinaryString(flag).toCharArray();
					flagBitsLength = flagBits.length;
					if ((flagBitsLength)>=3){
						if (flagBits[flagBitsLength-3]=='1') { //unmapped
							_countUnmapped++;
							continue;
						}
					} 
					// With the default prefix, a read counts as multi-mapped when neither "X0:i:1"
					// nor "X1:i:1" appears followed by a tab, or when flag bit 256 is set. Because
					// the tests form one chain, a kept multi read skips the chastity and QC tests,
					// and a kept chastity-failed read skips the QC test.
					if ((s.indexOf(_multi.concat("0:i:1\t"))==-1 && s.indexOf(_multi.concat("1:i:1\t"))==-1) || (flagBitsLength>=9 && flagBits[flagBitsLength-9]=='1')) { //multi
						_countMulti++;
						if(!_take_multi) {
							continue;
						}
					} else if (flagBitsLength>=10 && flagBits[flagBitsLength-10]=='1') {
						_countChastityFiltered++;
						if(!_take_chastity_filtered) {
							continue;
						}
					}else if (Integer.parseInt(temp[4])<_QCcut) { 
						_countQC++;
						continue;
					}

					_countNormal++;
					
					// For example "chr12" becomes "12"; a name not in the species list is dropped
					// here after already being counted as normal.
					chr = temp[2].replaceAll("chr", "").replaceAll("Chr", "");
					chrIndex = _chrNames.indexOf(chr);
					if (chrIndex==-1) {
							continue;
					}
					// Flag bit 16 marks the reverse strand.
					strand = flagBits.length>=5 && flagBits[flagBitsLength-5]!='0'? "-" : "+";
					location = Integer.valueOf(temp[3]);
					// For reverse-strand reads the recorded position moves to the read's other end
					// by adding the sequence length; e.g. position 1000 with a 36-base sequence is
					// written as "1036\t-".
					if (strand.equals("-")) {
						location+=temp[9].length();
					}
					pw[chrIndex].write(location+"\t"+strand+"\n");
				}
			}
			for (chrIndex=0; chrIndex<_chrNames.size(); chrIndex++) {
		    	   pw[chrIndex].close();
		       }
	      // std stays null when no BAM file was processed, which ends the program here.
	      if (std==null || std[1]==null) {
	    	  System.out.println("Wrong input files");
	    	  System.exit(-1);
	      }
	      // The view process writes its stderr straight to this program's stderr (see
	      // createCommand), so this reader is empty.
	      while ( (s=((BufferedReader)std[1]).readLine())!=null) {
	    	  System.out.println("Error: "+s);
	      }
	      ((BufferedReader)std[0]).close();
	      ((BufferedReader)std[1]).close();
		
		} catch (IOException e) {
			System.out.println("Exception happened - here's what I know: ");
			e.printStackTrace();
			System.exit(-1);
		}
		System.out.println("\nFinal statistics ");
		System.out.println("Unmapped reads : " + _countUnmapped);
		if (!_take_multi) {
			System.out.println("Multi mapped reads : " + _countMulti);
		} else {
			System.out.println("Multi mapped reads : " + _countMulti + " (included in normal)");
		}
		if (!_take_chastity_filtered) {
			System.out.println("Reads (uniquely mapped) not passed chastity filtering : " + _countChastityFiltered);
		} else {
			System.out.println("Reads (uniquely mapped) not passed chastity filtering : " + _countChastityFiltered + " (included in normal)");
		}
		System.out.println("Reads (uniquely mapped) not passed QC-cut="+_QCcut+" : " + _countQC);
		System.out.println("Normal reads (uniquely mapped with duplicates)      : " + _countNormal);
		System.out.println("Total : " + _countAll);
	}
/*************************************************
 * Runs the view command on the given file and returns
 * readers for its standard output and error streams
 * @param samView
 * @param bamFileToAnalyze
 * @throws IOException
 *************************************************/
	private Object[] createCommand(String samView, String bamFileToAnalyze) throws IOException {
		// Returns the process stdout reader at index 0 and its stderr reader at index 1. The
		// process stderr goes straight to this program's stderr, so that many warnings cannot
		// fill the pipe and stall the process while its stdout is read.
		String command =samView.concat(bamFileToAnalyze);
		// The command is split on whitespace, so neither the program path nor the BAM path may
		// contain spaces.
		Process p = new ProcessBuilder(command.split("\\s+")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Object[] ret=new Object[2];
		ret[0]=new BufferedReader (new InputStreamReader(p.getInputStream()));
		ret[1]=new BufferedReader (new InputStreamReader(p.getErrorStream()));
		return ret;
	}
}
