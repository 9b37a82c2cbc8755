/*
 * Extends a genomic location with a peak's summit position, height and read count; each
 * constructor hands chr, id, bounds and misc data to the matching GenomicLocation constructor and
 * then only stores the three extra values.
 */
package src.model;

import java.util.HashMap;

public class Peak extends GenomicLocation {

    private int maxPos;
    private float height;
    private int nRead;

    public Peak(String chr, int id, int start, int end, int maxPos, float height, int read, String[] misc) {
        super(chr, id, start, end, misc);
        this.maxPos=maxPos;
        this.height=height;
        this.nRead=read;
    }

    public Peak(String chr, int id, int start, int end, String[] misc) {
        super(chr, id, start, end, misc);
        // -1 marks the summit, height and read count as not given, for constructors that take only
        // coordinates and misc data.
        this.maxPos=-1;
        this.height=-1;
        this.nRead=-1;
    }

    public Peak(String chr, int id, int start, int end, int maxPos, float height, int read, String[] miscKey, String[] misc) {
        super(chr, id, start, end, miscKey, misc);
        this.maxPos=maxPos;
        this.height=height;
        this.nRead=read;
    }

    /**
     * The map is kept by reference, so later changes to it show through, and its iteration order
     * sets the column order of toString.
     */
    public Peak(String chr, int id, int start, int end, int maxPos, float height, int read, HashMap<String, String> misc) {
        super(chr, id, start, end, misc);
        this.maxPos=maxPos;
        this.height=height;
        this.nRead=read;
    }


    public Peak(String chr, int id, int start, int end, String[] miscKey,String[] misc) {
        super(chr, id, start, end, miscKey,misc);
        this.maxPos=-1;
        this.height=-1;
        this.nRead=-1;
    }

    public int getMaxPos() {
        return maxPos;
    }
    public float getHeight() {
        return height;
    }
    public int getNRead() {
        return nRead;
    }

}
