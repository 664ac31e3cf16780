/*
 * Reference to a photometry file definition; it takes its file-reference handling from
 * FileDefinitionReference and only fixes its tag name and the content category it reports.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

/**
 * Reference to photometry definition file.
 */
public final class PhotometryFileReference extends FileDefinitionReference<PhotometryFileReference> {

    public static final String TAG_NAME = "PhotometryFileReference";

    @Override
    public PhotometryFileReference clone() {
        return super.clone();
    }

    @Override
    protected String getContentCategory() {
        return "ldc";
    }
}
