package src.tools;

/**
 * A sequence read from a FASTA file.
 */
public interface SequenceI {

	public String getSequence();
}
