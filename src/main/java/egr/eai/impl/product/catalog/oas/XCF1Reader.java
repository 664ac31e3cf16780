/*
 * Abstract base for XCF1 catalog readers that adds nothing to XCFReader beyond forwarding its
 * constructor arguments.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.dsr.IPackage;
import egr.eai.fw.IApplication;

import java.nio.file.Path;

abstract class XCF1Reader extends XCFReader
{
    XCF1Reader(final IApplication application, final IPackage productPackage,
        final Path productResourceRoot)
    {
        super(application, productPackage, productResourceRoot);
    }
}
