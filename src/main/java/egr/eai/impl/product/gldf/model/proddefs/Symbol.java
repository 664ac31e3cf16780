/*
 * File definition reference stored under the Symbol tag, with content category 'symbol'. clone
 * only narrows the return type.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.FileDefinitionReference;

public final class Symbol extends FileDefinitionReference<Symbol> {

    public static final String TAG_NAME = "Symbol";


    public Symbol() {
    }


    @Override // Cloneable
    public Symbol clone() {
        return super.clone();
    }


    @Override
    protected String getContentCategory() {
        return "symbol";
    }

}
