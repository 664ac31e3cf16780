package egr.eai.server;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.export.IGeometryExportSetup;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.fw.ILogHandler;
import egr.eai.fw.ISession;
import egr.eai.fw.auth.UserInformation;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.http.RequestMethod;
import egr.eai.project.IProject;
import egr.eai.project.ProjectException;
import egr.generic.Flags;

import java.net.URI;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

/**
 * Server-side session operations. Paths returned by the file methods are absolute. URI access is
 * checked against the requested FileAccessMode set, and a denied mode raises AccessDeniedException
 * rather than returning null. Suggested file names are optional and only guide the name of the
 * temporary file created. Both saveSession overloads write the given project, not necessarily the
 * current one. The client-accessible URL methods take a service URI plus the allowed HTTP methods.
 * URI resolvers added here stay registered until they are removed explicitly.
 */
public interface IServerSession extends ISession
{
   /**
    * Sets the session's locale.<br>
    * 
    * @param locale the locale
    * @throws LocaleInitializationException if locale cannot be initialized
    */
   public void setLocale(String locale) throws LocaleInitializationException;

   /**
    * Sets the session's time zone.<br>
    * 
    * @param timeZone the time zone
    */
   public void setTimeZone(ZoneId timeZone);

   /**
    * Creates an {@code IImageExportSetup} for image export settings defined by the specified option keyword(s)
    * 
    * @param options image export setup options keyword(s)
    * @return a newly created {@code IImageExportSetup}
    * @throws ArgumentException if specified options are invalid
    */
   public IImageExportSetup getImageExportSetup(List<String> options) throws ArgumentException;

   /**
    * Sets the default image export options.<br>
    * 
    * @param options image export setup options keyword(s)
    * @throws ArgumentException if specified options are invalid
    */
   public void setDefaultImageExportOptions(List<String> options) throws ArgumentException;

   /**
    * Gets a copy of the default image export settings.
    * 
    * @return a newly created {@code IImageExportSetup}
    */
   public IImageExportSetup getDefaultImageExportSetup();

   /**
    * Creates an {@code IGeometryExportSetup} according to the specified settings for the geometry export.<br>
    * 
    * @param options geometry export options keyword(s)
    * @param server the {@code ServerBase} implementation
    * 
    * @return a newly created {@code IGeometryExportSetup}
    * @throws ArgumentException if specified options are invalid
    */
   public IGeometryExportSetup getGeometryExportSetup(List<String> options, ServerBase server) throws ArgumentException;

   /**
    * Creates a temporary file and saves the current session to this file.<br>
    * 
    * @param project the project to be saved
    * @param suggestedFileName (optional) if specified, use this as a basis for the created temporary file's file name
    * @param options save options
    * @return the file path
    * @throws ArgumentException on invalid input
    * @throws ProjectException if the project could not be saved
    * @throws FileCacheException on error creating a temporary file
    */
   public Path saveSession(IProject project, Optional<String> suggestedFileName,
      BasketSaveOptions options) throws ArgumentException, ProjectException, FileCacheException;

   /**
    * Saves the current session to the specified folder.<br>
    * 
    * @param project the project to be saved
    * @param destDir the destination folder
    * @param options save options
    * @param overwrite if {@code true} files with the same name are overwritten
    * @throws ArgumentException on invalid input
    * @throws ProjectException if the project could not be saved
    * @throws FileCacheException on error creating or accessing the specified directory
    */
   public void saveSession(IProject project, Path destDir, BasketSaveOptions options,
      boolean overwrite) throws ArgumentException, ProjectException, FileCacheException;

   /** Adds the specified URI resolver to this session object.<br> */
   public void addURIResolver(IURIResolver uriResolver);

   /** Removes the specified URI resolver from this session object.<br> */
   public void removeURIResolver(IURIResolver uriResolver);

   /**
    * Gets the <i>session cache directory</i> for the specified file type.<br>
    * 
    * @param fileType the file type
    * @return the absolute path of the session cache directory
    */
   public Path getSessionCacheDirectory(SCFileType fileType);

   /**
    * Converts the specified (possibly <i>imex-scheme</i>) URI to a file path. If the URI is not a valid <i>imex-scheme</i>
    * URI it must be a file URI. In this case, generates and returns a <i>Path</i> that represents the file.<br>
    * 
    * @param uri the URI to be converted
    * @param accessMode specifies how the file will be accessed (read, write, delete)
    * @return the (absolute) path of the file that the URI refers to.
    * @throws ArgumentException if the specified <i>imex-scheme</i> URI is invalid (e.g. a subdirectory specifier
    * referring to an invalid directory was passed)
    * @throws AccessDeniedException if access to the file that the URI refers to is not allowed for the specified mode
    */
   public Path getFilePath(URI uri,
      Flags<FileAccessMode> accessMode) throws ArgumentException, AccessDeniedException;

   /**
    * Converts the specified URI to a file path for read access (if <i>readOnly</i> is {@code true}) or write access.
    * 
    * @deprecated use {@link #getFilePath(URI, Flags)}
    */
   @Deprecated
   public default Path getFilePath(URI uri, boolean readOnly) throws ArgumentException, AccessDeniedException
   {
      // readOnly true maps to READ and false to WRITE; this overload can never request DELETE.
      return this.getFilePath(uri, readOnly ? FileAccessMode.READ : FileAccessMode.WRITE);
   }

   /**
    * Generates a URI that can be used by the client to access a file referred to by the specified (service URI) URI,
    * allowing the access methods {@code RequestMethod#GET_HEAD}.
    * 
    * @param srvBase the server
    * @param uri the service URI
    * @return the URI referring to the file
    */
   public default URI getClientAccessibleURL(ServerBase srvBase, URI uri)
   {
      // Clients may only use GET and HEAD on the URL produced here; pass other flags through the
      // three-argument overload.
      return this.getClientAccessibleURL(srvBase, uri, RequestMethod.GET_HEAD);
   }

   /**
    * Generates a URI that can be used by the client to access a file referred to by the specified (service URI) URI.<br>
    * 
    * @param srvBase the server
    * @param uri the service URI
    * @param accessMethods the access methods allowed
    * @return the URI referring to the file
    */
   public URI getClientAccessibleURL(ServerBase srvBase, URI uri, Flags<RequestMethod> accessMethods);

   /**
    * Generates a file path for writing to a temporary file.<br>
    * 
    * @param cacheType the file type
    * @param suggestedFileName (optional) if specified, use this as a basis for the created temporary file's file name.
    * @return the path of the temporary file
    * @throws ArgumentException if the specified suggested name contains a non-file-name character sequence
    */
   public Path getNewTemporaryFilePath(SCFileType cacheType,
      Optional<String> suggestedFileName) throws ArgumentException;

   /** Sets the log handler that will receive log messages from the current session. */
   public void setSessionLogHandler(ILogHandler logHandler);

   /** Sets user information for this session. */
   public void setUserInformation(UserInformation userInfo);

}
