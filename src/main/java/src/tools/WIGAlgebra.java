/*
 * Sums several wig signal profiles base by base, each scaled by its own coefficient, and writes
 * the total as a fixedStep wig file. main calls init, checkParamters and run in that order. init
 * fills the static file-name fields from the command line. checkParamters exits when the input or
 * output name is unusable and creates the output directory. run reads the coefficient/path list
 * and the chromosome length table, then for each chromosome fills a per-base array from every
 * listed file and writes its nonzero runs.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Perform linear algebra operations (only addition yet) with wig files
 * 
 */
public class WIGAlgebra {

	/**
	 * params
	 */
	private static final String _USAGE = "Usage: ... WIGAlgebra.jar -i <inputFileName> -o outputFileName -chr < file name with chr lengths>"
		+ "\nInput file format: <numerical coefficient> <tab> <wigfile path>"
		+ "\nOutput file format: normal fixedStep wig file with step=1"
		+ "\nChromosome length file format: <chr name> <tab> <length> \n";
	/**
	 * Static fields filled by init from the -i, -chr and -o flags; each stays null until its flag
	 * is seen.
	 */
	private static String _inFileName = null;
	private static String _chrLengthFile = null;
	private static String _outFileName = null;
	
	/**
	 * Output block header template; CHR and START are replaced for each run of nonzero values, and
	 * step is 1 because the profile holds one value per base.
	 */
	private static String _fixedStepLine = "fixedStep chrom=CHR start=START step=1";

	public static void main( String[] args )  {

		String svnid="$Id: WIGAlgebra.java 110072 2015-05-07 02:06:31Z devuser $";
		System.out.println(svnid);
		WIGAlgebra wa=new WIGAlgebra();
		wa.init(args);
		wa.checkParamters();
		wa.run();
		System.exit(0);

	}

	/**
	 * Each recognised flag takes the next argument as its value, unknown arguments are ignored,
	 * and a repeated flag overwrites the earlier value.
	 */
	private void init(String[] args) {

		for (int i = 0; i<args.length; i++)
		{
			if (args[i].equals("-chr")) _chrLengthFile = args[i+1];
			else if (args[i].equals("-o")) _outFileName = args[i+1];
			else if (args[i].equals("-i")) _inFileName = args[i+1];
		}
	
	}

	/**
	 * Ends the process with status -1 when the input name is absent or unreadable or the output
	 * name is absent; the chromosome length file is not checked here.
	 */
	private void checkParamters() {

		if (_inFileName == null) 
		{
			System.out.println("No input file name was given.\n"+_USAGE);
			System.exit(-1);
		}
		else if (!new File(_inFileName).canRead())
		{
			System.out.println("Input file name: "+_inFileName+" is wrong, or file is unreadable");
			System.exit(-1);
		}
		
		if (_outFileName == null) 
		{
			System.out.println("No output file name was given.\n"+_USAGE);
			System.exit(-1);
		}
		else if (new File(_outFileName).getParentFile() != null && !new File(_outFileName).getParentFile().exists())
		{
			//create the output directory
			new File(_outFileName).getParentFile().mkdirs();
			
		}
		
	}

	private void run() {
		
		BufferedReader br = null;
		String line = null;
		String[] temp = null;
		List<String> wigFileNames = new ArrayList<String>();
		List<Float> coefs = new ArrayList<Float>();
		try {
			
			br = new BufferedReader(new FileReader(_inFileName));
			while ((line = br.readLine()) != null)
			{
				System.out.println(line);
				// Each line is expected as coefficient, tab, wig path; the coefficient is parsed
				// as a float only after the path has passed the readability check.
				temp = line.trim().split("\t");
				if ((temp.length<2)||(temp[1]==null)) 
				{
					System.out.println("WARNING: Wrong format for the input file in the line: "+line+"...continue...");
					continue;
				}
				
				if(!new File(temp[1]).canRead())
				{
					System.out.println("The wig file name ("+temp[1]+")is wrong or file is unreadable");
					System.exit(-1);
				}
				wigFileNames.add(temp[1]);
				coefs.add(Float.parseFloat(temp[0]));
				
			}
			System.out.println("Algebra with "+ wigFileNames.size()+" files");
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//load chr lengths from a file
		Map <String, Integer> chrLengthMap = new HashMap <String, Integer>();
		try {
			
			br = new BufferedReader(new FileReader(_chrLengthFile));
			while ((line = br.readLine()) != null)
			{
				temp = line.trim().split("\t");
				// Each length line is split on tabs into chromosome name and integer length; a
				// read failure ends the process.
				chrLengthMap.put(temp[0], Integer.parseInt(temp[1]));
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		
		// the main work
		String chr = null;
		String wigFileName = null;
		String fixedStepLine = null;
		int chrLength = 0;
		int startOfTheBlock = 0;
		int end=0;
		int offset = -1;
		int step = 0;
		float coef=0;
		double[] profile = null;
		boolean rightChr = false;
		boolean inBlock = false;
		boolean dataForChr = false; //is there data in wig files for that particular chromosome
		try {
			PrintWriter pw = new PrintWriter (new FileWriter(_outFileName));
			// Chromosomes are visited in HashMap key order, which is unspecified, so the order of
			// chromosome sections in the output can vary.
			Iterator<String> it = chrLengthMap.keySet().iterator();
			while (it.hasNext())
			{
				dataForChr = false;
				inBlock = false;
				chr = it.next();
				// Chromosome names containing MT or an underscore are skipped and get no output.
				if ((chr.contains("MT"))||(chr.contains("_"))) continue;
				System.out.println("Analysing chromosome "+ chr+" ...");
				chrLength = chrLengthMap.get(chr);
				// A fresh zero-filled array per chromosome; index p holds the summed value of
				// 1-based position p+1.
				profile = new double[chrLength];
				
				// Every wig file is reread from its start for each chromosome, so the work grows
				// with files times chromosomes.
				for (int w = 0 ; w < wigFileNames.size(); w++)
				{
					wigFileName = wigFileNames.get(w);
					coef = coefs.get(w);
					rightChr = false;
					System.out.println("Adding "+wigFileName +" with coefficient: "+coef);
					try {
						
						if (wigFileName.endsWith(".gz"))
							br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(wigFileName))));
						else
							br = new BufferedReader(new FileReader(wigFileName));
						while ((line = br.readLine()) != null)
						{
							if (line.startsWith("fix"))
							{
								temp = line.trim().split(" ");
								// The fixed line is split on spaces and read by position: token 1
								// is chrom=, token 2 start=, token 3 step=; data lines under
								// another chromosome's header are skipped through rightChr.
								if (temp[1].split("=")[1].equals(chr))
								{
									dataForChr = true;
									rightChr = true;
									startOfTheBlock = Integer.valueOf(temp[2].split("=")[1]);
									if (startOfTheBlock < 1) startOfTheBlock = 1;
									step = Integer.valueOf(temp[3].split("=")[1]);
									// offset starts at -1 so the first value lands at index
									// start-1, the 0-based slot for the block's 1-based start.
									offset = -1;
								}
								else
								{
									rightChr = false;
								}
							}
							else 
							{
								if (!rightChr) continue;
								
								// Each data line covers step bases. For example, with start=1 and
								// step=10 the first line fills indices 0 to 9, offset becomes 9,
								// and the next line fills 10 to 19; end is capped at chrLength so
								// no index passes the array.
								end = Math.min(startOfTheBlock+offset+step, chrLength); 
								for (int i = startOfTheBlock+offset; i<end; i++){
									// A blank data line adds nothing, but offset still advances by
									// step, so it leaves a gap of step bases.
									if (line.trim().equals("")) continue;
									profile[i]+=coef*Double.valueOf(line.trim());//THIS IS THE WORK!
								}
								offset+=step;
								
							}
						}
					} catch (IOException e) {
						System.out.println(line);
						e.printStackTrace();
						System.exit(-1);
					}
				}
				if (dataForChr)
				{
					System.out.println("Writing profile for chr "+chr+" into "+ _outFileName);
					fixedStepLine = _fixedStepLine.replaceAll("CHR", chr);
					// Writes each run of consecutive nonzero positions as its own fixedStep block
					// starting at p+1; a zero ends the run, so the next nonzero value opens a new
					// header.
					for (int p = 0; p<chrLength; p++)
					{
						if (profile[p]!=0)
						{
							if(!inBlock)
							{
								inBlock = true;
								pw.write(fixedStepLine.replaceAll("START", String.valueOf(p+1))+"\n");
							}
							pw.write(profile[p]+"\n");
						}
						else inBlock = false;
						
					}
					pw.flush();
					
				}
			}
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

}
