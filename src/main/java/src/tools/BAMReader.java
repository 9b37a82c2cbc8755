package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * The BAM reader of the tools: BAMReader_1_0_0 with the members FindER needs for single end data
 * (fragment length distribution, coverage spread over it, bins of partitions) and its plots.
 */
public class BAMReader extends BAMReader_1_0_0 {
	/** name of the data set (e.g. Signal, Input), used in messages and plot names */
	private String _dataIdentifier = null;
	/** plots folder, null for no plots */
	private String _outPlotsDirName = null;
	/** plot format: 1 png, 2 svg */
	private int _plot = 1;

	public BAMReader(String bamFileName, String samtools) {
		super(bamFileName, samtools);
	}

	public BAMReader(int F, String f, String q, String bamFileName, String samtools) {
		super(F, f, q, bamFileName, samtools);
	}

	public BAMReader(int F, String f, String q, int min_pet, int max_pet, String bamFileName, String samtools) {
		super(F, f, q, min_pet, max_pet, bamFileName, samtools);
	}

	public void setDataIdentifier(String dataIdentifier){
		_dataIdentifier = dataIdentifier;
	}

	/**
	 * @param dir - folder for the plots
	 * @param format - 1 png, 2 svg
	 */
	public void setOutPlotsDir(String dir, int format){
		_outPlotsDirName = dir;
		_plot = format;
	}

	/**
	 * Evaluates the fragment length distribution from the single end reads: each (+) read start is paired with
	 * the median of the (-) read ends found <min> to <max> bp downstream.
	 * @param region
	 * @param min - shortest fragment length
	 * @param max - longest fragment length
	 * @param fraction - subsampling fraction. 1 = no subsampling
	 * @return for each length l (0..max) the fraction of fragments at least l bp long
	 */
	public float[] evaluateFragmentLengthDistr(String region, int min, int max, float fraction){
		Object[] countProfiles = fraction>=1?generateReadStartCountArray(region):generateReadStartCountArray(region, fraction);
		int[] countProfileP = (int[])countProfiles[0];
		int[] countProfileN = (int[])countProfiles[1];
		int[] lengthCount = new int[max+1];
		int total = 0;
		for(int i=0;i<countProfileP.length;i++){
			if(countProfileP[i] == 0) continue;
			// (+) start at index i and (-) end at index j make a fragment of j-i bp
			int n = 0;
			for(int j=i+min;j<=i+max && j<countProfileN.length;j++){ n+=countProfileN[j]; }
			if(n == 0) continue;
			int nm = 0;
			for(int j=i+min;j<=i+max;j++){
				nm+=countProfileN[j];
				if(2*nm >= n){
					lengthCount[j-i]+=countProfileP[i];
					total+=countProfileP[i];
					break;
				}
			}
		}
		float[] distr = new float[max+1];
		int atLeast = total;
		for(int l=0;l<=max;l++){
			distr[l] = total==0?0:(float)atLeast/total;
			atLeast -= lengthCount[l];
		}
		System.out.println("INFO: " + _dataIdentifier + " fragment length distribution from " + total + " fragments");
		if(total == 0) System.out.println("WARNING: no (-) read ends found " + min + "-" + max + "bp from the (+) read starts");
		if(_outPlotsDirName != null){
			SeriesPlot plot = new SeriesPlot(_dataIdentifier, "Inferred DNA fragment length (bp)", "Fraction of fragments at least that long");
			plot.addSeries(distr, "");
			String plotName = _outPlotsDirName.concat(File.separator).concat("fragmentLengthDistr.").concat(String.valueOf(_dataIdentifier));
			try {
				if(_plot == 1) System.out.println("INFO: plot " + plot.png(plotName.concat(".png"), 480, 640));
				else if(_plot == 2) System.out.println("INFO: plot " + plot.svg(plotName.concat(".svg"), 480, 640));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return distr;
	}

	/**
	 * Creates coverage profile for the given region; single end reads are extended over the fragment length
	 * distribution <xsetDist> if given, otherwise as BAMReader_1_0_0 does.
	 * @param region
	 * @param se - either SET or PET fragment type
	 * @param xset - fragment length (SET)
	 * @param xsetDist - fraction of fragments at least l bp long (see evaluateFragmentLengthDistr), or null
	 * @param fraction - subsampling fraction. 1 = no subsampling
	 * @return coverage profile, one value for each base of the region
	 */
	public float[] generateCoverageProfile(String region, boolean se, int xset, float[] xsetDist, float fraction){
		if(!se || xsetDist == null){
			float[] profile = generateCoverageProfile(region, se, xset, fraction);
			return profile != null ? profile : new float[_rEnd - _rStart + 1];
		}
		initRegion(region);
		float[] profile = new float[_rEnd - _rStart + 1];
		// base l from the read start is covered when the fragment is longer than l; each read adds 1 in all
		float[] spread = new float[xsetDist.length-1];
		float total = 0;
		for(int l=0;l<spread.length;l++){
			spread[l] = xsetDist[l+1];
			total += spread[l];
		}
		for(int l=0;l<spread.length;l++){ spread[l] /= total; }
		Random r = new Random();
		String[] temp = null;
		String s = null;
		int count = 0;
		int countFragments = 0;
		try {
			System.out.print("INFO: generating coverage profile for " + _bamFileName + " ");
			Object[] std = createCommand(_samtools.concat(" view -X"), _bamFileName, region);
			BufferedReader br = (BufferedReader)std[0];
			while((s=br.readLine()) != null){
				if(count++%1_000_000 == 0) System.out.print(".");
				if(fraction < 1 && r.nextFloat()>fraction) continue;
				countFragments++;
				temp = s.split("\t");
				int readStart = Integer.parseInt(temp[3])-_rStart;
				// a (-) read is extended leftward from its last base
				boolean reverse = temp[1].indexOf("r") != -1;
				for(int l=0;l<spread.length;l++){
					int i = reverse?readStart+getReadLength()-1-l:readStart+l;
					if(i < 0 || i >= profile.length) continue;
					profile[i]+=spread[l];
				}
			}
			br.close();
			System.out.println(" " + countFragments + " fragments are accepted.");
			if(std[1] != null){
				while((s=((BufferedReader)std[1]).readLine()) != null){
					System.out.println("Error: " + s);
				}
				((BufferedReader)std[1]).close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
		return profile;
	}

	/**
	 * Estimates bin size from the distribution of distances between the fragments whose partition index is
	 * <from> to <to>
	 * @return suggested bin size (> 0)
	 */
	public int findBin(String region, boolean se, int from, int to, int[] partition){
		// fragments of the range get partition 0, the others 1
		int[] inRange = new int[partition.length];
		for(int i=0;i<partition.length;i++){
			inRange[i] = (partition[i] >= from && partition[i] <= to)?0:1;
		}
		int bin = findBin(region, se, 0, inRange);
		if(bin < 1){
			System.out.println("\nERROR: inferred bin size " + bin + " is WRONG. Exiting..."); System.exit(-1);
		}
		return bin;
	}
}
