/*
 * Abstract common base for emitter surface elements, adding no members beyond its complex-element
 * and decodable bases.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

public abstract class EmitterSurface extends XMLComplexElement implements DecodableElement {
}
