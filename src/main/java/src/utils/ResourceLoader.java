/*
 * Opens resources by path, trying the file system first and falling back to the class loader's
 * classpath, and reads or writes a single object as java.beans XML over those streams. Most
 * failures are printed or logged rather than thrown, and lookups return null when nothing is
 * found; a null XML file name is the exception and raises IllegalArgumentException.
 */
package src.utils;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class ResourceLoader {
	public static Reader getReader(String relativePath) {
		File file = new File(relativePath);
		
		Reader reader = null;
		if (file.exists()) {
			try {
				reader = new FileReader(relativePath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.printStackTrace(e);
			}
		} else {
			Log.println("Reading " + relativePath + " from classpath");
			InputStream is = ResourceLoader.class.getClassLoader()
					.getResourceAsStream(relativePath.replaceAll("\\\\", "/"));

			if (is != null)
				reader = new java.io.InputStreamReader(is);
		}
		return reader;
	}

	public static InputStream getInputFileStream(String relativePath) {
		InputStream file = null;
		
		try {
			file = new FileInputStream(relativePath);
		} catch (FileNotFoundException e) {
			Log.println("Reading " + relativePath + " from classpath");
			// Unlike getReader, this opens the file directly and falls back only on
			// FileNotFoundException; the result can still be null.
			file = ResourceLoader.class.getClassLoader().getResourceAsStream(relativePath.replaceAll("\\\\", "/"));
		}
		
		return file;
	}

	public static Object readXMLObject(String xmlFileName) {
		if (xmlFileName == null)
			throw new IllegalArgumentException("XML input file name is null");

		Object xmlObj = null;
		
		try {
			System.out.println(xmlFileName);
			InputStream in = getInputFileStream(xmlFileName);
			// When getInputFileStream finds nothing, the method reports it on standard error and
			// returns null.
			if (in == null)
				throw new FileNotFoundException(xmlFileName);
			XMLDecoder xdec = new XMLDecoder(in);
			xmlObj = xdec.readObject();
			in.close();
		} catch (FileNotFoundException e1) {
			System.err.println("XML FILE NOT FOUND...");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return xmlObj;
	}

	public static void writeXMLFile(Object obj, String xmlFileName) {
		try {
			OutputStream out = new FileOutputStream(xmlFileName);
			
			XMLEncoder xenc = new XMLEncoder(out);
			xenc.writeObject(obj);
			xenc.flush();
			// close finishes the XML document and closes the underlying stream; a file that cannot
			// be created only prints a message, and nothing is written.
			xenc.close();
		} catch (FileNotFoundException e1) {
			System.err.println("XML OUTPUT FILE "+xmlFileName+" NOT FOUND...");
		} 
	}

}
