/*
 * Base for text managers that keep per-row visibility and localized texts as DOM elements inside
 * an application data element located by the subclass through getAppData. Each stored row is a
 * textGroup element, with id and visible attributes, inside a text set element whose tag comes
 * from getTextSetTag. The group holds text or text.2 children marked by lang. Row definitions,
 * columns and the app data key are fixed from a TextConfig at construction. Reads never create
 * elements, while writes create missing ones on demand and then notify the registered change
 * listeners. The getAppText and setAppText helpers prefer, or additionally update, an ITextSet the
 * data object returns for the app data key.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ITextManager;
import egr.eai.basket.ITextManagerChangeListener;
import egr.eai.basket.ITextManagerData;
import egr.eai.basket.ITextSet;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.TMColumn;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.ListenerSet;
import egr.eai.util.Logger;
import egr.epr.LanguageTag;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.LanguageMap;
import egr.generic.Strings;
import egr.generic.Util;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Text manager implementation base class, providing shared functionality.
 * <p>
 * This class is intended for use by derived classes.
 *
 * @see ITextManager
 */
abstract class TextManager implements ITextManager {

    /**
     * Used for logging and for raising cancelable action events; its locale's language becomes
     * m_lang.
     */
    private final ISession m_session;
    /**
     * Derived once from the session locale's language; a code that does not parse becomes
     * UNDETERMINED.
     */
    private final LanguageTag m_lang;
    private final String m_appDataKey;
    private final ImmutableList<TMColumn> m_columns;
    private final ImmutableList<TMRow> m_rows;
    /**
     * Listeners are invoked with the logger passed along, on visibility and text changes.
     */
    private final ListenerSet<ITextManagerChangeListener> m_changeListeners;


    // ################################################ PUBLIC INTERFACE ################################################

    /**
     * Creates a text manager. The configuration object encapsulates the static text configuration for
     * the text manager as specified by a text manager configuration file that conforms to textManager.xsd.
     * The configuration is immutable.
     *
     * @param  session  the current session
     * @param  config   the text manager configuration, specifies the texts to be managed
     * @throws AssertionError  session object is {@code null}
     */
    protected TextManager (ISession session, TextConfig config) {
        assert session != null;
        m_session = session;
        m_changeListeners = new ListenerSet<>();
        m_lang = languageCodeToTag(session.getLocale().getLanguage());
        m_appDataKey = config.getAppDataKey();
        m_columns = config.getColumns();
        m_rows = config.getRows();
    }

    @Override
    public final List<TMColumn> getTableColumns () {
        // Returns the very list held by the configuration.
        return m_columns;
    }

    @Override
    public void setTextVisible (Object data, String textId, boolean visible, boolean confirm)
                                throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException {
        // Throws ArgumentException for an unknown ID before anything else happens.
        TMRow row = findRow(textId);
        if (row.isReadOnly())
            throw new ReadOnlyPropertyException("row is read-only");

        // With confirm set, a real change raises the basket::SetArtTextVisible action. If that
        // action is canceled, notifyUpdate is still called, but nothing is written and no listener
        // fires.
        if (confirm) {
            boolean wasVisible = isTextVisible(data, textId);
            if ((wasVisible != visible) &&
                Funcs.eActionCanceled(m_session, this, "basket::SetArtTextVisible", textId, wasVisible, visible)) {
                notifyUpdate(data);
                return;
            }
        }

        // The entry is written unconditionally, even if the visibility doesn't change
        Element propSet = getTextGroup(getTextSet(data, true), row, true);
        // getTextGroup may just have created the group with the row default; this overwrites it
        // with the requested value.
        propSet.setAttribute("visible", visible ? "1" : "0");
        // Listeners fire even when the visibility did not actually change.
        m_changeListeners.invoke(log(), listener -> listener.textVisibilityChanged(data, textId));
        notifyUpdate(data);
    }

    @Override
    public boolean isTextVisible (Object data, String textId) throws ArgumentException, InconsistentStateException {
        TMRow row = findRow(textId);
        // Read-only rows ignore any stored data and report their configured default.
        if (row.isReadOnly())
            return row.isDefaultVisible();

        // Look up the entry without creating the appData element or the text group
        Element textSet = getTextSet(data, false);
        if (textSet == null)
            return row.isDefaultVisible();

        Element propSet = getTextGroup(textSet, row, false);
        if (propSet == null)
            return row.isDefaultVisible();

        String value = propSet.getAttribute("visible");
        // A missing appData, text set, group or attribute each fall back to the row default.
        if (Strings.gIsNullOrEmpty(value))
            return row.isDefaultVisible();

        // Parses the value as an integer, nonzero meaning visible, and passes true to gTryOrElse
        // as the fallback.
        return Util.gTryOrElse(() -> Integer.parseInt(value) != 0, true);
    }

    @Override
    public final PMLText getText (Object data, String textId, LanguageTag lang, TMProductTextMode prodTextMode)
                                  throws ArgumentException, InconsistentStateException {
        // Wraps the single language in a language list and defers to the LanguageList overload.
        return getText(data, textId, LanguageList.getInstance(lang), prodTextMode);
    }

    @Override
    public final void addChangeListener (ITextManagerChangeListener listener) {
        m_changeListeners.add(listener);
    }

    @Override
    public final void removeChangeListener (ITextManagerChangeListener listener) {
        m_changeListeners.remove(listener);
    }


    // ################################################ PROTECTED INTERFACE ###############################################

    protected final ISession getSession () {
        return m_session;
    }

    protected final ILogger log () {
        return Logger.get(m_session, LOG_FACILITY.get());
    }

    protected final LanguageTag getLang () {
        return m_lang;
    }

    protected final String getAppDataKey () {
        return m_appDataKey;
    }

    protected final List<TMRow> getRows () {
        return m_rows;
    }

    /**
     * Searches by exact, case-sensitive text ID and throws instead of returning null, so callers
     * can use the result directly.
     */
    protected final TMRow findRow (String textId) throws ArgumentException {
        for (TMRow row : m_rows) {
            if (row.getTextId().equals(textId))
                return row;
        }
        throw new ArgumentException("textId", "unknown text ID");
    }

    protected final PMLText getAppText (ITextManagerData textMgrData, TMRow row, LanguageList langs)
                                        throws InconsistentStateException {
        // When the data object yields a text set for the app data key, that set answers directly
        // and the DOM is not consulted.
        ITextSet textSet = textMgrData.getTextSet(getAppDataKey(), null);
        if (textSet != null)
            return textSet.getText(row.getTextId(), langs);

        // A pure lookup; no elements are created while reading.
        Element textSetElem = getTextSet(textMgrData, false);
        if (textSetElem == null)
            return PMLText.EMPTY;
        Element textGroup = getTextGroup(textSetElem, row, false);
        if (textGroup == null)
            return PMLText.EMPTY;

        // Pick the non-empty text whose language comes first in the language list
        int bestIdx = Integer.MAX_VALUE;
        String bestText = null;
        for (Node node = textGroup.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element elem) {
                String tag = elem.getTagName();
                if (!tag.equals("text") && !tag.equals("text.2"))
                    continue;

                String langCode = elem.getAttribute("lang");
                // Invalid codes are skipped, except und, which is then matched against the empty
                // entry of the language list.
                if (!IDCheck.isValidISOLanguageCode(langCode)) {
                    if (!langCode.equals("und"))
                        continue;
                    langCode = "";
                }

                // Example: with langs [de, en, ""] and children en="Hi", de="" and und="X", en
                // gets index 1 and is kept. de has index 0 but is empty, so it is skipped, and und
                // maps to index 2, which is not better. The result is "Hi".
                int index = langs.indexOf(langCode);
                if (index == -1) {
                    continue; // unwanted or invalid language code
                }
                if (index >= bestIdx) {
                    continue; // our result is already better
                }
                String text = elem.getTextContent();
                if (text.isEmpty()) {
                    continue; // ignore empty entries
                }
                bestText = text;
                bestIdx = index;
                // Index 0 is the most preferred language, so the scan stops early.
                if (index == 0)
                    break; // cannot do any better
            }
        }

        // Stored text is always wrapped as plain text.
        return (bestText != null) ? PlainText.of(bestText) : PMLText.EMPTY;
    }

    protected final PMLTextMap getAppText (ITextManagerData textMgrData, TMRow row)
                                           throws InconsistentStateException {
        ITextSet textSet = textMgrData.getTextSet(getAppDataKey(), null);
        if (textSet != null)
            return textSet.getText(row.getTextId());

        Element textSetElem = getTextSet(textMgrData, false);
        if (textSetElem == null)
            return PMLTextMap.EMPTY;
        Element textGroup = getTextGroup(textSetElem, row, false);
        if (textGroup == null)
            return PMLTextMap.EMPTY;

        // Unlike the list overload, every child whose lang parses as a LanguageTag is collected
        // here, not just ISO language codes; empty texts are dropped.
        PMLTextMap result = new PMLTextMap();
        for (Node node = textGroup.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element elem) {
                String tag = elem.getTagName();
                if (!tag.equals("text") && !tag.equals("text.2"))
                    continue;
                try {
                    String langTagStr = elem.getAttribute("lang");
                    LanguageTag langTag = LanguageTag.getInstance(langTagStr);
                    String text = elem.getTextContent();
                    if (!text.isEmpty()) {
                        result.put(langTag, PlainText.of(text));
                    }
                }
                catch (IllegalArgumentException e) { // thrown by LanguageTag.getInstance(…)
                    continue; // unwanted or invalid language tag
                }
            }
        }

        return result;
    }

    protected final void setAppText (ITextManagerData textMgrData, TMRow row, LanguageTag langTag, PMLText text)
                                     throws InconsistentStateException {
        String textId = row.getTextId();

        // Creates the DOM path if needed, hands the element to the data object's text set, and
        // then also writes the DOM below.
        Element textSetElem = getTextSet(textMgrData, true);
        textMgrData.getTextSet(getAppDataKey(), textSetElem).setText(textId, langTag, text);

        Element textGroup = getTextGroup(textSetElem, row, true);
        // Collects the existing text elements related to langTag; whatever remains in this map
        // after the writes below is deleted.
        LanguageMap<Element> textElems = textElementsToMap(textGroup, langTag);

        // Set the text for the language tag and all of its parent tags
        for (LanguageTag tag = langTag; tag != null; tag = tag.getParent()) {
            // Example: writing de-CH writes de-CH and then each parent that getParent yields, each
            // write consuming its element from textElems.
            setElementText(textGroup, textElems, tag, text.toPlainString());
        }

        // Remove the related text elements that were not updated
        for (Element elem : textElems.values()) {
            // Removes related entries that were not rewritten, including those for tags whose new
            // text is empty, since setElementText leaves those in the map.
            textGroup.removeChild(elem);
        }

        // Listeners receive only the requested tag, not its parents.
        m_changeListeners.invoke(log(), listener -> listener.textChanged(textMgrData, textId, langTag));
    }

    protected final void setAppText (ITextManagerData textMgrData, TMRow row, PMLTextMap text)
                                     throws ArgumentException, InconsistentStateException {
        String textId = row.getTextId();

        Element textSetElem = getTextSet(textMgrData, true);
        // Same dual update as the single-language overload, but with the whole map.
        textMgrData.getTextSet(getAppDataKey(), textSetElem).setText(textId, text);

        // UNDETERMINED limits which existing elements are collected for replacement, and it is
        // also the tag reported to listeners.
        final LanguageTag langTag = LanguageTag.UNDETERMINED;

        Element textGroup = getTextGroup(textSetElem, row, true);
        LanguageMap<Element> textElems = textElementsToMap(textGroup, langTag);

        // Set the text for each language in the map
        for (Map.Entry<LanguageTag,PMLText> entry : text.entrySet()) {
            LanguageTag langTag2 = entry.getKey();
            PMLText text2 = entry.getValue();
            // Empty texts in the map write nothing, so their old elements are removed below.
            setElementText(textGroup, textElems, langTag2, text2.toPlainString());
        }

        // Remove the related text elements that were not updated
        for (Element elem : textElems.values()) {
            textGroup.removeChild(elem);
        }

        // A single notification for the whole map, with UNDETERMINED as the tag.
        m_changeListeners.invoke(log(), listener -> listener.textChanged(textMgrData, textId, langTag));
    }


    // ################################################## FOR SUB-CLASSES #################################################

    protected abstract String getTextSetTag ();

    /**
     * Called from setTextVisible after a write and after a canceled confirmation.
     */
    protected abstract void notifyUpdate (Object data);

    /**
     * Returns the application's private data container within the given environment object.
     * If requested, the data container is created if it doesn't exist.
     *
     * @param  envObj  the environment object
     * @param  create  if {@code true} then the appData element will be created if it doesn't exist
     * @return the application data part inside of the environment object, or {@code null} if
     *         it can't be determined or doesn't exist
     * @throws InconsistentStateException  the appData part could not be identified
     */
    protected abstract Element getAppData (Object envObj, boolean create)
                                           throws InconsistentStateException;

    protected static void checkProductTextMode (TMRow row, TMProductTextMode prodTextMode)
                                                throws ArgumentException {
        // Only product-data texts restrict the mode: Omit and OmitRow are rejected for them, and
        // any mode is allowed for other rows.
        if (row.getTextType().isProductDataText()) {
            if (prodTextMode == TMProductTextMode.Omit ||
                prodTextMode == TMProductTextMode.OmitRow) {
                throw new ArgumentException("prodTextMode", "'Omit' and 'OmitRow' are not allowed here");
            }
        }
    }

    protected static LanguageTag languageCodeToTag (String tag) {
        try {
            // Falls back to UNDETERMINED instead of propagating IllegalArgumentException.
            return LanguageTag.getInstance(tag);
        }
        catch (IllegalArgumentException e) { // thrown by LanguageTag.getInstance(…)
            return LanguageTag.UNDETERMINED;
        }
    }


    // ################################################## IMPLEMENTATION ##################################################

    private Element getTextSet (Object envObj, boolean create) throws InconsistentStateException {
        // If no appData element is available, null is returned, even when create is true.
        Element appData = getAppData(envObj, create);
        if (appData == null)
            return null;

        String tag = getTextSetTag();
        // Returns the first direct child with the subclass's text set tag; deeper descendants are
        // not searched.
        for (Node node = appData.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element elem) {
                // Return the text set element, if the appData element contains one.
                if (elem.getTagName().equals(tag))
                    return elem;
            }
        }

        if (!create) {
            return null;
        }

        // Create the text set element and return it
        Element elem = appData.getOwnerDocument().createElement(tag);
        appData.appendChild(elem);
        return elem;
    }

    private Element getTextGroup (Element textSetElem, TMRow row, boolean create) {
        String textId = row.getTextId();

        for (Node node = textSetElem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element elem) {
                if (!elem.getTagName().equals("textGroup"))
                    continue;
                // The first textGroup with a matching id wins; later duplicates are ignored.
                if (elem.getAttribute("id").equals(textId)) {
                    return elem;
                }
            }
        }

        if (!create) {
            return null;
        }

        Element elem = textSetElem.getOwnerDocument().createElement("textGroup");
        elem.setAttribute("id", textId);
        // New groups start with the row default, so isTextVisible reports the same value before
        // and after the group exists.
        elem.setAttribute("visible", row.isDefaultVisible() ? "1" : "0");

        textSetElem.appendChild(elem);
        return elem;
    }

    private static LanguageMap<Element> textElementsToMap (Element textGroup, LanguageTag limit) {
        LanguageMap<Element> result = new LanguageMap<>();

        for (Node node = textGroup.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element elem) {
                String tag = elem.getTagName();
                if (!tag.equals("text") && !tag.equals("text.2"))
                    continue;

                try {
                    String langTagStr = elem.getAttribute("lang");
                    LanguageTag langTag = LanguageTag.getInstance(langTagStr);
                    // Only elements related to limit become candidates for reuse or removal;
                    // elements in unrelated languages are left untouched.
                    if (langTag.isRelated(limit)) {
                        result.put(langTag, elem);
                    }
                }
                catch (IllegalArgumentException e) { // thrown by LanguageTag.getInstance(…)
                    continue; // unwanted or invalid language tag
                }
            }
        }

        return result;
    }

    private static void setElementText (Element textGroup, LanguageMap<Element> textElems,
                                        LanguageTag langTag, String text) {
        // Empty text creates nothing and leaves any existing element in textElems, so the caller
        // removes it.
        if (text.isEmpty()) {
            return;
        }

        // Removing the element from the map marks it as kept; an existing element is updated in
        // place.
        Element textElem = textElems.remove(langTag);
        if (textElem == null) {
            // A two-letter language-only tag such as "de" uses text, while anything else, such as
            // "de-CH", uses text.2.
            String tag = langTag.isISO639Alpha2LanguageOnlyTag() ? "text" : "text.2";
            textElem = textGroup.getOwnerDocument().createElement(tag);
            textElem.setAttribute("lang", langTag.toString());
            textGroup.appendChild(textElem);
        }
        textElem.setTextContent(text);
    }

}
