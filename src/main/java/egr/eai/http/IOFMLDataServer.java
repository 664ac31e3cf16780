/*
 * Extends IBasicHttpServer with registering data directories and turning a data file path into a
 * client-reachable URI for a ServerBase.
 */
package egr.eai.http;

import egr.eai.server.ServerBase;

import java.net.URI;
import java.nio.file.Path;

public interface IOFMLDataServer extends IBasicHttpServer
{
    public void addDataDirectory(Path dir);


    public URI      getClientAccessibleURL(
                            ServerBase serverBase,
                            Path dataFilePath, boolean anchorPart);
}
