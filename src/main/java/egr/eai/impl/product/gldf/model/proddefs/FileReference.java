package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

/**
 * Reference to a file definition of the "other" content category.
 */
public final class FileReference extends FileDefinitionReference<FileReference>
{
    public static final String TAG_NAME = "FileReference";

    @Override
    public FileReference clone()
    {
        return super.clone();
    }

    /**
     * Fixes the content category to "other" for every instance.
     */
    @Override
    protected String getContentCategory()
    {
        return "other";
    }
}
