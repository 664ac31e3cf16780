package egr.eai.server;

import java.net.URI;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The interface for a URI resolver: an object that implements this interface returns for a URI some local path that it
 * represents.<br>
 */
public interface IURIResolver
{
   /**
    * Represents a result returned by a URI resolver.
    */
   public static final class ResolveResult
   {
      /**
       * Creates a new <i>ResolveResult</i> object.<br>
       */
      public ResolveResult(Path path, boolean allowReadAccess)
      {
         // A null path throws NullPointerException. A resolver that does not support a URI returns
         // null from resolveURI instead of building a result.
         this.path = Objects.requireNonNull(path);
         // When false, the resolved path is returned without permission to read the file.
         this.allowReadAccess = allowReadAccess;
      }

      /** resolved path representation */
      public final Path path;
      /** if {@code true}, allow read access to the resolved file at path */
      public final boolean allowReadAccess;
   }

   /**
    * Converts the specified URI to a <i>Path</i> that represents the URI.<br>
    * 
    * @param uri the URI to resolve
    * @return the (absolute) path that the URI refers to or {@code null} if this URI resolver does not support the
    *       specified URI
    */
   public ResolveResult resolveURI(URI uri);
}
