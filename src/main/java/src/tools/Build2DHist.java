package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Build scatter plot-like of two-dimentional histogram
 * 
 */

public class Build2DHist {

	private static final String _USAGE="Usage: ... MFAGenerator.jar -i <inputFileName>  [-spec <species hg18...> -genome genomeDirName -o outputFileName -chr <chr> -id ]"; 

	//Internal variables
	private static final String _SEP=File.separator;
	private String _inputFileName=null;
	private double[] _range=null;
	private int _bin=0;

	/**
	 * Main constructor
	 * 
	 * @param args command line options: -i, -range and -bin
	 */
	public Build2DHist(String[] args){
		// Exactly three option/value pairs are expected: -i, -range and -bin.
		if (args.length != 6)
			throw new IllegalArgumentException(_USAGE);
		for (int i=0; i<args.length;i++){
			if (args[i].equals("-i")){
				_inputFileName=args[i+1];
				if(_inputFileName==null)
					throw new IllegalArgumentException("Input file is ill defined");
			}
			else if (args[i].equals("-range")){
				String[] temp=args[i+1].split(",");
				_range=new double[2];
				_range[0]=Double.parseDouble(temp[0]); _range[1]=Double.parseDouble(temp[1]);
				if (_range[1]<=_range[0])
					throw new IllegalArgumentException("Wrong range");
			}
			else if (args[i].equals("-bin")){
				_bin=Integer.parseInt(args[i+1]);
				if (_bin < 1)
					throw new IllegalArgumentException("Wrong bin size");
			}
			  
		}
	}


	public static void main(String[] args) {
		Build2DHist g=new Build2DHist(args);
		g.execute();
	}

	private void execute() {
		// Bins per axis, e.g. range 0,100 with bin 10 gives 11; the array is nbin+1 wide so bin
		// index nbin fits.
		int nbin=(int)((_range[1]-_range[0])/_bin)+1; 
		int[][] z=new int[nbin+1][nbin+1];
		try {
			BufferedReader br=new BufferedReader(new FileReader(this._inputFileName));
			String line=null; 
			String[] temp=null;
			int ivx=0; int ivy=0;
			while((line=br.readLine())!=null){
				// Each line holds tab-separated x and y in its first two columns.
				temp=line.trim().split("\t");
				// Bin indices are 1-based and values outside the range are clamped into bin 1 or nbin.
				// Example: x=25, range 0,100, bin 10 gives 2+1=3. Both axes use the same range.
				ivx=Math.max(1, Math.min(nbin, (int)((Double.parseDouble(temp[0])-_range[0])/_bin)+1)); 
				ivy=Math.max(1, Math.min(nbin, (int)((Double.parseDouble(temp[1])-_range[0])/_bin)+1)); 
				z[ivx][ivy]++;
			}
			br.close();
			// One line per x bin, the counts of the y bins 1..nbin tab-separated.
			for (int i=1; i<=nbin; i++){
				StringBuffer row=new StringBuffer();
				for (int j=1; j<=nbin; j++)
					row.append(j>1 ? "\t" : "").append(z[i][j]);
				System.out.println(row);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}        
	}

}
