/*
 * Describes a struct element with an id, default value and nullability.
 */
package egr.generic.gidl;

public interface ElementDefinition<T>
    extends VariableDefinition<T>
{
    int getId();

    T getDefaultValue();

    boolean isNullable();
}
