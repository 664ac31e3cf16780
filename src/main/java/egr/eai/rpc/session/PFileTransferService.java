/*
 * Declares the RPC program FileTransferService, bound to the session context. Its calls download a
 * file by URI, delete several URIs at once, and upload a stream into a session cache area.
 */
package egr.eai.rpc.session;

import egr.eai.rpc.RPCSessionContext;
import egr.generic.rpc.RPCException;
import egr.generic.rpc.annotation.RPCMethod;
import egr.generic.rpc.annotation.RPCProgram;

import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

@RPCProgram(name = "FileTransferService", context = RPCSessionContext.class)
public interface PFileTransferService
{
   @RPCMethod(id = 1)
   InputStream downloadFile(URI uri) throws RPCException;

   /**
    * Each requested URI is mapped to its own DeleteFileStatus.
    */
   @RPCMethod(id = 2)
   Map<URI, DeleteFileStatus> deleteFiles(Collection<URI> uris) throws RPCException;

   /**
    * The type selects the session cache area, and ext is optional.
    */
   @RPCMethod(id = 3)
   URI uploadFile(SessionCacheFileType type, Optional<String> ext, InputStream data) throws RPCException;
}
