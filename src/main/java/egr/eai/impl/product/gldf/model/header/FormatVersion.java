/*
 * An attribute-only element giving a version as major and minor integers plus an optional
 * pre-release number. The same three values can come from a decoder, from XML attributes or from
 * the constructor. They are written back as attributes in the same order: major, minor,
 * pre-release.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.XMLEmptyElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.OptionalInt;

public final class FormatVersion extends XMLEmptyElement
{
	public static final String TAG_NAME = "FormatVersion";

	private int m_major;
	private int m_minor;
	/**
	 * Starts empty rather than null, so a default-constructed instance has version 0.0 with no
	 * pre-release until it is decoded or read.
	 */
	private OptionalInt m_preRelease = OptionalInt.empty();

	public FormatVersion()
	{
	}

	public FormatVersion(int major, int minor, OptionalInt preRelease)
	{
		// Null is rejected; pass OptionalInt.empty() for no pre-release. For example, (1, 0,
		// empty) gives version 1.0.
		if (preRelease == null) { throw new NullArgumentException("preRelease"); }
		m_major = major;
		m_minor = minor;
		m_preRelease = preRelease;
	}

	@Override
	public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
	{
		m_major = decoder.nextInt("major", 0);
		m_minor = decoder.nextInt("minor", 0);
		m_preRelease = decoder.nextOptionalInt("pre-release", 0);
	}

	@Override
	protected boolean hasSimpleType()
	{
		return false;
	}

	@Override
	protected void readAttributes(GLDFReader reader) throws XMLSchemaException
	{
		super.readAttributes(reader);
		m_major = reader.getIntAttribute("major", 0);
		m_minor = reader.getIntAttribute("minor", 0);
		m_preRelease = reader.getOptIntAttribute("pre-release", 0);
	}

	@Override
	protected void writeAttributes(GLDFWriter writer) throws IOException
	{
		super.writeAttributes(writer);
		writer.writeAttribute("major", m_major);
		writer.writeAttribute("minor", m_minor);
		writer.writeAttribute("pre-release", m_preRelease);
	}
}
