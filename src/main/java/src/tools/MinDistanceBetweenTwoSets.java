/*
 * Pairs every position of a SET file with the nearest position of a TARGET file on the same
 * chromosome. Both files are read into per-chromosome arrays that are sorted ascending and hold no
 * duplicates. That lets execute walk each target array forward only, resuming every search at the
 * target found for the previous set position. Output lines hold chromosome, set position, target
 * position, and set minus target.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * For each location of the SET file finds the closest location of the TARGET file
 * on the same chromosome and writes it together with the signed distance
 */
public class MinDistanceBetweenTwoSets {
	private static final String _USAGE = "Usage: java -jar .../MinDistanceBetweenTwoSets.jar -s <SET locations file> -t <TARGET locations file> -o <outputFileName>" +
			"\nNOTE: locations file should have 1st field=chromosome, 2nd filed=position ";

	public static void main(String[] args) {
		String svnid = "$Id:$";
		System.out.println(svnid); 
		MinDistanceBetweenTwoSets c = new MinDistanceBetweenTwoSets();
		c.execute(args);
	}
	
	private void execute(String[] args) {
		// Only the argument count is checked; the flags are then read as flag-value pairs.
		if (args.length < 3) {
			System.out.println(_USAGE);
			System.exit(-1);
		}
		String setFileName = null;
		String targetFileName = null;
		String outFileName = null;
		for (int i=0; i<args.length; i++) {
			if (args[i].equals("-s")) {
				setFileName = args[i+1];
			} else if (args[i].equals("-t")) {
				targetFileName = args[i+1];
			} else if (args[i].equals("-o")) {
				outFileName = args[i+1];
			} 
		}
		// read files into Map
		Map<String, int[]> chrToLocationS = readChrToLocation(setFileName);
		Map<String, int[]> chrToLocationT = readChrToLocation(targetFileName);
		int[] locationsS = null; // set locations
		String chr = null;
		int[] locationsT = null; // target locations
		int adistance = Integer.MAX_VALUE;
		int distance = 0;
		int start = 0;
		int newStart = 0;
		try {
			PrintWriter pw = new PrintWriter(new FileWriter(outFileName));
			Iterator it = chrToLocationS.keySet().iterator();
			while (it.hasNext()) {
				chr = it.next().toString();
				locationsS = chrToLocationS.get(chr);
				locationsT = chrToLocationT.get(chr);
				// Chromosomes missing from the target file produce no output lines, and
				// chromosomes that appear only in the target file are never visited.
				if (locationsS == null || locationsT == null) continue;
				start = 0;
				for (int s=0; s<locationsS.length; s++) {
					adistance = Integer.MAX_VALUE;
					start:
					for (int t=start; t<locationsT.length; t++) {
						int d = locationsS[s]-locationsT[t];
						int ad = Math.abs(d);
						if (ad >= adistance) {
							start = newStart;
							break start;
						} else {
							adistance = ad;
							distance = d;
							newStart = t;
						}
					}
					// Set positions are ascending too, so the nearest target for the next set
					// position can't lie before this index.
					start = newStart;
					pw.write(""+chr+"\t"+locationsS[s]+"\t"+locationsT[start]+"\t"+distance+"\n");
				}
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// read locations
	private static Map<String, int[]> readChrToLocation(String setFileName) {
        Map<String, Set<Integer>> chrToLocation = new HashMap<String, Set<Integer>>();
        BufferedReader br;
        String line = null;
        String[] temp = null;
        Set<Integer> locations = null;
        try {
            br = new BufferedReader(new FileReader(setFileName));
            while ((line = br.readLine()) != null) {
                // Each line needs at least two tab-separated fields after trimming, and the second
                // must parse as an integer.
                temp = line.trim().split("\t");
                String chr = temp[0];
                locations = chrToLocation.get(chr);
                if (locations == null) {
                    // TreeSet keeps positions sorted and drops repeats, which the forward-only
                    // scan in execute relies on.
                    locations = new TreeSet<Integer>();
                    chrToLocation.put(chr, locations);
                }
                locations.add(Integer.parseInt(temp[1]));
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Map<String, int[]> chrToLocationInt = new HashMap<String, int[]>();
        int[] locationsInt = null;
        Iterator it = chrToLocation.keySet().iterator();
        while (it.hasNext()) {
        	String chr = it.next().toString();
        	locations = chrToLocation.get(chr);
        	locationsInt = new int[locations.size()];
        	Iterator lit = locations.iterator();
        	int index = 0;
        	while (lit.hasNext()) {
        		locationsInt[index++] = Integer.parseInt(lit.next().toString());
        	}
        	chrToLocationInt.put(chr, locationsInt);
        }
		return chrToLocationInt;
	}
}
