/*
 * Converts a four-line-record FASTQ file into a .csfasta sequence file and a .qual file of
 * space-separated numeric qualities, written under the output directory with the input name minus
 * matches of ".fastq". Arguments are input directory, file name and output directory, in that
 * order.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FASTQtoFASTA {
	public static void main(String[] args){
		String inPath = args[0];
		String outPath = args[2];
		String fastq = args[1];
		new FASTQtoFASTA().makeFASTA(inPath,fastq,outPath);
	}

	public void makeFASTA(String inPath, String fileName, String outPath){

		try{
			BufferedReader br = new BufferedReader(new FileReader(inPath.concat(File.separator).concat(fileName)));
			fileName = fileName.replaceAll(".fastq","");
			PrintWriter pwf = new PrintWriter(new FileWriter(outPath.concat(File.separator).concat(fileName).concat(".csfasta")));
			PrintWriter pwq = new PrintWriter(new FileWriter(outPath.concat(File.separator).concat(fileName).concat(".qual")));
			String line = null;

			// Assumes four-line records. The + line is skipped, blank lines between records are
			// passed over, and an incomplete last record ends the output where its lines end.
			while((line = br.readLine())!=null){
				if (line.trim().length() == 0) continue;
				// Every @ in the header becomes >, and the header goes to both outputs so records
				// line up.
				line = line.replaceAll("@",">");
				pwf.write(line+"\n");
				pwq.write(line+"\n");
				line = br.readLine();
				if (line == null) break;
				pwf.write(line+"\n");
				line = br.readLine();
				line = br.readLine();
				if (line == null) break;
				pwq.write(toPhredQual(line).toString()+"\n");
			}
			pwf.close();
			pwq.close();
			br.close();
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Subtracts 33 from each character code, so 'I' (73) becomes 40; every value, the last
	 * included, is followed by a space.
	 */
	private StringBuffer toPhredQual(String qual){
		int length = qual.length();
		char[] quals = qual.toCharArray();
		StringBuffer phredQuals = new StringBuffer();
		for(int i=0; i<length;i++){
			int qualValue = (int)quals[i]-33;
			phredQuals.append(qualValue + " ");
		}
		return phredQuals;
	}
}
