/*
 * Reads and writes a list of emitter definitions, each under an "Emitter" child tag and built
 * fresh by EmitterDefinition's constructor.
 */
package egr.eai.impl.product.gldf.model.gendefs;

import egr.eai.impl.product.gldf.model.types.XMLList;

import java.util.function.Supplier;

public final class Emitters extends XMLList<Emitters, EmitterDefinition> {
    public static final String TAG_NAME = "Emitters";

    @Override
    protected String getElementTagName() {
        // Takes the child tag from EmitterDefinition so the list and its entries use the same
        // name.
        return (EmitterDefinition.TAG_NAME);
    }

    @Override
    protected Supplier<EmitterDefinition> getElementConstructor() {
        return (EmitterDefinition::new);
    }
}
