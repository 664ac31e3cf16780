/*
 * Loads a property file with fixed, static and dynamic sections and wraps it in AppProperties over
 * an application proxy that offers nothing. The test checks how boolean values are read and which
 * levels can be replaced from the command line or changed at runtime.
 */
package egr.eaisvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IApplication;
import egr.eai.fw.app.PropertyFile;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AppPropertiesTest {

    @Test
    void levelsDecideWhatMayChange() throws Exception {
        PropertyFile file = new PropertyFile();
        // One property per level: fixed "on", static "1", dynamic "no".
        String text = "[fixed-props]\nfixed=on\n[static-props]\nstatic=1\n[dynamic-props]\ndyn=no\n";
        file.load(URI.create("mem:server.properties"), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        // An application that offers nothing: the properties only log through it.
        IApplication app = (IApplication) Proxy.newProxyInstance(IApplication.class.getClassLoader(),
                new Class<?>[] { IApplication.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        AppProperties props = new AppProperties(app, file);

        // "on" reads as true and "no" as false. A missing property is simply not true, while "1"
        // is not a value isPropertyTrue accepts, so it throws PropertyValueException.
        assertTrue(props.isPropertyTrue("fixed"));
        assertTrue(props.isPropertyFalse("dyn"));
        assertFalse(props.isPropertyTrue("missing"));
        assertThrows(PropertyValueException.class, () -> props.isPropertyTrue("static"));

        // Hard-coded properties are read-only; command line ones replace static ones.
        assertFalse(props.setCmdLineProperty("fixed", "off"));
        // The refused command line value leaves the fixed value unchanged.
        assertEquals("on", props.getProperty("fixed", null));
        // A command line value replaces the static one, and setCmdLineProperty returns true when
        // it does.
        assertTrue(props.setCmdLineProperty("static", "2"));
        assertEquals("2", props.getProperty("static").orElseThrow());

        // At runtime only dynamic and new properties change.
        assertThrows(ReadOnlyPropertyException.class, () -> props.setProperty("static", "3"));
        props.setProperty("dyn", "yes");
        assertTrue(props.isPropertyTrue("dyn"));
        props.setProperty("new", "x");
        // A property first set at runtime counts as dynamic.
        assertTrue(props.isDynamicProperty("new"));
        props.clearProperty("new");
        // Once cleared, the property is gone and the given default is returned.
        assertEquals("none", props.getProperty("new", "none"));
    }
}
