// Stands in for JAI's javax.media.jai.LookupTableJAI: a byte table per output band, indexed by the
// source sample.
package javax.media.jai;

public class LookupTableJAI {

	final byte[][] data;

	/**
	 * A null table is kept here, where JAI throws IllegalArgumentException.
	 */
	public LookupTableJAI(byte[][] data) {
		this.data = data;
	}
}
