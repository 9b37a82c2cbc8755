/*
 * Runs OverlapLocator either once with the given configuration or once per entry of the
 * comma-separated "XXX" property, and prints the combined results. For each entry it copies the
 * configuration and substitutes the entry for the text XXX in the listed option values and in
 * outputDirName, name1 and name2, appending the entry to the last three when they lack it. It then
 * runs OverlapLocator on the copy and merges its two result maps. main parses the command line
 * with joptsimple, requires -c, loads the properties, runs, then copies the configuration file
 * into the output directory.
 */
package src.tools;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import src.utils.MiscIO;

public class RunGroupOfOverlapLocator {

	private static final String _SEP = File.separator;

	private Properties _configuration = new Properties();
	private OptionSet options;
	/**
	 * Property keys whose values get XXX replaced by the current loop entry; keys not listed are
	 * inherited unchanged.
	 */
	public final String[] listOption ={"db1","db2","query1","query2","numberOfRandomizations","chrToMapFileName","flank_width1","flank_width2","overlap","fractionOverlap","whatToReport","setToRandomize","randomizeLimitBedFile","randomizeLimitQuery","species" };
	
	
	public RunGroupOfOverlapLocator (OptionSet options, Properties _configuration) {
		this._configuration = _configuration;	
		this.options = options;
	}

	/**
	 * Returns the return value of the last OverlapLocator run.
	 */
	public int execute()
	{
		int returnRes = 0;
		OverlapLocator overlapLocator = null;
		// An absent or empty "XXX" property means a single ordinary run.
		String loopTypesValue = _configuration.getProperty("XXX", "");
		if (loopTypesValue.equals(""))
		//If group program is not used just run the normal overlapLocator

		{
			overlapLocator = new OverlapLocator(options, _configuration);
			returnRes = overlapLocator.execute();
			overlapLocator.printOutputResultsToConsole(overlapLocator.getTotResSet1(),overlapLocator.getTotResSet2());

		}
		else
		{
			Map<String, Map<String, Double>> totResSet1 = new HashMap<String, Map<String, Double>>();
			Map<String, Map<String, Double>> totResSet2 = new HashMap<String, Map<String, Double>>();
		   // Entries are split on commas without trimming, so spaces stay part of each entry.
		   String[] loopTypes = loopTypesValue.split(",");
//		 For each loop type,run OverlapLocator
		   for (int i = 0; i < loopTypes.length; i++)
			{
				Properties properties = modifyPropertiesFile(loopTypes[i]);
				overlapLocator = new OverlapLocator(options, properties);
				returnRes = overlapLocator.execute();
				Map<String, Map<String, Double>> resSet1 = overlapLocator.getTotResSet1();
				Map<String, Map<String, Double>> resSet2 = overlapLocator.getTotResSet2();
				// putAll lets a later entry's result overwrite an earlier one under the same key.
				totResSet1.putAll(resSet1);
				totResSet2.putAll(resSet2);
							}

			overlapLocator.printOutputResultsToConsole(totResSet1,totResSet2);
		}
		return (returnRes);
	}
	
	private Properties modifyPropertiesFile(String loopType)
	{
		// The new Properties uses the configuration as its defaults, so unset keys fall back to
		// the original values.
		Properties properties = new Properties(_configuration);
		for(int i=0; i<listOption.length; i++)
		{
			String option = _configuration.getProperty(listOption[i]);
			if(option!=null)
			{
				// replaceAll uses the entry as a replacement string, so a "$" or backslash in it
				// has special meaning.
				String newOption = option.replaceAll("XXX",loopType);
				properties.setProperty(listOption[i], newOption);
			}

		}
		String outputDirName = _configuration.getProperty("outputDirName");
		// outputDirName is required here; when absent, getProperty returns null and indexOf
		// throws.
		if(outputDirName.indexOf("XXX") >= 0)
		{
			outputDirName = outputDirName.replaceAll("XXX", loopType);
		}
		else
		{
				// Without a placeholder each entry gets its own subdirectory with double quotes
				// stripped: out with entry "A" in quotes gives out/A.
				outputDirName = (outputDirName + "/" + loopType.replaceAll("\"", ""));
		}

			properties.setProperty("outputDirName", outputDirName);
			// Both set names default to "Unname Set"; without a placeholder the entry is appended,
			// so name1 "Peaks" with entry A becomes "Peaks_A".
			String name1 = _configuration.getProperty("name1", "Unname Set");
			if(name1.indexOf("XXX") >=0)
			{
				name1 = name1.replaceAll("XXX", loopType);
			}
			else
			{
				name1 = (name1 + "_" + loopType.replaceAll("\"", ""));
			}
					properties.setProperty("name1", name1);
			String name2 = _configuration.getProperty("name2", "Unname Set");
			if(name2.indexOf("XXX") >= 0)
			{
				name2 = name2.replaceAll("XXX", loopType);
			}
			else
			{
				name2 = (name2 + "_" + loopType.replaceAll("\"", ""));
			}


			properties.setProperty("name2", name2);

	return properties;
	}



	public static void main (String args[])
	{

			//Setup option parser
		OptionParser parser = config_options( args );
		OptionSet options = parser.parse(args);

		//Check Options
		//Select loops
		//Modify Properties
		//Run OverlapLocator
		//Combine outputs

		// Check for required options
		try {
			// Help is printed and the JVM exits with status 0 before anything is read.
			if( options.has( "?" ) || options.has( "h" ) ) {
				parser.printHelpOn( System.out );
				System.exit(0); //throw out in this case
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Missing required options also print help and exit with status 0.
		if ( !verifyOption( options ) ) {
			try {
				parser.printHelpOn( System.out );
				System.exit(0); //throw out in this case
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Properties prop = MiscIO.readProperties(args);

		RunGroupOfOverlapLocator group = new RunGroupOfOverlapLocator(options,prop);
		group.execute();

		//Copy Properties file to output directory
		if(Boolean.parseBoolean(prop.getProperty("copyPropFile","true")))
		{
			String configFile = MiscIO.findPropertiesFileInArg(args);
			String outputDirName = prop.getProperty("outputDirName");
			// An -o value overrides outputDirName as the copy destination.
			if( options.hasArgument("o") ) {
				outputDirName = (String)options.valueOf("o");
			}
			try {

				File conf = new File (  configFile );
				File outConf = new File ( outputDirName + _SEP +  conf.getName() );
				MiscIO.copyFile(conf, outConf);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static OptionParser config_options( String[] args ) {
		// Registers the options in an instance initializer of an anonymous OptionParser subclass;
		// -1, -2, -o and -c each require a string argument, while -h/--help is a flag.
		OptionParser parser = new OptionParser()
		{//initializer
			{
				accepts("1","file containing location of the regions to overlap").withRequiredArg().ofType(String.class).describedAs("location file 1");
				accepts("2","file containing location of the regions to overlap").withRequiredArg().ofType(String.class).describedAs("location file 2");
				accepts("o","output directory for the overlap files").withRequiredArg().ofType(String.class).describedAs("location file 2");
				accepts("c","Configuration file").withRequiredArg().ofType(String.class).describedAs("Config file");
				acceptsAll(Arrays.asList("h","help"),"show help");
			}
		};
		return parser;
	}

	/**
	 * Checks that the required options are given and returns true if they
	 * pass the test.
	 */
	public static boolean verifyOption(OptionSet options) {
		// Only -c is required; the other options are optional here.
		boolean arg_pass = true;
		if( !options.has( "c" ) ) {
			System.out.println( "You must specify a valid configuration file" );
			arg_pass = false;
		}
		return arg_pass;
	}
}
