/*
 * A list element tagged Contact whose children are Address elements, each created by Address's
 * no-argument constructor before it is read.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class Contact extends XMLList<Contact, Address>
{
	@Override
	protected String getElementTagName()
	{
		return Address.TAG_NAME;
	}

	@Override
	protected Supplier<Address> getElementConstructor()
	{
		return Address::new;
	}

	public static final String TAG_NAME = "Contact";
}
