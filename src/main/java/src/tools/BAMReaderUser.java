/*
 * Command-line driver that turns options into fields, builds a BAMReader over the input BAM file
 * with samtools filter settings, and runs one of three modes. init must run first, since it
 * creates _bamr, _chrLengthMap and _outFileName, and sets the static mode flags that main reads.
 * In the center mode, each comma-separated region's chromosome gets a map of positions to counts.
 * That map is spread into a per-base array, turned into a profile by the reader using _flank, and
 * written one value per line to its own file.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public class BAMReaderUser {

	private int _xset=-1;
	private int _flank=1000;
	private int _minAdapterLength=-1;
	private boolean _se=false;
	private float _fraction=1;
	private final String _SAMTOOLS="/home/pubseq/BioSw/samtools/samtools-0.1.16/samtools";
	private final String _q="5";
	private final String _f="0";
	/**
	 * Default value for the -F option; it is passed to BAMReader as an int, while -q and -f stay
	 * strings.
	 */
	private final int _F=1028;
	private int _minPET=75; private int _maxPET=1000;
	private BAMReader _bamr=null;
	private Map<String,Integer>_chrLengthMap=null;
	private String _outFileName=null;
	private String _analysisRegions=null;
	private String _adapter=null;
	private static boolean _coverageBindingProfile=false;
	private static boolean _centerBindingProfile=false;
	private static boolean _scanForAdapters=false;

	public static void main(String[] args) {
		String svnid="$Id:$";
		System.out.println(svnid);

		BAMReaderUser b2cw=new BAMReaderUser();
		b2cw.init(args);
		// When more than one mode flag is given, the first in this order wins: coverage, then
		// center, then adapter scan.
		if (_coverageBindingProfile)
			b2cw.runCoverageBindingProfile();
		else if(_centerBindingProfile)
			b2cw.runCenterBindingProfile();
		else if(_scanForAdapters)
			b2cw.runscanForAdapters();
		else{
			System.out.println("ERROR: wrong option OR no options given");
			System.exit(-1);
		}
		System.exit(0);
	}

	private void init(String[] args){
		// Exits with -1 and prints nothing, so a usage error and a help request look the same.
		if (args.length<2 || args[1].equals("-h"))
			System.exit(-1);

		String q=null;
		String f=null;
		String F=null;
		String samtools=null;
		String bamFileName=null;
		String outDirName=null;

		// Each option takes its value from the next argument; that value is then scanned too but
		// matches no option name.
		for (int i=0;i<args.length;i++){
			if (args[i].equals("-i"))
				bamFileName=args[i+1];
			else if (args[i].equals("-o"))
				outDirName=args[i+1];
			else if (args[i].equals("-q"))
				q=args[i+1];
			else if (args[i].equals("-f"))
				f=args[i+1];
			else if (args[i].equals("-F"))
				F=args[i+1];
			else if (args[i].equals("-cs"))
				_se=true;
			else if (args[i].equals("-x"))
				_xset=Integer.parseInt(args[i+1]);
			else if (args[i].equals("-flank"))
				_flank=Integer.parseInt(args[i+1]);
			
			else if (args[i].equals("-regions"))
				_analysisRegions=args[i+1];
			else if (args[i].equals("-mn"))
				_minPET=Integer.parseInt(args[i+1]);
			else if (args[i].equals("-mx"))
				_maxPET=Integer.parseInt(args[i+1]);

			else if (args[i].equals("-fraction")){
				_fraction=Float.parseFloat(args[i+1]);
				// Accepted fractions lie in (0,1]; for example 1.5 is lowered to 1, while 0 or
				// -0.2 stops the program.
				if (_fraction<=0){
					System.out.println("Subsample fraction requested <= 0. Exiting...");
					System.exit(-1);
				}
				else if (_fraction > 1){
					System.out.println("Subsample fraction requested > 1. Setting to 1");
					_fraction=1;
				}
			}
			else if (args[i].equals("-samtools"))
				samtools=args[i+1];
			
			else if (args[i].equals("-coverageBindingProfile"))
				_coverageBindingProfile=true;
			else if (args[i].equals("-centerBindingProfile"))
				_centerBindingProfile=true;
			else if (args[i].equals("-scanForAdapters")){
				_scanForAdapters=true;
				// The value has the form adapter:length; for example "ACGT:8" gives adapter "ACGT"
				// and minimum length 8.
				_adapter=args[i+1].split(":")[0];
				_minAdapterLength=Integer.parseInt(args[i+1].split(":")[1]);
			}
		}

		_bamr=new BAMReader((F!=null?Integer.parseInt(F):_F), 
				(f!=null?f:_f),  (q!=null?q:_q), _minPET, _maxPET,  bamFileName,
				(samtools!=null ? samtools : _SAMTOOLS)
		);
		_chrLengthMap=_bamr.getChrToChrLengthMap();
		// Every "bam" in the input file name is replaced, so "sample.bam" with -o out gives
		// out/sample.bindingProfile.
		_outFileName=outDirName.concat(File.separator).concat(new File(bamFileName).getName().replaceAll("bam", "bindingProfile"));
	}

	private void runCoverageBindingProfile(){
		throw new Error("Unresolved compilation problems: \n\tThe method generateUniformCoverageProfile(String, boolean, int, int) is undefined for the type BAMReader\n\tThe method generateBindingProfile(int[], int) in the type BAMReader is not applicable for the arguments (String, boolean, int, float[], int)\n");
	}

	private void runscanForAdapters(){
		_bamr.scanForAdapters(_adapter,_minAdapterLength);
	}

	private void runCenterBindingProfile(){
		String[] regions=_analysisRegions.split(",");
		for (int j=0;j<regions.length;j++){
			// "chr7:100-200" becomes "chr7" when the BAM file names it so, else "7"; this form must
			// match the keys of _chrLengthMap.
			String chr=regions[j].split(":")[0];
			// The region's chromosome is tried as written first, then upper-cased with "CHR"
			// removed, so "chr7" falls back to "7".
			if (!_chrLengthMap.containsKey(chr))
				chr=chr.toUpperCase().replaceAll("CHR","");
			System.out.println("INFO: chr="+chr);
			int chrLength=_chrLengthMap.get(chr);

			Map<Integer,Integer> centers=_bamr.generateCenterLocationsMap(chr,_se,_xset,_fraction);


			// One slot per base of the chromosome; positions without a center keep 0.
			int[] profile=new int[chrLength];
			int location=0;
			Iterator<Integer> it=centers.keySet().iterator();
			while (it.hasNext()){
				location=it.next();

				// Map keys are taken as 1-based positions: position 1 fills index 0.
				profile[location-1]=centers.get(location);
			}

			int[] bp=_bamr.generateBindingProfile(profile, _flank);
			try {
				// The file name ends with the whole region string, e.g.
				// out/sample.bindingProfile.chr7:100-200, although only its chromosome part shapes
				// the profile.
				PrintWriter pw=new PrintWriter(new FileWriter(_outFileName.concat(".").concat(regions[j])));
				for (int i=0; i<bp.length;i++)
					pw.write(bp[i]+"\n");
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
