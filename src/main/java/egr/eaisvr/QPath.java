/*
 * Pairs a file system Path with an optional query string. The pair can become a URI carrying that
 * query, or be written to XML as "path" and "query" attributes and read back from them. A null
 * query means there is none and is left out of both forms.
 */
package egr.eaisvr;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.IXMLWriter;
import egr.generic.io.Paths;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamReader;

final class QPath {

    private final Path m_path;
    private final String m_query;

    QPath (Path path) {

        assert path != null;
        m_path = path;
        m_query = null;
    }

    QPath (Path path, String query) {

        assert path != null;
        m_path = path;
        m_query = query;
    }

    Path getPath () {

        return m_path;
    }

    String getFileName () {

        return m_path.getFileName().toString();
    }

    String getQuery () {

        return m_query;
    }

    URI toURL (ISession session) {

        // Converts the path first, then rebuilds the URI from its scheme, authority and path with
        // the query added; if rebuilding fails, the URI without a query is returned, and the error
        // is logged only when a session is given.
        URI url = Paths.gPathToURI(m_path);
        String query = m_query;
        if (query != null) try {
            url = new URI(url.getScheme(), url.getAuthority(),
                            url.getPath(), query, null);
        } catch (URISyntaxException ex) {
            // Very unlikely; log and return URI without a query.
            if (session != null)
                Logger.get(session, LOG_FACILITY.get()).debug(ex);
        }
        return url;
    }

    void writeAttributes (IXMLWriter writer) throws IOException {

        Path path = m_path;
        // Requires a path on the default file system, because readAttributes rebuilds paths with
        // java.nio.file.Paths.get, which uses that file system.
        assert path.getFileSystem().equals(FileSystems.getDefault());
        writer.attribute("path", path.toString());
        String query = m_query;
        if (query != null)
            writer.attribute("query", query);
    }

    static QPath readAttributes (XMLStreamReader reader) throws XMLSchemaException {

        String s = reader.getAttributeValue(null, "path");
        // A missing path attribute yields null rather than an error, so callers must treat the
        // element as having no QPath.
        if (s == null)
            return null;
        try {
            Path path = java.nio.file.Paths.get(s);
            String query = reader.getAttributeValue(null, "query");
            return new QPath(path, query);
        } catch (InvalidPathException ex) {
            // Only a malformed path raises a schema exception; the query attribute is taken as it
            // is.
            throw XML.newSchemaException(reader, ex, "invalid path");
        }
    }

}
