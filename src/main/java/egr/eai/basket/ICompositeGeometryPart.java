package egr.eai.basket;

import egr.eai.ofml.ObjectPath;
import egr.generic.Digest;

import java.nio.file.Path;

/**
 * Interface of an item that is part of a composition.
 */

public interface ICompositeGeometryPart {
    BItemId getItemId();
    Path getGeometryPath();
    ObjectPath getObjectPath();
    /**
     * Overload taking a Digest, next to the variant without arguments.
     */
    ObjectPath getObjectPath(Digest digest);
    Digest getGeometryChecksum();
}
