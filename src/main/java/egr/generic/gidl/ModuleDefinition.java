/*
 * Exposes a module's qualified name and the programs and type definitions it holds.
 */
package egr.generic.gidl;

import java.util.Collection;

public interface ModuleDefinition
    extends Scope
{
    @Override
    String getQName();

    Collection<ProgramDefinition> getPrograms();

    Collection<TypeDefinition> getTypeDefinitions();
}
