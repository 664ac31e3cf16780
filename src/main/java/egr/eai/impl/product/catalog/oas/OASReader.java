package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;

import java.nio.file.Path;

/**
 * Catalog reader base for OAS databases that fixes the node name delimiter at '.'.
 */
abstract class OASReader extends CatalogReader
{
    OASReader (IApplication app, IPackage pkg, Path db)
    {
        super (app,pkg,db);
    }

    @Override
    final char getNodeNameDelimiter ()
    {
        return '.';
    }
}
