/*
 * Merges overlapping intervals from database rows and writes one tab-separated file per repeat
 * class. For each class, execute puts the class into the query's CLASS placeholder and opens
 * <outputDirName>/<table>_<class>. simplify then runs the query once per chromosome, with CHROM
 * replaced, and writes a row "chr start end class" for each merged interval. The merge assumes
 * that the rows of each chromosome come back ordered by start. One Statement is shared across all
 * classes and chromosomes.
 */
package src.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import src.utils.MiscIO;
import src.utils.Util;

/**
 * Merges the overlapping intervals of each repeat class, as given with the
 * "classes" parameter, and writes one simplified table per class
 */
public class TableSimplifyer {
    
    /**
     * Replaced by the configuration passed to the constructor, so execute reads every setting from
     * it.
     */
    private Properties _configuration = new Properties();
    
    private TableSimplifyer (Properties configuration) {
        _configuration = configuration;
    }
    
    /**
     * java src.tools.TableSimplifyer 
     */
    public static void main(String[] args) {
        String svnid = "$Id: OverlapLocator.java 36055 2008-02-07 23:06:52Z jdoe $";
        System.out.println(svnid);
        
        TableSimplifyer tableSimplifyer = new TableSimplifyer (MiscIO.readProperties(args));
        tableSimplifyer.execute();
    }
    
    private void execute () {
        String server = _configuration.getProperty("server");
        String port = _configuration.getProperty("port");
        String user = _configuration.getProperty("user");
        String passwd = _configuration.getProperty("passwd");
        String db = _configuration.getProperty("db");
        String table = _configuration.getProperty("table");
        String query = _configuration.getProperty("query");
        // "chrs" has no default, so a configuration without it throws NullPointerException here.
        String[] chrs = _configuration.getProperty("chrs").split(",");
        // Comma-separated classes; defaults to the single class SimpleRepeat.
        String[] classes = _configuration.getProperty("classes", "SimpleRepeat").split(",");
        String outputDirName = _configuration.getProperty("outputDirName");
        
        // create directory for output if needed
        File outputDir = new File(outputDirName);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        try {
            Connection conn = Util.openConnection(server, port, user, passwd, db);
            Statement stat = conn.createStatement();
            for (int i = 0; i < classes.length; i++) {
                String cl = classes[i];
                // String.replace substitutes every literal CLASS. CHROM is substituted later,
                // inside simplify.
                String queryClass = query.replace("CLASS", cl);
                System.out.println(query);
                // For table "rmsk" and class "LINE", the file is <outputDirName>/rmsk_LINE.
                String outputFileName = table.concat("_").concat(cl);
                PrintWriter pw = new PrintWriter(new FileWriter(outputDirName.concat(File.separator).concat(outputFileName)));
                simplify(queryClass, chrs, pw, stat, cl);
                pw.close();
            }
            stat.close();
            Util.closeConnection(conn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * execute the simplification
     * 
     * @throws SQLException
     */
    private void simplify (String query, String[] chrs, PrintWriter pw, Statement stat, String cl) throws SQLException {
        int totalAll = 0;
        int totalAllSimpl = 0;
        for (int i = 0; i < chrs.length; i++) {                         // perform simplification chromosome by chromosome
            ResultSet rset = stat.executeQuery(query.replaceAll("CHROM", chrs[i])); // replace all occurrences of CHROM in query with chrs[i]
            // A value of 0 means no interval has been opened yet for this chromosome.
            int intervalStart = 0;
            int intervalEnd = 0;
            int total = 0;
            int totalSimpl = 0;
            String chr = null;
            while (rset.next()) {
                total++;
                // Drops every "chr" from the name, so "chr12" is written as "12".
                chr = rset.getString("chr").replaceAll("chr", "");
                int start = rset.getInt("start");
                int end = rset.getInt("end");
                if (intervalStart == 0) {
                    intervalStart = start;
                }
                if (intervalEnd == 0) {
                    intervalEnd = end;
                }
                // With rows (100,200), (150,250) and (300,400): the first row opens 100-200, and
                // the second extends the end to 250 because 150 <= 200. The third writes 100-250
                // and opens 300. A start equal to the current end still merges.
                if (start > intervalEnd) {                              // start of a new interval
                    pw.write(chr + "\t" + intervalStart + "\t" + intervalEnd + "\t" + cl + "\n");  // write out row
                    intervalStart = start;
                    totalSimpl++;
                }
                intervalEnd = Math.max(end, intervalEnd);
            }
            // The final open interval is written only if rows were read. This also ensures chr is
            // set.
            if (total > 0) {                                            // write out the last interval
                pw.write(chr + "\t" + intervalStart + "\t" + intervalEnd + "\t" + cl + "\n");
                totalSimpl++;
            }
            rset.close();
            // Per chromosome: the name, the number of input rows and the number of merged
            // intervals.
            System.out.println(chrs[i] + "\t" + total + "\t" + totalSimpl);
            totalAll += total;
            totalAllSimpl += totalSimpl;
        }
        System.out.println("Total for " + cl + ": " + totalAll + "\t" + totalAllSimpl);
    }
}
