/*
 * Reads command-line options into fields in its constructor and stops with the usage text when a
 * required one is missing. main then prints a version report and calls execute, which returns 0.
 */
package src.tools;

import java.io.File;
import java.util.Map;

public class RandomReadsGenerator {
    
    private static final String _USAGE = "Usage: ... MFAGenerator.jar -genome genomeDirName -ref referenceGenome -size numberOfRandomReads -o outputFileName";
    private static String _SEP = File.separator;

    private String _inputFileName;
    private String _outputFileName;
    private String _genomeDirName;
    private int _size;
    private String _reference;
    private char _format;
    
    /**
     * @param args
     */
	public static void main(String[] args) {
      RandomReadsGenerator rrg = new RandomReadsGenerator(args);
      rrg.printInfo();
      rrg.execute();
	}
	/**
	 * 
	 * @param args
	 */
	public RandomReadsGenerator(String[] args) {
        // Each option takes the next argument, so an option given last throws
        // ArrayIndexOutOfBoundsException. -format keeps only the first character of its value and
        // is not required.
        for(int i = 0; i < args.length; i++) {
            if (args[i].equals("-i"))            {_inputFileName = args[i + 1];}         
            else if (args[i].equals("-o"))       _outputFileName = args[i + 1];
            else if (args[i].equals("-ref"))     _reference = args[i + 1];
            else if (args[i].equals("-size"))    _size = Integer.parseInt(args[i + 1]);            
            else if (args[i].equals("-format"))  {_format = args[i + 1].charAt(0);}                      
            else if (args[i].equals("-genome"))  _genomeDirName = args[i + 1];
        }  
        // A -size of 0, or no -size at all, counts as missing, as does a missing -i, -o, -ref or
        // -genome.
        if (_inputFileName == null || _outputFileName == null || _reference == null || _genomeDirName == null || _size == 0) {
        	System.out.println("ERROR: Not all input parameters defined.\n");
        	System.out.println(_USAGE);
        	System.exit(-1);
        }
	}
	/**
	 * 
	 * @return
	 */
	public int execute() {
		int results = 0;
		return results;
	}

	/**
	 * 
	 * @param resultsMap
	 */
	private void printMFA(Map<String,String> resultsMap) {
		System.out.println("To do");
    }

    private void printInfo() {
        System.out.println("Report: Version, CMD line, SVN revision and compilation date: \n" +
        		   "Version number                            : " + "1.0" + "\n" +  
        		   "SVN revision/date                         : " + "$Id: MFAGenerator.java 90986 2012-08-11 21:22:18Z devuser $" + "\n");

    }
    


}
