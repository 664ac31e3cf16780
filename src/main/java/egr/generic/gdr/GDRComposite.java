package egr.generic.gdr;

/**
 * An {@link GDRValue} that handles composite nested structures.
 *
 */
public abstract class GDRComposite extends GDRValue {

	/**
	 * A package-private constructor keeps all composite subclasses within this package.
	 */
	GDRComposite() {
	}

	@Override
	public final boolean isComposite() {
		return true;
	}
}
