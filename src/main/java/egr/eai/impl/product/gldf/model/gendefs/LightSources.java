/*
 * Reads a LightSources list whose entries may be any of three light source element types, choosing
 * the concrete class from each child's tag name. Per-element reading is overridden, so the base
 * list's single-constructor hook is not used, and the element tag name given to the base is a
 * combined description of the three accepted tags.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.Locale;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

public final class LightSources extends XMLList<LightSources, LightSource<?, ?>>
{
	public static final String TAG_NAME = "LightSources";

	@Override
	protected String getElementTagName()
	{
		// Joins the three accepted tags with slashes, giving
		// ChangeableLightSource/FixedLightSource/MultiChannelLightSource, a description rather
		// than one real tag.
		return String.format(Locale.ROOT,
		                     "%s/%s/%s",
		                     "ChangeableLightSource",
		                     "FixedLightSource",
		                     MultiChannelLightSource.TAG_NAME);
	}

	@Override
	protected Supplier<LightSource<?, ?>> getElementConstructor()
	{
		// No single constructor fits a mixed list; readListElement picks the factory per tag
		// instead.
		throw new UnsupportedOperationException();
	}

	@Override
	protected LightSource<?, ?> readListElement(GLDFReader input, String tagName) throws XMLStreamException, XMLSchemaException
	{
		@SuppressWarnings("rawtypes")
		final Supplier<? extends LightSource> elementFactory;
		// The raw Supplier type lets the three differently parameterized light source classes
		// share one variable.
		switch (tagName)
		{
			case "ChangeableLightSource":
				elementFactory = ChangeableLightSource::new;
				break;
			case "FixedLightSource":
				elementFactory = FixedLightSource::new;
				break;
			case MultiChannelLightSource.TAG_NAME:
				elementFactory = MultiChannelLightSource::new;
				break;
			default:
				elementFactory = null;
				break;
			}

		// An unrecognised tag returns null without calling the reader, so that child is not read
		// here.
		return elementFactory != null ? input.readElement(elementFactory) : null;
	}
}
