/*
 * Converts between MObject wrappers and the runtime objects they hold, for one runtime class given
 * at construction.
 */
package egr.eai.impl.jrt;

import egr.eai.impl.jrt.convert.JRTConverter;
import egr.eai.jrt.IJRTContext;
import egr.eai.ofml.oi.MObject;

import java.util.Objects;

final class MObjectConverter extends JRTConverter<MObject> {

	private final Class<?> m_oiCls;

	MObjectConverter(Class<?> oiCls) throws ClassNotFoundException {
		super(MObject.class);
		assert oiCls != null;

		m_oiCls = oiCls;
	}

	@Override
	public Object encode(IJRTContext ctx, MObject value) throws NullPointerException, ClassCastException, IllegalArgumentException {
		// Only JRTMObject values are accepted, and others throw ClassCastException; null encodes
		// to null.
		JRTMObject jrtObj = (JRTMObject) value;
		return (jrtObj != null) ? jrtObj.getOiObject() : null;
	}

	@Override
	public MObject decode(IJRTContext ctx, Object value) throws NullPointerException, ClassCastException, IllegalArgumentException, ArithmeticException {
		// Casts first, so a value of another class throws ClassCastException; null passes the cast
		// and then throws NullPointerException, and ctx must be a JRTContext.
		Object oiObj = m_oiCls.cast(value);
		return new JRTMObject((JRTContext) ctx, Objects.requireNonNull(oiObj));
	}

}
