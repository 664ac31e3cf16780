/*
 * An Action built from a plugin's XML configuration. loadConfig is called with the reader on the
 * action's own element: it reads the optional "toggle" attribute, then walks the child elements,
 * collecting localised text, accelerator and tool-tip strings, an icon set and module
 * restrictions. After the loop it resolves each localised string against the application's UI
 * languages. isEnabledInModule later answers from the enabled/disabled module lists that
 * loadConfig filled in.
 */
package egr.eai.fw.plugin;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.Action;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageMap;
import egr.generic.Strings;

import java.net.URI;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class PluginAction extends Action
{
    private final Plugin m_plugin;
        
    /**
     * Both lists empty means no restriction; after a <modules> element is read, at most one of
     * them is non-empty, because loadConfig throws if both are.
     */
    private ImmutableList<String> m_enabledIn  = Immutable.emptyList();
    private ImmutableList<String> m_disabledIn = Immutable.emptyList();

    PluginAction(String name, Plugin plugin)
    {
        super(plugin.getApp(), name);
        m_plugin = plugin;
    }

    void loadConfig(XMLStreamReader reader) throws XMLStreamException, XMLSchemaException
    {
        // The attribute is optional; when it is absent the checkable state inherited from Action
        // is left as it is.
        Boolean chkd = XML.getBooleanAttribute(reader, "toggle", null);
        if (chkd != null)
        {
            setCheckable(chkd);
        }
        
        // Filled per language during the loop and resolved only after every child has been read,
        // so the order of <text>, <accel> and <toolTip> elements does not matter.
        LanguageMap<String> text    = new LanguageMap<>();
        LanguageMap<String> accel   = new LanguageMap<>();
        LanguageMap<String> toolTip = new LanguageMap<>();
        
        String elemName;
        // Each branch below finishes its element, by reading its text or by skipping it, so the
        // next call starts at the following sibling; the loop ends when no further start tag is
        // returned.
        while ((elemName = XML.readNextStartElementTag(reader)) != null)
        {
            switch (elemName)
            {
                case "text":
                {
                    // The lang attribute is parsed as an ISO language code; when it is absent, ""
                    // is passed to LanguageTag.getInstance.
                    String lang = XML.getAttribute(reader, "lang", XML.isoLanguageCodeParser(), "");
                    text.put(LanguageTag.getInstance(lang), XML.readElementText(reader));
                    break;
                }
                case "accel":
                {
                    String lang = XML.getAttribute(reader, "lang", XML.isoLanguageCodeParser(), "");
                    accel.put(LanguageTag.getInstance(lang), XML.readElementText(reader));
                    break;
                }
                case "toolTip":
                {
                    String lang = XML.getAttribute(reader, "lang", XML.isoLanguageCodeParser(), "");
                    toolTip.put(LanguageTag.getInstance(lang), XML.readElementText(reader));
                    break;
                }
                case "iconSet":
                {
                    ImmutableList<URI> icons = Immutable.emptyList();
                    URI xsmall = XML.getAttribute(reader, "smallPixmap", XML.uriParser(), null);
                    URI xlarge = XML.getAttribute(reader, "largePixmap", XML.uriParser(), null);
                    // Example: both smallPixmap and largePixmap give [small, large]; only
                    // largePixmap gives [large]; the plain "pixmap" attribute is consulted only
                    // when both are absent.
                    if (xsmall != null && xlarge != null)
                    {
                        icons = Immutable.asList(xsmall, xlarge);
                    }
                    else if (xsmall != null)
                    {
                        icons = Immutable.singletonList(xsmall);
                    }
                    else if (xlarge != null)
                    {
                        icons = Immutable.singletonList(xlarge);
                    }
                    else
                    {
                        // a single "pixmap" attribute
                        URI pixmap = XML.getAttribute(reader, "pixmap", XML.uriParser(), null);
                        if (pixmap != null)
                        {
                            icons = Immutable.singletonList(pixmap);
                        }
                    }
                    // With no icon attribute at all the list stays empty and the action's existing
                    // icon set is not replaced.
                    if (!icons.isEmpty())
                    {
                        setIconSet(icons);
                    }
                    // Only attributes were read, so the element's content must still be skipped
                    // before the next sibling is reached.
                    XML.skipElement(reader);
                    break;
                }
                case "modules":
                {
                    // A missing attribute defaults to "", which gives an empty list; e.g.
                    // enabled="a,x::b" becomes ["fandc::a", "x::b"].
                    m_enabledIn  = makeModuleList(XML.getAttribute(reader, "enabled",  ""));
                    m_disabledIn = makeModuleList(XML.getAttribute(reader, "disabled", ""));
                    if (!m_enabledIn.isEmpty() && !m_disabledIn.isEmpty())
                    {
                        // Raised through XML.newSchemaException, which receives the reader so the
                        // error can be tied to the current element.
                        throw XML.newSchemaException(reader, "'enabled' and 'disabled' attributes of <modules> element are mutually exclusive");
                    }
                    XML.skipElement(reader);
                    break;
                }
                default:
                {
                    XML.skipElement(reader);
                    break;
                }
            }
        }
        
        // The UI languages, with the default appended, are turned into tags in order, and each
        // message map is searched in that order.
        ImmutableList<LanguageTag> locales = Immutable.map(getApp().getLocale().getUILanguages().withDefault(), LanguageTag::getInstance);
        setText(getMessage(text, locales));
        setAccel(getMessage(accel, locales));
        setToolTip(getMessage(toolTip, locales));        
    }
    
    boolean isEnabledInModule(String module)
    {
        // An enabled list is a whitelist: with ["fandc::a"], "fandc::a" gives true and "fandc::b"
        // gives false.
        if (!m_enabledIn.isEmpty())
        {
            // The lists hold qualified names, so a bare "a" does not match a stored "fandc::a";
            // callers must pass the qualified form.
            return m_enabledIn.contains(module);
        }
        // A disabled list is a blacklist: every module not in it is enabled.
        if (!m_disabledIn.isEmpty())
        {
            return !m_disabledIn.contains(module);
        }
        return true;
    }
    
    private ImmutableList<String> makeModuleList(String modules)
    {
        // Splits on commas, semicolons and spaces, so "a; b,c" yields three names.
        String[] arr = Strings.gSplit(modules, ",; ", true);
        int i = 0, len = arr.length;
        for ( ; i < len; ++i)
        {
            String s = arr[i];
            // Names that already contain "::" are kept; the others are rewritten in place in the
            // array before it is wrapped.
            if (!s.contains("::"))
            {
                // add built-in module name
                arr[i] = "fandc::" + s;
            }
        }
        return Immutable.wrap(arr);
    }

    private static String getMessage(LanguageMap<String> messages, List<LanguageTag> languages)
    {
        // The result of looking up the message for the given languages is passed through
        // Strings.gEnsureNonNull before being handed to setText, setAccel or setToolTip.
        return Strings.gEnsureNonNull(messages.lookup(languages));
    }
}
