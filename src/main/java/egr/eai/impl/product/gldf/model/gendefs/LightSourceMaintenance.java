/*
 * Holds the optional lifetime attribute shared by light source maintenance elements and leaves the
 * child content to subclasses. The lifetime is read and written as an XML attribute, or filled
 * from a Decoder together with one decoded child element. The subclass in this document calls
 * decodeLightSourceMaintenance from setParameter and stores the returned element in its own field.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLElement;
import egr.eai.ofml.OFMLObjectIteratorException;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Supplier;

public abstract class LightSourceMaintenance<LightSourceMaintenanceT extends LightSourceMaintenance<?>> extends XMLComplexElement implements Cloneable
{
	public static final String TAG_NAME = "LightSourceMaintenance";

	/**
	 * Empty until readAttributes or decodeLightSourceMaintenance assigns it.
	 */
	private OptionalInt m_lifetime = OptionalInt.empty();


	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public abstract LightSourceMaintenanceT clone();


	/*
	 * 
	 * Package-Protected
	 * 
	 */

	abstract boolean hasParameter(String name);

	/**
	 * Returns true when the name was one of the subclass's own parameters and was handled; false
	 * leaves the element unchanged.
	 */
	abstract boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException;

	abstract boolean hasContent();


	/*
	 * 
	 * Protected
	 * 
	 */

	protected final LightSourceMaintenance<?> cloneImpl()
	{
		// A shallow copy through Object.clone; since the class implements Cloneable, the catch
		// branch is not expected to run.
		try
		{
			return (LightSourceMaintenance<?>) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	protected void readAttributes(GLDFReader input) throws XMLSchemaException
	{
		super.readAttributes(input);

		// Runs after the base class has read its attributes and replaces any earlier lifetime.
		m_lifetime = input.getOptIntAttribute("lifetime", 0);
	}

	@Override
	protected void writeAttributes(GLDFWriter output) throws IOException
	{
		super.writeAttributes(output);

		output.writeAttribute("lifetime", m_lifetime);
	}

	protected <ElemT extends XMLElement & DecodableElement> Optional<ElemT> decodeLightSourceMaintenance(Decoder decoder, Supplier<ElemT> elementFactory) throws OFMLObjectIteratorException
	{
		// End of list clears the parameter: the lifetime becomes empty and no element is returned,
		// so the caller stores an empty Optional.
		if (decoder.atEndOfList())
		{
			m_lifetime = OptionalInt.empty();

			return Optional.empty();
		}
		else
		{
			// The lifetime is taken before the child data, matching the order of values in the
			// decoder; m_lifetime is assigned only after decodeData returns, so a throwing decode
			// leaves the earlier lifetime in place.
			final OptionalInt lifetime = decoder.nextOptionalInt("lifetime", 0);
			final ElemT decodableElement = elementFactory.get();

			decodableElement.decodeData(decoder);

			m_lifetime = lifetime;

			return Optional.of(decodableElement);
		}
	}
}
