package egr.eai.basket;

import egr.eai.basket.export.IGeometryExportSetup;

import java.net.URI;

/**
 * Provides a way to export the geometry of article items to disk.
 */
public interface IGeometryExporter {
    public URI getExportedGeometry(IArticleItem item, IGeometryExportSetup setup);
    /**
     * A set article combines several parts, and composing them may throw PartCompositionException.
     */
    public URI getExportedGeometry(ISetArticleItem item, IGeometryExportSetup setup) throws PartCompositionException;
}
