/*
 * Builds sets of short DNA barcodes over A, G and T that keep a minimum number of mismatching
 * positions between members. main lists all 5-letter strings and greedily keeps each one, in scan
 * order after a random seed, that differs from every string already kept at 3 or more positions.
 * It then writes the kept strings one per line to a file and exits. The 7-letter routines share
 * _nMers, which maps strings to their two-color codes, and _filter. generatenMers must fill _nMers
 * before readFilter, run, balancedRow or colorDistance look strings up in it.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import src.utils.SequenceUtils;

public class IndexGenerator {
	/**
	 * Only these three letters are used, and a letter's position here indexes _COLOR.
	 */
	private static final String[] _DNA ={"A","G","T"};
	private static final int[] _COLOR = {0,0,1,1}; // 'A' = 0 = red, 'G' = 0 = red, 'T' = 1 = green, 'C' = 1 = green
	private static final String[] _RG = {"r","g"};
	/**
	 * Row letters and column labels of an 8 by 12 plate; balancedRow joins them per well, e.g. row
	 * 0 and column 0 give A01.
	 */
	private static final String[] _ROWS = {"A", "B", "C", "D", "E", "G", "F", "H"};
	private static final String[] _COLUMNS = {"01","02","03","04","05","06","07","08","09","10","11","12"};
	/**
	 * Each 7-letter string keyed to its seven color codes; null until generatenMers runs.
	 */
	private Map<String,int[]> _nMers = null;
	private List<String> _filter = null;
	private static int _n = 7;
	
	public static void main(String[] args) {
		IndexGenerator ig = new IndexGenerator();
		int i=0;
		int j=0;
		int indexLength = 5;
		// 3^5 = 243 strings, A before G before T at each position.
		List<String> nmers = ig.generateNMers(indexLength);
		int N = nmers.size();

		Random r = new Random();
		// Rounding a uniform double over 0..N-1 keeps ix in range; the two end positions get half
		// the weight of the rest.
		int ix = (int)Math.round(r.nextDouble()*(N-1));
		
		String seedMer = nmers.get(ix);
		System.out.println(seedMer);
		int merDistance = 3;
		List<String> indices = new ArrayList<String>();
		indices.add(seedMer);
		
		String scanMer = null;
		String inMer = null;
		boolean ok = true;
		int cd = 0;
		// The seed meets itself at distance 0, so it is not added again, and every pair kept
		// differs at 3 or more positions.
		for (i = 0; i < N; i++) {
			scanMer = nmers.get(i);
			ok = true;
			for (j = 0; j < indices.size(); j++) {
				inMer = indices.get(j);
				cd = distance(scanMer, inMer);
				if (cd < merDistance){
					ok = false;
					break;					
				}
			}
			if (ok) {
				indices.add(scanMer);
			}
		}
		
		System.out.println("Found "+indices.size()+" indices, size "+indexLength+" with at least "+merDistance+" positions with different nt");
		// The directory comes from the system property indexgenerator.dir, else a default; for 5
		// and 3 the name ends indices.5mer.3distance.xls.
		final String fileName = System.getProperty("indexgenerator.dir", "/projects/jdoe_prj2/indices/")+"indices."+String.valueOf(indexLength)+"mer."+
				                String.valueOf(merDistance)+"distance.xls";
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(new File(fileName)));
			for (i = 0; i < indices.size(); i++) {
				pw.write(indices.get(i)+"\n");
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
		
		
		if (args != null && args.length > 0) {
			ig.readFilter(args[0]);
		}
		int m = 3;
		ig.run(m);
	}
	
	/**
	 * Needs lines of exactly three tab-separated fields; field 0 is kept as a name and field 1,
	 * upper-cased, as a sequence, and any other count exits with status -1. Each sequence gains
	 * one letter and is printed on a GSC line with its reverse complement and its color distance
	 * to the previous one (7 for the first). The extended list then replaces _filter.
	 */
	private void readFilter(String filterFileName) {
		BufferedReader br = null;
		String line = null;
		String[] temp = null;
		_filter = new ArrayList<String>();
		List<String> name = new ArrayList<String>();
		try {
			br = new BufferedReader(new FileReader(filterFileName));
			while((line = br.readLine()) != null){
				temp = line.trim().split("\t");
				if (temp.length != 3) {
					System.out.println("ERROR: analysis regions file has a wrong format. Stop execution...");
					System.exit(-1);
				}
				_filter.add(temp[1].toUpperCase());
				name.add(temp[0]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		int i;
		String index = null;
		String indexp = null;
		int ix = 0;
		int cd = 7;
		List<String> filterE = new ArrayList<String>();
		for (i=0; i < _filter.size(); i++) {
			index = _filter.get(i).concat(_DNA[ix%4]);
			filterE.add(index);
			if (indexp != null) {
			    cd = colorDistance(index, indexp);
			}
			System.out.println("GSC\t"+name.get(i)+"\t"+index+"\t"
					+ SequenceUtils.reverseComplementSequence(index).toLowerCase()+"\t"+cd);
			indexp = index;
			ix++;				
		}
		_filter = filterE;
	}
	
	/**
	 * Keeps the 7-mers at 3 or more mismatches from every _filter entry and thins them at random
	 * to members m or more apart. It then draws eight 12-index rows, removing each row from the
	 * pool so rows share nothing. Last it prints each entry's count of remaining pool members at
	 * distances 1 to 7.
	 */
	private void run(int m) {
		String index = null;
		List<String> distinctFromGSC = generateIndicesDistictFromSet(new ArrayList<String> (_nMers.keySet()), m, _filter);
		System.out.println("INFO: number of indices distinct from 96 GSC set: "+distinctFromGSC.size());
		List<String> indices = generateIndices(distinctFromGSC,m);
		System.out.println("INFO: number of indices distinct from 96 GSC set and d3: "+indices.size());

		// Same list object as _filter, so the rows are appended to _filter itself after the GSC
		// entries.
		List<String> finalList = _filter;
		int nRows = 0;
		List<String> row = null;
		while (nRows < 8) {
			row = balancedRow(nRows, indices);
			indices.removeAll(row);
			nRows++;
			finalList.addAll(row);
		}
		System.out.println("INFO: final list length "+finalList.size());
		Iterator<String> it = finalList.iterator();
		int[] c;
		while(it.hasNext()) {
			index = it.next();
			c = distanceToSet(index, indices);
			System.out.println(index+"\t"+c[1]+"\t"+c[2]+"\t"+c[3]+"\t"+
					c[4]+"\t"+c[5]+"\t"+c[6]+"\t"+c[7]);
		}
	}
	
	/**
	 * Fills _nMers with all 3^7 = 2187 strings of length 7, A and G coding 0 and T coding 1;
	 * AGTTAGA maps to {0,0,1,1,0,0,0}.
	 */
	private void generatenMers() {
		_nMers = new HashMap<String,int[]>();
		int alphabetLength = _DNA.length;
		for (int d0=0; d0 < alphabetLength; d0++) {
			for (int d1=0; d1 < alphabetLength; d1++) {
				for (int d2=0; d2 < alphabetLength; d2++) {
					for (int d3=0; d3 < alphabetLength; d3++) {
						for (int d4=0; d4 < alphabetLength; d4++) {
							for (int d5=0; d5 < alphabetLength; d5++) {
								for (int d6=0; d6 < alphabetLength; d6++) {
									_nMers.put(_DNA[d0].concat(_DNA[d1]).concat(_DNA[d2]).concat(_DNA[d3]).
											   concat(_DNA[d4]).concat(_DNA[d5]).concat(_DNA[d6]),
											   new int[]{_COLOR[d0],_COLOR[d1],_COLOR[d2],_COLOR[d3],
											   _COLOR[d4],_COLOR[d5],_COLOR[d6]});
								}
							}
						}
					}
				}
			}
		}
		System.out.println("INFO: total number of "+_n+" mers = "+_nMers.size());
	}
	
	/**
	 * Starts from the single letters and, n-1 times, appends each letter to each string, e.g. n=2
	 * gives AA, AG, AT, GA and so on; the print reads y, set only when n is at least 2.
	 */
	private List<String> generateNMers(int n) {
		List<String> x = new ArrayList<String>();
		for (int a = 0; a < _DNA.length; a++) {
			x.add(_DNA[a]);
		}		
		List<String> y = null;
		String nmer = null;
		for (int i = 1; i < n; i++) {
			y = new ArrayList<String>();
			for (int j = 0; j < x.size(); j++) {
				nmer = x.get(j);
				for (int a = 0; a < _DNA.length; a++) {
					y.add(nmer.concat(_DNA[a]));
				}				
			}	
			x = y;
		}
		System.out.println("INFO: total number of "+n+" mers = "+y.size());
		return x;
	}
	
	/**
	 * Redraws a random anchor until two or more pool members share its color pattern (distance 0,
	 * itself included) and two or more have the opposite one (distance 7). The pool is then
	 * ordered by color distance, starting from the larger of those two end groups. The 12 wells
	 * alternate the next entry from the front with the next from the back.
	 */
	private List<String> balancedRow(int nRows, List<String> indices) {
		Random r = new Random();
		
		int i,j;
		int[] cdn = new int[8];
		Map<Integer,List<String>> cdMap = null;
		List<String> cdList = null;
		String index1 = null;
		String index2 = null;
		List<String> temp = null;
		int cd = 0;
		
		while (cdn[0] < 2 || cdn[7] < 2) {
			index1 = indices.get(r.nextInt(indices.size()));
			cdMap = new HashMap<Integer,List<String>> ();
			for (j = 0; j < indices.size(); j++) {
				index2 = indices.get(j);
				cd = colorDistance(index1, index2); // map cd --> index2
				cdList = cdMap.get(cd);
				if (cdList == null) {
					cdList = new ArrayList<String> ();
					cdMap.put(cd, cdList);
				}
				cdList.add(index2);
				cdMap.put(cd, cdList);
			}
			
			for (i=0; i < _n+1; i++) {
				cdn[i] = cdMap.get(i) == null ? 0 : cdMap.get(i).size();
			}
		}
		
		// increasing distances
		List<String> indicesOrderedForRow = new LinkedList<String> ();
		if (cdn[0] >= cdn[7]) {
			for (i=0; i <= _n; i++) {
				temp = cdMap.get(i);
				for (j=0; j < temp.size(); j++) {
					indicesOrderedForRow.add(temp.get(j));
				}
			}
		}
		// decreasing distances
		else {
			for (i=_n; i >= 0; i--) {
				temp = cdMap.get(i);
				for (j=0; j < temp.size(); j++) {
					indicesOrderedForRow.add(temp.get(j));
				}
			}				
		}
		// 12 = 6 values from one side, plus 6 from another
		List<String> row = new LinkedList<String> ();
		String index = null;
		String cindex = null;
		int[] c = null;
		int l = indicesOrderedForRow.size();
		if (l < 12) {
			System.out.println("ERROR: can not generate row!");
		}
		int column = 0;
		int cdo = 7;
		String indexp = null;
		// Pass i takes positions i and l-i-1, so for l=30 the order is 0, 29, 1, 28, ..., 5, 24,
		// pairing close and far patterns.
		for (i=0; i < 6; i++) {						
			index = indicesOrderedForRow.get(i);
			c = _nMers.get(index);
			cindex = _RG[c[0]];
			for (j=1; j < 7; j++) {
				cindex = cindex.concat(_RG[c[j]]);
			}
			if (indexp != null) {
			    cdo = colorDistance(index, indexp);
			}
			System.out.println("NEW\t"+_ROWS[nRows]+_COLUMNS[column++]+"\t"+index+"\t"
					+ SequenceUtils.reverseComplementSequence(index).toLowerCase()+"\t"+cdo);
			row.add(index);
			indexp = index;
			index = indicesOrderedForRow.get(l - i - 1);
			c = _nMers.get(index);
			cindex = _RG[c[0]];
			for (j=1; j < 7; j++) {
				cindex = cindex.concat(_RG[c[j]]);
			}
			System.out.println("NEW\t"+_ROWS[nRows]+_COLUMNS[column++]+"\t"+index+"\t"
					+ SequenceUtils.reverseComplementSequence(index).toLowerCase()+"\t"+colorDistance(index, indexp));
			row.add(index);			
			indexp = index;
		}	
		return row;
	}
	
	/**
	 * Counts the positions whose color codes differ, 0 to 7: AAAAAAA and TTTTTTT give 7, and
	 * AGAGAGA and GAGAGAG give 0 because A and G share a color. A null argument exits with status
	 * -1.
	 */
	private int colorDistance(String index1, String index2) {
		if (index1 == null || index2 == null) {
			System.out.println(index1+"\t"+index2);
			System.exit(-1);
		}
		int[] color1 = _nMers.get(index1);
		int[] color2 = _nMers.get(index2);
		int cd = 0;
		for (int i=0; i < _n; i++) {
			cd += Math.abs(color1[i] - color2[i]);
		}
		return cd;
	}
	
	/**
	 * d[k] counts list members k mismatches away, so strings may be at most 7 long to fit the
	 * eight slots.
	 */
	private static int[] distanceToSet(String index, List<String> indices) {
		int[] d = new int[8];
		String xmer = null;
		Iterator<String> it = indices.iterator();
		while (it.hasNext()) {
			xmer = it.next();
			d[distance(index,xmer)]++;
		}
		
		return d;
	}
	
	/**
	 * Each pass keeps a random pick and drops every string closer than minDistance to it, the pick
	 * itself included, so minDistance must be at least 1 for the list to empty.
	 */
	private static List<String> generateIndices(List<String> nMers, int minDistance) {
		List<String> indices = new LinkedList<String> ();
		Random r = new Random();
		int N, ix;
		String mer, xmer;
		List<String> tempnMers = null;
		while ( (N = nMers.size()) > 0) {
			ix = r.nextInt(N);
			mer = nMers.get(Math.max(0,ix-1));
			indices.add(mer);
			tempnMers = new LinkedList<String> ();
			Iterator<String> it = nMers.iterator();
			while (it.hasNext()) {
				xmer = it.next();
				if (distance(mer, xmer) >= minDistance) {
				    tempnMers.add(xmer);
				}
			}
			nMers = tempnMers;
		}
		System.out.println(">>>> "+minDistance+"\t"+indices.size());
		return indices;
	}
	
	/**
	 * Keeps strings with no filter member at 0, 1 or 2 mismatches.
	 */
	private static List<String> generateIndicesDistictFromSet(List<String> nMers, int minDistance, List<String> filter) {
		List<String> indices = new LinkedList<String> ();
		
		String index;
		Iterator<String> it = nMers.iterator();
		while (it.hasNext()) {
			index = it.next();
			int[] d2s = distanceToSet(index, filter);
			if (d2s[0] == 0 && (d2s[1]==0 & d2s[2]==0)) {
				indices.add(index);
			}
		}
		return indices;
	}
	
	/**
	 * Starts at the length and subtracts one per equal position, e.g. AGTTA and AGATT give 2;
	 * unequal lengths exit with status -1.
	 */
	private static int distance(String mer1, String mer2) {
		String[] merDNA1 = mer1.split("");
		
		String[] merDNA2 = mer2.split("");
		
		int n;
		if ( (n = mer1.length()) != mer2.length() ) {
			System.out.println("ERROR: two 'mers' have different length. Exiting...");
			System.exit(-1);
		}	
		
		int distance = n;
		
		for (int p = 0; p < n; p++) {
			if (merDNA1[p].equals(merDNA2[p])) {
				distance--;
			}
		}
				
		return distance;
	}
}
