/*
 * Writes log text to files and keeps one Log per file name in a static map, so repeated
 * getInstance calls for a name share one PrintStream. The static print, println and
 * printStackTrace helpers all route to the instance for genereg.log and create it on first use.
 */
package src.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

public class Log{
	private static String LOG_NAME = "genereg.log";
	private static HashMap logMap = new HashMap();
	
	private PrintStream os = null;

	public static void printStackTrace(Throwable t) {
		t.printStackTrace(Log.getInstance(LOG_NAME).getPrintStream());
	}

	public static void print(String s) {
		Log.getInstance(LOG_NAME).print2(s);
	}
	
	public static void println(String s) {
		Log.getInstance(LOG_NAME).println2(s);
	}
		
	public Log(String filename){
		try {
			// A FileOutputStream opened without an append flag truncates an existing file, so each
			// new Log for a name starts that file empty.
			os = new PrintStream(new FileOutputStream(new File(filename)));
		} catch (FileNotFoundException e) {
			// fall back to standard output when the log file cannot be opened
			e.printStackTrace();
			os = System.out;
		}
	}
	
	public void println2(String s){
		os.println(s);
	}
	public void print2(String s){
		os.print(s);
	}
	public PrintStream getPrintStream() {
		return os;
	}
	
	public static Log getInstance(String filename) {
		Log log = (Log)logMap.get(filename);
		if(log == null){
			Log log2 = new Log(filename);
			logMap.put(filename, log2);
			return log2;
		}else
			return log;			
	}
		
}
