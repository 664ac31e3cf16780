/*
 * Feature registry: features are added under an id with a name, a description and flags, and are
 * checked by id.
 */
package egr.eai.fw;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;

public interface IFeatureSet
{
    void addFeature(final String id, final String name, final String desc, final Flags<FeatureSetFlag> flags) throws ArgumentException;
    boolean isFeatureEnabled(final String id);
}
