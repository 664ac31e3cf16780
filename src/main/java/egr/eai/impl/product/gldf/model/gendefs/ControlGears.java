/*
 * Lists ControlGear definitions: each child is read under the tag "ControlGear" and built through
 * ControlGear's no-argument constructor.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class ControlGears extends XMLList<ControlGears, ControlGear> {
	public static final String TAG_NAME = "ControlGears";

	@Override
	protected String getElementTagName() {
		return "ControlGear";
	}
	
	@Override
	protected Supplier<ControlGear> getElementConstructor() {
		return ControlGear::new;
	}
}
