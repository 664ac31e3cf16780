/*
 * Handle for one plugin, whether loaded or not. It gives the plugin's id, version, directory, and
 * its loaded and enabled state with a reason for disabling. It also gives the HTTP, OFML data and
 * file servers it provides, per-session cache directories, and message forwarding.
 */
package egr.eai.fw;

import egr.eai.http.IOFMLDataServer;
import egr.eai.http.ISimpleHttpServer;
import egr.eai.server.IHttpServer;
import egr.eai.server.SendMessageException;
import egr.eai.server.UnknownSessionException;
import egr.eai.types.Version;
import egr.generic.Pair;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface IPluginProxy
{
    IApplication getApplication();
    String getPluginId();
    Version getPluginVersion();
    Path getPluginDirectory();
    boolean isLoaded();
    boolean isEnabled();
    String getDisableReason();
    List<? extends IHttpServer> getHttpServers();
    IOFMLDataServer getOFMLDataServer();
    ISimpleHttpServer getFileServer();
    /**
     * Keyed by session UUID; an unknown id raises UnknownSessionException instead of returning a
     * path.
     */
    Path getSessionCacheDirectory(final UUID sessionId) throws UnknownSessionException, IOException;
    Optional<List<Pair<String, String>>> sendMessage(final UUID sessionId, final String messageId, final List<Pair<String, String>> args) throws SendMessageException;
}
