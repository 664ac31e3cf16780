/*
 * Carries one of three checked exceptions through code that cannot declare them. A factory
 * overload captures each type, and rethrow() later throws it again with its original type.
 */
package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.store.PermissionDeniedException;
import egr.eai.project.store.ProjectStoreIOException;

/* Common, abstract base class for checked exceptions that are wrapped so that they can be
 * rethrown unwrapped via 'rethrow()'.
 */
abstract class ProjectBackupException extends Exception
{
    /**
     * Always throws. Callers write `throw e.rethrow()` so the compiler knows control does not
     * continue.
     */
    abstract RuntimeException rethrow() throws ArgumentException, PermissionDeniedException,
            ProjectStoreIOException;

    /**
     * Each overload returns an anonymous subclass whose throws clause names only the captured
     * type.
     */
    static ProjectBackupException get( ArgumentException ex )
    {
        return new ProjectBackupException()
        {
            RuntimeException rethrow() throws ArgumentException { throw ex; }
        };
    }

    static ProjectBackupException get( PermissionDeniedException ex )
    {
        return new ProjectBackupException()
        {
            RuntimeException rethrow() throws PermissionDeniedException { throw ex; }
        };
    }

    static ProjectBackupException get( ProjectStoreIOException ex )
    {
        return new ProjectBackupException()
        {
            RuntimeException rethrow() throws ProjectStoreIOException { throw ex; }
        };
    }
}
