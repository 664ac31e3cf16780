/*
 * A list element tagged EMailAddresses whose children are EMail elements; it is the one child that
 * Address treats as required.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class EMailAddresses extends XMLList<EMailAddresses, EMail>
{
	@Override
	protected String getElementTagName()
	{
		return EMail.TAG_NAME;
	}

	@Override
	protected Supplier<EMail> getElementConstructor()
	{
		return EMail::new;
	}

	public static final String TAG_NAME = "EMailAddresses";
}
