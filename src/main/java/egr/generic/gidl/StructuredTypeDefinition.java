/*
 * Describes a struct type with a UUID, an extensibility flag, an optional base struct and ordered
 * element definitions.
 */
package egr.generic.gidl;

import java.util.List;
import java.util.UUID;

public interface StructuredTypeDefinition
    extends TypeDefinition, Scope
{
    @Override
    String getQName();

    UUID getTypeId();

    boolean isExtensible();

    StructuredTypeDefinition getBaseTypeDefinition();

    List<ElementDefinition<?>> getElementDefinitions();
}
