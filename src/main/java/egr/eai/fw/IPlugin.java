/*
 * Plugin contract in which only initialize must be implemented; configuration listing and
 * messaging have defaults.
 */
package egr.eai.fw;

import egr.eai.server.SendMessageException;
import egr.eai.server.SendMessageStatus;
import egr.generic.Immutable;
import egr.generic.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface IPlugin
{
    void initialize() throws Exception;

    /**
     * The defaults report no keys and no values, so a plugin without configuration can leave both
     * alone.
     */
    default Collection<String> getConfigurationKeys()
    {
        return Immutable.emptySet();
    }
    default Map<String, String> getConfigurationValues(final Collection<String> keys)
    {
        return Immutable.emptyMap();
    }

    /**
     * The default rejects every message with NoMessageHandler instead of returning an empty
     * Optional.
     */
    default Optional<List<Pair<String, String>>> sendMessage(final UUID sessionId, final String messageId, final List<Pair<String, String>> args) throws SendMessageException
    {
        throw new SendMessageException(SendMessageStatus.NoMessageHandler);
    }
}
