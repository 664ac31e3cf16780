/*
 * Contents of a startup file: locale name, default charset, data and catalog profile paths, path
 * substitution rules, package pool directory, package groups and string properties.
 */
package egr.eai.fw;

import egr.generic.Pair;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public interface IStartupFile
{
    String getLocaleName();
    Charset getDefaultEncoding();
    List<Path> getDataProfiles();
    List<Path> getCatalogProfiles();
    /**
     * Each pair couples a regex Pattern with a string used for data path substitution.
     */
    List<Pair<Pattern, String>> getDataPathSubstitutions();
    Path getPackagePoolDirectory();
    Set<UUID> getPackageGroups();
    Map<String, String> getProperties();
    String getProperty(final String key, final String defaultValue);
    Optional<String> getProperty(final String key);
}
