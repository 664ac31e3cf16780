/*
 * Lets RPC clients download, delete and upload files that belong to a server session. A download
 * resolves the URI to a path the session may read and returns an open stream. A delete resolves
 * each URI through the HTTP server as a DELETE request and reports a status per URI. An upload
 * copies the client's stream into a new temporary session file and returns a URL through which
 * that file can be fetched or deleted. Uploads share one copy buffer across calls through an
 * atomic reference.
 */
package egr.eai.impl.rpc.server.session;

import egr.eai.exceptions.EAIException;
import egr.eai.http.HttpServerException;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.http.RequestMethod;
import egr.eai.impl.rpc.server.common.ProgramBase;
import egr.eai.impl.rpc.server.common.RPCServerImpl;
import egr.eai.rpc.session.DeleteFileStatus;
import egr.eai.rpc.session.PFileTransferService;
import egr.eai.rpc.session.SessionCacheFileType;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.generic.rpc.ProcedureFailureException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class PFileTransferServiceImpl extends ProgramBase implements PFileTransferService {

    // copy buffer reused between uploads; taken out while in use
    private final AtomicReference<byte[]> m_buffer = new AtomicReference<>();

    public PFileTransferServiceImpl(RPCServerImpl server) {
        super(server);
    }

    @Override
    public InputStream downloadFile(URI fileURI) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final Path filePath = session.getFilePath(fileURI, FileAccessMode.READ);
                // The stream is returned still open and outlives the session lock that is released
                // when this method exits, so the caller must close it.
                return Files.newInputStream(filePath);
            }
            catch (EAIException x) {
                if (x.isLogicError()) {
                    log(session).debug(x);
                }
                throw new ProcedureFailureException(x);
            }
            catch (IOException x) {
                throw new ProcedureFailureException(x);
            }
            catch (Throwable x) {
                log(session).debug(x);
                throw x;
            }
        }
    }

    @Override
    public Map<URI, DeleteFileStatus> deleteFiles(Collection<URI> fileURIs) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final ISimpleHttpServer httpServer = getHttpServer(PFileTransferService.class, "deleteFiles");
                final Map<URI,DeleteFileStatus> results = new HashMap<>(fileURIs.size());
                final Map<URI,Path> files = new HashMap<>(fileURIs.size());
                // The first pass only resolves URIs. A URI the HTTP server rejects gets its status
                // at once and never reaches the delete pass.
                for (URI uri : fileURIs) {
                    try {
                        final Path filePath = httpServer.getPathForRequest(uri, RequestMethod.DELETE);
                        files.put(uri, filePath);
                    }
                    catch (HttpServerException x) {
                        DeleteFileStatus status;
                        // NotFound maps to NotFound and MethodNotAllowed to NotAllowed. Any other
                        // response status is logged as an error and reported as Failed.
                        switch (x.getResponseStatus()) {
                            case NotFound:
                                status = DeleteFileStatus.NotFound;
                                break;
                            case MethodNotAllowed:
                                status = DeleteFileStatus.NotAllowed;
                                break;
                            default:
                                log(session).err(x, "unexpected response status: %s", x.getResponseStatus());
                                status = DeleteFileStatus.Failed;
                                break;
                        }
                        results.put(uri, status);
                    }
                }
                // Each distinct URI ends up with exactly one entry in results, either from the
                // rejection above or from this loop. Duplicate URIs in the input collapse into a
                // single key.
                for (Map.Entry<URI,Path> entry : files.entrySet()) {
                    final Path file = entry.getValue();
                    DeleteFileStatus status;
                    try {
                        // deleteIfExists returns false when the file is already gone, which is
                        // reported as NotFound. The HTTP server is told about the DELETE only
                        // after an actual deletion.
                        if (!Files.deleteIfExists(file)) {
                            status = DeleteFileStatus.NotFound;
                        }
                        else {
                            httpServer.requestProcessed(file, RequestMethod.DELETE);
                            status = DeleteFileStatus.Success;
                        }
                    }
                    catch (IOException x) {
                        log(session).err(x, "failed to delete '%s'", file);
                        status = DeleteFileStatus.Failed;
                    }
                    results.put(entry.getKey(), status);
                }
                return results;
            }
            catch (EAIException x) {
                if (x.isLogicError()) {
                    log(session).debug(x);
                }
                throw new ProcedureFailureException(x);
            }
            catch (Throwable x) {
                log(session).debug(x);
                throw x;
            }
        }
    }

    @Override
    public URI uploadFile(SessionCacheFileType fileType, Optional<String> subdirectory, InputStream input) throws ProcedureFailureException {
        try (final LockedSession locked = acquireSession()) {
            final IServerSession session = locked.getSession();
            try {
                final ISimpleHttpServer httpServer = getHttpServer(PFileTransferService.class, "uploadFile");
                final ServerBase server = getServerBase();
                // The session supplies a fresh temporary path for the converted file type,
                // optionally inside the given subdirectory.
                final Path file = session.getNewTemporaryFilePath(fileType.convert(), subdirectory);
                // With CREATE_NEW, opening fails if the path already exists instead of overwriting
                // that file.
                try (final OutputStream output = Files.newOutputStream(file, NEW_FILE_OPTIONS)) {
                    byte[] buffer = m_buffer.getAndSet(null);
                    if (buffer == null) {
                        buffer = new byte[4096];
                    }
                    int octets;
                    // The loop ends when read returns -1 at end of stream. A read of zero bytes
                    // into this non-empty buffer makes no progress, so it is treated as an error
                    // rather than retried.
                    while ((octets = input.read(buffer)) >= 0) {
                        if (octets == 0) {
                            throw new IOException("zero bytes read");
                        }
                        output.write(buffer, 0, octets);
                    }
                    // The buffer goes back only after a complete copy. If an exception occurs it
                    // is dropped, and a later upload allocates a new one.
                    m_buffer.set(buffer);
                }
                // The returned URL allows GET, HEAD and DELETE, so a client can later remove the
                // uploaded file through deleteFiles.
                return httpServer.getClientAccessibleURL(server, file, "", RequestMethod.GET_HEAD_DELETE);
            }
            catch (EAIException x) {
                if (x.isLogicError()) {
                    log(session).debug(x);
                }
                throw new ProcedureFailureException(x);
            }
            catch (IOException x) {
                throw new ProcedureFailureException(x);
            }
            catch (Throwable x) {
                log(session).debug(x);
                throw x;
            }
        }
    }

    /**
     * The file is opened for writing only, and creation fails if a file already exists at the
     * path.
     */
    private static final OpenOption[] NEW_FILE_OPTIONS = {StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
}
