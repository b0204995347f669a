// Stands in for JAI's javax.media.jai.Interpolation: the kind of resampling a "scale" uses.
package javax.media.jai;

public class Interpolation {

	public static final int INTERP_BILINEAR = 1;

	final int type;

	private Interpolation(int type) {
		this.type = type;
	}

	/**
	 * Any type is accepted here, where JAI throws IllegalArgumentException for one it does not
	 * define.
	 */
	public static Interpolation getInstance(int type) {
		return new Interpolation(type);
	}
}
