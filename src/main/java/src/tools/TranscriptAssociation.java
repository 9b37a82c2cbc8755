/*
 * Associates peaks with the transcripts they overlap and writes one line per overlap to
 * <outputFileName>.assoc. execute loads peaks and transcripts through Util, extends each
 * transcript by extendFromTSS and extendFromTTS, and asks OverlapLocator for the overlaps.
 * outputTheAssociation then looks each side up by id and computes strand-aware distances from the
 * peak to the TSS and TTS. It also flags whether the summit lies in the transcript, in which exon
 * or intron, and in the 5'UTR. Finally it prints how many distinct peaks were associated.
 */
package src.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import src.model.GenomicLocation;
import src.model.Overlap;
import src.model.Peak;
import src.utils.MiscIO;
import src.utils.Util;

public class TranscriptAssociation {
    /**
     * Static, so every instance reads the configuration given to the most recently constructed
     * one.
     */
    private static Properties _configuration = new Properties();
    
    public TranscriptAssociation (Properties configuration) {
        _configuration = configuration;
    }
   
    /**
     * class to generate the associations metrics based on either the peak maximum or on the peak boundaries
     */
    public static void main(String[] args) {
        // The configuration comes from the command line through MiscIO.readProperties.
        TranscriptAssociation ta = new TranscriptAssociation(MiscIO.readProperties(args));
        ta.execute();
    }
    
    private void execute () {
        String server = _configuration.getProperty("server");
        String port = _configuration.getProperty("port");
        String user = _configuration.getProperty("user");
        String passwd = _configuration.getProperty("passwd");
        String peaksDb = _configuration.getProperty("peaksDb");
        String peaksQuery = _configuration.getProperty("peaksQuery");
        String transcriptsDb = _configuration.getProperty("transcriptsDb");
        String transcriptsQuery = _configuration.getProperty("transcriptsQuery");
        String outputFileName = _configuration.getProperty("outputFileName");
        int extendFromTSS = Integer.parseInt(_configuration.getProperty("extendFromTSS", "0"));
        int extendFromTTS = Integer.parseInt(_configuration.getProperty("extendFromTTS", "0"));
        // Defaults to true: peaks are placed by their window, and distances are measured from the
        // summit.
        boolean usePeakMax = Boolean.valueOf(_configuration.getProperty("usePeakMax", "true"));              // if usePeakMax use the chrToPeaksWithWindow
        int overlap = Integer.parseInt(_configuration.getProperty("overlap", "1"));
        // Minimum fractional overlap, defaulting to 0. It is passed to OverlapLocator along with
        // overlap and setThreshold.
        Float fractionThreshold = Float.parseFloat(_configuration.getProperty("fractionOverlap", "0"));
        int setThreshold = Integer.parseInt(_configuration.getProperty("setThreshold", "1"));
        
        // create directory for output
        String outputDirName = new File(outputFileName).getParent();
        // getParent is null when the file name has no directory part; nothing is created then.
        if (outputDirName != null) {
            File outputDir = new File(outputDirName);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
        }
        
        Map <String, List<GenomicLocation>> chrToPeaks = null;
        Map <Integer, GenomicLocation> idToPeaks = null;
        Map <Integer, GenomicLocation> idToTranscripts = null;
        Map <String, List<GenomicLocation>> chrToExtendedTranscripts = null;
        Map <String,String> chrToLength = new HashMap<String,String>();
        // Chromosomes "1" to "39", X and Y, each with Integer.MAX_VALUE as its length, serve as
        // upper bounds for the windowed peaks.
        for (int i = 1; i < 40; i++) {
            chrToLength.put(Integer.toString(i), Integer.toString(Integer.MAX_VALUE));
        }
        chrToLength.put("X", Integer.toString(Integer.MAX_VALUE));
        chrToLength.put("Y", Integer.toString(Integer.MAX_VALUE));          // MAX_VALUE as upper limit of all the chrom lengths
        
        try {
            if (usePeakMax) {
                // no flank, only the peak window is used
                chrToPeaks = Util.getChrToPeaksWithWindowFlank (server, port, user, passwd, peaksDb, peaksQuery, 0, chrToLength);
            } else {
                chrToPeaks = Util.getChrToPeaks(server, port, user, passwd, peaksDb, peaksQuery);
            }
            // The id maps let the overlaps, which carry ids, be traced back to the full peak and
            // transcript records.
            idToPeaks = Util.getIdToPeaks (server, port, user, passwd, peaksDb, peaksQuery);
            chrToExtendedTranscripts = Util.getChrToPeaksWithFlankToStartEnd(server, port, user, passwd, transcriptsDb, transcriptsQuery, extendFromTSS, extendFromTTS);
            idToTranscripts = Util.getIdToPeaks (server, port, user, passwd, transcriptsDb, transcriptsQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            // Any database failure ends the run with status 1 before overlaps are computed.
            System.exit(1);
        }
        
        OverlapLocator ol = new OverlapLocator(_configuration);          
        // Peaks are passed first and extended transcripts second, so getPeak1 is a peak and
        // getPeak2 a transcript in outputTheAssociation.
        Map <String, List<Overlap>> totalOverlaps = ol.calculateNumberOfOverlaps (chrToPeaks, chrToExtendedTranscripts, overlap, fractionThreshold, setThreshold);
        outputTheAssociation (outputFileName, totalOverlaps, idToPeaks, idToTranscripts, chrToExtendedTranscripts, usePeakMax);
    }
    
    /**
     * Writes one line per overlap: peak id, chr and start (joined by a space), end, summit,
     * height, transcript id, distance to TSS, distance to TTS and the in-transcript flag. Exon and
     * intron columns follow when the query returned exonStarts and exonEnds, and a 5'UTR column
     * when it returned cdsStart. It then prints the total number of peaks and the number and
     * fraction associated.
     */
    public void outputTheAssociation (
                String outputFileName, 
                Map <String, List<Overlap>> totalOverlaps, 
                Map <Integer, GenomicLocation> idToPeaks, 
                Map <Integer, GenomicLocation> idToTranscripts, 
                Map <String, List<GenomicLocation>> chrToExtendedTranscripts,
                boolean usePeakMax) {
        String distanceOutputFileName = outputFileName.concat(".assoc");

        System.out.println(distanceOutputFileName); 
        // Keyed by peak id, so a peak overlapping several transcripts is counted once in the final
        // summary.
        Map <Integer,GenomicLocation> overlappingPeak = new HashMap<Integer,GenomicLocation>();
        try {
            PrintWriter pw = new PrintWriter (new FileWriter(distanceOutputFileName));
            for (Iterator<String> iterChr = totalOverlaps.keySet().iterator(); iterChr.hasNext();) {
                String chr = iterChr.next();
                List<Overlap> list = totalOverlaps.get(chr);
                for (Iterator<Overlap> iterOverlap = list.iterator(); iterOverlap.hasNext();) {
                    Overlap ov = iterOverlap.next();
                    GenomicLocation peak = idToPeaks.get(ov.getPeak1().getId());
                    // Stay -1 when the location is not a Peak and so has no summit or height.
                    int maxPos = -1;
                    float height = -1;
                    overlappingPeak.put(peak.getId(),peak);
                    if (peak instanceof Peak) {
                        // getMaxPos is relative to the peak start: a start of 1000 and an offset
                        // of 50 give a summit at 1050.
                        maxPos = peak.getStart() + ((Peak)peak).getMaxPos();
                        height = ((Peak)peak).getHeight();
                    } 
                    GenomicLocation transcript = idToTranscripts.get(ov.getPeak2().getId());
                    // find position on gene
                    int start = transcript.getStart(); // TSS for + strand, TTS for - strand  
                    int end = transcript.getEnd(); // TTS for + strand, TSS for - strand
                    int strand = 0;        
                    try {
                        // "+" or "1" means plus strand; any other value means minus. A
                        // NullPointerException here prints the message and exits with status 0.
                        strand = transcript.getMiscElement("strand").equals("+") || transcript.getMiscElement("strand").equals("1") ? 1 : -1;
                    } catch (NullPointerException e) {
                        System.err.println ("strand must be provided with the keyword 'strand' in the query");
                        System.exit(0);
                    }
                    int tss;
                    int tts;
                    if (strand == 1) {  // 'plus'
                        tss = start;
                        tts = end;
                    } else {            // 'minus'
                        tts = start;
                        tss = end;
                    }
                    int distanceToTSS;
                    // if peak with summit, use summit, other wise use the start or the end, whichever is nearer
                    distanceToTSS = usePeakMax ? maxPos-tss : (Math.abs(peak.getStart()-tss) < Math.abs(peak.getEnd()-tss) ? peak.getStart()-tss : peak.getEnd()-tss);  
                    distanceToTSS *= strand;
                    int idTSS = transcript.getId();
                    int distanceToTTS;
                    distanceToTTS = usePeakMax ? maxPos-tts : (Math.abs(peak.getStart()-tts) < Math.abs(peak.getEnd()-tts) ? peak.getStart()-tts : peak.getEnd()-tts);
                    distanceToTTS *= strand;
                    int intranscript = 0, intron = 0, exon = 0, in5UTR = 0;
                    // The summit is used whatever usePeakMax is; for a location that is not a
                    // Peak, the test compares -1.
                    if (maxPos >= start && maxPos <= end) {
                        intranscript = 1;
                        /* check 5'UTR */
                        String cdsStart = transcript.getMiscElement("cdsStart");
                        String cdsEnd = transcript.getMiscElement("cdsEnd");
                        if (cdsStart != null) {
                            // On the minus strand the 5'UTR lies after the coding end, so it is
                            // flagged only when the query also returns cdsEnd.
                            if (strand == 1 ? maxPos < Integer.parseInt(cdsStart) : cdsEnd != null && maxPos > Integer.parseInt(cdsEnd)) {
                                in5UTR = 1;
                            }
                        }
                        /* check exon or intron */
                        String exonStarts = transcript.getMiscElement("exonStarts");
                        String exonEnds = transcript.getMiscElement("exonEnds");
                        if (exonStarts != null && exonEnds != null) {
                            String[] exonStartsArray = exonStarts.split(",");
                            String[] exonEndsArray = exonEnds.split(",");
                            // Exons are scanned in order. With exonStarts "100,300," and exonEnds
                            // "200,400,", a summit at 150 gives exon 1 and one at 350 gives exon
                            // 2. A summit at 250 is below the second start, so intron 1 is
                            // reported (the intron after exon 1). Past the last exon, both stay 0.
                            for (int i = 0; i < exonStartsArray.length; i++) {                            
                                if (maxPos < Integer.parseInt(exonStartsArray[i])) {
                                    intron = i;
                                    break;
                                } else if (maxPos <= Integer.parseInt(exonEndsArray[i])) {
                                    exon = i + 1;
                                    break;
                                }
                            }
                        }
                    }
                    StringBuffer stringToAdd = new StringBuffer();
                    // Extra columns appear only when the query returns these elements, so the
                    // column count depends on the query.
                    if ((transcript.getMiscElement("exonStarts") != null) && (transcript.getMiscElement("exonEnds") != null)) {
                        stringToAdd.append("\t" + exon + "\t" + intron);
                    }
                    if (transcript.getMiscElement("cdsStart") != null) {
                        stringToAdd.append("\t" + in5UTR);
                    }
                    pw.write (peak.getId() + "\t" + peak.getChr() + " " + peak.getStart() + "\t" + 
                            peak.getEnd() + "\t" + maxPos + "\t" + height + "\t" + idTSS + "\t" + distanceToTSS + "\t" + 
                            distanceToTTS + "\t" + intranscript + stringToAdd.toString()+ "\n");
                }
                // Output is flushed after each chromosome's overlaps.
                pw.flush();
            }
            pw.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }  
        // With no peaks at all, the fraction is 0/0 and prints as NaN.
        System.out.println("Total=" + idToPeaks.size() + "\tAssociated=" + overlappingPeak.size() + "(" + ((float)overlappingPeak.size() / (float)idToPeaks.size()) + ")");
    }
}
