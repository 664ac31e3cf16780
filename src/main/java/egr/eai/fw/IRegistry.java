/*
 * Entry points to the registry roots: local machine and current user, each opened plainly, per EAI
 * module or per application module, and writable or not.
 */
package egr.eai.fw;

public interface IRegistry
{
    public IRegNode openLocalMachine(final boolean writable) throws RegistryNodeNotFoundException;
    public IRegNode openCurrentUser(final boolean writable) throws RegistryNodeNotFoundException;
    /**
     * The module variants take a module key and also declare RegistryBackingStoreException, which
     * the two plain root openers do not.
     */
    public IRegNode openLocalMachineEAIModule(final String moduleKey, final boolean writable) throws RegistryNodeNotFoundException, RegistryBackingStoreException;
    public IRegNode openCurrentUserEAIModule(final String moduleKey, final boolean writable) throws RegistryNodeNotFoundException, RegistryBackingStoreException;
    public IRegNode openLocalMachineAppModule(final String moduleKey, final boolean writable) throws RegistryNodeNotFoundException, RegistryBackingStoreException;
    public IRegNode openCurrentUserAppModule(final String moduleKey, final boolean writable) throws RegistryNodeNotFoundException, RegistryBackingStoreException;
}
