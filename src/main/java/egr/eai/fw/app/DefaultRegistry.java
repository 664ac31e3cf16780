/*
 * Implements the registry contract on top of java.util.prefs.Preferences. DefaultRegistry hands
 * out RegNode wrappers rooted at the user root. The system root is used only when the
 * enableLocalMachine system property is set; otherwise read-only local-machine requests get a
 * DummyRegNode that stores nothing. openModule walks down one or two levels, first the scope and
 * then an optional module: it opens each level in read-only mode and creates and flushes each
 * level in writable mode. A RegNode counts as closed once close() clears its Preferences
 * reference, and it translates Preferences failures into the registry's own exception types.
 */
package egr.eai.fw.app;

import egr.eai.fw.ClosedRegistryNodeException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IRegNode;
import egr.eai.fw.IRegistry;
import egr.eai.fw.ReadOnlyRegistryNodeException;
import egr.eai.fw.RegistryBackingStoreException;
import egr.eai.fw.RegistryNodeNotEmptyException;
import egr.eai.fw.RegistryNodeNotFoundException;
import egr.eai.fw.RegistryNodeRemovedException;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class DefaultRegistry implements IRegistry
{
	/**
	 * Read once, when the class loads, from the system property named after this class plus
	 * ".enableLocalMachine". Boolean.getBoolean is true only for the text "true" in any case, so
	 * setting the property after class loading has no effect.
	 */
	private static final boolean ENABLE_LOCAL_MACHINE = Boolean.getBoolean(
				DefaultRegistry.class.getName() + ".enableLocalMachine");

	/**
	 * Supplies the application key that the app-module methods use as their scope.
	 */
	private final IApplication m_app;

	public DefaultRegistry(IApplication app)
	{
		if (app == null)
			throw new NullArgumentException("app");
		m_app = app;
	}

	@Override
	public IRegNode openLocalMachine(boolean rdOnly) throws RegistryNodeNotFoundException
	{
		// Three outcomes. If enabled, the system root is wrapped in the requested mode. If
		// disabled and writable, a not-found exception is thrown. If disabled and read-only, a
		// DummyRegNode is returned whose reads give back the caller's defaults, so read-only
		// callers get defaults instead of an exception.
		if (ENABLE_LOCAL_MACHINE)
			return new RegNode(Preferences.systemRoot(), rdOnly);
		else if (!rdOnly)
			throw new RegistryNodeNotFoundException("local machine registry tree not supported");
		else
			return new DummyRegNode();
	}

	@Override
	public IRegNode openCurrentUser(boolean rdOnly)
	{
		return new RegNode(Preferences.userRoot(), rdOnly);
	}

	@Override
	public IRegNode openLocalMachineEAIModule(String module, boolean rdOnly)
		throws RegistryNodeNotFoundException, RegistryBackingStoreException
	{
		// Shared EAI scope: for module "net" this resolves root/EAI/net, and for an empty module
		// it resolves root/EAI itself.
		return openModule(openLocalMachine(rdOnly), "EAI", module, rdOnly);
	}

	@Override
	public IRegNode openCurrentUserEAIModule(String module, boolean rdOnly)
		throws RegistryNodeNotFoundException, RegistryBackingStoreException
	{
		return openModule(openCurrentUser(rdOnly), "EAI", module, rdOnly);
	}

	@Override
	public IRegNode openLocalMachineAppModule(String module, boolean rdOnly)
		throws RegistryNodeNotFoundException, RegistryBackingStoreException
	{
		// The application key is the scope here, so it must pass isValidName or an
		// IllegalArgumentException is raised before any node is touched.
		return openModule(openLocalMachine(rdOnly), m_app.getApplicationKey(), module, rdOnly);
	}

	@Override
	public IRegNode openCurrentUserAppModule(String module, boolean rdOnly)
		throws RegistryNodeNotFoundException, RegistryBackingStoreException
	{
		return openModule(openCurrentUser(rdOnly), m_app.getApplicationKey(), module, rdOnly);
	}

	/**
	 * The scope must be a valid name. The module may be empty, which returns the scope node
	 * itself. Any other module must also be a valid name. Validation runs before the parent is
	 * used.
	 */
	private IRegNode openModule(
					IRegNode parent, String scope, String module, boolean rdOnly
				)
		throws RegistryNodeNotFoundException, RegistryBackingStoreException
	{
		if (scope == null)
			throw new NullArgumentException("scope");
		if (module == null)
			throw new NullArgumentException("module");
		if (!isValidName(scope))
			throw new IllegalArgumentException("scope: invalid name");
		if (!module.isEmpty() && !isValidName(module))
			throw new IllegalArgumentException("module: invalid name");

		IRegNode node = parent;

		try
		{
			if (rdOnly)
			{
				// RegNode.open checks existence only for writable opens, so on a RegNode parent
				// this read-only path returns a node even for a missing scope or module, and gets
				// on that node yield defaults.
				node = node.open(scope, true);
				if (!module.isEmpty())
					node = node.open(module, true);
			}
			else
			{
				// RegNode.create flushes each new level, so the scope node is persisted before the
				// module node below it is created.
				node = node.create(scope);
				if (!module.isEmpty())
					node = node.create(module);
			}

			return node;
		}
		catch (ClosedRegistryNodeException | RegistryNodeRemovedException | ReadOnlyRegistryNodeException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Used for both node names and value keys. A name must be 1 to 255 characters long and must
	 * not contain '/', the Preferences path separator, so each name addresses exactly one level.
	 * For example, "a/b" and "" are rejected.
	 */
	private static boolean isValidName(String name)
	{
		int len = name.length();
		return (len >= 1) && (len <= 255) && (name.indexOf('/') == -1);
	}

	/**
	 * Wraps a single Preferences node. m_rdOnly is fixed at construction and gates create,
	 * deleteNode, deleteValue and every put.
	 */
	private final class RegNode implements IRegNode
	{
		/**
		 * Not final because close() sets it to null. Each method copies it into a local once, so
		 * the closed check and the later use see the same reference.
		 */
		private Preferences m_node;
		private final boolean m_rdOnly;

		RegNode(Preferences node, boolean rdOnly)
		{
			m_node = node;
			m_rdOnly = rdOnly;
		}

		@Override
		public String toString()
		{
			if (m_node != null)
				return "<" + m_node.toString() + ">";
			else
				return "<closed preferences node>";
		}

		/**
		 * The child's mode comes from the argument, not from this node's mode, so a read-only node
		 * can hand out a writable child. A writable open of a missing child fails with not found.
		 * A read-only open skips the existence query.
		 */
		@Override
		public IRegNode open(String name, boolean rdOnly)
			throws ClosedRegistryNodeException, RegistryNodeNotFoundException, RegistryBackingStoreException, RegistryNodeRemovedException
		{
			Preferences parent = checkName(name);
			try
			{
				if (!rdOnly && !parent.nodeExists(name))
					throw new RegistryNodeNotFoundException(this, name);
				return new RegNode(parent.node(name), rdOnly);
			}
			catch (BackingStoreException e)
			{
				// Preferences signals a removed node with IllegalStateException. This and the
				// other catch blocks below map it to RegistryNodeRemovedException naming this
				// node.
				throw new RegistryBackingStoreException(e, "failed to access backing store");
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * Preferences.node makes the child if it is absent and returns it unchanged if it exists,
		 * so create also reopens existing children. The result is always writable.
		 */
		@Override
		public IRegNode create(String name)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException
		{
			Preferences parent = checkName(name);
			if (m_rdOnly)
				throw new ReadOnlyRegistryNodeException(this);
			try
			{
				RegNode node = new RegNode(parent.node(name), false);
				// Flushing right away persists the new node. A flush failure propagates as
				// RegistryBackingStoreException and the new wrapper is discarded.
				node.flush();
				return node;
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * The reference is cleared before flushing, so the node counts as closed even if the flush
		 * throws, and a second close does nothing. Read-only nodes are never flushed.
		 */
		@Override
		public void close() throws RegistryBackingStoreException
		{
			Preferences node = m_node;
			m_node = null;
			if (node != null)
			{
				try
				{
					if (!m_rdOnly)
						node.flush();
				}
				catch (BackingStoreException e)
				{
					throw new RegistryBackingStoreException(e, "failed to flush node");
				}
			}
		}

		/**
		 * Returns false if the child is absent and true once it is removed. Without allowNonEmpty,
		 * a child that has children of its own raises RegistryNodeNotEmptyException. Values alone
		 * do not block removal, because only childrenNames is checked.
		 */
		@Override
		public boolean deleteNode(String name, boolean allowNonEmpty)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryBackingStoreException, RegistryNodeNotEmptyException, RegistryNodeRemovedException
		{
			Preferences parent = checkName(name);
			if (m_rdOnly)
				throw new ReadOnlyRegistryNodeException(this);
			try
			{
				if (!parent.nodeExists(name))
					return false;

				Preferences node = parent.node(name);
				if (allowNonEmpty || (node.childrenNames().length == 0))
				{
					// Removal is not flushed here, so it becomes persistent only on a later flush
					// or close of this node.
					node.removeNode();
					return true;
				}
				else
				{
					throw new RegistryNodeNotEmptyException("node is not empty");
				}
			}
			catch (BackingStoreException e)
			{
				throw new RegistryBackingStoreException(e, "failed to access backing store");
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * Key validity, closed state and read-only mode are all checked before removal.
		 * Preferences.remove on an absent key changes nothing.
		 */
		@Override
		public void deleteValue(String key)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkWritableKey(key);
			try
			{
				node.remove(key);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public List<String> listNodes()
			throws ClosedRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException
		{
			Preferences node = m_node;
			if (node == null)
				throw new ClosedRegistryNodeException("node is not open");
			try
			{
				// Arrays.asList gives a fixed-size list over the returned array, so callers cannot
				// add or remove entries.
				return Arrays.asList(node.childrenNames());
			}
			catch (BackingStoreException e)
			{
				throw new RegistryBackingStoreException(e, "failed to access backing store");
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public List<String> listValues()
			throws ClosedRegistryNodeException, RegistryBackingStoreException, RegistryNodeRemovedException
		{
			Preferences node = m_node;
			if (node == null)
				throw new ClosedRegistryNodeException("node is not open");
			try
			{
				return Arrays.asList(node.keys());
			}
			catch (BackingStoreException e)
			{
				throw new RegistryBackingStoreException(e, "failed to access backing store");
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public void put(String key, boolean value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			// Booleans are stored as the int 1 or 0, so the boolean get reads them through getInt.
			put(key, (value) ? 1 : 0);
		}

		@Override
		public void put(String key, int value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkWritableKey(key);
			try
			{
				node.putInt(key, value);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public void put(String key, long value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkWritableKey(key);
			try
			{
				node.putLong(key, value);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public void put(String key, double value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkWritableKey(key);
			try
			{
				node.putDouble(key, value);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public void put(String key, String value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			if (value == null)
				throw new NullArgumentException("value");
			Preferences node = checkWritableKey(key);
			try
			{
				node.put(key, value);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * Encodes the list as one string. Every element is followed by '~', and each '~' inside an
		 * element is preceded by '\'. A '\' is doubled only when it is followed by '\' or '~' or
		 * ends the element; other backslashes pass through. Example: ["a~b", "c\"] becomes
		 * "a\~b~c\\~". An empty list becomes "" and an empty element becomes "~".
		 */
		@Override
		public void put(String key, List<String> values)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			// Null elements are rejected during the loop, after checkWritableKey has already
			// passed, but before anything is written.
			if (values == null)
				throw new NullArgumentException("value");
			Preferences node = checkWritableKey(key);

			// join:
			StringBuilder buffer = new StringBuilder();
			for (String value : values)
			{
				if (value == null)
					throw new NullArgumentException("value element");

				int len = value.length();
				for (int i = 0; i < len; i++)
				{
					char ch = value.charAt(i);
					switch (ch)
					{
						case '\\':
							// A trailing '\' is doubled so it cannot combine with the '~'
							// terminator into an escaped '~'.
							if (i + 1 == len)
								buffer.append('\\');
							else
							{
								char nch = value.charAt(i + 1);
								if ((nch == '\\') || (nch == '~'))
									buffer.append('\\');
							}
							break;

						case '~':
							buffer.append('\\');
							break;
					}

					buffer.append(ch);
				}

				// The terminator follows the last element too. The decoder emits an element only
				// at an unescaped '~', so without it the last element would be lost.
				buffer.append('~');
			}

			try
			{
				node.put(key, buffer.toString());
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public void put(String key, byte[] value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException, RegistryNodeRemovedException
		{
			if (value == null)
				throw new NullArgumentException("value");
			Preferences node = checkWritableKey(key);
			try
			{
				node.putByteArray(key, value);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public boolean get(String key, boolean defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				// Any nonzero stored int reads as true. Text that does not parse as an int yields
				// the default, per Preferences.getInt.
				return (node.getInt(key, (defaultValue) ? 1 : 0) != 0);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public int get(String key, int defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				return node.getInt(key, defaultValue);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public long get(String key, long defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				return node.getLong(key, defaultValue);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public double get(String key, double defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				return node.getDouble(key, defaultValue);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public String get(String key, String defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				return node.get(key, defaultValue);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * Decodes the format written by the list put. A '\' followed by '\' or '~' sets escaped
		 * and skips the pair. An unescaped '~' ends an element, which is copied raw when it held
		 * no escape pair and unescaped otherwise. Text after the last '~' is dropped, so a plain
		 * string "abc" stored with put(String) reads as an empty list. Example: "a\~b~c\\~"
		 * decodes to ["a~b", "c\"].
		 */
		@Override
		public List<String> get(String key, List<String> defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				String value = node.get(key, null);
				// Only an absent key returns the caller's default. A stored "" decodes to an empty
				// list instead.
				if (value == null)
					return defaultValue;

				List<String> values = new ArrayList<String>(4);

				// split
				boolean escaped = false;
				StringBuilder buffer = null;
				int offset = 0;
				int len = value.length();
				for (int i = 0; i < len; i++)
				{
					char ch = value.charAt(i);

					switch (ch)
					{
						case '\\':
							if (i + 1 < len)
							{
								char nch = value.charAt(i + 1);
								if ((nch == '\\') || (nch == '~'))
								{
									escaped = true;
									i++;
								}
							}
							break;
						case '~':
							if (!escaped)
							{
								values.add(value.substring(offset,i));
							}
							else
							{
								// One builder is reused across elements, so setLength(0) clears
								// the previous element's text.
								if (buffer == null)
									buffer = new StringBuilder(i - offset);
								else
								{
									buffer.setLength(0);
									buffer.ensureCapacity(i - offset);
								}

								int s = offset;
								int e = i;
								while (s < e)
								{
									ch = value.charAt(s);
									// The s + 1 < e bound keeps an escape pair inside this
									// element's range; the terminating '~' at e is never consumed.
									if ((ch == '\\') && (s + 1 < e))
									{
										char nch = value.charAt(s + 1);
										if ((nch == '\\') || (nch == '~'))
										{
											ch = nch;
											s++;
										}
									}
									buffer.append(ch);
									s++;
								}

								values.add(buffer.toString());
								escaped = false;
							}

							// The next element starts just after this terminator.
							offset = i + 1;
							break;
					}
				}

				return values;
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		@Override
		public byte[] get(String key, byte[] defaultValue)
			throws ClosedRegistryNodeException, RegistryNodeRemovedException
		{
			Preferences node = checkKey(key);
			try
			{
				return node.getByteArray(key, defaultValue);
			}
			catch (IllegalStateException e)
			{
				throw new RegistryNodeRemovedException(e, this);
			}
		}

		/**
		 * Unlike the other operations, flushing a closed node is silently ignored. Read-only nodes
		 * are flushed as well.
		 */
		@Override
		public void flush() throws RegistryBackingStoreException
		{
			Preferences node = m_node;
			if (node != null)
				try
				{
					node.flush();
				}
				catch (BackingStoreException e)
				{
					throw new RegistryBackingStoreException(e, "failed to access backing store");
				}
		}

		@Override
		public IRegistry getRegistry()
		{
			return DefaultRegistry.this;
		}

		/**
		 * Checks run in this order: null, then validity, then closed. An invalid name therefore
		 * raises IllegalArgumentException even on a closed node. Returns the snapshot of m_node.
		 */
		private Preferences checkName(String name)
			throws ClosedRegistryNodeException
		{
			if (name == null)
				throw new NullArgumentException("name");
			if (!isValidName(name))
				throw new IllegalArgumentException("name: invalid name");
			Preferences node = m_node;
			if (node == null)
				throw new ClosedRegistryNodeException("parent node is not open");
			return node;
		}

		private Preferences checkKey(String key)
			throws ClosedRegistryNodeException
		{
			if (key == null)
				throw new NullArgumentException("key");
			if (!isValidName(key))
				throw new IllegalArgumentException("key: invalid key");
			Preferences node = m_node;
			if (node == null)
				throw new ClosedRegistryNodeException("node is not open");
			return node;
		}

		/**
		 * The key is validated and the node checked for being open before the mode check. A
		 * read-only node raises ReadOnlyRegistryNodeException only for otherwise acceptable keys.
		 */
		private Preferences checkWritableKey(String key)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			Preferences node = checkKey(key);
			if (m_rdOnly)
				throw new ReadOnlyRegistryNodeException(this);
			return node;
		}
	}

	/**
	 * A node with no storage: reads return the caller's default, every write and delete ends in an
	 * exception, and m_closed gives it the same closed semantics as RegNode.
	 */
	private final class DummyRegNode implements IRegNode
	{
		private boolean m_closed = false;

		DummyRegNode()
		{
		}

		@Override
		public IRegNode open(String name, boolean rdOnly)
			throws ClosedRegistryNodeException, RegistryNodeNotFoundException
		{
			checkName(name);

			// Mirrors openLocalMachine: read-only opens yield another empty node at any depth,
			// while writable opens report not found.
			if (!rdOnly)
				throw new RegistryNodeNotFoundException(this, name);
			else
				return new DummyRegNode();
		}

		@Override
		public IRegNode create(String name)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkName(name);
			throw new ReadOnlyRegistryNodeException(this);
		}

		@Override
		public void close() throws RegistryBackingStoreException
		{
			// Only sets the flag, so closing twice is harmless and nothing is flushed.
			m_closed = true;
		}

		@Override
		public boolean deleteNode(String name, boolean allowNonEmpty)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkName(name);
			throw new ReadOnlyRegistryNodeException(this);
		}

		@Override
		public void deleteValue(String key)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			// checkWritableKey always throws, so this and every put below always end in an
			// exception.
			checkWritableKey(key);
		}

		@Override
		public List<String> listNodes()
			throws ClosedRegistryNodeException
		{
			if (m_closed)
				throw new ClosedRegistryNodeException("node is not open");
			return Immutable.emptyList();
		}

		@Override
		public List<String> listValues()
			throws ClosedRegistryNodeException
		{
			if (m_closed)
				throw new ClosedRegistryNodeException("node is not open");
			return Immutable.emptyList();
		}

		@Override
		public void put(String key, boolean value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, int value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, long value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, double value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, String value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, List<String> value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public void put(String key, byte[] value)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkWritableKey(key);
		}

		@Override
		public boolean get(String key, boolean defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public int get(String key, int defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public long get(String key, long defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public double get(String key, double defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public String get(String key, String defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public List<String> get(String key, List<String> defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		@Override
		public byte[] get(String key, byte[] defaultValue)
			throws ClosedRegistryNodeException
		{
			checkKey(key);
			return defaultValue;
		}

		/**
		 * Does nothing, even when the node is closed.
		 */
		@Override
		public void flush()
		{
		}

		@Override
		public IRegistry getRegistry()
		{
			return DefaultRegistry.this;
		}

		private void checkName(String name)
			throws ClosedRegistryNodeException
		{
			if (name == null)
				throw new NullArgumentException("name");
			if (!isValidName(name))
				throw new IllegalArgumentException("name: invalid name");
			if (m_closed)
				throw new ClosedRegistryNodeException("parent node is not open");
		}

		private void checkKey(String key)
			throws ClosedRegistryNodeException
		{
			if (key == null)
				throw new NullArgumentException("key");
			if (!isValidName(key))
				throw new IllegalArgumentException("key: invalid key");
			if (m_closed)
				throw new ClosedRegistryNodeException("node is not open");
		}

		/**
		 * Runs the same key checks as reads, then always throws, so callers see validation errors
		 * before the read-only error.
		 */
		private void checkWritableKey(String key)
			throws ClosedRegistryNodeException, ReadOnlyRegistryNodeException
		{
			checkKey(key);
			throw new ReadOnlyRegistryNodeException(this);
		}
	}
}
