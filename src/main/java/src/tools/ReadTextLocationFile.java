package src.tools;

import static src.utils.MiscIO.br;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import src.model.GenomicLocation;

/**
 * Reads genomic locations from a text file, one a line, the fields split by a separator.
 */
public class ReadTextLocationFile {

	/**
	 * Reads lines chr, start, end and id; see the full form.
	 */
	public static Map<String, Map<String, List<GenomicLocation>>> read(String fileName, String sep) {
		return read(fileName, sep, "chr", "start", "end", "id", 0, -1, false, null, null, null);
	}

	/**
	 * A line without end is one base long (end = start); without id its id is chr_start_end. Blank
	 * lines are skipped.
	 * 
	 * @param chrName, startName, endName, idName - the columns: named so in the header line, or in
	 *            this order without header
	 * @param skip - lines skipped at the top of the file
	 * @param max - the most locations read, -1 for all
	 * @param header - the first line after the skipped ones names the columns
	 * @param chrs - only locations on these chromosomes are kept (null: all)
	 * @param ids - only locations with these ids are kept (null: all)
	 * @param miscNames - further columns kept in each location's misc under their names (null: none)
	 * @return chromosome (as written) to id to the locations with that id, in file order; GenomicLocation ids
	 *         number the locations from 1
	 */
	public static Map<String, Map<String, List<GenomicLocation>>> read(String fileName, String sep, String chrName,
			String startName, String endName, String idName, int skip, int max, boolean header, String[] chrs,
			String[] ids, String[] miscNames) {
		Map<String, Map<String, List<GenomicLocation>>> chrToIdToLocs = new LinkedHashMap<String, Map<String, List<GenomicLocation>>>();
		List<String> columns = new ArrayList<String>(Arrays.asList(chrName, startName, endName, idName));
		if (miscNames == null) {
			miscNames = new String[0];
		}
		columns.addAll(Arrays.asList(miscNames));
		int n = 0;
		try {
			BufferedReader br = br(fileName);
			String line = null;
			for (int i = 0; i < skip; i++) {
				br.readLine();
			}
			if (header) {
				columns = Arrays.asList(br.readLine().split(sep));
			}
			String[] temp;
			String chr, start, end, id;
			String[] misc = new String[miscNames.length];
			Map<String, List<GenomicLocation>> idToLocs;
			while ((line = br.readLine()) != null && (max < 0 || n < max)) {
				if (line.trim().length() == 0) {
					continue;
				}
				temp = line.split(sep);
				chr = field(temp, columns.indexOf(chrName));
				start = field(temp, columns.indexOf(startName));
				end = field(temp, columns.indexOf(endName));
				end = (end == null) ? start : end;
				id = field(temp, columns.indexOf(idName));
				id = (id == null) ? chr + "_" + start + "_" + end : id;
				if ((chrs != null && !Arrays.asList(chrs).contains(chr)) || (ids != null && !Arrays.asList(ids).contains(id))) {
					continue;
				}
				for (int i = 0; i < miscNames.length; i++) {
					misc[i] = field(temp, columns.indexOf(miscNames[i]));
				}
				idToLocs = chrToIdToLocs.get(chr);
				if (idToLocs == null) {
					idToLocs = new LinkedHashMap<String, List<GenomicLocation>>();
					chrToIdToLocs.put(chr, idToLocs);
				}
				if (idToLocs.get(id) == null) {
					idToLocs.put(id, new ArrayList<GenomicLocation>());
				}
				idToLocs.get(id).add(new GenomicLocation(chr, ++n, Integer.parseInt(start), Integer.parseInt(end), miscNames, misc.clone()));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(n + " locations read from " + fileName);
		return chrToIdToLocs;
	}

	private static String field(String[] fields, int column) {
		return (column < 0 || column >= fields.length) ? null : fields[column];
	}
}
