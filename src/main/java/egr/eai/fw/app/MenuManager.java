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
 * An abstract implementation of a <code>MenuManager</code>.
 * The actual structure of the menu tree, like actual menu bars, other menus, menu items etc.
 * is implementation specific and up to subclasses.
 */
public abstract class MenuManager
{
	/**
	 * The application this manager works for.
	 * It provides the configuration directory, the application key,
	 * the locale and the logging context.
	 */
	private IApplication m_app;
	
	/**
	 * The main menu bar that is managed here.
	 */
	private MenuBar m_menuBar;

	/**
	 * Creates a new manager of menu bars and menus for given application.
	 * @param app The application this manager is linked to.
	 * 
	 * @throws NullArgumentException <code>app</code> is <code>null</code>.
	 */
	protected  MenuManager(IApplication app) {
		if (app == null)
			throw new NullArgumentException("app");
 		m_app = app;
	}
	
	/**
	 * Returns the application this menu manager is linked to.
	 * @return The application linked to this menu manager.
	 * Always a valid application.
	 */
	protected IApplication getApp() {
		return m_app;
	}

	/**
	 * Loads an XML file that describes the menu.
	 * The file <code>menu.xml</code> is first looked up in the subdirectory of the
	 * application's etc directory named after the application key, then in the
	 * etc directory itself.
	 * <p>
	 * If any error occurs during loading, then the problem is reported and
	 * the menu may stay empty an there is no menu available to the user.
	 * </p>
	 */
	protected void loadMenuFile() {
		Path base = m_app.getEtcDir();
		
		Path menu= null; 
		if ( base != null) {
			// menu.xml is looked up in etc/<application key>/ first and then in etc/. A null etc
			// directory leads straight to the "not found" error.
			menu = base.resolve( m_app.getApplicationKey()).resolve( "menu.xml"); 
			if (!Files.isRegularFile( menu))
				menu = base.resolve( "menu.xml");
		}
		
		if ( menu != null && Files.isRegularFile( menu))
			loadMenuFile( menu);
		else {
			Notification.error( log(), i18n( "Menu definition file not found"));
		}
	}

	/**
	 * Adds a collection of actions to this manager.
	 * If an entry with the action key exists, then the action is added to this entry.
	 * If the collection of action is empty, then nothing happens.
	 * For adding each action {@link #addAction(Action)} is called. 
	 * @param actions A collection of actions to add. Never <code>null</code>.
	 */
	public void addActions(Collection< Action> actions) {
 		for ( Action action: actions)
 			addAction(action);
	}
	
	/**
	 * The given action is added to the manager.
	 * If an entry with the action key exists, then the action is added to this entry.
	 * @param action The action to add. Never <code>null</code>.
	 */
	public void addAction(Action action) {
		// Actions added before a main menu bar has loaded are ignored without a log entry.
		if ( m_menuBar == null)
			return;

		String key = action.getKey();
		MenuEntry entry = m_menuBar.findEntry( key);
    	// Only action entries accept actions. A key that matches a menu, or nothing at all, is
    	// logged.
    	if ( entry instanceof MenuActionEntry)
    		((MenuActionEntry) entry).setAction( action);
		else
			log().info( "missing menu bar entry for '%s'", key);
	}
	
	/**
	 * Merging menu definitions from an element is not supported.
	 * @param uri The base path for resolving references in <code>element</code>.
	 * @param element The element with menu definitions to merge.
	 * 
	 * @throws UnsupportedOperationException Always.
	 */
	public void mergeMenus(Path uri, Element element) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns a new menu bar.
	 * This method is used to create the main menu bar.
	 * Subclasses will implement this method because
	 * they must create menu bars of the right and matching nature.
	 * @return A new menu bar.
	 */
	abstract protected MenuBar newMenuBar();
	
	//
	// Menu File Loading and Parsing
	//
	
	private ILogger log() { return Logger.get( m_app, LOG_FACILITY.get()); }
	
	private void loadMenuFile(Path file) {
		boolean streamClosed = false;
		try ( BufferedInputStream is = new BufferedInputStream( Files.newInputStream( file)))
		{
			// The flag is set once the stream has opened. Any IOException after this point is
			// logged only at debug level, as a failure to close.
			streamClosed = true;
			loadMenuFile( XML.newXMLStreamReader( file.toString(), is), false);

		} catch ( XMLStreamException err ) {
			Location location = err.getLocation();
			
			MsgStr msg = i18n( "%1[%2]: failed to load menu definition" );
			msg.arg( location.getSystemId());
			msg.arg( location.getLineNumber());
			Notification.error( log(), err, msg );
			
		} catch ( IOException err ) {
			// Before the flag is set, the only IOException source is opening the file, which is
			// reported to the user.
			if ( !streamClosed )
				Notification.error( log(), err, i18n( "Can't open menu file '%1'" ).arg( file ) );
			else
				log().debug( "failed to close '%s' after otherwise successful read", file );
		}
	}	
	
	private void loadMenuFile(XMLStreamReader reader, boolean merge) throws XMLStreamException {
		parsing: while (reader.hasNext()) {
			int event = reader.next();
			
			switch (event)
			{
			case XMLStreamConstants.END_DOCUMENT:
				break parsing;

			case XMLStreamConstants.START_ELEMENT:
				// Only the root element matters. Any root other than <menus> aborts the load.
				String ename = reader.getLocalName();
				if (ename.equals("menus"))
					loadMenus(reader, merge);
				else {
					String fmt = "<menus> expected, got <%s>";
					String msg = String.format( fmt, ename);
					throw new XMLStreamException( msg, reader.getLocation());
				}
				break;
			}
		}
	}

	private void loadMenus(XMLStreamReader reader, boolean merge) throws XMLStreamException {
		loadDefinitions: while (true)
		{
			// nextTag skips whitespace and comments, and fails on other content between tags.
			switch (reader.nextTag()) {
			case XMLStreamConstants.START_ELEMENT:
				String ename = reader.getLocalName();
				if (ename.equals( "menuBar"))
					loadMenuBar(reader, merge);
				else {
					Location location = reader.getLocation();
					log().info( "%s[%d]: unexpected element tag '%s'",
							location.getSystemId(), location.getLineNumber(), ename);
					skipToEndOfElement(reader);
				}
				break;

			case XMLStreamConstants.END_ELEMENT:
				// This END_ELEMENT closes <menus>. A missing main bar is reported only when not
				// merging.
				if ( !merge && m_menuBar == null)
				{
					Location location = reader.getLocation();
					
					MsgStr msg = i18n( "%1[%2]: (Valid) main menu bar definition missing");
	
					Notification.error( log(), msg.arg( location.getSystemId()).arg( location.getLineNumber()));
				}
				break loadDefinitions;
			}
		}
	}
	
	private void loadMenuBar(XMLStreamReader reader, boolean merge) throws XMLStreamException {
		String key = reader.getAttributeValue( null, "key");
		if (key != null && key.equals("main")) {
			if ( merge) {
				if ( m_menuBar != null)
					m_menuBar.setup( reader, true);
				else {
					log().debug( "no menu bar to merge with");
					skipToEndOfElement( reader);
				}
			} else if ( m_menuBar != null ) {
				Location location = reader.getLocation();
				log().info( "%s[%d]: duplicate main menu bar definition",
						location.getSystemId(), location.getLineNumber());
				skipToEndOfElement( reader);
			} else {
				MenuBar menuBar = newMenuBar();
				menuBar.setup( reader, false);
				// The menu bar is stored only after setup completes, so a setup that throws leaves
				// m_menuBar null.
				m_menuBar = menuBar;
			}
			
		} else {
			// Only the key "main" is recognized. Any other or missing key skips the whole
			// <menuBar> element.
			Location location = reader.getLocation();
			String fmt = "%s[%d]: unexpected menu bar id '%s' in <menuBar> element";
			log().info( fmt, location.getSystemId(), location.getLineNumber(),	key != null ? key : "");
			skipToEndOfElement(reader);
		}
	}
	
	
	
	private MsgStr i18n( String text) {return Translator.i18n( MenuManager.class, text);}
	
	//
	// Menu Entry Elements and following Elements to Skip Parsing
	//
	
	private static void skipToEndOfElement(XMLStreamReader reader) throws XMLStreamException
	{
		int nested = 0;
		while (true)
		{
			switch (reader.next())
			{
			case XMLStreamConstants.START_ELEMENT:
				++nested;
				break;
	
			case XMLStreamConstants.END_ELEMENT:
				// The reader must start on a START_ELEMENT. Nested start tags are counted so that
				// only the matching end tag returns. For <a><b/></a>, the count goes to 1 at <b>,
				// back to 0 at </b>, and the method returns at </a>.
				if ( nested-- == 0)
					return;
				break;
			}
		}
	}

	/**
	 * An abstract representation of an entry in a manageable menu.
	 */
	abstract protected class MenuEntry {
		/**
		 * The parent menu of this entry.
		 * Top level menu entries have no parent.
		 */
		private final MenuContainer m_parent;
		
		/**
		 * The callback key assigned to this entry.
		 * Only entries with a valid key can link back to the application.
		 */
		private String m_key;
		
		/**
		 * Creates and returns a new managable menu entry
		 * and links it to its parent menu.
		 * @param parent The parent container entry.
		 */
		protected MenuEntry( MenuContainer parent) {m_parent = parent;}
		
		/**
		 * Returns the parent container of this entry.
		 * @return The parent container of this entry.
		 * This value can be <code>null</code>.
		 */
		public MenuContainer getParent() {return m_parent;}
		
		/**
		 * Assignes <code>key</code> to this entry.
		 * Once the key is set, there is the link between menu entry and application action.
		 * @param key The new key. Can be <code>null</code>.
		 */
		public void setKey( String key) {m_key = key;}
		
		/**
		 * Returns the callback key for this entry.
		 * Calling this method makes only sense if it is known that this entry has a key, which is not <code>null</code>.
		 * @return The key for this manageable menu entry.
		 * May be <code>null</code> for non-manageable entries.
		 */
		public String getKey() {return m_key;}
		
		/**
		 * Returns whether this entry is part of some parent menu.
		 * @return Whether this entry is part of some parent menu.
		 */
		abstract public boolean isVisible();
		
		/**
		 * Returns whether this entry needs to be visibile in a menu.
		 * <p>
		 * This is generally <code>true</code> and entries can be invisible for various reasons:
		 * <ul><li>
		 * It can be a separator entry, which acts different during visibility determination.
		 * </li><li>
		 * If it is an action entry, then the associated action has to be visible. 
		 * Hence it can not be determined without inspecting some other data.
		 * </li></ul>
		 * </p>
		 * @return Whether this menu entry needs to be visible in a menu.
		 */
		abstract public boolean mustBeVisible(); 
		
		//
		// Setup
		//
		
		protected abstract void setup( XMLStreamReader reader, boolean merge) throws XMLStreamException;
	} 
	
	/**
	 * A <code>MenuEntry</code> which is associated with an {@link Action}.
	 * If such an entry does not have an {@link Action} assigned to it, then it is never visible.
	 */
	protected abstract class MenuActionEntry extends MenuEntry implements IActionChangeListener {
		/**
		 * The action associated with this entry.
		 * By default set by the application via the callback key.
		 */
		private Action m_action;
		
		/**
		 * Creates a new action entry.
		 * @param parent The parent of this entry.
		 */
		protected MenuActionEntry( MenuContainer parent) {super( parent);}
		
		@Override
		public boolean mustBeVisible() {return m_action != null && m_action.isVisible();}
		
		//
		// Setup
		//
		
		@Override
		protected void setup(XMLStreamReader reader, boolean merge) throws XMLStreamException {
			String key = reader.getAttributeValue( null, "key" );
			// An entry without a key can never receive an action, because findEntry cannot match
			// it.
			if ( Strings.gIsNullOrEmpty( key ) )
				log().debug( "element <entry> has no or empty 'key' attribute" );
			else
				setKey( key );
			skipToEndOfElement( reader );
		}
		
		/**
		 * Sets <code>action</code> to be associated the callback key of this entry.
		 * This method is used by {@link MenuManager#addAction(Action)}.
		 * If this entry already has an action, then nothing changes.
		 * @param action The new action value. Never <code>null</code>.
		 */
		protected void setAction(Action action) {
			if ( action == null)
				throw new NullArgumentException( "action");
			// The first action assigned wins. The parent shows the entry only if that action is
			// visible.
			if ( m_action != null)
				log().debug( "entry already has an action");
			else {
				m_action = action;
				if (action.isVisible())
					getParent().makeVisible( this);
			}
		}

		/**
		 * Removes the <code>action</code> from this entry.
		 * @param action The action to remove. This might not be the current action.
		 * Will that be the case nothing happens.
		 */
		protected void removeAction(Action action) {
			if ( action == null)
				throw new NullArgumentException( "action");
			// Actions are compared by identity, so only the currently assigned instance is
			// removed.
			if ( m_action != action)
				log().debug( "entry has different action");
			else {
				// The action is cleared first, so the parent sees this entry as hidden when it
				// updates its separators and its own visibility.
				m_action = null;
				if ( action.isVisible())
					getParent().makeInvisible( this);
			}
		}
		
		public Action getAction() {return m_action;}
		
		//
		// IActionChangeListener
		//
		
		public void actionChanged(Action action) {
			// The menu is changed only when the displayed state differs from the action's
			// visibility.
			if ( isVisible() != action.isVisible())
				if ( action.isVisible())
					getParent().makeVisible(this);
				else 
					getParent().makeInvisible(this);
		}
	}

	/**
	 * A representation of a separator in a menu.
	 * <p>
	 * Separators are mainly decorative elements.
	 * In this manager they serve another purpose.
	 * A separator must be visible only if a visible non-separator entry precedes it
	 * since the previous separator and another visible non-separator entry follows it.
	 * </p>
	 */
	protected abstract class MenuSeparator extends MenuEntry {
		MenuSeparator( MenuContainer parent) {super(parent);}
		
		@Override
		public boolean mustBeVisible() {
			// A separator is shown only when a visible non-separator entry comes after the nearest
			// earlier separator and before it, and another one follows it before the next
			// separator. For entries [A shown, S1, B hidden, this, C shown], S1 resets the flag
			// and B does not set it, so this returns false. For [A shown, this, C shown] it
			// returns true.
			boolean visible = false;
			
			boolean firstPart = true;
			for ( MenuEntry entry: getParent().getEntries())
			{
				if ( entry == this)
					firstPart = false;
				else if ( entry instanceof MenuSeparator) { // other separator
					if ( firstPart) // before self
						visible = false;
				} else if ( entry.mustBeVisible())
					if ( firstPart)
						visible = true;
					else
						return visible;
			}
			
			// Reached when no visible non-separator entry follows this separator, or when this
			// separator is not among the parent's entries.
			return false;
		}
		
		@Override
		protected void setup(XMLStreamReader reader, boolean merge) throws XMLStreamException {skipToEndOfElement( reader);}
	}
	
	/**
	 * A representation of a marker in a menu where other menus can be merged into a menu at run time.
	 * Merging used the menu definition file.
	 * <p>
	 * Such an entry is never visible. It only acts as an anchor for merge operation.
	 * Only one such an entry is allowed per menu; further ones are reported and ignored.
	 * </p><p>
	 * All entries following such an anchor are logically placed after the merged menu's entries.
	 * Even more, <code>merge</code> elements are invisible and therefore
	 * can not be used with the <code>mergeBefore</code> and <code>mergeAfter</code> attributes.
	 * </p>
	 */
	protected class MenuMergeEntry extends MenuEntry {
		MenuMergeEntry( MenuContainer parent) {super( parent);}
		
		@Override
		public boolean isVisible() {return false;}
		
		@Override
		public boolean mustBeVisible() {return false;}
		
		//
		// Setup
		//
		
		@Override
		protected void setup(XMLStreamReader reader, boolean merge) throws XMLStreamException {skipToEndOfElement( reader);}
	}
	
	/**
	 * A <code>MenuContainer</code> can contain other entries,
	 * be these menu entries like separators, actions or menus
	 * or other <code>MenuContainer</code>s.
	 */
	protected abstract class MenuContainer extends MenuEntry {
		/**
		 * A collection of menu entries in this container.
		 */
		private final List< MenuEntry> m_entries;
		
		/**
		 * Creates a new menu container and links it to its parent.
		 * @param parent The container this entry is a part of.
		 */
		protected MenuContainer( MenuContainer parent) {
			super( parent);
			m_entries = new ArrayList<>();
		}
		
		@Override
		public boolean mustBeVisible() {
			// Separators are ignored here because their visibility depends on their neighbours. An
			// empty container, or one holding only separators, is never required to be visible.
			for ( MenuEntry entry: m_entries)
				if ( entry instanceof MenuSeparator) 
					continue;
				else if ( entry.mustBeVisible())
					return true;

			return false;
		}
		
		/**
		 * Loads the <code>&lt;entry&gt;</code>, <code>&lt;separator&gt;</code>, <code>&lt;merge&gt;</code> and
		 * <code>&lt;menu&gt;</code> children of XML element <code>&lt;menuBar&gt;</code> or
		 * <code>&lt;menu&gt;</code>.
		 * When merging, a <code>&lt;menu&gt;</code> child with the key of an existing menu
		 * modifies that menu.
		 * @param reader A stream for reading the XML element.
		 * @param merge Whether entry merging is active.
		 * @throws XMLStreamException If reading from <code>reader</code> failed.
		 */
		protected void setupChildren( XMLStreamReader reader, boolean merge) throws XMLStreamException {
			loadDefinitions: while (true)
			{
				switch (reader.nextTag())
				{
				case XMLStreamConstants.START_ELEMENT:
					String ename = reader.getLocalName();

					MenuEntry entry;
					
					boolean isMenu = false;
					switch (ename)
					{
					case "entry":
						entry = newActionEntry();
						break;
					
					case "separator":
						entry = newSeparator();
						break;
					
					case "menu":
						if ( merge) { // if merging and menu exists => modify, otherwise new menu
							String key = reader.getAttributeValue( null, "key");
							
							// Keys are looked up recursively, so a merged <menu> can modify a menu
							// nested at any depth.
							if ( key != null && !key.isEmpty()) {
								entry = findEntry( key);
								if ( entry instanceof Menu) {
									((Menu) entry).setup( reader, merge);
									break;
								}
							}
						}
						entry = newMenu();
						isMenu = true;
						break;

					case "merge":
						entry = newMergeEntry();
						break;
					
					default:
						unexpectedChildElement( reader, merge);
						continue;
					}
					// A factory may return null, as MenuBar does for entries and separators, and
					// the element is then skipped whole.
					if ( entry == null)
						skipToEndOfElement( reader);
					else {
						String afterKey = null;
						String beforeKey = null;
						if ( merge) {
							// Attributes are read before setup because setup moves the reader past
							// this start element, and attributes are only available at
							// START_ELEMENT.
							afterKey = reader.getAttributeValue( null, "mergeAfter");
							beforeKey = reader.getAttributeValue( null, "mergeBefore");
							// When both attributes are given, both are dropped and the entry falls
							// back to the default merge position.
							if ( afterKey != null && beforeKey != null) {
								Location location = reader.getLocation();
								log().info( "%s[%d]: element must not have both 'mergeAfter' and 'mergeBefore' attributes",
										location.getSystemId(), location.getLineNumber());
								beforeKey = null;
								afterKey = null;
							}
						}
						// A newly created menu reads its children with merge off, so its contents
						// count as fresh definitions rather than merge targets.
						entry.setup( reader, isMenu ? false : merge);
						
						addEntry( reader, entry, merge, afterKey, beforeKey);
					}
					break;
				
				case XMLStreamConstants.END_ELEMENT:
					break loadDefinitions;
				}
			}
		}

		/**
		 * Adds a new entry after and before an existing entry.
		 * @param reader A stream for reading the XML element.
		 * @param entry A new entry at the given position in the menu.
		 * @param merge Whether entry merging is active.
		 * @param afterKey The absolute key of the entry after which <code>entry</code> is added.
		 * @param beforeKey The absolute key of the entry before  which <code>entry</code> is added.
		 */
		protected void addEntry( XMLStreamReader reader, MenuEntry entry, boolean merge, String afterKey, String beforeKey)
		{
			boolean mergeAnchor = entry instanceof MenuMergeEntry;
			// A <merge/> anchor found while merging is dropped, so merged content cannot add new
			// anchors.
			if ( mergeAnchor && merge)
			{
				Location location = reader.getLocation();
				log().info( "%s[%d]: merged menus must not contain <merge/> elements", location.getSystemId(), location.getLineNumber());
				return;
			}
			
			String entryKey = entry.getKey();
			
			// All three indices start at size, which means "not found" and also "append at the
			// end".
			int size = m_entries.size();
			int afterIndex = size;
			int beforeIndex = size;
			int mergeIndex = size;
			for ( int i = 0; i < size; ++i)
			{
				MenuEntry otherEntry = m_entries.get( i);
				String otherKey = otherEntry.getKey();
				// Duplicate keys are checked only among the direct entries of this container.
				// Keyless entries, such as separators, never count as duplicates, and a duplicate
				// is dropped without being inserted.
				if ( otherKey != null && otherKey.equals( entryKey))
				{
					Location location = reader.getLocation();
					log().info( "%s[%d]: duplicate menu entry key '%s', second entry ignored", location.getSystemId(), location.getLineNumber(), entryKey);
					return;
				} else if ( merge) {
					if ( afterKey != null && afterKey.equals( otherKey))
						afterIndex = i;
					else if ( beforeKey != null && beforeKey.equals( otherKey))
						beforeIndex = i;
				}
				// A second <merge/> anchor in the same container is rejected. While merging, the
				// anchor's position becomes the default insert index.
				if ( otherEntry instanceof MenuMergeEntry) {
					if ( mergeAnchor) {
						Location location = reader.getLocation();
						log().info( "%s[%d]: only one <merge/> element allowed per menu", location.getSystemId(), location.getLineNumber());
						return;
					} else if ( merge)
						mergeIndex = i;
				}
			}
			
			// Without merging, mergeIndex stays at size, so new entries are appended. When
			// merging, the default position is just before the <merge/> anchor. mergeAfter moves
			// it to the slot after the named entry, and mergeBefore, checked second, takes
			// precedence. For [A, M(anchor), B], merging X with no attribute gives [A, X, M, B].
			// With mergeAfter="B" it gives [A, M, B, X].
			if ( merge) { // adjust index pos of entry to insert
				if ( afterIndex != size)
					mergeIndex = afterIndex + 1;
				else if ( afterKey != null) {
					Location location = reader.getLocation();
					log().info( "%s[%d]: no insert position with key '%s' found", location.getSystemId(), location.getLineNumber(), afterKey);
				} if ( beforeIndex != size)
					mergeIndex = beforeIndex;
				else if ( beforeKey != null) {
					Location location = reader.getLocation();
					log().info( "%s[%d]: no insert position with key '%s' found", location.getSystemId(), location.getLineNumber(), beforeKey);
				}
			}
			
			m_entries.add( mergeIndex, entry);
		}
		
		/**
		 * Returns the entry with key <code>key</code>.
		 * This method is used, among others, to target menu entries for merging another menu.
		 * @param key The key to search for. If <code>null</code>, then nothing is found.
		 * @return The entry with key <code>key</code>. May be <code>null</code>.
		 */
		public MenuEntry findEntry(String key) {
			if ( key == null)
				return null;

			// The search is depth-first in entry order. An entry's own key is compared before its
			// children are searched, and the first match wins.
			for ( MenuEntry entry: m_entries)
				if ( key.equals( entry.getKey()))
					return entry;
				else if ( entry instanceof MenuContainer)
				{
					MenuContainer container = (MenuContainer) entry;
					MenuEntry result = container.findEntry( key);
					if ( result != null)
						return result;
				}

			return null;
		}
		
		public List< MenuEntry> getEntries() {return Collections.unmodifiableList( m_entries);}
		
		/**
		 * Returns whether <code>entry</code> is part of this menu.
		 * @param entry The entry to test. Can be <code>null</code>.
		 * @return If <code>entry</code> is part of this menu returns <code>true</code>.
		 */
		public abstract boolean isVisible(MenuEntry entry);
		
		//
		// Menu bar or menu handling
		//
		
		/**
		 * Makes <code>entry</code> visible in this menu.
		 * The new entry is added before the next visible entry.
		 * @param entry The entry to make visible. Never <code>null</code>.
		 */
		protected void makeVisible( MenuEntry entry) {
			int index = m_entries.indexOf( entry);
			if ( index < 0 )
				log().debug( "unknown entry");
			else if ( entry instanceof MenuMergeEntry)
				log().debug( "merge entries can't be visible");
			else if ( entry.isVisible())
				log().debug( "entry already visible");
			else {
				// get next visible entry after index
				int size = m_entries.size();
				// The entry is inserted before the next entry already shown, so the on-screen
				// order follows m_entries. For [A shown, B, C shown], making B visible calls
				// addToMenu(B, C). If nothing later is shown, B is appended.
				for ( int i = index + 1; i < size; ++i)
				{
					MenuEntry next = m_entries.get( i);
					if ( next.isVisible())
					{
						addToMenu( entry, next);
						return; // finished
					}
				} // no visible entry found
				addToMenu( entry, null);
			}
		}

		/**
		 * Removes <code>entry</code> from this menu.
		 * @param entry The entry to remove. Never <code>null</code>.
		 */
		protected void makeInvisible( MenuEntry entry) {
			if ( m_entries.indexOf( entry) < 0 )
				log().debug( "unknown entry");
			else if ( entry.isVisible())
				removeFromMenu( entry);
			else
				log().debug( "entry not visible");
		}
		
		/**
		 * Adds <code>entry</code> to the menu.
		 * The menu entry will be placed before the entry <code>before</code>,
		 * or at the end if <code>before</code> is <code>null</code>.
		 * @param entry The new entry to insert. Never <code>null</code>.
		 * @param before The entry before which <code>entry</code> must be inserted. Can be <code>null</code>.
		 */
		abstract protected void addToMenu(MenuEntry entry, MenuEntry before);
		
		/**
		 * Removes <code>entry</code> from the menu.
		 * @param entry The entry to remove. Never <code>null</code>.
		 */
		abstract protected void removeFromMenu(MenuEntry entry);
		
		//
		// Factory Methods
		//
		
		/**
		 * Creates a new instance of a menu entry implementation.
		 * @return A new instance of a menu entry implementation.
		 */
		abstract protected MenuActionEntry newActionEntry();
		
		/**
		 * Creates a new instance of a separator implementation.
		 * @return A new instance of a separator implementation.
		 */
		abstract protected MenuSeparator newSeparator();
		
		/**
		 * Creates a new instance of a menu implementation.
		 * @return A new instance of a menu implementation.
		 */
		abstract protected Menu newMenu();
		
		/**
		 * Creates a new instance of a merge entry implementation.
		 * @return A new instance of a merge entry implementation.
		 */
		protected MenuMergeEntry newMergeEntry() { return new MenuMergeEntry( this); }
				
		/**
		 * This method is called from {@link #setupChildren(XMLStreamReader, boolean)}
		 * whenever an unsupported element is found.
		 * @param reader A stream for reading the XML element underlying this menu container.
		 * @param merge Whether entry merging is active.
		 * @throws XMLStreamException If reading from <code>reader</code> failed.
		 */
		protected void unexpectedChildElement(XMLStreamReader reader, boolean merge) throws XMLStreamException {
			Location location = reader.getLocation();
			log().info( "%s[%d]: unexpected element tag <%s>",
					location.getSystemId(), location.getLineNumber(), reader.getLocalName());
			skipToEndOfElement( reader);
		}
	}
	
	/**
	 * A <code>Menu</code> is a container for other entries.
	 * It reflects the name/key of a group of entries.
	 */
	protected abstract class Menu extends MenuContainer {
		private String m_text;
		
		protected Menu(MenuContainer parent) { super( parent);}
		
		//
		// Setup
		//
		
		@Override
		protected void setup(XMLStreamReader reader, boolean merge) throws XMLStreamException {
			String key = reader.getAttributeValue( null, "key");
			// A <menu> without a key aborts the whole load, because the exception propagates up to
			// loadMenuFile(Path).
			if ( Strings.gIsNullOrEmpty( key))
				throw new XMLStreamException( "element <menu> has no or empty 'key' attribute", reader.getLocation());
			else
				setKey( key);
			setupChildren( reader, merge);
		}
		
		public String getText() {return m_text;}
		
		//
		// Menu bar or menu handling
		//
		
		@Override
		protected void makeVisible(MenuEntry entry) {
			super.makeVisible( entry);

			updateSeparators();

			// Showing an entry in a hidden menu also shows the menu in its parent, and this
			// continues up the tree.
			if (!isVisible()) // not visible in parent => add self
				getParent().makeVisible( this);
		}
		
		@Override
		protected void makeInvisible(MenuEntry entry) {
			super.makeInvisible( entry);

			updateSeparators();
			
			// The menu removes itself from its parent once none of its non-separator entries must
			// be visible.
			if (!mustBeVisible() && isVisible()) // notin visible parent => remove self
				getParent().makeInvisible( this);
		}
		
		/**
		 * Reads the <code>&lt;label&gt;</code> child, choosing the text matching the application's
		 * language and falling back to the first text without language; other elements are
		 * handled by the superclass.
		 */
		@Override
		protected void unexpectedChildElement(XMLStreamReader reader, boolean merge) throws XMLStreamException
		{
			// Once a label text is set, any later <label> elements are skipped.
			if ( !reader.getLocalName().equals( "label"))
				super.unexpectedChildElement( reader, merge);
			else if ( m_text != null)
				skipToEndOfElement( reader);
			else {
				String lang = m_app.getLocale().getLanguage();

				String _text = null;
				SAXLOOP: while ( true)
				{
					switch ( reader.nextTag())
					{
					case XMLStreamConstants.START_ELEMENT:
						if ( !reader.getLocalName().equals( "text"))
							skipToEndOfElement( reader);

						else
						{
							String text_lang = reader.getAttributeValue( null, "lang");
							// The first <text> without a lang attribute is kept as a fallback, and
							// a <text> matching the locale's language wins. With language "de", a
							// label holding <text>Edit</text> and <text
							// lang="de">Bearbeiten</text> yields "Bearbeiten". If only other
							// languages are present and no unlabeled text exists, m_text stays
							// null.
							if (( text_lang == null || text_lang.isEmpty() )
								&& _text == null )
								_text = reader.getElementText();
							else if ( text_lang != null && lang.equals( text_lang))
								m_text = reader.getElementText();
							else
								skipToEndOfElement( reader);
						}
						break;

					case XMLStreamConstants.END_ELEMENT:
						break SAXLOOP;
					}
				}
		
				if ( m_text == null && _text != null)
						m_text = _text;
			}
		}
		
		/**
		 * Adjust the visibility of current separator entries.
		 * This works the same way as in visibility of regular entries.
		 * A separator is visible if and only if it occurs directly
		 * after or before other visible entries as other separators.
		 */
		private void updateSeparators() {
			for ( MenuEntry _entry: getEntries())
				if ( _entry instanceof MenuSeparator)
				{
					boolean mustVisible = _entry.mustBeVisible();
					// Calling the superclass methods avoids re-entering this override, so
					// separator updates neither recurse nor propagate to the parent.
					if ( mustVisible != _entry.isVisible())
						if ( mustVisible) // make visible, but without any check for outer share
							super.makeVisible( _entry);
						else
							super.makeInvisible( _entry);
				}
		}
	}

	/**
	 * The main menu bar.
	 * It does not create action entries or separators; such children are skipped.
	 */
	protected abstract class MenuBar extends MenuContainer {
		protected MenuBar(MenuContainer parent) {super( parent);}
		
		@Override
		protected void setup(XMLStreamReader reader, boolean merge) throws XMLStreamException { setupChildren( reader, merge);}

		/**
		 * Null tells setupChildren to skip <entry> elements placed directly in the menu bar;
		 * <separator> is handled the same way.
		 */
		@Override
		protected MenuActionEntry newActionEntry() { return null; }
		
		@Override
		protected MenuSeparator newSeparator() { return null; }
	}
}
