/*
 * Groups static input/output helpers: loading Properties from a file named by a -c command-line
 * flag, copying a file through NIO channels, reading a separator-split key/value map, and opening
 * buffered writers and plain or gzipped readers. Configuration and map reading go through
 * ResourceLoader, so a path is tried on disk before the classpath.
 */
package src.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.BufferedWriter;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.zip.GZIPInputStream;
import java.util.Map;
import java.util.Properties;

public class MiscIO {

	public static Properties readProperties(String args[]) {
		Properties _CONFIGURATION = new Properties();

		// When no -c value is found, this throws IllegalArgumentException before anything is
		// loaded.
		String configFile = findPropertiesFileInArg(args);

		System.out.println("Loading configuration: " + configFile);

		try {
			InputStream in = ResourceLoader.getInputFileStream(configFile);
			// A null stream means neither the disk nor the classpath had the file; the catch below
			// handles it, so the caller gets an empty Properties object rather than an exception.
			if (in == null)
				throw new FileNotFoundException(configFile);
			_CONFIGURATION.load(in);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		
		return _CONFIGURATION;
	}
	
	public static String findPropertiesFileInArg(String[] args) {
		String configFile = null;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-c")) {
					// For args {"-c"} the index i+1 is out of range; the catch below swallows
					// that, as it does a null args array, leaving configFile null so the usage
					// exception is thrown. Only the first -c counts.
					configFile = args[i + 1];
					break;
				}
			}
		} catch (Throwable t) {
		}
		if(configFile == null)
			throw new IllegalArgumentException("Program usage: run with <-c <<property file>>");
	
		return configFile;
	}
	
	public static void copyFile(File in, File out) throws IOException {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = new FileOutputStream(out).getChannel();
        try {
            // Copies from position 0 for the input size read at this moment; the finally block
            // closes both channels whether or not the transfer throws.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }
	
	/**
	 * Reads a key/value map from a file, one entry per line, split by the given separator.
	 * 
	 * @return the map of keys to values
	 */
	public static Map<String, String> readMap(String chrLengthFileName, String sep) {
		// The file is looked up in the working folder first, then on the classpath.
		Reader chrLengthFile = ResourceLoader.getReader(chrLengthFileName);

		if (chrLengthFile == null) 
			throw new IllegalArgumentException("Wrong file name: " + chrLengthFileName);
		
		BufferedReader brchr = null;
		Map<String, String> chrToLengthMap = new LinkedHashMap<String, String>();
		try {
			System.out.println("Reading MAP from file: " + chrLengthFileName);
			brchr = new BufferedReader(chrLengthFile);

			String line = null;
			while ((line = brchr.readLine()) != null) {
				// sep is a regular expression and only temp[0] and temp[1] are kept: with sep
				// "\t", the line "chr1\t100\tx" stores chr1 -> 100. A line without the separator,
				// including a blank line, makes temp[1] throw ArrayIndexOutOfBoundsException,
				// which the IOException handler does not catch. A repeated key keeps its first
				// position but takes the later value.
				String temp[] = line.trim().split(sep);
				chrToLengthMap.put(temp[0], temp[1]);
			}
			brchr.close();
			return chrToLengthMap;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return chrToLengthMap;
	}

	public static PrintWriter pw(String fileName) throws IOException {
		return new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
	}

	public static PrintWriter pw(String fileName, int bufferSize) throws IOException {
		return new PrintWriter(new BufferedWriter(new FileWriter(fileName), bufferSize));
	}

	/**
	 * Opens a plain or gzipped (".gz") text file; a failed open is printed and null is returned.
	 */
	public static BufferedReader br(String fileName) {
		try {
			if (fileName.endsWith(".gz"))
				return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(fileName))));
			return new BufferedReader(new FileReader(fileName));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
