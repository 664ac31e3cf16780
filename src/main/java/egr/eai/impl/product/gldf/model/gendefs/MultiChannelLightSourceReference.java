/*
 * Refers to a MultiChannelLightSource by id, kept in the multiChannelLightSourceId attribute under
 * the LightSourceReference tag. The id is read through the base class helper, written back as an
 * attribute, and replaced by setTargetId when the reference is pointed at another source; the
 * element has no children.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.DefinitionReference;

import java.io.IOException;

public final class MultiChannelLightSourceReference extends DefinitionReference<MultiChannelLightSourceReference, MultiChannelLightSource>
{
	/**
	 * The tag differs from the class name; MultiChannelLightEmitter uses this constant for
	 * reading, writing and as its parameter name.
	 */
	public static final String TAG_NAME = "LightSourceReference";


	/**
	 * Holds the target id as text; it is written unchanged as the multiChannelLightSourceId
	 * attribute.
	 */
	private String m_multiChannelLightSourceId;


	/*
	 * 
	 * Public
	 * 
	 */

	@Override
	public MultiChannelLightSourceReference clone()
	{
		return super.clone();
	}

	@Override
	public String getIdRefAttributeName()
	{
		return "multiChannelLightSourceId";
	}

	@Override
	public Class<MultiChannelLightSource> getTargetType()
	{
		return MultiChannelLightSource.class;
	}


	/*
	 * 
	 * Protected
	 * 
	 */

	@Override
	protected void readAttributes(GLDFReader input) throws XMLSchemaException
	{
		super.readAttributes(input);

		// The attribute name written below must stay equal to getIdRefAttributeName for a written
		// reference to read back.
		m_multiChannelLightSourceId = getIdRefAttribute(input);
	}

	@Override
	protected void writeAttributes(GLDFWriter output) throws IOException
	{
		super.writeAttributes(output);

		output.writeAttribute("multiChannelLightSourceId", m_multiChannelLightSourceId);
	}

	@Override
	protected void writeElements(GLDFWriter output)
	{
	}

	@Override
	protected void setTargetId(MultiChannelLightSource target)
	{
		// Copies the target's current id; a later id change on the target is not followed.
		m_multiChannelLightSourceId = target.getId();
	}
}
