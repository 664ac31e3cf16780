/*
 * A list element tagged Websites whose children are named Hyperlink, each built with Hyperlink's
 * no-argument constructor before it is read.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.impl.product.gldf.model.types.Hyperlink;
import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class Websites extends XMLList<Websites, Hyperlink>
{
	@Override
	protected String getElementTagName()
	{
		return "Hyperlink";
	}

	@Override
	protected Supplier<Hyperlink> getElementConstructor()
	{
		return Hyperlink::new;
	}

	public static final String TAG_NAME = "Websites";
}
