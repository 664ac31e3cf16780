/*
 * Datatype base extended by OptionalType; passes its TypeInfo to Datatype unchanged.
 */
package egr.generic.gdr.convert;

abstract class TemplateType<T> extends Datatype<T> {
    TemplateType(TypeInfo<T> typeInfo) {
        super(typeInfo);
    }
}
