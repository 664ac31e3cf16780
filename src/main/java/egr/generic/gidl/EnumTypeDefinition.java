/*
 * Describes an enum type as its ordered list of named, numbered values.
 */
package egr.generic.gidl;

import java.util.List;

public interface EnumTypeDefinition
    extends TypeDefinition
{
    List<EnumValue> getEnumValues();
}
