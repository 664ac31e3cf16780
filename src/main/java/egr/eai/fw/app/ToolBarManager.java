package egr.eai.fw.app;

import egr.eai.fw.Action;
import egr.eai.fw.IActionChangeListener;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Reads toolbar definitions, sets up toolbars, and manages the
 * visibility of the toolbar buttons depending on the visibility
 * of the actions.
 * 
 * <p>
 * The process of adding toolbars to a specific GUI toolkit is 
 * delegated to the derived classes.
 * </p>
 * 
 * <p>
 * GUI toolkit specific methods that must be implemented are:
 * </p>
 * 
 * <ul>
 * <li>
 * For the inner class {@link ToolBarItem}: {@link ToolBarItem#isVisible()}.
 * </li>
 * <li>
 * For the inner class {@link ToolBar}: {@link ToolBar#getWindowTitle()},
 * {@link ToolBar#setWindowTitle(String)}, {@link ToolBar#addToolBarToMainWindow(ToolBarManager.ToolBarPosition, boolean, int)},
 * {@link ToolBar#updateVisibleButtonSet()}, and {@link ToolBar#triggerUpdateOfVisibleButtonSet()}.
 * </li>
 * </ul>
 * 
 */
public abstract class ToolBarManager {

    /**
     * Creates a new ToolBarManager.
     * 
     * This constructor should only be called from within the constructor 
     * of derived classes.
     * 
     * @param app The application for which toolbars are managed and thus
     * the actions are run.  Derived classes should use the name of the
     * application when appropriate.
     * 
     * @throws NullArgumentException <em>app</em> is <em>null</em>.
     */
    protected ToolBarManager (final IApplication app) {
        if (app == null) {
            throw new NullArgumentException("app");
        }

        m_app = app;
    }

    /**
     * Gets a list of all toolbars that are managed by this object.
     * 
     * @return A list of toolbars that are managed by this object.
     */
    public List<ToolBar> getToolBars () {
        // A read-only view, so later loads show through it, while callers cannot add or remove
        // toolbars.
        return Collections.unmodifiableList(m_toolBars);
    }

    /**
     * Takes a collection of actions and adds each of the actions
     * to the toolbar buttons that correspond to the 
     * key of the action.
     * 
     * Each toolbar affected will request a recalculation of the set
     * of actually visible buttons through
     * {@link ToolBar#triggerUpdateOfVisibleButtonSet()}.
     * 
     * @param actions A (possibly empty) collection of actions to be 
     * added to the toolbars.
     */
    public void addActions (final Collection<Action> actions) {
        // Every toolbar gets the whole collection; each one matches actions against its own
        // buttons by key.
        for (ToolBar toolbar : m_toolBars) {
            toolbar.addActions(actions);
        }
    }

    /**
     * Takes a list of actions and removes them from the toolbars.
     * 
     * The intended use is to remove extension actions from toolbars
     * when the corresponding extension is removed from the application.
     * 
     * @param actions A (possible empty) list of non-null actions to
     * be removed from the toolbars.
     */
    public void removeActions (final List<Action> actions) {
        for (ToolBar toolbar : m_toolBars) {
            toolbar.removeActions(actions);
        }
    }
    
    /**
     * Updates the set of actually visible buttons of all toolbars.
     */
    public void updateVisibleButtonSet () {
        for (ToolBar toolbar : m_toolBars) {
            toolbar.updateVisibleButtonSet();
        }
    }

    /**
     * Merge the provided toolbar definitions into the existing set of toolbars.
     * 
     * @param extension The relative path of the extension.
     * @param toolbars The root node of a DOM document that contains the toolbar 
     * definitions to be merged into the existing toolbars.
     * 
     * @throws UnsupportedOperationException Extended toolbars are not supported.
     */
    public void mergeToolBars (Path extension, Element toolbars) {
        // Merging is always rejected, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the application object of this toolbar manager.
     * @return The application object of this toolbar manager.
     */
    protected IApplication getApp () {
        return m_app;
    }
    
    /**
     * Derived class call this method to load toolbar definitions.
     */
    protected void loadToolBarFile () {
        final Path etcDir = m_app.getEtcDir();
        
        // Look for the toolbar definition file in the subdirectory
        // of etc named after the application key first.
        Path file = etcDir.resolve(Strings.gToLower(m_app.getApplicationKey()))
                          .resolve("toolbar.xml");
        
        if (!Files.exists(file)) {
            // Try the etc directory itself.
            file = etcDir.resolve("toolbar.xml");
            // A missing file is only a warning; the manager then has no toolbars and the add,
            // remove and update calls do nothing.
            if (!Files.exists(file)) {
                 Notification.warning(
                     log(),
                     i18n("Toolbar configuration file not found."));

                // Use an empty toolbar set.
                return;
            }
        }
        loadToolBarFile(file);
    }
    
    /**
     * Gets a new, empty toolbar object that is derived from {@link ToolBar} and
     * is associated with the application.
     * @param app The application.  Derived class must pass it on to the 
     * {@link ToolBar} constructor.
     * @param appName The name of the application.  Derived classes may use
     * this to create toolbars that carry the application name in their
     * respective window title.
     * @return A new toolbar object that is derived from {@link ToolBar} and
     * is associated with the application.
     */
    protected abstract ToolBar newToolBar (final IApplication app, final String appName);
    
    /**
     * Gets a new toolbar item with the specified type. The caller 
     * must specify either {@link ItemType#Separator} or {@link ItemType#MergePoint}
     * as type parameter.
     * 
     * @param type The type of the toolbar item to be created.
     * 
     * @return A new toolbar item with the specified type.
     * 
     * @throws IllegalArgumentException <em>type</em> is {@link ItemType#Button} or
     * {@link ItemType#ButtonWithLabel}.
     */
    protected abstract ToolBarItem newToolBarItem (final ItemType type);

    /**
     * Gets a new toolbar item with the specified key and optional label.
     * @param key The key of the action that is to be shown as this toolbar button.
     * @param withLabel A Boolean flag indicating whether (the text of) the 
     * label of the action is to be shown as extra information next to the icon,
     * if that is supported by the toolbar implementation of the GUI toolkit.
     * @return A new toolbar item with the specified key and optional label. 
     */
    protected abstract ToolBarItem newToolBarItem (final String key, final boolean withLabel);

    private ILogger log () {
        // The logger is looked up on every call, not cached.
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    /**
     * The opened flag tells an IOException from opening the file apart from one raised after the
     * body ran, which with try-with-resources is typically the close. Only the first is reported
     * to the user; the second is just logged, because the definitions were already read.
     */
    private void loadToolBarFile (final Path toolBarFile) {
        boolean opened = false;
        
        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(toolBarFile))) {
            opened = true;
            // This is the only call to the reader-based loader, and it always passes merge as
            // false. As a result loadToolBar below always creates new toolbars here.
            loadToolBarFile(XML.newXMLStreamReader(toolBarFile.toString(), in), false);
        } catch (final XMLStreamException ex) {
            final Location loc = ex.getLocation();
            
            Notification.error(
                log(),
                ex,
                i18n("%1[%2]: failed to load toolbar definition")
                    .arg(loc.getSystemId())
                    .arg(loc.getLineNumber()));
        } catch (final IOException ex) {
            if (opened == false) {
                Notification.error(
                    log(),
                    ex,
                    i18n("Can't open toolbar file '%1'")
                        .arg(toolBarFile));
            } else {
                // Not really important.
                log().warn(
                    ex,
                    "failed to close '%s' after otherwise successful read",
                    toolBarFile);
            }
        }
    }

    /**
     * The document root must be <toolBarSet>; any other start element at top level aborts with an
     * XMLStreamException, which the caller reports with file and line. loadToolBars returns on the
     * end tag of <toolBarSet>, and the loop then runs on to END_DOCUMENT.
     */
    private void loadToolBarFile (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
        while (in.hasNext()) { 
            switch (in.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    final String tag = in.getLocalName();
                    
                    if (!tag.equals("toolBarSet")) {
                        throw new XMLStreamException(
                            String.format("<toolBarSet> expected, got <%s>", tag),
                            in.getLocation());
                    }

                    // Process child elements of <toolBarSet>.
                    loadToolBars(in, merge);
                    
                    break;
                    
                case XMLStreamConstants.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * nextTag skips whitespace and comments and throws on non-whitespace text. Each child handler
     * consumes its element through to the end tag, so the next END_ELEMENT seen here is the
     * closing </toolBarSet>. Unknown children are logged and skipped, not treated as errors.
     */
    private void loadToolBars (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
        loop: while (true) {
            switch (in.nextTag()) {
                case XMLStreamConstants.START_ELEMENT:
                    final String tag = in.getLocalName();
                    
                    if (tag.equals("toolBar")) {
                        loadToolBar(in, merge);
                    } else {
                        final Location loc = in.getLocation();
                        
                        log().info(
                            "%s[%d]: unexpected element tag '%s'",
                            loc.getSystemId(),
                            loc.getLineNumber(),
                            tag);
                        
                        skipToEndOfElement(in);
                    }
                    break;
                    
                case XMLStreamConstants.END_ELEMENT:
                    break loop;
            }
        }
    }
    /**
     * The key is computed here only to look up an existing toolbar when merging. setup, which
     * reads the same attributes again because the reader has not moved, sets the stored key and
     * logs the 'id' deprecation.
     */
    private void loadToolBar (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
        String key = in.getAttributeValue(null, "key");
        
        if (key == null) {
            // 'key' attribute missing, try legacy name 'id'.
            key = in.getAttributeValue(null, "id");
        }
        if (Strings.gIsNullOrEmpty(key)) {
            // Neither 'key' nor 'id' attribute specified.
            key = "main";
        }

        if (merge) {
            // Look for an existing ToolBar object with the same key.
            final ToolBar existing = findToolBar(key);
            
            if (existing != null) {
                // Merge the element into the existing toolbar.
                existing.setup(in, merge);
                return;
            }
        }
        
        // Add new toolbar to the end of the list.
        final ToolBar tb = newToolBar(m_app, m_app.getApplicationName());
        
        // setup always returns true, so every parsed toolbar is added. By then setup has already
        // passed it to addToolBarToMainWindow.
        if (tb.setup(in, false) == true) {
            m_toolBars.add(tb);
        }
    }

    private ToolBar findToolBar (final String key) {
        for (ToolBar tb : m_toolBars) {
            if (tb.getKey().equals(key)) {
                return tb;
            }
        }
        return null;
    }

    
    /*---------------*/
    /* Member fields */
    /*---------------*/
    
    private final IApplication m_app;
    private final List<ToolBar> m_toolBars = new ArrayList<>();

    
    /*-------------*/
    /* Inner types */
    /*-------------*/
    
    /**
     * Specifies, implicitly, whether a {@link ToolBarItem} object is a 
     * button, a separator, or a merge point.
     */
    protected static enum ItemType {
        /** A {@code ToolBarItem} object is a button. */
        Button, 
        
        /** A {@code ToolBarItem} object is a button with optional text label next to the icon. */
        ButtonWithLabel,
        
        /** A {@code ToolBarItem} object is a separator that divides groups of buttons. */
        Separator,
        
        /** A {@code ToolBarItem} object serves as the position where 
         * extensions may insert their buttons. */
        MergePoint;
    }
    
    /**
     * Represents a single toolbar item.
     */
    protected abstract class ToolBarItem {
        /** 
         * A toolbar item must have one of the types {@link ItemType#Separator} or
         * {@link ItemType#MergePoint}.
         * 
         * @param type {@link ItemType#Separator} or {@link ItemType#MergePoint}.
         * 
         * @throws IllegalArgumentException Illegal value for parameter <em>type</em>.
         */
        protected ToolBarItem (final ItemType type) {
            // Non-button items are created without a key, so getKey returns null for them; code
            // comparing keys must call equals on the non-null side.
            if (type == ItemType.Separator || type == ItemType.MergePoint) {
                m_type = type;
            } else {
                throw new IllegalArgumentException();
            }
        }
        
        /**
         * Creates a new object of type {@link ItemType#Button} with a 
         * non-empty string action ID under which it is referenced by 
         * actions.  
         * 
         * @param key The ID that links this toolbar button to actions
         * as supplied on object creation.
         * @param withLabel A Boolean flag indicating whether this button will carry
         * (a part of) its label, usually the description part, as additional non-symbolic 
         * content.
         * 
         * @throws IllegalArgumentException <em>key</em> is <em>null</em> or empty.
         */
        protected ToolBarItem (final String key, final boolean withLabel) {
            // A button always has a non-empty key, so key comparisons on buttons cannot fail with
            // a null.
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException();
            }
            m_type = withLabel ? ItemType.ButtonWithLabel : ItemType.Button;
            m_key = key;
        }
        
        /**
         * Finds out if this object is a button.
         * @return If this object is a button, this property returns <em>true</em>; 
         * otherwise it returns <em>false</em>.
         */
        public boolean isButton () {
            return m_type == ItemType.Button || m_type == ItemType.ButtonWithLabel;
        }
        
        /**
         * Finds out if this object is a separator.
         * @return If this object is a separator, this property returns <em>true</em>; 
         * otherwise it returns <em>false</em>.
         */
        public boolean isSeparator () {
            return m_type == ItemType.Separator;
        }
        
        /**
         * Finds out if this object marks a position reserved for extensions.
         * @return If this object marks a position reserved for extensions, this 
         * property returns <em>true</em>; otherwise it returns <em>false</em>.
         */
        public boolean isMergePoint () {
            return m_type == ItemType.MergePoint;
        }
        
        /**
         * If this is a button, this method sets or reset the flag that indicates 
         * if the button will carry a label in addition to the symbol.
         * 
         * @param withLabel A Boolean flag that specifies whether the button will 
         * have the word of the label after or below the icon.
         * 
         * @throws IllegalStateException This is not a button.
         */
        protected void setWithLabel (final boolean withLabel) {
            // Only switches between the two button types; a separator or merge point cannot be
            // turned into a button.
            if (!isButton()) {
                throw new IllegalStateException("not a button");
            }
            m_type = withLabel ? ItemType.ButtonWithLabel : ItemType.Button;
        }

        /**
         * Indicates if this toolbar item carries extra information besides the icon.
         * @return <p>
         * If this item represents a button, this method returns a Boolean flag 
         * indicating whether this button will carry a label in addition 
         * to the icon.  The GUI toolkit should decide how this additional 
         * content is presented, as long as it implies some order of importance.
         * </p>
         * <p>Otherwise it returns <em>false</em>.</p>
         */
        public boolean getWithLabel () {
            return m_type == ItemType.ButtonWithLabel;
        }

        /**
         * Gets the key under which this toolbar item is referenced by actions.
         * @return The key under which this toolbar item is referenced by actions.
         */
        public String getKey () {
            return m_key;
        }
        
        /**
         * Sets the action associated with this toolbar button. 
         * 
         * @param action The action, or <em>null</em> to set no action.
         * 
         * @throws IllegalStateException This is not a button.
         */
        protected void setAction (final Action action) {
            // Only buttons hold actions; for other items getAction always stays null.
            if (!isButton()) {
                throw new IllegalStateException("not a button");
            }
            m_action = action;
        }
        
        /**
         * Gets the action associated with this toolbar button.
         * @return The action associated with this toolbar button, or
         * <em>null</em> if no action was associated to this button.
         */
        public Action getAction () {
            return m_action;
        }
        
        /**
         * Indicates if this toolbar item is to be made visible.
         * @return <em>true</em> if and only if the toolbar item is to be
         * made visible; otherwise <em>false</em>.
         */
        public abstract boolean isVisible ();
        
        /* Member fields. */
        private ItemType m_type;
        private String m_key;
        private Action m_action;
    }

    /**
     * Specifies the position of a docked toolbar.
     */
    protected static enum ToolBarPosition {
        /** At the left of the main window. */ 
        Left, 
        
        /** At the right of the main window. */
        Right, 
        
        /** At the top of the main window. */ 
        Top, 
        
        /** At the bottom of the main window */
        Bottom;
    }
    
    /**
     * Represents a toolbar and manages the visibility of its buttons.
     */
    protected abstract class ToolBar implements IActionChangeListener {
        /**
         * Creates a new toolbar object with no toolbar item objects.
         * @param app The application to which this toolbar belongs.
         * 
         * @throws NullArgumentException <em>app</em> is <em>null</em>.
         */
        protected ToolBar (final IApplication app) {
            if (app == null) {
                throw new NullArgumentException("app");
            }
            m_app = app;
        }
        
        /**
         * Sets up the toolbar from the given XML element.
         * 
         * (Only the object structure is implemented here.  The actual 
         * toolbar GUI element is the responsibility of derived classes.)
         * 
         * @param in The 'toolBar' element to be processed.
         * @param merge A boolean flag indicating whether a new toolbar
         * is to be created (<em>false</em>), or an 
         * existing toolbar with the same key as in the XML element is to be extended
         * with the additional information contained in the element
         * 
         * @return Always <em>true</em>.
         * 
         * @throws XMLStreamException Parsing the XML data failed.
         */
        protected boolean setup (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
            // The key of the toolbar, taken from the 'key' attribute.
            String key = in.getAttributeValue(null, "key");
            
            if (key == null) {
                // Look for old 'id' attribute.
                key = in.getAttributeValue(null, "id");
                if (key != null) {
                    final Location loc = in.getLocation();
                    
                    log().info(
                        "%s[%d]: 'id' attribute of <toolBar> elements is deprecated; use 'key' attribute instread",
                        loc.getSystemId(), 
                        loc.getLineNumber());
                }
            }
            // An empty key is treated like a missing one, so every toolbar has a non-null key and
            // findToolBar can compare without a null check.
            if (Strings.gIsNullOrEmpty(key)) {
                // Neither 'key' nor 'id' attribute specified, so
                // use predefined key.
                key = "main";
            }
            m_key = key;
            
            // Get alignment and line break positions.
            final ToolBarPosition pos = strToPos(in.getAttributeValue(null, "dock"));
            // With no or an unknown align value, -1 is passed, meaning left for top/bottom docking
            // and top for left/right docking.
            final int align = strToAlign(in.getAttributeValue(null, "align"), -1);
            final boolean lineBreak = strToBool(in.getAttributeValue(null, "newLine"), false);
            
            loop: while (true) {
                switch (in.nextTag()) {
                    case XMLStreamConstants.START_ELEMENT:
                        switch (in.getLocalName()) {
                            case "label":
                                extractLabel(in, merge);
                                break;
                            case "separator":
                                addSeparatorItem(in, merge);                            
                                break;
                            case "merge":
                                addMergeItem(in, merge);                            
                                break;
                            case "button":
                                addButtonItem(in, merge);
                                break;
                            default:
                                skipToEndOfElement(in);
                                break;
                        }
                        break;
                        
                    case XMLStreamConstants.END_ELEMENT:
                        break loop;
                }
            }
            // The toolkit is given the toolbar only after all items are parsed, so it sees the
            // complete item list. Merged toolbars were added to the window when first created.
            if (!merge) {
                // Add the toolbar to the main window.
                addToolBarToMainWindow(pos, lineBreak, align);
            }
            
            return true;
        }
        
        /**
         * Gets the title of the toolbar window.
         * @return The title of the toolbar window.
         */
        public abstract String getWindowTitle ();
        
        /**
         * Sets the title of the toolbar window.
         * @param text The title of the toolbar window.
         */
        public abstract void setWindowTitle (final String text);
        
        /**
         * Gets the key of this toolbar.
         * @return The key of this toolbar.  This is either "main"
         * or the value of the <em>key</em> (or <em>id</em>) attribute in the XML <em>toolBar</em> element.
         */
        protected String getKey () {
            return m_key;
        }
        
        /**
         * Gets a list of the toolbar items.
         * @return A list of the toolbar items.  (This may be an empty list.)
         */
        protected List<ToolBarItem> getItems () {
            return Collections.unmodifiableList(m_items);
        }
        
        /**
         * Scans a collection of actions and adds each action with an icon 
         * to the toolbar button with the same <em>key</em> 
         * property.
         * 
         * This method will have no effect on a toolbar item if there is 
         * already an action associated with that toolbar item.
         * 
         * On completion, if at least one action was added to an item in this 
         * toolbar, {@link #triggerUpdateOfVisibleButtonSet()} will be called.
         */
        protected void addActions (final Collection<Action> actions) {
            
            // Has the set of actually visible elements in this
            // toolbar changed?
            boolean changed = false;
            
            // Only actions with an icon can be shown on a toolbar; the others are ignored even if
            // a button has their key.
            for (Action action : actions) {
                if (!action.hasIcon()) {
                    continue;
                }
                
                // Look for a toolbar button with the same action ID.
                final String buttonKey = action.getKey();
                ToolBarItem item = null;

                final int count = m_items.size();
                int index;
                
                for (index = 0; index < count; index++) {
                    item = m_items.get(index);
                    // Checking isButton first matters: separators and merge points have a null
                    // key, and calling equals on it would throw. Button keys are unique per
                    // toolbar (see addButtonItem), so at most one button matches.
                    if (item.isButton()) {
                        if (item.getKey().equals(buttonKey)) {
                            break;
                        }
                    }
                }
                if (index == count) {
                    // No corresponding toolbar button found.
                    continue;
                }
                
                // Found a ToolBarButton with corresponding key.
                if (item.getAction() != null) {
                    // This toolbar item already has an action.
                    log().debug("ToolBarItem '%s' already has an action", buttonKey);
                    
                    // At any rate, do not remove the old one:
                    continue;
                }
                // Associate the action with the toolbar button.
                item.setAction(action);
                
                changed = true;
                
                // Register a change listener to synchronise
                // visibility of button and corresponding actions. 
                action.addChangeListener(this);
            }
            // One update request per call, however many buttons received actions.
            if (changed) {
                triggerUpdateOfVisibleButtonSet();
            }
        }
        
        /**
         * Removes a list of actions from this toolbar.
         * @param actions A possibly empty collection of non-null actions
         * to be removed from the toolbar.
         */
        protected void removeActions (final List<Action> actions) {
            boolean changed = false;
            
            for (Action action : actions) {
                // Look for a toolbar item with the same key.
                final String itemKey = action.getKey();
                ToolBarItem item = null;

                final int count = m_items.size();
                int index;
                
                for (index = 0; index < count; index++) {
                    item = m_items.get(index);
                    if (item.isButton()) {
                        if (item.getKey().equals(itemKey)) {
                            break;
                        }
                    }
                }
                if (index == count) {
                    // No corresponding toolbar item found.
                    continue;
                }
                
                // Found a ToolBarItem with corresponding key.
                Action itemAction = item.getAction();
                
                // Is there even an action associated with this item?
                if (itemAction == null) {
                    // No.
                    continue;
                }
                // The button's current action is cleared even when it is a different object from
                // the one passed in.
                if (itemAction != action) {
                    // Weird.  Remove the action anyway.
                    log().debug("ToolBarItem '%s' has different action object", itemKey);
                }
                // Cause state change.
                item.setAction(null);
                
                changed = true;
                
                // Get rid of the change listener. 
                itemAction.removeChangeListener(this);
            }
            
            if (changed) {
                triggerUpdateOfVisibleButtonSet();
            }
        }

        /**
         * Requests an update of the visible buttons when the visibility of
         * an associated action no longer matches its toolbar button.
         * 
         * @param action The changed action.
         */
        public void actionChanged (final Action action) {
            // Find the button that belongs to the action that changed.
            ToolBarItem item = null;
                 
            // Buttons are found by object identity, not by key, because only attached actions are
            // of interest.
            final int count = m_items.size();
            int index;
                 
            for (index = 0; index < count; index++) {
                item = m_items.get(index);
                if (item.getAction() == action) {
                    break;
                }
            }
            if (index == count) {
                // Very weird indeed, as well as unsettling.
                log().debug("unknown action");
            
                return;
            }
                 
            // An update is requested only when the toolkit's visibility of the button and the
            // action's visibility differ, which avoids needless recalculation.
            if (item.isVisible() != action.isVisible()) {
                // Sync toolbar button and action.
                triggerUpdateOfVisibleButtonSet();
            }
        }

        /**
         * Adds the toolbar to the main window of the application in 
         * the given position and with the desired additional settings.
         * 
         * @param pos Specifies the position toolbar in the main window of the application.
         * @param lineBreak Specifies the toolbar will be placed on a line
         * of its own.
         * @param align Specifies the horizontal or vertical position.
         * <p>
         * For left/right positions, the meaning is as follows:
         * </p>
         * <ul>
         * <li>Less than zero means 'top'</li>
         * <li>Zero means centred.</li>
         * <li>More than zero means 'bottom'.</li>
         * </ul>
         * <p>
         * For top/bottom positions, the meaning is as follows:
         * </p>
         * <ul>
         * <li>Less than zero means 'left'</li>
         * <li>Zero means centred.</li>
         * <li>More than zero means 'right'.</li>
         * </ul>
         */
        protected abstract void addToolBarToMainWindow (
            final ToolBarPosition pos, final boolean lineBreak, final int align);
        
        /**
         * Recalculates the set of actually visible toolbar items in this toolbar.
         */
        protected abstract void updateVisibleButtonSet ();
        
        /**
         * Request a call of {@link #updateVisibleButtonSet()}.
         */
        protected abstract void triggerUpdateOfVisibleButtonSet ();
        
        /**
         * Indicates if the item at position <em>index</em> must be visible.
         * A button must be visible if its associated action is visible.
         * A separator must be visible if it has visible buttons on both
         * sides, with no other separator between it and the preceding
         * visible button.
         * 
         * @param index Position of the item in question.
         * @return <em>true</em> if the item is supposed to be visible; otherwise,
         * <em>false</em>.
         */
        protected boolean itemMustBeVisible (int index) {
            final int count = m_items.size();
            
            // An out-of-range index is logged and answered with false instead of throwing.
            if (index < 0 || index >= count) {
                log().debug("index out of range");
                return false;
            }
            // <index> is in correct range and designates an existing item.
            final ToolBarItem item = m_items.get(index);
            
            // Merge points are never shown; they only mark where merged items are inserted.
            if (item.isMergePoint()) {
                log().debug("should not be called for merge points.");
                return false;
            }
            // A button counts as visible only when it has an action and that action is visible, so
            // a button whose key never matched an action stays hidden.
            if (item.isButton()) {
                // If the toolbar button has no action associated, this method will
                // return <false> at this point.  This is consistent.
                final Action action = item.getAction();
                
                return action != null && action.isVisible();
            }
            // The item is a separator.
            if (index * 2 < count) {
                // Search separator going backward.
                if (index > 0 && !searchVisibleItem(index - 1, -1, true)) {
                    return false;
                }
                if (index < count && !searchVisibleItem(index + 1, count, false)) {
                    return false;
                }
            } else {
                // Search separator going forward.
                if (index < count && !searchVisibleItem(index + 1, count, false)) {
                    return false;
                }
                if (index > 0 && !searchVisibleItem(index - 1, -1, true)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Scans from "from" toward "to", excluding "to" itself, in whichever direction "to" lies.
         * It returns true at the first button with a visible action. With stopOnSep it returns
         * false at the first separator, so a visible button beyond another separator does not
         * count. Merge points are passed over.
         */
        private boolean searchVisibleItem (int from, final int to, boolean stopOnSep) {
            // Step direction, so that the loop works whether
            // <from> is smaller than <to> or vice versa.
            final int diff = from < to ? 1 : -1;
            
            while (from != to) {
                ToolBarItem item = m_items.get(from); 
                
                // Ignore merge points, do not stop at them either.
                if (!item.isMergePoint()) {
                    if (item.isSeparator()) {
                        if (stopOnSep) {
                            // Seen a separator.
                            return false;
                        }
                    } else {
                        // Found a button: Is it visible?
                        final Action action = item.getAction();
                        
                        if (action != null && action.isVisible()) {
                            // Yes!
                            return true;
                        }
                    }
                }
                from += diff;
            }
            // <to> reached without seeing anything.
            return false;
        }
        
        /**
         * Returns the index of the first item at or after start whose toolkit state is visible, or
         * -1. A start equal to the list size is accepted and yields -1; values below 0 or above
         * the size are logged and also yield -1.
         */
        protected int findNextVisible (int start) {
            int index = start;
            final int count = m_items.size();
            
            if (index < 0 || index > count) {
                log().debug("start index out of range");
                return -1;
            }
            
            while (index < count) {
                ToolBarItem item = m_items.get(index);
                
                if (item.isVisible()) {
                    return index;
                }
                ++index;
            }
            return -1;
        }
        
        private void extractLabel (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
            if (merge && !Strings.gIsNullOrEmpty(getWindowTitle())) {
                // A merge keeps an existing title of a toolbar window.
                return;
            }
            
            // Language matching is an exact comparison with the locale's language code, so a text
            // tagged with a region variant does not match.
            final String lang = m_app.getLocale().getLanguage();
            
            String defaultTitle = null;
            String title = null;
            
            // Collect the text children: the first one without language and
            // the first one in the application's language.  If neither
            // yields a non-empty text, the title is left unchanged.
            loop: while (true) {
                switch (in.nextTag()) {
                    case XMLStreamConstants.START_ELEMENT:
                        final String tag = in.getLocalName();
                        
                        if (!tag.equals("text")) {
                            // That's weird for a toolbar label.
                            skipToEndOfElement(in);
                            break;
                        }
                        
                        // Try to extract the label text.
                        final String tagLang = in.getAttributeValue(null, "lang");
                        
                        // A text with no lang attribute only fills the default, and only the first
                        // one is used. Later ones fall through to the language test.
                        if (defaultTitle == null && Strings.gIsNullOrEmpty(tagLang)) {
                            // getElementText leaves the reader on the text element's END_ELEMENT,
                            // which the next nextTag steps past.
                            defaultTitle = in.getElementText();
                            break;
                        } 
                        if (title == null && lang.equals(tagLang)) {
                            title = in.getElementText();
                        } else {
                            skipToEndOfElement(in);
                        }
                        break; 
                        
                    case XMLStreamConstants.END_ELEMENT:
                        // Precedence: a non-empty text in the application's language, then a
                        // non-empty default text. If both are empty, the current window title is
                        // left unchanged.
                        if (Strings.gIsNullOrEmpty(title) && !Strings.gIsNullOrEmpty(defaultTitle)) {
                            // No natural language text, fall back upon default.
                            title = defaultTitle; 
                        }
                        if (!Strings.gIsNullOrEmpty(title)) {
                            // Replace templated application name by actual name.
                            int index = title.indexOf("%1");
                            
                            if (index != -1) {
                                String title2 = 
                                    title.substring(0,  index) +
                                    m_app.getApplicationName() +
                                    title.substring(index + 2);
                                
                                title = title2;
                            }
                            setWindowTitle(title);
                        }
                        break loop;
                }
            }
        }
        
        private void addSeparatorItem (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
            // Where to insert?
            final int pos = findInsertPosition(in, merge);
            
            // Insert separator at position.
            m_items.add(pos, newToolBarItem(ItemType.Separator));
              
            // Element is empty but still needs to be closed.
            skipToEndOfElement(in);
        }
        
        private void addMergeItem (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
            // For a base toolbar the merge point is always appended at the current end and does
            // not use findInsertPosition. A second <merge/> is logged and ignored.
            if (!merge) {
                // A base toolbar can have at most one merge point.
                final int count = m_items.size();
                
                int index;
                
                for (index = 0; index < count; index++) {
                    if (m_items.get(index).isMergePoint()) {
                        final Location loc = in.getLocation();
                        
                        log().info(
                            "%s[%d]: only one <merge/> element per toolbar allowed",
                            loc.getSystemId(),
                            loc.getLineNumber());
                        break;
                    }
                }
                if (index == count) {
                    // Have only one merge point, so create it.
                    m_items.add(newToolBarItem(ItemType.MergePoint));
                }
            } else {
                // Merged toolbars do not add merge points.
                final Location loc = in.getLocation();
                
                log().info(
                    "%s[%d]: merged toolbars must not contain <merge/> elements",
                    loc.getSystemId(),
                    loc.getLineNumber());
            }
            // Element is empty but still needs to be closed.
            skipToEndOfElement(in);
        }
        
        private void addButtonItem (final XMLStreamReader in, final boolean merge) throws XMLStreamException {
            // Get the action key attribute, either default 'key' or legacy 'id'.
            String key = in.getAttributeValue(null, "key");
                    
            if (key == null) {
                // Look for old 'id' attribute.
                key = in.getAttributeValue(null, "id");
                if (key != null) {
                    final Location loc = in.getLocation();

                    log().info(
                        "%s[%d]: 'id' attribute of <button> elements is deprecated; use the 'key' attribute instead",
                        loc.getSystemId(),
                        loc.getLineNumber());
                }
            }
                    
            // An empty key is treated like a missing one: the button is logged and skipped.
            if (!Strings.gIsNullOrEmpty(key)) {
                final int count = m_items.size();
                
                int index;
                
                // The key is checked against every item, including items added earlier by a merge.
                // So a merged button whose key already exists is dropped, not moved. Separators
                // and merge points never match because their key is null.
                for (index = 0; index < count; index++) {
                    if (key.equals(m_items.get(index).getKey())) {
                        final Location loc = in.getLocation();
                        
                        log().info(
                            "%s[%d]: duplicate toolbar item key '%s', second item ignored",
                            loc.getSystemId(),
                            loc.getLineNumber(),
                            key);
                        break;
                    }
                }
                if (index == count) {
                    // withLabel accepts only the exact lower-case words handled by strToBool;
                    // anything else means no label.
                    final boolean withLabel = strToBool(in.getAttributeValue(null, "withLabel"), false);
                    final int pos = findInsertPosition(in, merge);
                    
                    // Put new item into list.
                    m_items.add(pos, newToolBarItem(key, withLabel));
                }
            } else {
                final Location loc = in.getLocation();
                
                log().info(
                    "%s[%d]: <button> without 'key' attribute",
                    loc.getSystemId(),
                    loc.getLineNumber());
            }
                    
            // Element is empty but still needs to be closed.
            skipToEndOfElement(in);
        }

        /**
         * Must be called while the reader is still on the start element of the item being
         * inserted, because it reads the mergeAfter and mergeBefore attributes from that element.
         * Without merging it returns the list size, so the item is appended. With items [A, B, M,
         * C], where M is a merge point, plain merging returns 2; mergeAfter="A" returns 1;
         * mergeBefore="C" returns 3.
         */
        private int findInsertPosition (final XMLStreamReader in, final boolean merge) {
            // When not merging, items are appended.  When merging,
            // items go after the 'mergeAfter' item or before the
            // 'mergeBefore' item if found; otherwise at the last
            // merge point, or at the end if there is none.

            int count = m_items.size();
            
            if (!merge) {
                return count;
            }
            
            String keyAfter = in.getAttributeValue(null, "mergeAfter");
            String keyBefore = in.getAttributeValue(null, "mergeBefore");
            
            // An empty mergeAfter or mergeBefore is treated as absent.
            if (keyAfter != null && keyAfter.isEmpty()) {
                keyAfter = null;
            }
            if (keyBefore != null && keyBefore.isEmpty()) {
                keyBefore = null;
            }
            // When both attributes are given, both are dropped and the item falls back to the
            // merge point or the end.
            if (keyAfter != null && keyBefore != null) {
                // Invalid request: both insert positions given.
                final Location loc = in.getLocation();
                        
                log().info(
                    "%s[%d]: element must not have both 'mergeAfter' and 'mergeBefore' attributes",
                    loc.getSystemId(),
                    loc.getLineNumber());
                        
                // Do not insert anywhere in particular.
                keyAfter = null;
                keyBefore = null;
            }
            
            // Say we need to append, unless we find a better place.
            int pos = count;
            // The list size is the "not found" marker for both anchors, because no existing item
            // has that index.
            int posAfter = count;
            int posBefore = count;
            
            for (int i = 0; i != count; i++) {
                final ToolBarItem item = m_items.get(i);
                final String key = item.getKey();
                        
                // Separators and merge points carry a null key, so a non-null keyAfter or
                // keyBefore never matches them and they cannot serve as anchors.
                if (keyAfter != null && keyAfter.equals(key)) {
                    posAfter = i;
                } else if (keyBefore != null && keyBefore.equals(key)) {
                    posBefore = i;
                }
                // If several merge points exist, the last one wins because later indices overwrite
                // pos. Inserting at a merge point's index puts the new item in front of it, so
                // successive merged items keep their document order ahead of the marker.
                if (item.isMergePoint()) {
                    pos = i;
                }
            }
            // Insert after the 'mergeAfter' item if it was found.
            if (posAfter != count) {
                // After the anchor: an anchor at index 0 yields 1. If the anchor is the last item,
                // this equals the list size, which is still a valid add position.
                pos = posAfter + 1;
            } else if (keyAfter != null) {
                final Location loc = in.getLocation();

                log().info(
                    "%s[%d]: no insert position with key '%s' found",
                    loc.getSystemId(),
                    loc.getLineNumber(),
                    keyAfter);
            }
            // Insert before the 'mergeBefore' item if it was found.
            if (posBefore != count) {
                // An anchor that is found overrides both the merge point and the append default.
                // Only one of keyAfter and keyBefore can be non-null at this point.
                pos = posBefore;
            } else if (keyBefore != null) {
                final Location loc = in.getLocation();

                log().info(
                    "%s[%d]: mo insert position with key '%s' found",
                    loc.getSystemId(),
                    loc.getLineNumber(),
                    keyBefore);
            }
            return pos;
        }
        
        /**
         * Matching is exact and case-sensitive; null or any unknown value docks at the top.
         */
        private ToolBarPosition strToPos (String value) {
            if (value != null) {
                if (value.equals("top")) {
                    return ToolBarPosition.Top;
                }
                if (value.equals("bottom")) {
                    return ToolBarPosition.Bottom;
                }
                if (value.equals("left")) {
                    return ToolBarPosition.Left;
                }
                if (value.equals("right")) {
                    return ToolBarPosition.Right;
                }
            }
            // Default position.
            return ToolBarPosition.Top;
        }
        
        /**
         * Only "true"/"yes" and "false"/"no" in lower case are recognised; null and anything else
         * give dflt.
         */
        private boolean strToBool (final String value, final boolean dflt) {
            if (value != null) {
                if (value.equals("true") || value.equals("yes")) {
                    return true;
                }
                if (value.equals("false") || value.equals("no")) {
                    return false;
                }
            }
            return dflt;
        }
        
        /**
         * Maps left/top to -1, center to 0 and right/bottom to 1, the sign convention of
         * addToolBarToMainWindow. Other values give dflt.
         */
        private int strToAlign (final String value, final int dflt) {
            if (value != null) {
                if (value.equals("left") || value.equals("top")) {
                    return -1;
                }
                if (value.equals("center")) {
                    return 0;
                }
                if (value.equals("right") || value.equals("bottom")) {
                    return 1;
                }
            }
            return dflt;
        }
        
        /*---------------*/
        /* Member fields */
        /*---------------*/

        private IApplication m_app;
        private String m_key;
        private final List<ToolBarItem> m_items = new ArrayList<>();
    }


    private static MsgStr i18n (String text) {
        return Translator.i18n(ToolBarManager.class, text);
    }
    
    /**
     * Precondition: the reader sits on the START_ELEMENT of the element to skip. On return it sits
     * on that element's END_ELEMENT, so callers loop on as if the element had been fully read.
     * Text, comments and any nested content are discarded.
     */
    private static void skipToEndOfElement (XMLStreamReader in) throws XMLStreamException {
        // Number of nested element yet to be closed.
        int nestLevel = 0;
        
        while (true) {
            switch (in.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    ++nestLevel;
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // Post-decrement, so the first END_ELEMENT seen at level 0 closes the skipped
                    // element. For <a><b/></a> starting on a: start b gives 1, end b gives 0, end
                    // a returns.
                    if (nestLevel-- == 0) {
                        return;
                    }
                    break;
            }
        }
    }
}
