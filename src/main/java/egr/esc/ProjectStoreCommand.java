package egr.esc;

import egr.eai.fw.auth.ExpirationPolicy;
import egr.eai.project.store.ProjectStoreBackup;
import egr.eai.rpc.RPCSessionContext;
import egr.eai.rpc.project.store.PProjectStoreBackup;
import egr.eai.rpc.project.store.XStoredProjectData;
import egr.eai.rpc.session.PFileTransferService;
import egr.eai.rpc.session.PSessionManager;
import egr.eai.server.control.AuthUserRegistryServer;
import egr.eai.server.control.UserDatabaseServer;
import egr.generic.gdr.convert.Datatype;
import egr.generic.gdr.convert.GDCContext;
import egr.generic.gdr.convert.GDCContextBuilder;
import egr.generic.gdr.convert.GDCException;
import egr.generic.rpc.ProxyFactory;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.Transport;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Base class for handling commands that access the project store
 */

abstract class ProjectStoreCommand extends Command {

    /**
     * RPC transport instance communicating with the server.
     */

    protected final Transport m_transport;


    /**
     * Server proxies for user, file, session, and project management.
     */

    protected final UserDatabaseServer  m_userDatabase;
    protected final AuthUserRegistryServer    m_authUserRegistry;
    protected final PFileTransferService m_fileTransferSvc;
    protected final PSessionManager      m_sessionMng;
    protected final PProjectStoreBackup  m_pstoreBackup;


    /**
     * GDC context for encoding and decoding reference structures
     * managed by the project database.
     */

    protected final GDCContext m_context;


    /**
     * Reference data type instances for encoding and decoding
     * reference structures to and from the server.
     */

    protected final Datatype<ProjectStoreBackup>  m_projectStoreBackupType;
    protected final Datatype<XStoredProjectData>  m_storedProjectDataType;


    /**
     * Server base used when building RPC session context objects (see
     * {@link #setRPCSessionContext(UUID)}).
     */

    protected static final URI SERVER_BASE = URI.create("ews-fts:/");


    /**
     * Collection of OBK files to be deleted. These are accumulated in
     * order to delete them in batches.
     */

    private final ArrayList<URI> m_obksToDelete = new ArrayList<>();


    /**
     * Initializes a ProjectStoreCommand object for RPC over the given
     * transport.
     *
     * @param transport
     *     Transport instance used for communication with the server
     *
     * @exception CommandException
     *     if the command could not be initialized for some reason
     */

    ProjectStoreCommand( Transport transport, ProxyFactory pxFactory )
	throws CommandException {

	try {
	    m_transport = transport;

	    m_userDatabase =  pxFactory.getProxy( UserDatabaseServer.class, m_transport );
	    m_authUserRegistry =  pxFactory.getProxy( AuthUserRegistryServer.class, m_transport );
	    m_fileTransferSvc =  pxFactory.getProxy( PFileTransferService.class, m_transport );
	    m_sessionMng =  pxFactory.getProxy( PSessionManager.class, m_transport );
	    m_pstoreBackup =  pxFactory.getProxy( PProjectStoreBackup.class, m_transport );

	    m_context = buildGDCContext();

	    m_projectStoreBackupType  = m_context.getReferenceType(ProjectStoreBackup.class);
	    m_storedProjectDataType   = m_context.getReferenceType(XStoredProjectData.class);
	    
	} catch (GDCException e) {
	    throw new CommandException(e, "failed to initialize project database backup command");
	}
    }


    /**
     * Sets the given session ID in the RPC transport's context.
     */

    protected final void setRPCSessionContext( UUID sessionId ) {

	// Every later RPC over this transport carries this session id.
	RPCSessionContext sctx = new RPCSessionContext( SERVER_BASE, sessionId );
	m_transport.setContext( RPCSessionContext.class, sctx );
    }


    /**
     * Adds an OBK file to the internal list. If the second argument
     * is false, the file is only added; otherwise this is the same as
     * {@link #addOBKToDelete(URI)}.
     */

    protected final void addOBKToDelete( URI uri, boolean immediately ) throws RPCException {

	// With false, the URI is only queued and never triggers a batch delete.
	if (!immediately)
	    m_obksToDelete.add(uri);
	else
	    addOBKToDelete(uri);
    }


    /**
     * Adds an OBK file to the internal list. If 10 or more OBK files
     * are already collected, they are deleted in batch first.
     */

    protected final void addOBKToDelete( URI uri ) throws RPCException {

	// The list is flushed once it already holds 10 URIs, so adding the 11th deletes the first 10.
	// If deleteFiles throws, the list is kept and the new URI is not added.
	if (m_obksToDelete.size() >= 10) {
	    m_fileTransferSvc.deleteFiles(m_obksToDelete);
	    m_obksToDelete.clear();
	}

	m_obksToDelete.add(uri);
    }


    /**
     * Deletes all OBK files currently in the internal list.
     */

    protected final void deleteOBKs() throws RPCException {

	// The list is not cleared here, so a second call would send the same URIs again.
	if (!m_obksToDelete.isEmpty())
	    m_fileTransferSvc.deleteFiles( m_obksToDelete );
    }


    // Common methods

    /**
     * Opens the named file as a byte channel (either in read-only or
     * read/write access mode). In read/write mode, the file is
     * created if it does not exist and it is an error to open a file
     * that exists.
     *
     * @param file
     *     File path
     *
     * @param read_only
     *     true for read-only mode, false for read/write mode
     */

    protected static SeekableByteChannel openChannel( Path file, boolean read_only ) throws IOException
    {

	StandardOpenOption opts[];

	if (read_only)
	    opts = new StandardOpenOption[] { StandardOpenOption.READ };
	else
	    opts = new StandardOpenOption[] { StandardOpenOption.CREATE_NEW,
					      StandardOpenOption.READ,
					      StandardOpenOption.WRITE };
	
	// CREATE_NEW makes the open fail if the file already exists. The check and creation happen as
	// one step.
	return Files.newByteChannel( file, opts );
    }


    /**
     * Builds a GDC conversion context that allows encoding and
     * decoding of project store reference structures.
     *
     * @return Project store GDC conversion context
     */

    private static GDCContext buildGDCContext() throws GDCException {

	// Build the reference context for encoding/decoding GDC
	// reference data structures to/from the server. At initial
	// creation, the context has no linked classes. The
	// GDCContextBuilder adds the given reference classes along
	// with those these reference.

	GDCContext context = GDCContext.newEmptyContext();

	// The builder is closed even if adding classes fails. updateContext() applies the added
	// classes to the context.
	try (GDCContextBuilder builder = context.prepareUpdate()) {
	    builder.addClasses( new Class<?>[] { ProjectStoreBackup.class,
				XStoredProjectData.class });
	    builder.updateContext();
	}

	return context;
    }


    /**
     * Implements an auto-closable session
     */

    final protected class AutoCloseSession implements AutoCloseable {

	private final String m_dataDomain;
	private final String m_user;
	private final UUID   m_sessionId;


	/**
	 * Create a new auto-closeable session
	 */

	AutoCloseSession( String dataDomain ) throws RPCException {

	    // Create an admin-level session for performing
	    // administrative tasks (i.e., first create an auth token that
	    // allows opening the session)

	    m_dataDomain = dataDomain;

	    // A random user name keeps concurrent backups apart. deleteAdminRole then removes only
	    // this session's user.
	    m_user = "backup-" + UUID.randomUUID().toString();
	    m_userDatabase.addAdminRole( m_dataDomain, m_user );

	    try {
		// The token is requested as single use with a 30 second duration, so the session is opened
		// immediately afterwards.
		String authToken =
		    m_authUserRegistry.addAuthenticatedUser( m_dataDomain, m_user,
							     Collections.emptySet(),
							     ExpirationPolicy.SingleUse,
							     Duration.ofSeconds(30) );

		Map<String,String> sessionParams = new HashMap<>();
		sessionParams.put( "-domain", m_dataDomain );
		sessionParams.put( "-user-token", authToken );

		m_sessionId = m_sessionMng.openSession( sessionParams );

	    } catch (Throwable  e) {
		// If anything fails after the role was added, the role is removed again. A failure while
		// removing it is attached as suppressed, and Java's precise rethrow keeps the original
		// exception.
		try {
		    deleteAdminRole(m_user);
		} catch (RPCException  e2) {
		    e.addSuppressed(e2);
		}

		throw e;
	    }
	}


	/**
	 * Closes the session and finally deletes the admin role
	 */

	@Override
	public void close() throws RPCException {

	    ArrayList<RPCException> exceptions = new ArrayList<>();

	    // Both steps are always attempted, and the session is closed before its user's admin role
	    // is removed.
	    try { m_sessionMng.closeSession( m_sessionId ); } catch (RPCException e) { exceptions.add(e); }
	    try { deleteAdminRole( m_user ); } catch (RPCException e) { exceptions.add(e); }

	    Iterator<RPCException> iter = exceptions.iterator();
	    if (iter.hasNext()) {
		// The first failure is thrown, with any later ones attached as suppressed.
		RPCException master = iter.next();
		while (iter.hasNext())
		    master.addSuppressed( iter.next() );

		throw master;
	    }
	}


	/**
	 * Retrieves the session ID
	 */

	UUID getSessionId() { return m_sessionId; }


	/**
	 * Deletes the ad-hoc user management administrator role
	 * from the data domain's admin user group.
	 */

	private void deleteAdminRole( String user ) throws RPCException {
	
	    m_userDatabase.deleteAdminRoles( m_dataDomain, 
					     Collections.singleton(user),
					     true );
	}
    }
}
