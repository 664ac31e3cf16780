/*
 * Looks up a rendering setup for a catalog id and a set of named context, setup, camera, lighting
 * and quality choices.
 */
package egr.eai.product.ars;

import egr.eai.util.CatalogId;

public interface IRenderingSetupManager {

	RenderingSetup lookup(CatalogId catalogId, String context, String setupName, String cameraName, String lightingName, String qualityName);

}
