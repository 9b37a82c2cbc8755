/*
 * Groups paired reads whose two ends fall on a pair of chromosomes into clusters, and writes the
 * clusters that pass the filters both as a tab-separated table and as circos link rows. main calls
 * init, which reads the options, the species chromosome lengths and an optional break list, and
 * then execute, which streams the input. execute collects runs of consecutive lines that share a
 * chromosome pair; each run goes through compactifyLinks (support and span limits, mean and
 * deviation of pair length), then filterLinks when -f is given, then outputLinks. A cluster stops
 * taking new reads once a read lies more than _maxSize beyond its members on the first coordinate,
 * which presumes input ordered by that coordinate within each pair. _linkIndex carries over
 * between runs, so circos link ids stay distinct across the whole file.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;
import src.utils.GenomicParameters;

public class TLAnalyzer {
	
	private static final String _SEP = File.separator;
	private String _translFilteredFileName = null;
	private String _outputDirName = null;
	private String _species = null;
	/**
	 * The minimum number of reads a cluster needs; compactifyLinks skips clusters with fewer.
	 */
	private int _support = 3;
	/**
	 * Serves both as the upper span limit for each end of a cluster and as the distance window for
	 * joining a read to a cluster in execute.
	 */
	private int _maxSize = 350;
	private int _minSize = 100;
	private String _breaksToFilterFileName = null;
	/**
	 * Maps a chromosome name to its locations; compactifyLinks takes the end of the first entry as
	 * the chromosome length.
	 */
	private Map<String, List<GenomicLocation>> _chrToLengthMap = new HashMap<String, List<GenomicLocation>>();
	/**
	 * A chromosome's position in this list is the numeric code stored at indexes 1 and 7 of a
	 * compact link.
	 */
	private List<String> _chrNames = null;
	/**
	 * Assigned only here, so outputLinks writes the short row form and filterLinks uses offset 0.
	 */
	private boolean _verboseOutput = false;
	private boolean _withHeader = false; 
	private static final String _HEADER="support\tcontig1\tstart1_BEG\tend1_BEG\tstart1_END\tend1_END\tstrand1\tcontig2\tstart2_BEG\tend2_BEG\tstart2_END\tend2_END\tstrand2\tAvePETlength\tVarPETLength\n";
	private static final String _HEADER_SHORT="support\tcontig1\tstart1_BEG\tend1_BEG\tstart1_END\tend1_END\tstrand1\tcontig2\tstart2_BEG\tend2_BEG\tstart2_END\tend2_END\tstrand2\tAvePETlength\tVarPETLength\n";
	private int _span_unit = 10; // # of bases per squared support in circos link spans
	/**
	 * Indexed by the strand combination in outputLinks: (-,-) red, (-,+) and (+,-) blue, (+,+)
	 * black.
	 */
	private String[] _link_color = { "red", "blue", "blue", "black" };
	private int _linkIndex = 0;
	/**
	 * Chromosome to break entries {start, end, third field, id from column 0}, filled from the -f
	 * file.
	 */
	private Map<String, List<int[]>> _breaksToFilter = null; 
	
    private static final String _USAGE = 
	    "-i <full name of transl.filtered file> " +
	    "-o <full name of the output directory> " +
	    "-species <hg18 for human; mm9 for mouse> " +
	    "-support <int, min # of reads needed to support the cluster> " +
	    "[-minSize <int, MIN size of the cluster in bp, default 100bp>] " +
	    "-maxSize <int, MAX size of the cluster in bp> " +
	    "[-f < file name to filter on>";
	
	public static void main(String[] args){
		String svnid = "$Id: TLAnalyzer.java 68448 2011-05-25 19:41:43Z jdoe $";
		System.out.println(svnid);
		
		TLAnalyzer analyzer = new TLAnalyzer();
		analyzer.init(args);
		analyzer.execute();
	}
	
	private void init(String[] args){
		// Fewer than ten tokens cannot hold five option/value pairs, so the usage text is printed
		// and the program exits.
		if (args.length < 10){
			System.out.println(_USAGE);
			System.exit(0);
		}
		for (int i=0; i<args.length; i++){
			if (args[i].equals("-i")){
				_translFilteredFileName = args[i+1];
			} else if (args[i].equals("-o")){
				_outputDirName = args[i+1];
			} else if (args[i].equals("-species")){	
				_species = args[i+1]; 
			} else if (args[i].equals("-support")){
				_support = Integer.parseInt(args[i+1]);
			} else if (args[i].equals("-maxSize")){
				_maxSize = Integer.parseInt(args[i+1]);
			} else if (args[i].equals("-minSize")){
				_minSize = Integer.parseInt(args[i+1]);
			} else if (args[i].equals("-f")){
				_breaksToFilterFileName = args[i+1];
			} 
		}
		
		File outputDir = new File(_outputDirName);
		if (!outputDir.exists()){
			outputDir.mkdirs();
		}
		
		// Copied into the typed map and the name list; _chrNames keeps the key order of the
		// returned map.
		Map chrToLengthMap = GenomicParameters.getChrLength(_species, "\t");
		_chrNames = new ArrayList<String>();
		String chr = null;
		Iterator it = chrToLengthMap.keySet().iterator();
		while (it.hasNext()){
			chr = it.next().toString();
			_chrToLengthMap.put(chr, (List)chrToLengthMap.get(chr));
			_chrNames.add(chr);
		}
		
		if (_breaksToFilterFileName!=null){
			try{
				System.out.println("Reading breaks to filter...");
				BufferedReader br = new BufferedReader(new FileReader(_breaksToFilterFileName));
				String line = null;
				String[] temp = null;
				List breaks = null;
				_breaksToFilter = new HashMap<String, List<int[]>>();
				// Columns 1 to 4 give the first break's chromosome and three numbers; column 0 is
				// kept as the last element of every entry.
				while ((line = br.readLine()) != null){
					temp = line.split("\t");
					chr = temp[1];
					breaks = _breaksToFilter.get(chr);
					if (breaks == null){
						breaks = new ArrayList<int[]>();
						_breaksToFilter.put(temp[1], breaks);
					}
					breaks.add(new int[]{Integer.parseInt(temp[2]),Integer.parseInt(temp[3]),Integer.parseInt(temp[4]), Integer.parseInt(temp[0])});
					// Lines with more than five columns carry a second break in columns 5 to 8,
					// filed under its own chromosome.
					if (temp.length > 5){
						chr = temp[5];
						breaks = _breaksToFilter.get(chr);
						if (breaks == null){
							breaks = new ArrayList<int[]>();
							_breaksToFilter.put(chr, breaks);
						}
						breaks.add(new int[]{Integer.parseInt(temp[6]),Integer.parseInt(temp[7]),Integer.parseInt(temp[8]), Integer.parseInt(temp[0])});
					}
				}
				br.close();	
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Holds clusters as lists of pairs; index marks the first cluster still open to new reads, and
	 * ok and remove carry the scan result for the current read.
	 */
	private void execute(){
		String line = null;
		String[] temp = null;
		int[] pair = null;
		List<List> allLinks = new ArrayList<List>();
		List<int[]> link = null;
		boolean ok = false;
		boolean remove = false;
		int index = 0;
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(_translFilteredFileName));
			// With the defaults the file is transl.min100.max350.sth3.compact in the output
			// directory; the circos file differs only in its suffix.
			PrintWriter pw = new PrintWriter(new FileWriter(_outputDirName.concat(_SEP).concat("transl").concat(".min").concat(String.valueOf(_minSize)).concat(".max").concat(String.valueOf(_maxSize)).concat(".sth").concat(String.valueOf(_support)).concat(".compact")));
			if (_withHeader){
				pw.write(_HEADER);
			}
			PrintWriter pwc = new PrintWriter(new FileWriter(_outputDirName.concat(_SEP).concat("transl").concat(".min").concat(String.valueOf(_minSize)).concat(".max").concat(String.valueOf(_maxSize)).concat(".sth").concat(String.valueOf(_support)).concat(".circos")));
			
			// The first line must exist: it seeds the first cluster and the current chromosome
			// pair.
			line = br.readLine();
			temp = line.split("\t");
			String chr1 = temp[0];
			String chr2 = temp[3];
			pair = formPair(temp);
			link = new ArrayList<int[]>();
			link.add(pair);
			allLinks.add(link);
			
			while ((line=br.readLine()) != null){
				temp = line.split("\t");
				pair = formPair(temp);
				// Same chromosome pair: try to join the read to an open cluster, scanning from
				// index.
				if (chr1.equals(temp[0]) && chr2.equals(temp[3])){
					int size = allLinks.size();
					for (int l=index; l<size; l++){
						List cLink = allLinks.get(l);
						Iterator it = cLink.iterator();
						while (it.hasNext()){
							int[] cPair = (int[])it.next();
							// A member too far away on the first coordinate ends the check of this
							// cluster and flags that old clusters can be closed.
							if (Math.abs(pair[0]-cPair[0])>_maxSize){
								remove = true;
								break;
							} else if (pair[1] == cPair[1] && Math.abs(pair[2]-cPair[2]) <= _maxSize && pair[3] == cPair[3]){
								cLink.add(pair);
								ok = true;
								break;
							}
						}
						if (ok){
							break;
						}
					}
					// No join: the read starts a new cluster; if a distant member was seen, index
					// moves to the new cluster so older ones are no longer scanned.
					if (!ok){
						if (remove){
							index = allLinks.size();
							remove = false;
						}
						link = new ArrayList<int[]>();
						link.add(pair);
						allLinks.add(link);				
					} else {
						ok = false;
					}
				} else {
					// The chromosome pair changed: flush the finished run and restart all state
					// with the current read.
					if (!allLinks.isEmpty()){
						outputLinks(pw,pwc,chr1,chr2,allLinks);					
					}
					chr1 = temp[0];
					chr2 = temp[3]; 
					allLinks = new ArrayList<List>();
					link = new ArrayList<int[]>();
					link.add(pair);
					allLinks.add(link);
					index = 0;
					ok = false;
					remove = false;
				}
			}
			// Flushes the last run, which the loop never reaches through a pair change.
			if (!allLinks.isEmpty()){
				outputLinks(pw,pwc,chr1,chr2,allLinks);
			}

			br.close();
			pw.close();		
			pwc.close();
			
		} catch (IOException e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns one fifteen-field array per cluster that has enough support and whose two spans both
	 * lie within [_minSize, _maxSize]; all other clusters are dropped.
	 */
	private List<int[]> compactifyLinks(String chr1, String chr2, List<List> links){
		int chr1Length = 0;
		int chr2Length = 0;
		try {
			// A chromosome absent from the map leaves its length at 0 after printing a message,
			// which then feeds the length and mirrored-coordinate sums.
			chr1Length = (_chrToLengthMap.get(chr1)).get(0).getEnd();
		} catch (Exception e){
			System.out.println("Chromosome length is not defined: "+chr1);
		}
		try {
			chr2Length = (_chrToLengthMap.get(chr2)).get(0).getEnd();
		} catch (Exception e){
			System.out.println("Chromosome length is not defined: "+chr2);
		}
		
		List<int[]> compactLinks = new ArrayList<int[]>();
		double PETLengthEstimate = 0;
		double PETLengthEstimate2 = 0;
		double pairLength = 0;
		int start1 = Integer.MAX_VALUE;
		int start1e = 0;
		int end1 = Integer.MIN_VALUE;
		int end1e = 0;
		int start2 = Integer.MAX_VALUE;
		int start2e = 0;
		int end2 = Integer.MIN_VALUE;
		int end2e = 0;
		int strand1 = 0;
		int strand2 = 0;
		int[] compactLink = null;
		List link = null;
		Iterator its = links.iterator();
		while (its.hasNext()){
			compactLink = new int[15];
			link = (List)its.next();
			int support = link.size();
			if (support<_support){
				continue;
			}
			start1 = Integer.MAX_VALUE;
			end1 = Integer.MIN_VALUE;
			start2 = Integer.MAX_VALUE;
			end2 = Integer.MIN_VALUE;
			strand1 = 0;
			strand2 = 0;
			PETLengthEstimate = 0;
			PETLengthEstimate2 = 0;
			Iterator it = link.iterator();
			while (it.hasNext()){
				int[] pair = (int[])it.next();
				if (pair[0]<start1){
					start1 = pair[0];
				}
				if (pair[0]>end1){
					end1 = pair[0];
				}
				if (pair[2]<start2){
					start2 = pair[2];
				}
				if (pair[2]>end2){
					end2 = pair[2];
				}
				// Every pair in a cluster has the same strands because joining requires it, so the
				// last pair's strands stand for the cluster.
				strand1 = pair[1];
				strand2 = pair[3];
				// The pair length formula depends on the strands; for (+,-) with chr1 length 1000,
				// pos1 900 and pos2 50 it gives 1000-900+50 = 150.
				if (strand1 == 1 && strand2 == -1){
					pairLength = chr1Length - pair[0] + pair[2];
				} else if (strand1 == -1 && strand2 == 1){
					pairLength = chr2Length-pair[2] + pair[0];
				} else if (strand1 == 1 && strand2 == 1){
					pairLength = chr1Length - pair[0] + chr2Length-pair[2];
				} else if (strand1 == -1 && strand2 == -1){
					pairLength = pair[0]+pair[2];
				}
				// Each term is divided by support before summing, so the sums become the mean and
				// the mean of squares directly.
				PETLengthEstimate += pairLength/support;
				PETLengthEstimate2 += pairLength*pairLength/support;
			}
			// Spans are inclusive; start 100 and end 199 give 100, which passes the default
			// minimum of 100.
			if (end1-start1+1 <= _maxSize && end2-start2+1 <= _maxSize && end1-start1+1>=_minSize && end2-start2+1>=_minSize){
				// Coordinates mirrored from the chromosome end: with length 1000 and end1 900,
				// start1e is 100.
				start1e = chr1Length-end1;
				end1e = chr1Length-start1;
				start2e = chr2Length-end2;
				end2e = chr2Length-start2;
				compactLink[0]=support;
				// indexOf gives -1 for a chromosome that is not in the species list.
				compactLink[1]=_chrNames.indexOf(chr1);
				compactLink[2]=start1;
				compactLink[3]=end1;
				compactLink[4]=start1e;
				compactLink[5]=end1e;
				compactLink[6]=strand1;
				compactLink[7]=_chrNames.indexOf(chr2);
				compactLink[8]=start2;
				compactLink[9]=end2;
				compactLink[10]=start2e;
				compactLink[11]=end2e;
				compactLink[12]=strand2;
				compactLink[13]=Math.round((float)PETLengthEstimate);
				// The sample deviation: the variance (mean of squares less squared mean) times
				// n/(n-1). The value is clamped at zero before the square root, so rounding can never
				// yield NaN; with support 1 the product is NaN, which the int cast makes 0.
				compactLink[14]=(int) Math.round(Math.sqrt(Math.max(0,(int) ((double)support/(support-1)*(PETLengthEstimate2 - PETLengthEstimate*PETLengthEstimate)))));
				compactLinks.add(compactLink);
			}
		}
		return compactLinks;
	}
	
	private void outputLinks(PrintWriter pw, PrintWriter pwc, String chr1, String chr2, List<List> links){
		List<int[]> compactLinks = compactifyLinks(chr1,chr2,links);
		if (compactLinks.size()==0){
			return;
		}
		System.out.print("Outputing links for chr1="+chr1+" chr2="+chr2+" # links before filtering: "+compactLinks.size());
		// Filtering removes entries from compactLinks in place, so the count printed next reflects
		// it.
		if (_breaksToFilterFileName != null){
			filterLinks(chr1,chr2,compactLinks);
		}
		System.out.println(" after: "+compactLinks.size());
		int strand1 = 0;
		int strand2 = 0;
		int color = 0;
		int extention = 0;
		StringBuffer out = null;
		int[] compactLink = null;
		for (int l=0; l<compactLinks.size(); l++){
			compactLink = compactLinks.get(l);
			out = new StringBuffer(String.valueOf(compactLink[0]));
			if (_verboseOutput){
				out.append("\t").append(chr1);
				for (int i=2; i<7; i++){
					out.append("\t").append(compactLink[i]);
				}
				out.append("\t").append(chr2);
				for (int i=8; i<15; i++){
					out.append("\t").append(compactLink[i]);
				}
				pw.write(out.toString()+"\n");
			} else {
				// The short form puts the numerically lower chromosome first; here chromosome
				// names must parse as integers.
				if (Integer.parseInt(chr1) < Integer.parseInt(chr2)){
					out.append("\t").append(chr1);
					out.append("\t").append(compactLink[2]);
					out.append("\t").append(compactLink[3]);
					out.append("\t").append(compactLink[6]);
					out.append("\t").append(chr2);
					out.append("\t").append(compactLink[8]);
					out.append("\t").append(compactLink[9]);
					out.append("\t").append(compactLink[12]);
				} else {
					out.append("\t").append(chr2);
					out.append("\t").append(compactLink[8]);
					out.append("\t").append(compactLink[9]);
					out.append("\t").append(compactLink[12]);
					out.append("\t").append(chr1);
					out.append("\t").append(compactLink[2]);
					out.append("\t").append(compactLink[3]);
					out.append("\t").append(compactLink[6]);	
				}
				pw.write(out.toString()+"\n");
			}
			strand1 = compactLink[6];
			strand2 = compactLink[12];
			if (strand1 == -1 && strand2 == -1){
				color = 0;
			} else if (strand1 == -1 && strand2 == 1){
				color = 1;
			} else if (strand1 == 1 && strand2 == -1){
				color = 2;
			} else if (strand1 == 1 && strand2 == 1){
				color = 3;
			}
			// The circos span grows with the square of support; support 3 with unit 10 gives 90
			// bases.
			extention = _span_unit * compactLink[0]*compactLink[0];
			// Both rows share one link id and colour; each starts at the first position of its end
			// of the cluster.
			pwc.write("link"+_linkIndex+"\t"+chr1+"\t"+(compactLink[2])+"\t"+(compactLink[2]+extention)+"\tcolor="+_link_color[color]+"\n"); 
			pwc.write("link"+_linkIndex+"\t"+chr2+"\t"+(compactLink[8])+"\t"+(compactLink[8]+extention)+"\tcolor="+_link_color[color]+"\n");
			_linkIndex++;
			
		}
	}
	
	/**
	 * Drops compact links whose first range overlaps any break on chr1 or, failing that, whose
	 * second range overlaps any break on chr2.
	 */
	private void filterLinks(String chr1, String chr2, List<int[]> compactLinks){
		int offset = 0;
		if (_verboseOutput){
			offset = 2;
		}
		List<int[]> breaksToFilter1 = _breaksToFilter.get(chr1); 
		List<int[]> breaksToFilter2 = _breaksToFilter.get(chr2);
		List<int[]> linksToRemove = new ArrayList<int[]>();
		boolean toRemove = false;
		for (int l=0; l<compactLinks.size(); l++){
			toRemove = false;
			int[] compactLink = compactLinks.get(l);
			int start1 = compactLink[2];
			int end1 = compactLink[3];
			int strand1 = compactLink[4+offset];
			if (breaksToFilter1 != null){
				Iterator it = breaksToFilter1.iterator();
				while (it.hasNext()){
					int[] breakLocation = (int[])it.next();
					// Two ranges overlap when the smaller end is not below the larger start; link
					// 100-200 and break 150-300 give 200 >= 150.
					if (Math.min(end1,breakLocation[1]) >= Math.max(start1, breakLocation[0])){
						linksToRemove.add(compactLink);
						toRemove = true;
						break;
					}
				}
			}
			if (!toRemove){
				int start2 = compactLink[8];
				int end2 = compactLink[9];
				int strand2 = compactLink[10+2*offset];
				if (breaksToFilter2 != null){
					Iterator it = breaksToFilter2.iterator();
					while (it.hasNext()){
						int[] breakLocation = (int[])it.next();
						if (Math.min(end2,breakLocation[1]) >= Math.max(start2, breakLocation[0])){
							linksToRemove.add(compactLink);
						}
					}
				}
			}
		}
		// removeAll matches the arrays themselves, so exactly the collected links are removed.
		compactLinks.removeAll(linksToRemove);
	}
	
	/**
	 * Input columns are chr1, pos1, strand1, chr2, pos2, strand2 and one more integer; "+" maps to
	 * 1 and any other strand text to -1.
	 */
	private int[] formPair(String[] temp){
		int[] pair = new int[5];
		pair[0] = Integer.parseInt(temp[1]);
		pair[1] = temp[2].equals("+") ? 1 : -1; 
		pair[2] = Integer.parseInt(temp[4]);
		pair[3] = temp[5].equals("+") ? 1 : -1;
		pair[4] = Integer.parseInt(temp[6]);
		return pair;
	}

}
