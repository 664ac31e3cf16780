package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

/**
 * GLDF general definition <c>Files</c> element containing a list of
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.FileDefinition FileDefinition} elements.
 */
public final class FileDefinitions extends XMLList<FileDefinitions,FileDefinition>
{
/// XML tag name
public static final String TAG_NAME = "Files";


/**
 * Obtains the XML tag name of the element contained in this list.
 * @return <c>"File"</c>
 */
@Override
protected String getElementTagName()
{
    // Only child elements with this tag are taken into the list.
    return FileDefinition.TAG_NAME;
}

/**
 * Obtains a method reference used to create new elements in this list.
 * @return method reference to the constructor of the contained
 * {@linkplain egr.eai.impl.product.gldf.model.gendefs.FileDefinition FileDefinition} element
 */
@Override
protected Supplier<FileDefinition> getElementConstructor()
{
    // Each call yields a new, empty file definition for the list to fill.
    return FileDefinition::new;
}
}
