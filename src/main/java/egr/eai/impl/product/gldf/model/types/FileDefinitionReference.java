package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.FileDefinition;
import egr.eai.impl.product.gldf.model.gendefs.FileType;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.product.gldf.ContentType;
import egr.epr.LanguageTag;

import java.io.IOException;
import java.util.Optional;

/**
 * An abstract base class for file definition references.
 *
 * @param <RefT> the type of the actual file definition reference
 */
public abstract class FileDefinitionReference<RefT extends FileDefinitionReference<RefT>>
    extends DefinitionReference<RefT, FileDefinition>
{
    /**
     * Kept equal to the target's ID by setTargetId and filled from the XML fileId attribute.
     */
    private String m_fileId;

    protected FileDefinitionReference()
    {
        super();
    }

    protected FileDefinitionReference(FileDefinition fileDef)
    {
        super(fileDef);
        m_fileId = fileDef.getId();
    }

    @Override
    public RefT clone()
    {
        return super.clone();
    }

    @Override
    public final String getIdRefAttributeName()
    {
        // Must match the attribute name written in writeAttributes.
        return "fileId";
    }

    @Override
    public final Class<FileDefinition> getTargetType()
    {
        return FileDefinition.class;
    }

    /**
     * Used only to guess the content type when the stream gives none.
     */
    protected abstract String getContentCategory();

    protected void decodeExtraFileDefinitionData(Decoder decoder)
        throws OFMLObjectIteratorException
    {
        // Empty default implementation.
    }

    /**
     * Decodes the extra inline data (the file definition) for the field.
     * <p>
     * The state of the iterator is not checked; this method must be called
     * while the iterator is at the position right before the optional inline
     * data. After the method returns, the iterator will have advanced past
     * the inline data.
     *
     * @param decoder the object iterator to decode the data from
     * @throws OFMLObjectIteratorException      if the object data could not be decoded
     */
    final void decodeFileDefinition(Decoder decoder)
        throws OFMLObjectIteratorException
    {
        // Read the file definition data.

        String filename = decoder.nextString();
        // Subclass extras come right after the filename and before the optional trailing values.
        decodeExtraFileDefinitionData(decoder);
        Optional<ContentType> contentType = Optional.empty();
        Optional<FileType> type = Optional.empty();
        Optional<LanguageTag> language = Optional.empty();

        // The trailing values are positional. Later ones may be left out, but one cannot be given
        // without the ones before it.
        if (!decoder.atEndOfList())
        {
            contentType = decoder.nextOptionalValue("contentType", ContentType::decode);
            if (!decoder.atEndOfList())
            {
                type = decoder.nextOptionalValue("type", FileType::decode);
                if (!decoder.atEndOfList())
                    language = decoder.nextOptionalValue("language", LanguageTag::getInstance);
            }
        }

        // Create/register file definition.

        try
        {
            // When no content type is given, it is guessed from the filename and the subclass
            // category.
            setTarget(decoder.newFileDefinition(filename,
                contentType.isPresent() ? contentType.get() :
                ContentType.guess(filename, getContentCategory()), type, language));
        }
        catch (ArgumentException exc)
        {
            // Argument errors are reported as decoding errors with the same parameter name and
            // reason.
            throw new OFMLObjectIteratorException.InvalidValue(exc.getParamName(), exc.getReason());
        }
    }

    @Override
    protected void readAttributes(GLDFReader reader) throws XMLSchemaException
    {
        super.readAttributes(reader);
        // The callback in getIdRefAttribute also sets the target when the reader resolves the ID.
        m_fileId = getIdRefAttribute(reader);
    }

    @Override
    protected void writeAttributes(GLDFWriter writer) throws IOException
    {
        super.writeAttributes(writer);
        writer.writeAttribute("fileId", m_fileId);
    }

    @Override
    protected final void writeElements(GLDFWriter writer)
    {
        // No elements.
    }

    @Override
    protected final void setTargetId(FileDefinition target)
    {
        // Called from setTarget, so the written fileId follows every target change.
        m_fileId = target.getId();
    }
}
