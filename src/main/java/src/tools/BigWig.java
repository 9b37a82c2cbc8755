/*
 * Java handle to a bigWig file, backed by native functions in the "bigwig" library. The
 * constructor opens the file and keeps the nonzero native handle in fd. Each getter passes that
 * handle, with a chromosome and region, to the matching native summary call, and returns null once
 * the handle is closed. close releases the handle and zeroes fd, so calling it again or from
 * finalize does no second native close.
 */
package src.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Uses a native wrapper to libBigWig
 */
public class BigWig {
	/**
	 * 0 means no open native handle; the getters and close test for it.
	 */
	private long fd = 0L;

	private native long open(String path);
	private native void close(long id);

	private native Double mean(long id, String chrom, int regionStart, int regionEnd);
	private native Double max(long id, String chrom, int regionStart, int regionEnd);
	private native Double min(long id, String chrom, int regionStart, int regionEnd);
	private native Double coverage(long id, String chrom, int regionStart, int regionEnd);
	private native Double stddev(long id, String chrom, int regionStart, int regionEnd);

	public BigWig(File f) throws IOException {
		if (!f.exists()) {
			throw new FileNotFoundException(f.toString());
		}
		this.fd = open(f.getAbsolutePath());
		// A zero from the native open is treated as failure, which also leaves fd in its closed
		// state.
		if (this.fd == 0) {
			throw new IOException("Cannot open bigwig " + f);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	public Double getMean(String chrom, int regionStart, int regionEnd) {
		return this.fd == 0 ? null : mean(this.fd, chrom, regionStart, regionEnd);
	}
	public Double getMax(String chrom, int regionStart, int regionEnd) {
		return this.fd == 0 ? null : max(this.fd, chrom, regionStart, regionEnd);
	}
	public Double getMin(String chrom, int regionStart, int regionEnd) {
		return this.fd == 0 ? null : min(this.fd, chrom, regionStart, regionEnd);
	}
	public Double getCoverage(String chrom, int regionStart, int regionEnd) {
		return this.fd == 0 ? null : coverage(this.fd, chrom, regionStart, regionEnd);
	}
	public Double getStdDev(String chrom, int regionStart, int regionEnd) {
		return this.fd == 0 ? null : stddev(this.fd, chrom, regionStart, regionEnd);
	}

	public void close() {
		if (this.fd != 0) {
			close(this.fd);
		}
		this.fd = 0;
	}

	static public void main(String[] args) throws IOException {
		// The native library must be loaded before any BigWig is built, since the constructor
		// calls the native open.
		System.loadLibrary("bigwig");
		// FIXME arg checking
		BigWig big = new BigWig(new File(args[0]));
		System.out.println(args[0]);
		// Each summary covers positions 0 to 1000000 of chr1; the later lines try another
		// chromosome and a 10-base window.
		System.err.println(big.getMean("chr1", 0, 1000000));
		System.err.println(big.getMax("chr1", 0, 1000000));
		System.err.println(big.getMin("chr1", 0, 1000000));
		System.err.println(big.getCoverage("chr1", 0, 1000000));
		System.err.println(big.getStdDev("chr1", 0, 1000000));
		System.err.println(big.getMean("chr2", 0, 1000000));
		System.err.println(big.getMean("chr1", 0, 10));
		big.close();
	}

}
