/*
 * Drives AppDataAccess paths over an empty "application" element. A parse from a character
 * iterator stops at the first character that is not part of the path. get on a node that does not
 * exist gives null, and set creates the missing elements and the attribute.
 */
package egr.eai.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class AppDataAccessTest {

    @Test
    void pathsReadAndWriteAttributesAndText() throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("application");
        AppDataAccess access = new AppDataAccess();

        CharacterIterator it = new StringCharacterIterator("view/camera/@mode=top");
        AppDataAccess.Path mode = access.parsePath(it);
        // The iterator is left on '=', so a caller can go on and read the value that follows the
        // path.
        assertEquals('=', it.current());
        assertEquals("view/camera/@mode", mode.toString());

        AppDataAccess.Path title = access.parsePath("view/title");
        assertNull(access.get(root, mode));
        access.set(root, mode, "top");
        access.set(root, title, "Plan");
        assertEquals("top", access.get(root, mode));
        assertEquals("Plan", access.get(root, title));
        // Both paths begin with view, and set reuses the element the first call created instead of
        // adding a second one.
        assertEquals(1, root.getElementsByTagName("view").getLength());

        // An empty step between two slashes is rejected, and so is an '@' with no attribute name.
        assertThrows(ParseException.class, () -> access.parsePath("view//x"));
        assertThrows(ParseException.class, () -> access.parsePath("view/@"));
    }
}
