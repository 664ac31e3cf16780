/*
 * Declares the callbacks used while loading a document calculation: document callbacks, per-item
 * callbacks looked up by UUID, receipt of each new item calculation, the item count and version
 * info.
 */
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.VersionInfo;
import egr.generic.DispRef;

import java.util.UUID;

public interface ILoadDocumentCalculationCallbacks {

    IDocumentCallbacks getDocumentCallbacks();

    boolean isUnusedPricingProcedureName(String procedureName);

    IItemCallbacks getItemCalbacks(UUID itemIdentifier);

    void newItemCalculation(DispRef<? extends IItemCalculation> result);

    int getItemCount() throws InconsistentStateException;

    VersionInfo getOBXVersionInfo();
}
