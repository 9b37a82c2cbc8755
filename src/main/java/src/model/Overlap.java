/*
 * Describes how two genomic intervals overlap: the constructor rejects pairs that share no
 * position, then computes once how many positions they share and whether one lies within the
 * other. Chromosomes are not compared.
 */
package src.model;

public class Overlap {
    private GenomicLocation peak1;
    private GenomicLocation peak2;
    private int overlapLength;
    private boolean completeOverlap=false;

    public Overlap(GenomicLocation peak1, GenomicLocation peak2) {
        // Ends are inclusive, so intervals touching at one position (end 100, start 100) pass both
        // checks and overlap by 1.
        if (peak2.getStart()>peak1.getEnd()) {
            throw new IllegalArgumentException("Non overlapping Genomic Location");
        }
        if (peak1.getStart()>peak2.getEnd()) {
            throw new IllegalArgumentException("Non overlapping Genomic Location");
        }
        this.peak1 = peak1;
        this.peak2 = peak2;
        calculateOverlapLength();
    }

    private void calculateOverlapLength() {
        // Example: peak1 100-200 with peak2 150-300 gives 200-150+1 = 51; peak1 100-400 around
        // peak2 150-300 gives peak2's length 151 and a complete overlap.
        if (peak1.getStart()<peak2.getStart()) {
            if (peak1.getEnd()<peak2.getEnd()) {
                overlapLength = peak1.getEnd()-peak2.getStart()+1;
            } else {
                overlapLength = (peak2.getEnd()-peak2.getStart()+1);
                completeOverlap=true;
            }
        } else {
            if (peak1.getEnd()>peak2.getEnd()) {
                overlapLength = peak2.getEnd()-peak1.getStart()+1;
            } else {
                overlapLength = (peak1.getEnd()-peak1.getStart()+1);
                completeOverlap=true;
            }
        }
    }

    public boolean containsEquals(Peak peak) {
        // Neither Peak nor GenomicLocation overrides equals, so this matches only the same object,
        // not an equal interval.
        if (peak1.equals(peak) || peak2.equals(peak)) {
            return true;
        }
        return false;
    }

    public GenomicLocation getPeak1() {
        return peak1;
    }
    public GenomicLocation getPeak2() {
        return peak2;
    }
    public int getOverlapLength() {
        return overlapLength;
    }
    public boolean isCompleteOverlap(){
        return completeOverlap;
    }
}
