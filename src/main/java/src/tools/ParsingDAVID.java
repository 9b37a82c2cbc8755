package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ParsingDAVID {

	public static void main(String[] args) {

		ParsingDAVID p = new ParsingDAVID();
		p.execute(args);
	}


	private void execute (String[] args) {

		String genesFileName = null;
		String davidFileName = null;
		String outputXLSFileName = null;

		// Each flag takes the following argument as its value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-genes")) {
				genesFileName = args[i+1];
			} else if (args[i].equals("-david")) {
				davidFileName = args[i+1];
			} else if (args[i].equals("-xls")) {
				outputXLSFileName = args[i+1];
			}
		}

		// get gene names
		Map<String,String[]> geneIDs = new HashMap<String,String[]>();
		String line = null;
		String[] temp = null;
		try {
			// IllegalArgumentException is not caught by the IOException handler below, so it ends
			// the run.
			if (genesFileName == null || !new File(genesFileName).canRead()) {
				throw new IllegalArgumentException("Can't read gene names file OR null");
			}

			BufferedReader br = new BufferedReader(new FileReader(genesFileName));

			while ((line = br.readLine()) != null) {
				// Trimming first means leading or trailing tabs do not produce empty columns.
				temp = line.trim().split("\t");

				// Every value holds exactly two entries, with "NA" filling missing columns.
				// Columns after the third are ignored, and a repeated first column keeps the last
				// line.
				if (temp.length < 2) { 
					
					geneIDs.put(temp[0], new String[] {"NA", "NA"}); // refseq id, gene symbol, MGI ID
					
				} else if (temp.length == 2) { 
					
					geneIDs.put(temp[0], new String[] {temp[1], "NA"}); // refseq id, gene symbol, MGI ID
					
				} else {
					
					geneIDs.put(temp[0], new String[] {temp[1], temp[2]}); // refseq id, gene symbol, MGI ID
				}
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// DAVID result
		String[] genes = null;
		String[] mgi = null;
		// The "Genes" column (comma separated ids, named by each header line) becomes their symbols,
		// and a last column "MGI" holds their MGI ids; an id missing from the genes file stays, with MGI "NA".
		int genesColumn = -1;
		try {
			BufferedReader br = new BufferedReader(new FileReader(davidFileName));
			PrintWriter pw = new PrintWriter(new FileWriter(outputXLSFileName));
			while ((line = br.readLine()) != null) {
				temp = line.split("\t", -1);
				if (Arrays.asList(temp).contains("Genes")) {
					genesColumn = Arrays.asList(temp).indexOf("Genes");
					pw.write(line + "\tMGI\n");
					continue;
				}
				if (genesColumn < 0 || temp.length <= genesColumn) {
					pw.write(line + "\n");
					continue;
				}
				genes = temp[genesColumn].split(",");
				mgi = new String[genes.length];
				for (int g = 0; g < genes.length; g++) {
					String[] ids = geneIDs.get(genes[g].trim());
					mgi[g] = ids == null ? "NA" : ids[1];
					genes[g] = ids == null ? genes[g].trim() : ids[0];
				}
				temp[genesColumn] = String.join(", ", genes);
				pw.write(String.join("\t", temp) + "\t" + String.join(", ", mgi) + "\n");
			}
			br.close();
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("Written " + outputXLSFileName);
	}


}
