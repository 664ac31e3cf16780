/*
 * Base for CSV readers that report errors tagged with a file and line number supplied by
 * subclasses, and that check relative file paths found in fields. validateRelativePath splits on
 * the subclass's separator characters, drops '.' components, lets '..' cancel the nearest earlier
 * kept component, rejects absolute or escaping paths, and rejoins the result with '/'.
 */
package egr.eai.impl.product.catalog.oas;

import egr.generic.Strings;
import egr.generic.io.Paths;

import java.nio.file.Path;

abstract class CSVReader {

    abstract Path getFile();

    abstract int getLineNumber();

    final CatalogDataException newCatalogDataException(String message, Object ... args) {
        return new CatalogDataException(getFile(), getLineNumber(), message, args);
    }

    final String validateRelativePath(String path) throws CatalogDataException {
        if (path.isEmpty())
            throw newCatalogDataException("empty field (file name/path expected)");
        String[] components = Strings.gSplit(path, getFileNameSeparators());
        int count = components.length;
        // A leading separator gives an empty first component, which marks the path as absolute.
        if (components[0].isEmpty())
            throw newInvalidPathException("must not be absolute");
        for (int idx = 0; idx < count; ++ idx) {
            String component = validateFileName(components[idx]);
            // Example: "a/./b/../c" splits into [a, ., b, .., c]. The '.' becomes empty, the '..'
            // clears b and itself, and the result is "a/c". For "../x" nothing precedes the '..',
            // so it throws.
            if (component.equals("..")) {
                // '..' cancels the nearest preceding non-empty component
                int pos = idx - 1;
                while (pos >= 0) {
                    if (components[pos].isEmpty() == false) {
                        component = "";
                        components[pos] = "";
                        break;
                    }
                    -- pos;
                }
                if (component.isEmpty() == false)
                    throw newInvalidPathException("normalized path must not start with '..'");
            }
            components[idx] = component;
        }
        // This catches a trailing separator, and also a final '.' or a final '..' that cancelled
        // something, since each leaves the last slot empty.
        if (components[count - 1].isEmpty())
            throw newInvalidPathException("must end with file name");
        StringBuilder sb = new StringBuilder(path.length());
        for (String component : components) {
            if (component.isEmpty())
                continue;
            if (sb.length() != 0)
                sb.append('/');
            sb.append(component);
        }
        String result = sb.toString();
        if (result.isEmpty())
            throw newInvalidPathException("empty after normalization");
        return result;
    }

    protected abstract String getFileNameSeparators();

    private String validateFileName(String component) throws CatalogDataException {
        int length = component.length();
        // A lone '.' becomes an empty component, which the caller drops. '..' passes this check
        // and is resolved by the caller.
        if (length == 1 && component.charAt(0) == '.')
            return "";
        for (int idx = 0; idx < length; ++ idx) {
            char cx = component.charAt(idx);
            if (Paths.gIsInvalidFileNameChar(cx)) {
                throw newInvalidPathException("invalid file name character");
            }
        }
        return component;
    }

    private CatalogDataException newInvalidPathException(String info) {
        return newCatalogDataException("invalid file name/path (" + info + ")");
    }

}
