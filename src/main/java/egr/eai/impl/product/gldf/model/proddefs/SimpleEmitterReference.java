/*
 * Reference to an EmitterDefinition whose writeElements writes nothing, so none of its XML output
 * comes from child elements. clone only narrows the return type to this class.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.gendefs.EmitterDefinition;

public final class SimpleEmitterReference extends EmitterReference<SimpleEmitterReference> {

    public SimpleEmitterReference() {
    }

    public SimpleEmitterReference(EmitterDefinition emitter) {
        super(emitter);
    }


    @Override // Cloneable
    public SimpleEmitterReference clone() {
        return super.clone();
    }


    @Override
    protected void writeElements(GLDFWriter out) {
        // Intentionally empty
    }

}
