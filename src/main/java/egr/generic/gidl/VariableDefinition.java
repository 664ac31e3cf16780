package egr.generic.gidl;

import egr.generic.gdr.convert.Datatype;

/**
 * The base interface for the {@link ParameterDefinition} and {@link ElementDefinition}
 * classes. Defines the common aspects of a variable item of data.
 */
public interface VariableDefinition<T>
{
    /**
     * Gets the name of this variable.
     * @return the name of this variable.
     */
    String getName();

    /**
     * Gets the data type.
     * @return the {@link Datatype} item.
     */
    Datatype<T> getType();
}
