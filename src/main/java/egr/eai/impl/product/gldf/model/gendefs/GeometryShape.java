package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.DecodableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;

/**
 * Geometry shape.
 */
public abstract class GeometryShape extends XMLComplexElement implements DecodableElement {

}
