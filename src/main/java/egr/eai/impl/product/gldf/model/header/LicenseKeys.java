/*
 * A list element tagged LicenseKeys of LicenseKey children. Unlike the other lists here it extends
 * DecodableXMLList, and Header's PARAMS has an entry that sets it by name.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class LicenseKeys extends DecodableXMLList<LicenseKeys, LicenseKey>
{
	@Override
	protected String getElementTagName()
	{
		return LicenseKey.TAG_NAME;
	}

	@Override
	protected Supplier<LicenseKey> getElementConstructor()
	{
		return LicenseKey::new;
	}

	public static final String TAG_NAME = "LicenseKeys";
}
