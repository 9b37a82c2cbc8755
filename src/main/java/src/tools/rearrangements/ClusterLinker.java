/*
 * Reads a paired-end tag (PET) file and turns tag start positions into per-chromosome binned
 * coverage profiles. Runs of bins above a per-chromosome threshold become clusters, and PETs whose
 * two ends fall in clusters are counted as links, split into opposite-strand (FR) and same-strand
 * (FF) weight. The links are normalized, cut at a percentile and written out. main needs the order
 * constructor (parses arguments into static fields), init (validates, fills defaults, creates the
 * output folder), execute (runs the pipeline). All state is static; normalizeLinks sets the weight
 * thresholds that printLinks and printLinksForCircos read, so it must run before them.
 */
package src.tools.rearrangements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import src.utils.GenomicParameters;
import src.utils.MiscIO;

public class ClusterLinker{
	private static String _petFileName= null;
	private static int _binSize =0;
	/**
	 * -1 marks "not given"; init then falls back to the percent threshold or its 0.95 default.
	 */
	private static float _percentProfileThreshold = -1;
	private static float _profileThreshold = -1;
	private static String _chrLengthFileName = null;
	private static String _species = "hg18";
	private static float _percentLinkageThreshold = 0.95f;
	private static int _Lmin = 0;
	private static int _Lmax = 0;
	private static int _Lave = 0;
	private static String _outDirName =  null;
	/**
	 * Stays at 1000000 until normalizeLinks replaces it with the percentile cutoff for FR weights.
	 */
	private static float _weightThresholdFR = 1000000f;
	private static float _weightThresholdFF = 1000000f;
	
	private static final String _USAGE = "-profileThreshold [float 0-1] -petFile <PET file path> -binSize [int] -chrLength <chr length file> -percentLinkageThreshold [float 0-1]";
	
	
	
	/**
	 * Writes straight into the static fields, so values from an earlier instance persist unless
	 * overridden; unknown flags are ignored.
	 */
	public ClusterLinker(String[] args)
	{
		if (args.length==0)
			System.out.println(_USAGE);
		
		for (int i=0; i<args.length; i++)
		{
			// Each flag takes the next argument as its value; the loop still steps by one, so
			// values are also tested against the flag names.
			if (args[i].equals("-petFile"))
				_petFileName = args[i+1];
			else if (args[i].equals("-binSize"))
				_binSize = Integer.parseInt(args[i+1]);
			else if (args[i].equals("-percentProfileThreshold"))
				_percentProfileThreshold = Float.parseFloat(args[i+1]);
			else if (args[i].equals("-profileThreshold"))
				_profileThreshold = Float.parseFloat(args[i+1]);
			else if (args[i].equals("-percentLinkageThreshold"))
				_percentLinkageThreshold = Float.parseFloat(args[i+1]);
			else if (args[i].equals("-chrLength"))
				_chrLengthFileName = args[i+1];
			else if (args[i].equals("-species"))
				_species = args[i+1];
			else if (args[i].equals("-Lmin"))
				_Lmin = Integer.parseInt(args[i+1]);
			else if (args[i].equals("-Lmax"))
				_Lmax = Integer.parseInt(args[i+1]);
		}
	}
	
	
	/**
	 * init must run before execute because it sets the bin size default, the thresholds and
	 * _outDirName, which execute uses for every output path.
	 */
	public static void main(String[] args) {
		ClusterLinker cl = new ClusterLinker(args);
		cl.init();
		cl.execute();
		
	}

	/**
	 * Validates the arguments, fills defaults and creates the output folder; a missing or
	 * unreadable PET file stops the run here with an exception.
	 */
	private void init() 
	{
		if (_petFileName==null || !new File(_petFileName).canRead())
			throw new IllegalArgumentException("Bad pet file: "+_petFileName);
		System.out.println("Input PET file name: "+_petFileName);
		if (_binSize<1)
			_binSize = 1000;
		System.out.println("Profile bin size: "+_binSize);
		
		
		// A fixed threshold wins over a percent one; -1 means unset, so any other value at or
		// below zero is rejected.
		if (_profileThreshold!=-1)
		{
			if (_profileThreshold<=0)
				throw new IllegalArgumentException("Wrong value for fixed profile threshold: "+_profileThreshold);
			else
				System.out.println("Using fixed profile threshold: "+_profileThreshold);
		}
		else
		{
			if (_percentProfileThreshold!=-1)
			{
				if (_percentProfileThreshold<0.0 || _percentProfileThreshold>1.0)
					throw new IllegalArgumentException("Wrong value for percent profile threshold: "+_percentProfileThreshold);
				else
					System.out.println("Using percent profile threshold: "+_percentProfileThreshold);
			}
			else
			{
				_percentProfileThreshold = 0.95f;
				System.out.println("No percent profile threshold was given, use default: "+_percentProfileThreshold);
			}
		}
		
		
		System.out.println("Linkage threshold: "+_percentLinkageThreshold);
		
		
		if (_chrLengthFileName!=null)
			System.out.println("Reading chr lengths from: "+_chrLengthFileName);
		
		System.out.println("Species: "+_species);
		
		// initialize size limits
		if (_Lmin==0 && _Lmax==0)
			readLengthsLimits();
		System.out.println("Limits: " +_Lmin+".."+_Lmax+"bp");
		
		
		System.out.println("=============\n");
		
		
		
		
		// Output goes to "out_<binSize>/" beside the PET file; a bare file name is taken in the
		// working folder.
		_outDirName = new File(_petFileName).getAbsoluteFile().getParent().concat(File.separator).concat("out_").concat(String.valueOf(_binSize)).concat(File.separator);
		// mkdirs also creates any missing parent folders; its result is not checked.
		File outDir = new File(_outDirName);
		if (!outDir.exists())
			outDir.mkdirs();
		
	}
	
	
	
	
	/**
	 * The PET file is read twice, once for profiles and once for links, because clusters must
	 * exist before PET ends can be mapped to them.
	 */
	private void execute() 
	{
		// get chr lengths for the given species
		int[] chrLengths = getChrLength();
		
		// go through PETs and build profiles
		Object[] profiles = buildBinnedProfiles(chrLengths);
		// print binned profiles
		printBinnedProfiles(profiles, _outDirName.concat("profile.dat"));
		
		// calibrate thresholds for each chromosome and return float array
		float[] profileThresholds = calculateProfileThresholds(profiles);
		
		
		// apply cutoffs and find clusters
		Object[] returnObjects = buildClusters(profiles, profileThresholds);
		// buildClusters returns the cluster map at index 0 and the "chr_bin" to cluster id map at
		// index 1.
		Map<String, Cluster> clusters = (Map<String, Cluster>) returnObjects[0];
		Map<String, String> binToCluster = (Map<String, String>) returnObjects[1];
		int numberOfClusters = clusters.size();
		// print clusters
		printClusters(clusters, _outDirName.concat("clusters.info"));
		System.out.println("Total number of clusters: "+ numberOfClusters);
		
		
		// build linkage between clusters
		Map<String, float[]> links = buildLinks(clusters, binToCluster);
		
		// normalize linkage
		Map<String, float[]> linksNorm = normalizeLinks(links, clusters);
		// print links, also in Circos format
		printLinks(linksNorm, clusters, _outDirName.concat("linkage.info"));
		// The XX in the name becomes FR or FF, giving one Circos link file per strand orientation.
		printLinksForCircos(linksNorm, clusters, _outDirName.concat("linkage.XX.circos"));
		
		
	}
	
	/**
	 * Writes each link that passes its orientation threshold as two lines sharing one link id, one
	 * per cluster (chromosome, start, end); FR and FF links are numbered independently from 0.
	 */
	private void printLinksForCircos(Map<String, float[]> linkage, Map<String, Cluster> clusters, String linkageFileName)
	{
		try 
		{
			PrintWriter pwFR = new PrintWriter(new FileWriter(linkageFileName.replaceAll("XX", "FR")));
			PrintWriter pwFF = new PrintWriter(new FileWriter(linkageFileName.replaceAll("XX", "FF")));
			float[] count = null;
			String linkKey = null;
			String[] temp = null;
			Cluster cluster0 = null, cluster1 = null;


			int linkIdFR = 0, linkIdFF = 0;
			int start0 =0, start1 = 0, end0 = 0, end1 = 0;
			Iterator it = linkage.keySet().iterator();
			while (it.hasNext())
			{
				linkKey = it.next().toString();
				count = linkage.get(linkKey);
				// Keys are "id0:id1" with the smaller id first; each id is also the key of its
				// cluster in the clusters map.
				temp = linkKey.split(":");
				
				cluster0 = clusters.get(temp[0]);
				cluster1 = clusters.get(temp[1]);

				start0 = cluster0.getStart();
				start1 = cluster1.getStart();
				
				end0 = cluster0.getEnd();
				end1 = cluster1.getEnd();
				// A link can pass both cutoffs and then appears in both files.
				if (count[0] >= _weightThresholdFR)
				{
					pwFR.write("link".concat(String.valueOf(linkIdFR)).concat("\t").concat(cluster0.getChr()).concat("\t").concat(String.valueOf(start0)).concat("\t").concat(String.valueOf(end0))+"\n");
					pwFR.write("link".concat(String.valueOf(linkIdFR)).concat("\t").concat(cluster1.getChr()).concat("\t").concat(String.valueOf(start1)).concat("\t").concat(String.valueOf(end1))+"\n");
					linkIdFR++;
				}

				if (count[1] >= _weightThresholdFF)
				{
					pwFF.write("link".concat(String.valueOf(linkIdFF)).concat("\t").concat(cluster0.getChr()).concat("\t").concat(String.valueOf(start0)).concat("\t").concat(String.valueOf(end0))+"\n");
					pwFF.write("link".concat(String.valueOf(linkIdFF)).concat("\t").concat(cluster1.getChr()).concat("\t").concat(String.valueOf(start1)).concat("\t").concat(String.valueOf(end1))+"\n");
					linkIdFF++;
				}
			}
			pwFR.close();
			pwFF.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes a tab table with one row per link passing the FR or FF cutoff: both clusters'
	 * toString output, the two normalized weights and a length.
	 */
	private void printLinks(Map<String, float[]> links, Map<String, Cluster> clusters, String linkageFileName)
	{
		try 
		{
			PrintWriter pw = new PrintWriter(new FileWriter(linkageFileName));
			
			pw.write("id0\tchr0\tstart0\tend0\tweight0\tid1\tchr1\tstart1\tend1\tweight1\tlinkageFR\tlinkageFF\tlength\n");
			float[] weight = null;
			String linkKey = null;
			String[] temp = null;
			int linkLength = 0;
			
			Iterator it = links.keySet().iterator();
			while (it.hasNext())
			{
				linkKey = it.next().toString();
				temp = linkKey.split(":");
				Cluster cl0 = clusters.get(temp[0]);
				Cluster cl1 = clusters.get(temp[1]);
				
				
				weight = links.get(linkKey);
				if (weight[0] >= _weightThresholdFR || weight[1] >= _weightThresholdFF)
				{
					// Same-chromosome length is |start1 - start0 + 1|; starts 5000 and 12000 give
					// 7001, and links between chromosomes get 0.
					if (cl0.getChr().equals(cl1.getChr()))
						linkLength = Math.abs(cl1.getStart()-cl0.getStart()+1);
					else
						linkLength = 0;
					pw.write(cl0.toString()+"\t"+cl1.toString()+"\t"+weight[0]+"\t"+weight[1]+"\t"+linkLength+"\n");
				}
			}
			pw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Divides each link's FR and FF sums by the smaller getCount() of its two clusters, then sets
	 * the static FR and FF cutoffs at the _percentLinkageThreshold position of the sorted weights.
	 * The output map keeps the input key order.
	 */
	private Map<String, float[]> normalizeLinks(Map<String, float[]> linkage, Map<String, Cluster> clusters)
	{
		System.out.println("Normalizing clusters...");
		if (linkage.isEmpty())
			return linkage;
		
		float[] count = null;
		String linkKey = null;
		String[] temp = null;
		
		float[] weightsFR = new float[linkage.size()];
		float[] weightsFF = new float[linkage.size()];
		int linkID = 0;
		Map<String, float[]> linksOut = new LinkedHashMap<String, float[]>();
		Iterator it = linkage.keySet().iterator();
		while (it.hasNext())
		{
			linkKey = it.next().toString();
			count = linkage.get(linkKey);
			temp = linkKey.split(":");
			// The key halves are cluster ids; both clusters must be in the map, as buildLinks only
			// creates keys for clusters it found there.
			float c = Math.min(clusters.get(temp[0]).getCount(),clusters.get(temp[1]).getCount());
			// compute normalized weight
			float weightFR = count[0]/c;
			float weightFF = count[1]/c;
			
			weightsFR[linkID] = weightFR;
			weightsFF[linkID] = weightFF;
			linkID++;
			linksOut.put(linkKey, new float[]{weightFR, weightFF});
		}
		
		// Sorting the side arrays leaves the map values in key order; only the cutoffs come from
		// the sorted order.
		Arrays.sort(weightsFR);
		Arrays.sort(weightsFF);
		// With 10 links and 0.95, the index is (int)9.5 = 9, the largest weight, so only links
		// equal to the maximum pass.
		_weightThresholdFR = weightsFR[(int)(weightsFR.length*_percentLinkageThreshold)];
		// A zero cutoff would let every link with weight 0 pass the >= test in the print methods,
		// so it is replaced by 1000000.
		if (_weightThresholdFR == 0)
			_weightThresholdFR = 1000000f;
		_weightThresholdFF = weightsFF[(int)(weightsFF.length*_percentLinkageThreshold)];
		if (_weightThresholdFF == 0)
			_weightThresholdFF = 1000000f;
		
		System.out.println("Linkage thresholds: "+_weightThresholdFR+"\t"+_weightThresholdFF);
		return linksOut;
	}
	
	
	
	
	/**
	 * Second pass over the PET file: each pair of tags, one from each end, whose bins both belong
	 * to clusters adds the PET weight to that cluster pair, at index 0 for FR or 1 for FF.
	 */
	private Map<String, float[]> buildLinks(Map<String, Cluster> clusters, Map<String, String> binToCluster)
	{
		System.out.println("Building clusters...");
		Map<String, float[]> links = new LinkedHashMap<String, float[]>();
		
		try
		{
			BufferedReader br = null;
			// A ".gz" name is read through GZIP decompression; anything else is read as plain
			// text.
			if (_petFileName.endsWith(".gz"))
				br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(_petFileName))));
			else
				br = new BufferedReader(new FileReader(_petFileName));
			
			String line = null;
			String[] temp = null;
			int nt0 = 0, nt1 = 0, offset0 = 2, offset1 = 0;
			String chrt0=null, chrt1=null;
			int strand0 = 0, strand1 = 0;
			String chrToBinKey0 = null, chrToBinKey1 = null;
			
			String linkKey = null;
			float[] count = null;
			Cluster cluster0, cluster1;
			while ((line=br.readLine())!=null)
			{
				temp = line.split("\t");
				// A 4-field line is the Lmin/Lmax header read by readLengthsLimits, not a PET.
				if (temp.length==4)
					continue;
				
				nt0 = Integer.parseInt(temp[1]);
				nt1 = Integer.parseInt(temp[2]);
				// A line holds ID, nt0, nt1 and then four fields per tag; with nt0=1 and nt1=2 it
				// must have 3+3*4 = 15 fields.
				if (temp.length != 3+(nt0+nt1)*4)
				{
					System.out.println("Bad format line: "+line);
					continue;
				}
				
				
				// The PET's unit weight is split over all nt0*nt1 tag pairs: nt0=2, nt1=3 gives
				// 1/6 per pair and 1 in total.
				float weight = 1.0f/(nt0*nt1);
				// Tags of the second end start right after the nt0 four-field blocks of the first
				// end.
				offset1 = offset0+nt0*4;
				for (int i0=0; i0<nt0; i0++)
				{
					// Within a tag block, field +1 is the chromosome, +2 the start and +4 the
					// strand; F counts as +1, anything else as -1.
					chrt0 = temp[offset0+i0*4+1];
					int start0 = Integer.parseInt(temp[offset0+i0*4+2]);
					int bin0 = start0/_binSize;
					strand0 = (temp[offset0+i0*4+4].equals("F") ? 1:-1 );
					
					chrToBinKey0 = chrt0.concat("_").concat(String.valueOf(bin0));
					
					
					for (int i1=0; i1<nt1; i1++)
					{
						chrt1 = temp[offset1+i1*4+1];
						int start1 = Integer.parseInt(temp[offset1+i1*4+2]);
						int bin1 = start1/_binSize;
						strand1 = (temp[offset1+i1*4+4].equals("F") ? 1:-1 );
						
						chrToBinKey1 = chrt1.concat("_").concat(String.valueOf(bin1));
						
						// A bin outside every cluster has no entry in binToCluster, the lookup
						// yields null, and the pair is skipped below.
						cluster0 = clusters.get(binToCluster.get(chrToBinKey0));
						cluster1 = clusters.get(binToCluster.get(chrToBinKey1));
						// check if both clusters are non-null (exist)
						if (cluster0 == null || cluster1 == null)
							continue;
						
						int id0 = cluster0.getId();
						int id1 = cluster1.getId();
						// Ordering the ids makes A-B and B-A PETs add to the same key.
						if (id0<=id1)
							linkKey = String.valueOf(id0).concat(":").concat(String.valueOf(id1));
						else
							linkKey = String.valueOf(id1).concat(":").concat(String.valueOf(id0));
						
						// Strand product +1 (same strand) gives (1+1)/2 = 1 (FF); -1 (opposite)
						// gives (-1+1)/2 = 0 (FR).
						count = links.get(linkKey);
						if (count==null)
						{
							count = new float[2];
							links.put(linkKey, count);
						}
						// index 0 for opposite strands (FR), 1 for same strands (FF)
						count[(strand0*strand1+1)/2] += weight;
					}
					
				}
			}
			br.close();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return links;
	}
	
	
	
	
	/**
	 * Variant for a layout with three fields per tag (chromosome, start, strand after the tag's
	 * first field) that sums a single weight per cluster pair; type -1 counts all pairs, 0 only
	 * opposite strands, 1 only same strands. It reads the file as plain text only.
	 */
	private Map<String, Float> buildLinks(Map<String, Cluster> clusters, Map<String, String> binToCluster, int type)
	{
		Map<String, Float> links = new HashMap<String, Float>();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(_petFileName));
			String line = null;
			String[] temp = null;
			int nt0 = 0, nt1 = 0, offset0 = 2, offset1 = 0;
			String chrt0=null, chrt1=null;
			int strand0 = 0, strand1 = 0;
			String chrToBinKey0 = null, chrToBinKey1 = null;
			
			String linkKey = null;
			Cluster cluster0, cluster1;
			long counter=0;
			while ((line=br.readLine())!=null)
			{
				counter++;
				if (counter % 100000==0)
					System.out.print(".");
				temp = line.split("\t");
				// In this layout the header line has three fields.
				if (temp.length==3)
					continue;
				
				nt0 = Integer.parseInt(temp[1]);
				nt1 = Integer.parseInt(temp[2]);
				if (temp.length != 3+(nt0+nt1)*3)
				{
					continue;
				}
				
				
				float weight = 1.0f/(nt0*nt1);
				offset1 = offset0+nt0*3;
				
				int currentType = 0;
				for (int i0=0; i0<nt0; i0++)
				{
					chrt0 = temp[offset0+i0*3+1];
					int start0 = Integer.parseInt(temp[offset0+i0*3+2]);
					int bin0 = start0/_binSize;
					strand0 = (temp[offset0+i0*3+3].equals("F") ? 1:-1 );
					
					chrToBinKey0 = chrt0.concat("_").concat(String.valueOf(bin0));
					
					
					for (int i1=0; i1<nt1; i1++)
					{
						chrt1 = temp[offset1+i1*3+1];
						int start1 = Integer.parseInt(temp[offset1+i1*3+2]);
						int bin1 = start1/_binSize;
						strand1 = (temp[offset1+i1*3+3].equals("F") ? 1:-1 );
						
						// Same mapping as the two-slot version: 0 for opposite strands, 1 for same
						// strands, compared with the requested type.
						currentType = (strand0*strand1+1)/2;
						
						if (type == -1 || currentType==type)
						{
							
							chrToBinKey1 = chrt1.concat("_").concat(String.valueOf(bin1));
							
							cluster0 = clusters.get(binToCluster.get(chrToBinKey0));
							cluster1 = clusters.get(binToCluster.get(chrToBinKey1));
							// check if both clusters are non-null (exist)
							if (cluster0 == null || cluster1 == null)
								continue;
							
							int id0 = cluster0.getId();
							int id1 = cluster1.getId();
							if (id0<=id1)
								linkKey = String.valueOf(id0).concat(":").concat(String.valueOf(id1));
							else
								linkKey = String.valueOf(id1).concat(":").concat(String.valueOf(id0));
							
							
							// Float is immutable, so the sum is boxed again and put back under the
							// key.
							Float count = links.get(linkKey);
							if (count==null )
							{
								count = 0f;
								links.put(linkKey, count);
								
							}
							
							count = count + weight ;
							links.put(linkKey, count);
							
						}
					}
					
				}
			}
			br.close();
			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return links;
	}
	
	


	/**
	 * Scans each chromosome's bins in order; a run of consecutive bins above that chromosome's
	 * threshold becomes one cluster spanning those bins, with the sum of their profile values as
	 * its weight. Every bin in a run is mapped in binToCluster to the run's cluster id. Cluster
	 * ids are consecutive across all chromosomes, from 0.
	 */
	private Object[] buildClusters(Object[] profiles, float[] profileThresholds)
	{
		Map<String, Cluster> clusters = new LinkedHashMap<String, Cluster>();
		Map<String, String> binToCluster = new HashMap<String, String>();
		
		float[] profile = null;
		int start=0, end=0;
		int clusterIndex=0;
		float profileThreshold = 0;
		float weight = 0;
		
		boolean inCluster = false;
		for (int chr=0; chr<profiles.length; chr++)
		{
			profile = (float[]) profiles[chr];
			profileThreshold = profileThresholds[chr];
			System.out.println(profileThreshold);
			for (int bin=0; bin<profile.length; bin++)
			{
				// Only values strictly above the threshold join a cluster; a run is stored only
				// when a bin at or below the threshold follows it.
				if (profile[bin]<=profileThreshold)
				{
					if (inCluster)
					{
						// The current index is the new cluster's id; the post-increment makes the
						// next run get the next id.
						clusters.put(String.valueOf(clusterIndex), new Cluster(clusterIndex++, String.valueOf(chr), start, end, weight));
						inCluster = false;
					}
				}
				else
				{
					if (!inCluster)
					{
						// Bin 5 with 1000-bp bins starts at 5000 and ends at 5999; bins 5 to 7
						// give 5000..7999.
						start = bin*_binSize;
						end = start+_binSize-1;
						inCluster = true;
						weight = profile[bin];
					}
					else
					{
						end +=_binSize;
						weight +=profile[bin];
					}
					
					
					// The bin is mapped to clusterIndex before the run is stored; the index does
					// not change until the run closes, so all its bins get the id the stored
					// cluster will carry.
					binToCluster.put(String.valueOf(chr).concat("_").concat(String.valueOf(bin)), String.valueOf(clusterIndex));
				}
				
			}
		}
		
		Object[] returnObject = new Object[2];
		returnObject[0] = clusters;
		returnObject[1] = binToCluster;
		return returnObject;
	}
	
	
	
	/**
	 * Same run-finding as buildClusters, but over chromosome-name keys: it uses the first profile
	 * row of each chromosome and threshold n, and fills the caller's maps in place.
	 */
	private void cluster(Map<String, float[][]> chrToProfile, Map<String, float[]> chrToProfileThreshold, Map<String, Cluster> clustersFR, Map<String, String> binToClusterFR, int n)
	{
		String chr = null;
		float[][] profiles = null;
		float[] profile = null;
		int start=0, end=0;
		int clusterIndex=0;
		float[] profileThresholds = null;
		float profileThreshold = 0;
		float weight = 0;
		
		boolean inCluster = false;
		Iterator it = chrToProfile.keySet().iterator();
		while (it.hasNext())
		{
			chr = it.next().toString();
			
			profiles = chrToProfile.get(chr);
			profileThresholds = chrToProfileThreshold.get(chr);
			
			profile = profiles[0];
			// Threshold n selects one entry from the chromosome's threshold array.
			profileThreshold = profileThresholds[n];
			for (int bin=0; bin<profiles[0].length; bin++)
			{
				if (profiles[0][bin]<=profileThresholds[n])
				{
					if (inCluster)
					{
						clustersFR.put(String.valueOf(clusterIndex), new Cluster(clusterIndex++, chr, start, end, weight));
						inCluster = false;
					}
				}
				else
				{
					if (!inCluster)
					{
						start = bin*_binSize;
						end = start+_binSize-1;
						inCluster = true;
						weight = profile[bin];
					}
					else
					{
						end +=_binSize;
						weight +=profile[bin];
					}
					
					
					binToClusterFR.put(chr.concat("_").concat(String.valueOf(bin)), String.valueOf(clusterIndex));
				}
				
			}
		}
		
	}
	
	
	
	/**
	 * Writes one file per chromosome, named by appending "." and the chromosome index, with one
	 * profile value per line in bin order.
	 */
	private void printBinnedProfiles(Object[] profiles, String profileFileName)
	{
		try
		{
			PrintWriter pw = null;
			float[] profile = null;
			for (int chr=0; chr<profiles.length; chr++)
			{
				
				pw = new PrintWriter(new FileWriter(profileFileName.concat(".").concat(String.valueOf(chr))));
				profile = (float[]) profiles[chr];
				for (int bin=0; bin<profile.length; bin++)
					pw.write(String.valueOf(profile[bin]) +"\n");
				pw.close();
				
				}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Single-weight variant: divides each link sum by the smaller cluster count and prints the
	 * cutoff at the _percentLinkageThreshold position of the sorted weights.
	 */
	private Map<String, Float> normalizeLinks(Map<String, Float> linkage, Map<String, Cluster> clusters, float weightThreshold)
	{
		if (linkage.isEmpty())
			return linkage;
		
		Float count = null;
		String linkKey = null;
		String[] temp = null;
		
		float[] weights = new float[linkage.size()];
		int linkID = 0;
		Map<String, Float> linksOut = new HashMap<String, Float>();
		Iterator it = linkage.keySet().iterator();
		while (it.hasNext())
		{
			linkKey = it.next().toString();
			count = linkage.get(linkKey);
			temp = linkKey.split(":");
			float c = Math.min(clusters.get(temp[0]).getCount(),clusters.get(temp[1]).getCount());
			// compute normalized weight
			float weight = count/c;
			weights[linkID] = weight;
			linkID++;
			linksOut.put(linkKey, weight);
		}
		
		Arrays.sort(weights);
		// The cutoff is assigned to the parameter only, so it reaches the caller just through the
		// printed line.
		weightThreshold = weights[(int)(weights.length*_percentLinkageThreshold)];
		System.out.println("Linkage thresholds: "+weightThreshold);
		return linksOut;
	}
	
	
	
	/**
	 * Single-weight Circos writer: each cluster is drawn as one bin from its start, not its full
	 * span, for links at or above the given cutoff.
	 */
	private void printLinksForCircos(Map<String, Float> linkage, Map<String, Cluster> clusters, float weightThreshold, String linkageFileName)
	{
		try 
		{
			PrintWriter pw = new PrintWriter(new FileWriter(linkageFileName));
			float count = 0;
			String linkKey = null;
			String[] temp = null;

			Cluster cluster0 = null, cluster1 = null;

			int linkId = 0;
			Iterator it = linkage.keySet().iterator();
			while (it.hasNext())
			{
				linkKey = it.next().toString();
				count = linkage.get(linkKey);
				temp = linkKey.split(":");
				
				cluster0 = clusters.get(temp[0]);
				cluster1 = clusters.get(temp[1]);

				
				int start0 = cluster0.getStart();
				int start1 = cluster1.getStart();
				
				if (count >= weightThreshold)
				{
					pw.write("link".concat(String.valueOf(linkId)).concat("\t").concat(cluster0.getChr()).concat("\t").concat(String.valueOf(start0)).concat("\t").concat(String.valueOf(start0+_binSize))+"\n");
					pw.write("link".concat(String.valueOf(linkId)).concat("\t").concat(cluster1.getChr()).concat("\t").concat(String.valueOf(start1)).concat("\t").concat(String.valueOf(start1+_binSize))+"\n");
					
					linkId++;
				}
			}
			pw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * First pass over the PET file: every tag adds the PET's weight to the profile bin at its
	 * chromosome index and start position. Profiles are returned as an Object array of float
	 * arrays, indexed like chrLengths.
	 */
	private Object[] buildBinnedProfiles(int[] chrLengths)
	{
		
		Object[] profiles = new Object[chrLengths.length];
		int[] counts = new int[chrLengths.length];
		int chr = 0;
		for (chr =0; chr<chrLengths.length; chr++)
				{
					// One extra bin covers starts equal to the length: length 3000 with 1000-bp
					// bins gives ceil(3.0)+1 = 4 bins, so start 3000 lands in bin 3.
					int nbins = (int)Math.ceil((double)chrLengths[chr]/(double)_binSize)+1;
					profiles[chr] = new float[nbins];
				}
	
		
		
		String line = null; 
		long counter=0;
		
		try
		{
			BufferedReader br = new BufferedReader(_petFileName.endsWith(".gz") ? new InputStreamReader(new GZIPInputStream(new FileInputStream(_petFileName))) : new FileReader(_petFileName));
			String[] temp = null;
			while ((line = br.readLine())!=null)
			{
				counter++;
				if (counter % 100000==0)
					System.out.print(".");
				
				temp = line.split("\t");
				if (temp.length==4)
					continue;
				// chop off ending "\n" if present
				temp = line.trim().split("\t");
				
				// Fields are split again after trimming, so a trailing line ending does not become
				// part of the last field.
				int nt0 = Integer.parseInt(temp[1]);
				int nt1 = Integer.parseInt(temp[2]);
				
				
				// skip lines whose field count does not match the tag numbers
				if (temp.length != 3+(nt0+nt1)*4)
				{
					System.out.println("Bad format line [ID=" +temp[0]+"] - SKIP "+line+"\t"+temp.length);
					continue;
				}
					
								
				// Each tag gets 1/(nt0*nt1): with nt0=2 and nt1=3 each of the five tags adds 1/6,
				// 5/6 for the PET.
				float weight = 1f/(nt0*nt1);
				for (int t=0; t<nt0+nt1; t++)
				{
					int offset = 2+4*t;
					// The chromosome field must be a number indexing chrLengths; a value out of
					// range or a start past the last bin throws and ends the read.
					chr = Integer.parseInt(temp[offset+1]);
					int start = Integer.parseInt(temp[offset+2]);
					
					int bin = start/_binSize;
					
					
					// increment profile by the PET weight for the bin <chr, bin>
					((float[])profiles[chr])[bin] +=weight;
					// Counts raw tags per chromosome, regardless of weight, for the summary
					// printed below.
					counts[chr]++;
				}
			}
			
			br.close();
		}
		catch (Exception e)
		{
			// Any exception stops reading; the profiles filled so far are returned, and the line
			// that failed is printed.
			e.printStackTrace();
			System.out.println(line);
			
		}
		
		System.out.println();
		System.out.println("Counts: ");
		for (int c=0; c<counts.length; c++)
			System.out.println(c+"\t"+counts[c]);
		
		return profiles;
	}
	
	
	
	
	/**
	 * Per-chromosome cutoff: the fixed threshold if one was given, otherwise the value at position
	 * _percentProfileThreshold*length of the sorted bins; 250 bins at 0.95 give index 237.
	 */
	private float[] calculateProfileThresholds(Object[] profiles)
	{
		float[] profile = null;
		float[] profileCopy = null;
		float profileThreshold;
		float[] profileThresholds = new float[profiles.length];
		// sort all profiles, get percentage-based threshold
		System.out.println("Thresholds:");
		for (int chr=0; chr<profiles.length; chr++)
		{
			profile = (float[]) profiles[chr];
			// Sorting a copy keeps each profile in bin order for buildClusters.
			profileCopy = new float[profile.length];
			for (int bin=0; bin<profile.length; bin++)
				profileCopy[bin] = profile[bin];
			Arrays.sort(profileCopy);
			if (_profileThreshold!=-1)
				profileThreshold = _profileThreshold;
			else
				profileThreshold = profileCopy[(int)(_percentProfileThreshold*profileCopy.length)];	
			// add threshold to the chromosomal array of thresholds
			profileThresholds[chr]= profileThreshold;
			System.out.println(chr+"\t"+profileThreshold);
		}
		
		return profileThresholds;
	}
	
	
	
	/**
	 * Single-weight table writer: only links within one chromosome at or above the cutoff are
	 * written, with the start-to-start distance as the last column.
	 */
	private void printLinks(Map<String, Float> links, Map<String, Cluster> clusters, float weightThreshold, String linkageFileName)
	{
		try 
		{
			PrintWriter pw = new PrintWriter(new FileWriter(linkageFileName));
			
			pw.write("id0\tid1\tlinkage\n");
			float weight = 0;
			String linkKey = null;
			String[] temp = null;
			Iterator it = links.keySet().iterator();
			while (it.hasNext())
			{
				linkKey = it.next().toString();
				temp = linkKey.split(":");
				Cluster cl0 = clusters.get(temp[0]);
				Cluster cl1 = clusters.get(temp[1]);
				
				
				if (cl0.getChr().equals(cl1.getChr()))
				{
					weight = links.get(linkKey);
					if (weight >= weightThreshold)
						pw.write(linkKey.replaceAll(":", "\t")+"\t"+weight +"\t"+Math.abs(cl1.getStart()-cl0.getStart())+"\n");
				}
			}
			pw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Writes a header row and then each cluster's toString output in insertion order, which is
	 * cluster id order.
	 */
	private void printClusters(Map<String, Cluster> clusters, String clustersFileName)
	{
		try 
		{
			PrintWriter pw = new PrintWriter(new FileWriter(clustersFileName));			
			Cluster cluster = null;
			
			pw.write("id\tchromosome\tstart\tend\tcount\n");
			Iterator it = clusters.values().iterator();
			while (it.hasNext())
			{
				cluster = (Cluster) it.next();
				pw.write(cluster.toString()+"\n");
			}
			pw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	 /**
	  * Get chromosome lengths from the chr length file (name<TAB>length lines) if one is set, else from the
	  * static table for the given species
	  * 
	  * @return int[] array of chromosomal lengths, in the order of the file or table
	  */
	private int[] getChrLength()
	{
		int[] chrLengthArray = null;
		if (_chrLengthFileName == null)
			chrLengthArray = GenomicParameters.getChrLengthArray(_species, "\t");
		else
		{
			// The position of each length in the array becomes the chromosome index that PET
			// chromosome fields must use.
			Map<String, String> chrLengthMap = MiscIO.readMap(_chrLengthFileName, "\t");
			chrLengthArray = new int[chrLengthMap.size()];
			int i = 0;
			for (String chrLength : chrLengthMap.values())
				chrLengthArray[i++] = Integer.parseInt(chrLength);
		}
		
		return chrLengthArray;
	}
	
	
	
	/**
	 * Find Lmin and Lmax to be used as the fragment length limits: therefore we assume that initial PET file was already
	 * filtered to receive only one fragment mapping per PET. This first line must always exist and be in format: 
	 * 
	 * Lmin <TAB> Lmax <TAB> filteredPairs <TAB> totalPairs
	 * 
	 */
	private void readLengthsLimits()
	{
		BufferedReader br;
		try {
			br = new BufferedReader(_petFileName.endsWith(".gz") ? new InputStreamReader(new GZIPInputStream(new FileInputStream(_petFileName))) : new FileReader(_petFileName));
			String line = br.readLine();
			String[] temp = line.split("\t");
			// The first line must be the four-field Lmin/Lmax header; a PET line there stops the
			// run.
			if (temp.length!=4)
				throw new IllegalArgumentException("Bad PET file format @ line:"+line);
			_Lmin = Integer.parseInt(temp[0]);
			_Lmax = Integer.parseInt(temp[1]);
			br.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}
