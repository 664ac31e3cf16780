/*
 * Models one node of a basket tree. Each item belongs to one Basket and has an optional father, an
 * ordered child list, user-defined column fields, tagged image URIs, application XML data and
 * text-manager data. Structural changes go through initialize, setPosition and dispose, which keep
 * the father's child list, the basket's item map and set-article membership in step. They also
 * clear cached position numbers, which getPositionNumber then recomputes lazily from the father
 * downward. Most mutations end in notifyUpdateItem, which can invalidate a set article's price and
 * forwards the change to the basket. Writing runs through saveAttributes/saveChildren and reading
 * through the reader constructor plus readElement, while subclasses supply item type, labels,
 * ancestor and descendant views, and set-article ID storage.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArticleDataNotFoundException;
import egr.eai.basket.ArticleInstantiationException;
import egr.eai.basket.ArticleMigrationRequiredException;
import egr.eai.basket.BItemId;
import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.DigestFlag;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.GetFieldFlag;
import egr.eai.basket.GetObjectPathFlag;
import egr.eai.basket.IArticleTextManager;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IDefaultCurrency;
import egr.eai.basket.ITextSet;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.PositionNumber;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.basket.TMTextType;
import egr.eai.basket.UpdateFlag;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.product.IPropEditObject;
import egr.eai.product.PropId;
import egr.eai.product.PropertyStoreException;
import egr.eai.types.Money;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.util.Funcs;
import egr.eai.util.IDCheck;
import egr.eai.util.xml.DOM;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.CType;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.ObjectDisposedException;
import egr.generic.ObjectHolder;
import egr.generic.Pair;
import egr.generic.Strings;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Serves as its own property store through fetchValue/storeValue, which keep key/value pairs in
 * the app data, and as its own currency source by delegating both currencies to the owning basket.
 */
abstract class BasketItem implements IBasketItem, IPropEditObject, IDefaultCurrency {
	/**
	 * Set once by dispose and never cleared; from then on checkDisposed throws for this item.
	 */
	private boolean						m_disposed;
	private final BItemId				m_itemId;
	private final Basket				m_basket;
	/**
	 * Null for the top folder, for an item not yet positioned, and after dispose;
	 * checkStructuralConsistency accepts a null father only for the basket's top folder.
	 */
	private BasketItem					m_father;
	/**
	 * Order here is the sibling order shown to users and the source of the child ordinals in
	 * position numbers.
	 */
	private final ArrayList<BasketItem> m_children		= new ArrayList<>( 0 );
	/**
	 * Root element of this item's application data; created on demand by the basket in getAppData
	 * or replaced wholesale by readAppData.
	 */
	private Element						m_appDataRoot;
	private TextManagerData				m_txtMngData;
	/**
	 * Stays null until a field is stored; resetField sets it back to null once the last entry is
	 * removed.
	 */
	private HashMap<ColumnId, String>	m_fields;
	private HashMap<String, URI>		m_images;
	/**
	 * Cached position number; NONE marks it stale, and getPositionNumber then recomputes it
	 * through the father.
	 */
	private PositionNumber				m_posNr			= PositionNumber.NONE;

	protected BasketItem( Basket basket ) {
		assert basket != null;
		// A newly created item gets a fresh ID, while a loaded item takes its ID from the file.
		m_itemId = BItemId.createNew();
		m_basket = basket;
	}

	protected BasketItem( BasketXMLReader reader ) throws XMLSchemaException {
		// The "basketId" attribute is passed through reader.mapItemId, so the reader decides which
		// ID the loaded item actually gets.
		m_itemId = reader.mapItemId( XML.getAttribute( reader.getStreamReader(), "basketId", BItemId.parser() ) );
		m_basket = reader.getBasket();
	}

	@Override
	public final boolean equals( Object obj ) {
		// Identity equality, made final so the indexOf, contains and map lookups used for tree
		// maintenance always compare object identity.
		return super.equals( obj );
	}

	@Override
	public final int hashCode() {
		return super.hashCode();
	}

	@Override
	public final Basket getBasket() throws ObjectDisposedException {
		// Only the basket's disposal is checked here, not this item's own state.
		m_basket.checkDisposed();
		return m_basket;
	}

	@Override
	public final BItemId getItemId() {
		return m_itemId;
	}

	@Override
	public final BasketItem getFather() {
		return m_father;
	}

	@Override
	public final List<BasketItem> getChildren() {
		// Returns a copy, so later changes to the tree do not show up in a list already handed
		// out; _getChildren gives a live view instead.
		return Immutable.copy( m_children );
	}

	public boolean isVisibleItem( IBasketViewConfig viewConfig ) throws InconsistentStateException {
		return true;
	}

	public boolean isExpandedItem( IBasketViewConfig viewConfig ) throws InconsistentStateException {
		return false;
	}

	@Override
	public abstract ItemType getItemType();

	@Override
	public abstract PMLText getLabel( LanguageList languages );

	@Override
	public abstract PMLTextMap getLabel();

	@Override
	public Element getAppData( final String appId, final boolean create ) {
		// The basket receives the current root, which may be null, and returns the root together
		// with the per-application node; the root is stored because a new one may just have been
		// created. A null pair is passed on unchanged.
		Pair<Element, Element> appData = m_basket.getAppDataNode( m_appDataRoot, appId, create );
		if ( appData == null ) {
			return null;
		}
		m_appDataRoot = appData.getFirst();
		return appData.getSecond();
	}

	@Override
	public final ITextSet getTextSet( final String appId, Element setElement ) {
		// Text-manager data is created lazily, and only when a set element is supplied; a lookup
		// without one on an item that has none returns null.
		TextManagerData tmData = m_txtMngData;
		if ( tmData == null ) {
			if ( setElement == null ) {
				return null;
			}
			m_txtMngData = tmData = newTextManagerData();
		}
		return tmData.getTextSet( appId, setElement );
	}

	@Override
	public void setField( ColumnId colId, String data, boolean allowAsynchronHandlers ) throws ArgumentException, ReadOnlyException {
		if ( colId == null ) {
			throw new NullArgumentException( "colId" );
		}
		if ( data == null ) {
			throw new NullArgumentException( "data" );
		}

		// Checks run in a fixed order: the column must be user-defined, must not be built-in and
		// must be writable before its data is validated.
		final IBasketColumn columnInfo = m_basket.getColumn( colId );
		if ( columnInfo.getItemAttrId() != BasketItemAttrId.UserDefined ) {
			throw new ArgumentException( "colId", "not a user defined column" );
		}
		if ( columnInfo.getColumnType() == ColumnType.Builtin ) {
			throw new ArgumentException( "colId", "cannot set field for built-in column" );
		}
		if ( columnInfo.isReadOnly() ) {
			throw new ReadOnlyException( "colId", "column is read-only" );
		}
		// The validated value, which may differ from the input, is what gets compared and stored.
		data = columnInfo.validateFieldData( data );

		if ( allowAsynchronHandlers ) {
			// A missing field counts as "" for the comparison.
			final String oldData = m_fields != null ? Strings.gEnsureNonNull( m_fields.get( colId ) ) : "";
			// Handlers are consulted only when the value actually changes. If one cancels, the
			// stored value stays as it was, but an update notification is still sent.
			if ( !oldData.equals( data )
					&& Funcs.eActionCanceled( getSession(), this, "basket::BasketItem::SetField", colId, oldData, data ) )
			{
				notifyUpdateItem( Flags.empty() );
				return;
			}
		}

		// The map is allocated on first write, which keeps fieldless items at a null map.
		if ( m_fields == null ) {
			m_fields = new HashMap<>( 8 );
		}
		m_fields.put( colId, data );

		notifyUpdateItem( Flags.empty() );
	}

	@Override
	public String getField( final ColumnId colId, final Flags<GetFieldFlag> flags ) throws ArgumentException {
		if ( colId == null ) {
			throw new NullArgumentException( "colId" );
		}
		if ( flags == null ) {
			throw new NullArgumentException( "flags" );
		}
		m_basket.checkDisposed();

		// Follows a chain of default-value columns. For example, if column A is empty and has
		// default column B, and B has default text "x", the result is "x", expanded when
		// ExpandVariables is set. The loop stops after 100 hops and returns "", so a cycle of
		// default columns also ends in an empty string.
		ColumnId myColId = colId;
		boolean dpFlags = false;
		for ( int depth = 0; depth < 100; depth++ ) {
			final IBasketColumn columnInfo = m_basket.getColumn( myColId );
			final ColumnType colType = columnInfo.getColumnType();
			// dpFlags depends only on the type of the column originally asked for, not on columns
			// reached through defaults.
			if ( depth == 0 && colType == ColumnType.Number ) {
				dpFlags = true;
			}

			// A built-in column reached through the default chain is also answered by
			// getBuiltinField.
			if ( colType == ColumnType.Builtin ) {
				return getBuiltinField( columnInfo.getItemAttrId(), flags, dpFlags );
			}
			if ( m_fields != null ) {
				final String data = m_fields.get( myColId );
				// An empty stored string is treated like a missing one and falls through to the
				// default handling.
				if ( !Strings.gIsNullOrEmpty( data ) ) {
					return flags.isSet( GetFieldFlag.ExpandVariables ) ? expandVariables( data, flags, dpFlags ) : data;
				}
			}
			if ( !flags.isSet( GetFieldFlag.UseDefault ) ) {
				return "";
			}

			String defaultValue = columnInfo.getDefaultValue();
			if ( !defaultValue.isEmpty() ) {
				if ( flags.isSet( GetFieldFlag.ExpandVariables ) ) {
					defaultValue = expandVariables( defaultValue, flags, dpFlags );
				}
				return defaultValue;
			}
			ColumnId defaultColId = columnInfo.getDefaultValueColumnId();
			if ( defaultColId.isNull() ) {
				return "";
			}
			// The position column yields the literal placeholder "$(PositionNumber)", without
			// expansion here.
			if ( defaultColId.equals( IBasketColumn.CID_POSITION ) ) {
				return "$(PositionNumber)";
			}
			myColId = defaultColId;
		}
		return "";
	}

	public void setImage( final String tag, URI uri ) throws ArgumentException {
		// The tag must be a valid Unicode identifier, whether an image is being set or removed.
		final String myTag = IDCheck.validateUnicodeIdentifier( "tag", tag );
		if ( uri == null ) {
			if ( m_images != null ) {
				m_images.remove( myTag );
			}
		} else {
			if ( !uri.isAbsolute() ) {
				throw new ArgumentException( "uri", "must be absolute" );
			}
			// getScheme is non-null here because the URI is absolute. Only "imp" and "gen" are
			// accepted, and the session must know the URI.
			switch ( uri.getScheme() ) {
			case "imp":
			case "gen":
				if ( !getSession().isKnownObjectURI( uri ) ) {
					throw new ArgumentException( "uri", "unknown generated object URI" );
				}
				if ( m_images == null ) {
					m_images = new HashMap<>( 4 );
				}
				m_images.put( myTag, uri );
				break;
			default:
				throw new ArgumentException( "uri", "scheme '%s' not supported", uri.getScheme() );
			}
		}
	}

	public URI getImage( final String tag ) throws ArgumentException {
		final String myTag = IDCheck.validateUnicodeIdentifier( "tag", tag );
		// Returns null when the tag is absent or no image has been stored.
		return m_images != null ? m_images.get( myTag ) : null;
	}

	public Map<String, URI> getImages() {
		// Unmodifiable but live view of the map, so later setImage calls are visible through it.
		return m_images == null ? Collections.emptyMap() : Collections.unmodifiableMap( m_images );
	}

	public void resetImages() {
		m_images = null;
	}

	@Override
	public final void notifyUpdate( Flags<UpdateFlag> updateFlags ) {
		notifyUpdateItem( updateFlags );
	}

	@Override
	public final boolean isSetArticlePart() throws InconsistentStateException {
		// Derived from getSetArticleId, so subclasses that override the getter change this result
		// as well.
		return !getSetArticleId().isNull();
	}

	@Override
	public BItemId getSetArticleId() throws InconsistentStateException {
		return _getSetArticleId();
	}

	// Ruft die Liste der Objekt-Typen, die mit diesem Basket-Item in Zusammenhang stehen, ab.
	public abstract List<String> getObjectTypes();

	/**
	 * The scope must start with "BasketItem:", and the rest names the application. For example,
	 * "BasketItem:cfg" reads <property key=…> below the app data of application "cfg".
	 */
	@Override
	public String fetchValue( final String scope, final String propKey ) throws ArgumentException {
		if ( scope == null ) {
			throw new NullArgumentException( "scope" );
		}
		if ( propKey == null ) {
			throw new NullArgumentException( "propKey" );
		}
		if ( scope.isEmpty() ) {
			throw new IllegalArgumentException( "scope: empty string" );
		}
		if ( propKey.isEmpty() ) {
			throw new IllegalArgumentException( "propKey: empty string" );
		}
		if ( !scope.startsWith( "BasketItem:" ) ) {
			throw new ArgumentException( "scope", "wrong scope: %s", scope );
		}

		// Called without creating, so reading never adds app data.
		Element appData = getAppData( scope.substring( "BasketItem:".length() ), false );
		if ( appData == null ) {
			// Returns null when the application has no data or no matching property element; a
			// property without a value attribute yields a non-null string via gEnsureNonNull.
			return null;
		}
		Element property = DOM.getChildElement( appData, "property", "key", propKey );
		if ( property == null ) {
			return null;
		}
		return Strings.gEnsureNonNull( DOM.getAttribute( property, "value" ) );
	}

	@Override
	public void storeValue( final String scope, final String propKey, final String value, final boolean transitional )
			throws ArgumentException, PropertyStoreException
	{
		if ( scope == null ) {
			throw new NullArgumentException( "scope" );
		}
		if ( propKey == null ) {
			throw new NullArgumentException( "propKey" );
		}
		if ( scope.isEmpty() ) {
			throw new IllegalArgumentException( "scope: empty string" );
		}
		if ( propKey.isEmpty() ) {
			throw new IllegalArgumentException( "propKey: empty string" );
		}
		if ( !scope.startsWith( "BasketItem:" ) ) {
			throw new ArgumentException( "scope: wrong scope: %s", scope );
		}

		// A transitional store removes the property and creates nothing, while a normal store
		// creates the app data and property element as needed and sets the value attribute.
		boolean create = !transitional;
		Element appData = getAppData( scope.substring( "BasketItem:".length() ), create );
		// With nothing stored, a transitional removal has nothing to do and returns without
		// notifying.
		if ( appData == null && !create ) {
			return;
		}
		Element property = DOM.getChildElement( appData, "property", "key", propKey, create );
		if ( property == null && !create ) {
			return;
		}
		final boolean ok;
		if ( transitional ) {
			ok = DOM.removeChild( appData, property );
		} else {
			ok = DOM.setAttribute( property, "value", value );
		}
		// A failed DOM removal or attribute update is reported as a PropertyStoreException for the
		// PropId built from scope and key.
		if ( !ok ) {
			PropId pid = new PropId( scope, propKey );
			throw new PropertyStoreException( pid, "failed to store in app data" );
		}
		notifyUpdateItem( Flags.empty() );
	}

	@Override
	public Currency getPrimaryCurrency() {
		return m_basket.getPrimaryCurrency();
	}

	@Override
	public Currency getSecondaryCurrency() {
		return m_basket.getSecondaryCurrency();
	}

	/**
	 * The type check runs before anything is registered, so a rejected item never enters the
	 * basket.
	 */
	final void initialize( final InsertPosition position ) throws InconsistentStateException {
		if ( position != null && !position.father.isPermittedChildType( getItemType() ) ) {
			throw new InconsistentStateException( "item not allowed as child of specified parent due to its item type" );
		}
		boolean ok = false;
		// The item must be in the basket's item map before setPosition, which checks that map.
		getBasket()._addItem( this );
		try {
			if ( position != null ) {
				setPosition( position );
			}
			initializeHook();
			ok = true;
		} finally {
			if ( !ok ) {
				dispose();
			}
		}
	}

	/**
	 * There are two modes. With null updateFlags, this method notifies once at the end with the
	 * accumulated flags and returns null. With non-null flags, it returns the merged flags and
	 * leaves notification to the caller.
	 */
	final Flags<UpdateFlag> initFromBasketItem( final BasketItem src, Flags<UpdateFlag> updateFlags ) throws InconsistentStateException {
		Flags<UpdateFlag> returnFlags = updateFlags != null ? updateFlags : Flags.<UpdateFlag> empty();
		try {
			// The sub-calls always receive non-null flags here, so they never notify on their own.
			returnFlags = returnFlags.or( initTextFromBasketItem( src, returnFlags ) );
			returnFlags = returnFlags.or( initFieldsFromBasketItem( src, returnFlags ) );
			return updateFlags != null ? returnFlags : null;
		} finally {
			if ( updateFlags == null ) {
				notifyUpdateItem( returnFlags );
			}
		}
	}

	/**
	 * Copies only editable extra texts from src to this item. Texts come from src with user text
	 * preferred and are completed for the project's effective languages before being set.
	 */
	final Flags<UpdateFlag> initTextFromBasketItem( final BasketItem src, Flags<UpdateFlag> updateFlags ) throws InconsistentStateException {
		m_basket.checkDisposed();
		final IArticleTextManager txtMng = m_basket.getArticleTextManager();
		final List<TMRow> rows = txtMng.getTableRows( this );
		// No text rows means nothing to copy and no notification, even when updateFlags is null.
		if ( rows.isEmpty() ) {
			return updateFlags;
		}
		final TMProductTextMode textMode = TMProductTextMode.PreferUserText;
		final LanguageList languages = getBasket().getProject().getEffectiveLanguages();
		for ( TMRow row : rows ) {
			// Read-only rows and rows of any other text type are left as they are.
			if ( row.isReadOnly() || row.getTextType() != TMTextType.Extra ) {
				continue;
			}
			String lid = row.getTextId();
			try {
				PMLTextMap txtMap = txtMng.getText( src, lid, textMode );
				txtMap = TranslatedText.addMissingParentEntries( txtMap, languages );
				txtMng.setText( this, lid, txtMap );
			} catch ( ArgumentException | ReadOnlyPropertyException e ) {
				throw new AssertionError( e );
			}
		}

		if ( updateFlags == null ) {
			notifyUpdateItem( Flags.empty() );
		}
		return updateFlags;
	}

	/**
	 * Source fields replace this item's map only when src has any, and the copy is a new map.
	 * Otherwise existing fields are kept.
	 */
	final Flags<UpdateFlag> initFieldsFromBasketItem( final BasketItem src, Flags<UpdateFlag> updateFlags ) {
		if ( src.m_fields != null && !src.m_fields.isEmpty() ) {
			m_fields = new HashMap<>( src.m_fields );
		}
		// Also copies values of user-defined image columns, which is separate from the tagged
		// m_images map.
		copyArticleImages( src );

		if ( updateFlags == null ) {
			notifyUpdateItem( Flags.empty() );
		}
		return updateFlags;
	}

	/**
	 * Runs only once. The steps are: leave any set article, deal with the children, leave the
	 * father, leave the basket. Failures in each step are logged at debug level and do not stop
	 * the later steps.
	 */
	void dispose() {
		if ( !m_disposed ) {
			try {
				// Detaching uses setSetArticleId, so the set article's part list is updated as
				// well.
				if ( !_getSetArticleId().isNull() ) {
					try {
						setSetArticleId( BItemId.NULL );
					} catch ( OperationNotSupportedException
							| InconsistentStateException
							| RuntimeException
							| AssertionError e )
					{
						log().debug( e );
					}
				}
				if ( !m_children.isEmpty() ) {
					try {
						// With a father, the children move up to it at this item's place in its
						// child list; without one, they are disposed.
						if ( m_father != null ) {
							m_father._adoptGrandChildren( this );
						} else {
							BasketItem disposedChild = null;
							int n;
							// Disposes from the last child backwards, and each child's dispose
							// removes it from this list via _removeChild. If the same child is
							// found last twice, it did not remove itself, and the AssertionError
							// ends the loop.
							while ( (n = m_children.size()) != 0 ) {
								BasketItem child = m_children.get( n - 1 );
								if ( child == disposedChild ) {
									throw new AssertionError();
								}
								disposedChild = child;
								child.dispose();
							}
						}
					} catch ( RuntimeException | AssertionError e ) {
						log().debug( e );
					}
					// Ensures the child list is empty afterwards even if some child failed to
					// detach.
					if ( !m_children.isEmpty() ) {
						log().debug( "child list not empty after dispose of children" );
						m_children.clear();
					}
				}
				if ( m_father != null ) {
					try {
						m_father._removeChild( this );
					} catch ( InconsistentStateException | RuntimeException | AssertionError e ) {
						log().debug( e );
					}
					m_father = null;
				}
				try {
					m_basket._removeItem( this );
				} catch ( InconsistentStateException | RuntimeException | AssertionError e ) {
					log().debug( e );
				}
			} finally {
				// The item counts as disposed even when a step above threw.
				m_disposed = true;
			}
		}
	}

	final boolean isDisposed() {
		return m_disposed;
	}

	/**
	 * Checks the item first, then its basket.
	 */
	final void checkDisposed() {
		if ( m_disposed ) {
			throw new ObjectDisposedException( this );
		}
		m_basket.checkDisposed();
	}

	/**
	 * Moves this item under newFather and before the given sibling, or to the end when before is
	 * null; a null newFather detaches it. All checks run before the tree is changed.
	 */
	final void setPosition( BasketItem newFather, BasketItem before )
			throws IllegalArgumentException, InconsistentStateException
	{
		checkDisposed();

		// A before item is only meaningful as an existing child of newFather other than this item.
		if ( before != null ) {
			if ( newFather == null ) {
				throw new IllegalArgumentException( "before: must not be non-null if father is null" );
			}
			if ( before.getFather() != newFather ) {
				throw new IllegalArgumentException( "before: not a child of 'father'" );
			}
			if ( this == before ) {
				throw new IllegalArgumentException( "before: can't position this before itself" );
			}
		}
		if ( newFather != null && !newFather.isPermittedChildType( getItemType() ) ) {
			throw new InconsistentStateException( "'father' of type %s may not be a parent of this (type %s)",
					newFather.getItemType(), getItemType() );
		}

		Basket basket = getBasket();
		// This item, the new father and the before item must all be the instances registered in
		// the basket's item map.
		if ( basket._getItem( getItemId() ) != this ) {
			throw new InconsistentStateException( "this not found in basket item map" );
		}
		if ( newFather != null && basket._getItem( newFather.getItemId() ) != newFather ) {
			throw new InconsistentStateException( "'father' not found in basket item map" );
		}
		if ( before != null && basket._getItem( before.getItemId() ) != before ) {
			throw new InconsistentStateException( "'before' not found in basket item map" );
		}
		// Walks up from newFather. For example, moving item P under its own grandchild G finds P
		// among G's ancestors and throws.
		for ( BasketItem item = newFather; item != null; item = item.getFather() ) {
			if ( item == this ) {
				throw new InconsistentStateException( "item can't become child of itself or one of its descendants" );
			}
		}

		// There are four cases: attach, detach, reorder within the same father, or move to a
		// different father.
		if ( m_father == null ) {
			if ( newFather != null ) {
				newFather._addChild( this, before );
			}
		} else if ( newFather == null ) {
			m_father._removeChild( this );
		} else if ( m_father == newFather ) {
			newFather._moveChild( this, before );
		} else {
			// The new father gains the child before the old father loses it. If the removal fails,
			// the addition is undone so the item is not listed under both.
			newFather._addChild( this, before );
			try {
				m_father._removeChild( this );
			} catch ( InconsistentStateException e ) {
				newFather._removeChild( this );
				throw e;
			}
		}
		// _setFather reports a move to the basket only when both the old and new fathers are
		// non-null.
		_setFather( newFather );
	}

	final void setPosition( InsertPosition position )
			throws IllegalArgumentException, InconsistentStateException
	{
		setPosition( position.father, position.before );
	}

	abstract BasketItem getAncestor( IBasketViewConfig viewConfig ) throws InconsistentStateException;

	abstract List<? extends BasketItem> getDescendants( IBasketViewConfig viewConfig ) throws InconsistentStateException;

	/**
	 * True only for a set-article part whose set article is found in the basket and is collapsed
	 * in the given view; a null view gives false.
	 */
	final boolean isHiddenSetArticlePart( IBasketViewConfig viewConfig ) throws InconsistentStateException {
		m_basket.checkDisposed();
		if ( viewConfig == null || !isSetArticlePart() ) {
			return false;
		}
		BItemId setArticleId = getSetArticleId();
		SetArticleItem article = m_basket._getItem( SetArticleItem.class, setArticleId );
		return article != null && article.isSetArticleCollapsed( viewConfig );
	}

	boolean isPlanningItem() {
		return false;
	}

	abstract boolean isPermittedChildType( ItemType childType );

	abstract void save( BasketSaveContext context, Map<BItemId, List<BItemId>> filter ) throws IOException;

	/**
	 * Unmodifiable live view, cheaper than getChildren but reflecting later changes.
	 */
	final List<BasketItem> _getChildren() {
		return Collections.unmodifiableList( m_children );
	}

	final BasketItem getFirstChild() {
		return m_children.isEmpty() ? null : m_children.get( 0 );
	}

	final BasketItem getNextSibling() {
		final BasketItem father = m_father;
		if ( father == null ) {
			return null;
		}
		// Returns null for the last child, for an item without a father, and, after a debug log,
		// when the father does not list this item.
		final List<BasketItem> children = father._getChildren();
		final int pos = children.indexOf( this );
		if ( pos == -1 ) {
			log().debug( "item not found in child list of father" );
			return null;
		}
		return pos + 1 == children.size() ? null : children.get( pos + 1 );
	}

	/**
	 * By default the composite is just this item; it is the set whose items are notified when
	 * set-article membership changes.
	 */
	Set<BasketItem> getItemsOfWholeComposite() throws InconsistentStateException {
		return Collections.singleton( this );
	}

	boolean mayBePartOfSetArticle() {
		return false;
	}

	/**
	 * The base type is never a set-article part and cannot store the ID; subclasses allowing
	 * membership override both methods and mayBePartOfSetArticle.
	 */
	protected BItemId _getSetArticleId() {
		return BItemId.NULL;
	}

	protected void _setSetArticleId( BItemId setArticleId ) {
		throw new UnsupportedOperationException( "item type can not store a set-article ID" );
	}

	final void setSetArticleId( BItemId newSetArticleId )
			throws OperationNotSupportedException, InconsistentStateException
	{
		setSetArticleId( newSetArticleId, false );
	}

	/**
	 * A non-null ID attaches this item to that set article, and NULL detaches it; detaching an
	 * item that is not a part returns without any change or notification. With ignoreErrors true,
	 * the notifications at the end are skipped, though exceptions still propagate.
	 */
	final void setSetArticleId( BItemId newSetArticleId, boolean ignoreErrors )
			throws OperationNotSupportedException, InconsistentStateException
	{
		if ( !mayBePartOfSetArticle() ) {
			throw new OperationNotSupportedException( BasketItem.class, "setSetArticleId" );
		}
		Basket basket = getBasket();
		BItemId itemId = getItemId();
		BItemId oldSetArticleId = _getSetArticleId();
		// The composite is captured before the change, so the same items are notified afterwards.
		Set<BasketItem> affectedItems = getItemsOfWholeComposite();
		SetArticleItem article;
		if ( !newSetArticleId.isNull() ) {
			if ( !oldSetArticleId.isNull() ) {
				// An item belongs to at most one set article, so a direct switch from one to
				// another throws; detach first.
				throw new InconsistentStateException( "%s is already part of a set-article", itemId );
			}
			article = basket._getItem( SetArticleItem.class, newSetArticleId );
			article._addSetArticlePart( itemId );
		} else {
			if ( oldSetArticleId.isNull() ) {
				return;
			}
			article = basket._getItem( SetArticleItem.class, _getSetArticleId() );
			article._removeSetArticlePart( itemId );
		}
		_setSetArticleId( newSetArticleId );
		if ( !ignoreErrors ) {
			// The set article receives a price update, and every item of the composite receives a
			// price and part-status update.
			article.notifyUpdateItem( UpdateFlag.UpdatePrice.flags() );
			Flags<UpdateFlag> uflags = new Flags<>( UpdateFlag.UpdatePrice, UpdateFlag.PartStatus );
			for ( BasketItem i : affectedItems ) {
				i.notifyUpdateItem( uflags );
			}
		}
	}

	/**
	 * Counts all descendants, not the item itself; for example, one child with two children of its
	 * own gives 3.
	 */
	final int getTotalChildCount() {
		int count = 0;
		for ( BasketItem child : m_children ) {
			count += 1 + child.getTotalChildCount();
		}
		return count;
	}

	/**
	 * One-based depth: an item without a father has depth 1, and its children have 2.
	 */
	final int getDepth() {
		int depth = 1;
		BasketItem item = this;
		while ( (item = item.getFather()) != null ) {
			++depth;
		}
		return depth;
	}

	/**
	 * A strict ancestor test, so it is false when parent is this item.
	 */
	final boolean isChildOf( BasketItem parent ) {
		for ( BasketItem item = m_father; item != null; item = item.getFather() ) {
			if ( item == parent ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pre-order IDs of all descendants, excluding this item.
	 */
	final List<BItemId> getAllChildItemIds() {
		if ( m_children.isEmpty() ) {
			return Collections.emptyList();
		}
		ArrayList<BItemId> itemIds = new ArrayList<>();
		for ( BasketItem child : m_children ) {
			child._getAllItemIds( itemIds );
		}
		return itemIds;
	}

	/**
	 * Pre-order IDs including this item first; for example, P with children A and B, where A has
	 * child C, gives P, A, C, B.
	 */
	final List<BItemId> getAllItemIds() {
		if ( m_children.isEmpty() ) {
			return Collections.singletonList( m_itemId );
		}
		return _getAllItemIds( new ArrayList<>() );
	}

	private List<BItemId> _getAllItemIds( ArrayList<BItemId> list ) {
		list.add( m_itemId );
		for ( BasketItem child : m_children ) {
			child._getAllItemIds( list );
		}
		return list;
	}

	/**
	 * Requires a father; the children are inserted at this item's place in the father's list, and
	 * the moved items are returned.
	 */
	final List<BasketItem> moveChildrenToFather() {
		return m_father._adoptGrandChildren( this );
	}

	final PositionNumber getPositionNumber() {
		PositionNumber res = m_posNr;
		// A stale number is rebuilt by numbering the father's unnumbered children, which
		// recursively asks for the father's own number first.
		if ( res == PositionNumber.NONE ) {
			final BasketItem myFather = m_father;
			if ( myFather != null ) {
				myFather.updateChildPositionNumbers();
				res = m_posNr;
				assert res != PositionNumber.NONE;
			}
		}
		return res;
	}

	/**
	 * Relies on invalidation leaving the children as a numbered prefix followed by unnumbered
	 * ones, with at least one unnumbered child (the caller).
	 */
	private void updateChildPositionNumbers() {
		final PositionNumber myPosNr = getPositionNumber();
		final ListIterator<BasketItem> iter = m_children.listIterator();
		// Skips the numbered prefix, then steps back so the do-loop starts at the first unnumbered
		// child.
		while ( iter.next().m_posNr != PositionNumber.NONE ) {}
		iter.previous();
		do {
			final BasketItem item = iter.next();
			assert item.m_posNr == PositionNumber.NONE;
			// nextIndex after next() is the one-based ordinal, so the child at index 0 gets
			// ordinal 1 under the father's number.
			item.m_posNr = new PositionNumber( myPosNr, iter.nextIndex() );
		} while ( iter.hasNext() );
	}

	/**
	 * Removing the last field returns the map to null, matching the lazily allocated state.
	 */
	final void resetField( ColumnId colId ) {
		if ( m_fields != null ) {
			m_fields.remove( colId );
			if ( m_fields.isEmpty() ) {
				m_fields = null;
			}
		}
	}

	/**
	 * Collects object URIs referenced by field values that look exactly like imp or gen object
	 * references, plus every imp or gen image URI.
	 */
	void addCachedObjectURIs( Set<URI> uris, boolean withImages ) {
		if ( m_fields != null ) {
			for ( String field : m_fields.values() ) {
				// Only the part before any '?' is checked, but the whole string, query included,
				// becomes the URI.
				int qmPos = field.indexOf( '?' );
				if ( qmPos == -1 ) {
					qmPos = field.length();
				}
				boolean valid = true;
				if ( field.startsWith( "imp:" ) ) {
					// An imp value needs exactly 32 hex digits after "imp:", for instance "imp:"
					// plus 32 digits, then optionally "?…".
					if ( qmPos != 4 + 32 ) {
						valid = false;
					} else {
						for ( int i = 4; i < 4 + 32 && valid; i++ ) {
							char ch = field.charAt( i );
							valid = CType.isAsciiXDigit( ch );
						}
					}
				} else if ( field.startsWith( "gen:" ) ) {
					// A gen value needs 36 characters after "gen:", in 8-4-4-4-12 hex groups with
					// hyphens at string offsets 12, 17, 22 and 27.
					if ( qmPos != 4 + 36 ) {
						valid = false;
					} else {
						for ( int i = 4; i < 4 + 36 && valid; i++ ) {
							char ch = field.charAt( i );
							if ( i != 4 + 8 && i != 4 + 8 + 1 + 4 && i != 4 + 8 + 1 + 4 + 1 + 4
									&& i != 4 + 8 + 1 + 4 + 1 + 4 + 1 + 4 )
							{
								valid = CType.isAsciiXDigit( ch );
							} else {
								valid = ch == '-';
							}
						}
					}
				} else {
					valid = false;
				}
				if ( valid ) {
					try {
						uris.add( new URI( field ) );
					} catch ( URISyntaxException e ) {
						// A value that passes the shape check but is not a valid URI is logged and
						// skipped.
						log().debug( e );
					}
				}
			}
		}
		if ( m_images != null ) {
			for ( URI uri : m_images.values() ) {
				String scheme = uri.getScheme();
				if ( scheme.equals( "gen" ) || scheme.equals( "imp" ) ) {
					uris.add( uri );
				}
			}
		}
	}

	ObjectPath getObjectPath( Flags<GetObjectPathFlag> flags )
			throws DataRegistrationException, DatabaseException, OFMLException,
			ArticleDataNotFoundException, ArticleMigrationRequiredException,
			ArticleInstantiationException, InconsistentStateException
	{
		// Items without an object path return null; subclasses override.
		return null;
	}

	void notifyUpdateItem( Flags<UpdateFlag> flags ) {
		checkDisposed();
		try {
			// A price update on a set-article part also invalidates the set article's price when
			// that article is found.
			if ( flags.isSet( UpdateFlag.UpdatePrice ) && isSetArticlePart() ) {
				BItemId setArticleId = getSetArticleId();
				SetArticleItem setArticle = m_basket._getItem( SetArticleItem.class, setArticleId );
				if ( setArticle != null ) {
					setArticle.invalidatePrice();
				}
			}
		} catch ( InconsistentStateException e ) {
			log().debug( e );
		}
		m_basket._notifyUpdateItem( m_itemId, flags );
		// A visibility change for non-article items is reported to the basket as a move of each
		// affected item, by default each direct child.
		if ( flags.test( UpdateFlag.NonArticleVisibility ) ) {
			HashSet<BItemId> affectedItems = getItemsAffectedByNonArticleVisibilityChange();
			for ( BItemId itemId : affectedItems ) {
				m_basket._notifyItemMoved( itemId, true );
			}
		}
	}

	/**
	 * Base items add nothing themselves and only recurse into their children; priced subclasses
	 * contribute to the totals.
	 */
	void updateTotals( ObjectHolder<Money> total, ObjectHolder<Money> cost )
			throws DatabaseException, DataProcessingException, InconsistentStateException
	{
		for ( BasketItem child : m_children ) {
			child.updateTotals( total, cost );
		}
	}

	void updateCurrency( Currency oldCurr, Currency newCurr ) {
		for ( BasketItem child : m_children ) {
			child.updateCurrency( oldCurr, newCurr );
		}
	}

	void roundingModeChanged() {
		for ( BasketItem child : m_children ) {
			child.roundingModeChanged();
		}
	}

	/**
	 * Handles one child element of the item's XML; unknown element names are skipped whole, so
	 * additional content does not break loading.
	 */
	void readElement( BasketXMLReader reader, final String name )
			throws XMLStreamException, XMLSchemaException
	{
		switch ( name ) {
		case "appData":
			readAppData( reader );
			break;
		case "appTextSet":
			readAppTextSet( reader );
			break;
		case "fields":
			readFields( reader );
			break;
		case "images":
			readImages( reader );
			break;
		default:
			XML.skipElement( reader.getStreamReader() );
			break;
		}
	}

	void doneReadingItem( BasketXMLReader reader ) throws XMLSchemaException {}

	/**
	 * Checks that the item map, the father link, the father's child list and any set-article part
	 * list agree about this item.
	 */
	void checkStructuralConsistency() throws InconsistentStateException {
		Basket basket = getBasket();
		if ( basket._getItem( getItemId() ) != this ) {
			throw new InconsistentStateException( "item not found in basket item map" );
		}
		if ( m_father == null ) {
			// Only the top folder may lack a father.
			if ( this != basket.getTopFolder() ) {
				throw new InconsistentStateException( "item has no parent" );
			}
		} else {
			if ( basket._getItem( m_father.getItemId() ) != m_father ) {
				throw new InconsistentStateException( "parent not found in basket item map" );
			}
			if ( !m_father._getChildren().contains( this ) ) {
				throw new InconsistentStateException( "item not found in child list of parent" );
			}
		}
		BItemId setArticleId = _getSetArticleId();
		if ( !setArticleId.isNull() ) {
			SetArticleItem setArticle = basket._getItem( SetArticleItem.class, setArticleId );
			if ( !setArticle.getSetArticlePartIds().contains( getItemId() ) ) {
				throw new InconsistentStateException( "part not found in part list of set-article" );
			}
		}
	}

	protected final ISession getSession() {
		return m_basket.getSession();
	}

	protected final ILogger log() {
		return m_basket.log();
	}

	protected final ILogger obxLog() {
		return m_basket.obxLog();
	}

	protected final ILogger ofmlLog() {
		return m_basket.ofmlLog();
	}

	protected void initializeHook() {}

	/**
	 * Resolves the item shown as parent in a view. In planning or undefined mode that is the
	 * father. In sorted mode, breaking up set articles gives the nearest folder or set article;
	 * otherwise a non-part gets the nearest folder that is not a set-article part, and a part gets
	 * the nearest folder of its own set article or the set article itself.
	 */
	protected final BasketItem defaultGetAncestorImpl( IBasketViewConfig viewConfig ) throws InconsistentStateException {
		switch ( DisplayMode.get( viewConfig ) ) {
		case Planning:
		case Undefined:
			// im Planning-Modus ist die übergeordnete Position immer der übergeordnete Eintrag
			return getFather();
		case Sorted:
			break;
		default:
			throw new MatchException( null, null );
		}
		BasketItem parent = getFather();
		if ( SetArticleMode.get( viewConfig ) == SetArticleMode.BreakUp ) {
			while ( parent != null ) {
				ItemType type = parent.getItemType();
				if ( type == ItemType.BasketFolder || type == ItemType.SetArticle ) {
					return parent;
				}
				parent = parent.getFather();
			}
		} else {
			if ( !isSetArticlePart() ) {
				while ( parent != null ) {
					if ( parent.getItemType() == ItemType.BasketFolder && !parent.isSetArticlePart() ) {
						return parent;
					}
					parent = parent.getFather();
				}
			} else {
				final BItemId setArticleId = getSetArticleId();
				while ( parent != null ) {
					ItemType type = parent.getItemType();
					if ( type == ItemType.BasketFolder ) {
						if ( parent.getSetArticleId().equals( setArticleId ) ) {
							return parent;
						}
					} else if ( type == ItemType.SetArticle ) {
						if ( parent.getItemId().equals( setArticleId ) ) {
							return parent;
						}
					}
					parent = parent.getFather();
				}
				// If no ancestor in the tree qualifies, the part's set article is looked up in the
				// basket.
				return (BasketItem)m_basket._getItem( SetArticleItem.class, setArticleId );
			}
		}
		// Only the top folder may have no ancestor, and it gets null.
		if ( this != m_basket.getTopFolder() ) {
			throw new InconsistentStateException( "no ancestor found" );
		}
		return null;
	}

	/**
	 * In sorted mode, only planning items among the children are returned; in other modes all
	 * children are.
	 */
	protected final List<? extends BasketItem> planningItemGetDescendantsImpl( IBasketViewConfig viewConfig ) {
		List<BasketItem> children = _getChildren();

		switch ( DisplayMode.get( viewConfig ) ) {
		case Planning:
		case Undefined:
			break;
		case Sorted:
			// The array is sized for all children, and only the first n slots filled are wrapped.
			BasketItem[] temp = new BasketItem[children.size()];
			int n = 0;
			for ( BasketItem item : children ) {
				if ( item.isPlanningItem() ) {
					temp[n++] = item;
				}
			}
			children = Immutable.wrap( temp, n );
			break;
		default:
			throw new MatchException( null, null );
		}

		return children;
	}

	protected final List<? extends BasketItem> defaultGetDescendantsImpl( IBasketViewConfig viewConfig ) {
		List<? extends BasketItem> children;
		switch ( DisplayMode.get( viewConfig ) ) {
		case Planning:
		case Undefined:
			// im Planning-Modus werden alle Kinder geliefert
			children = _getChildren();
			break;
		case Sorted:
			// In sorted mode, base items show no descendants.
			children = Immutable.emptyList();
			break;
		default:
			throw new MatchException( null, null );
		}
		return children;
	}

	protected HashSet<BItemId> getItemsAffectedByNonArticleVisibilityChange() {
		HashSet<BItemId> itemIds = new HashSet<>();
		for ( BasketItem item : m_children ) {
			itemIds.add( item.getItemId() );
		}
		return itemIds;
	}

	protected String getBuiltinField( BasketItemAttrId attrId, Flags<GetFieldFlag> flags, boolean dpFlags ) {
		if ( attrId == BasketItemAttrId.Description ) {
			// The description is the label with an empty language list, as plain text; other
			// built-in attributes give "" here.
			return getLabel( LanguageList.EMPTY ).toPlainString();
		}
		return "";
	}

	/**
	 * Returning null makes expandVariables keep the "$(name)" text as written.
	 */
	protected String getVarValue( String varName, Flags<GetFieldFlag> flags, boolean dpFlags ) {
		if ( varName.equals( "Label" ) ) {
			return getLabel( LanguageList.EMPTY ).toPlainString();
		}
		return null;
	}

	protected void saveAttributes( BasketSaveContext scx ) throws IOException {
		scx.startItemSave();
		scx.attribute( "basketId", m_itemId.toString() );
		BItemId setArticleId = _getSetArticleId();
		// The set-article ID is written only if that set article is also part of this save, so no
		// reference points outside the file.
		if ( !setArticleId.isNull() && scx.isItemSaved( setArticleId ) ) {
			scx.attribute( "setArticleId", setArticleId.toString() );
		}
	}

	protected void saveChildren( BasketSaveContext scx, Map<BItemId, List<BItemId>> map ) throws IOException {
		saveAppData( scx );
		saveFields( scx );
		saveImages( scx );

		// An empty filter saves all children in tree order. Otherwise only the children listed for
		// this item's ID are saved, in the listed order, and an item without an entry saves no
		// children.
		if ( map.isEmpty() ) {
			for ( BasketItem child : m_children ) {
				child.save( scx, map );
			}
		} else {
			// Wenn der Filter verwendet wird, speichern wir nur die Kinder die im Filter stehen.
			Basket basket = getBasket();
			List<BItemId> itemIds = map.get( m_itemId );
			if ( itemIds != null ) {
				for ( BItemId childId : itemIds ) {
					BasketItem child = basket._getItem( childId );
					child.save( scx, map );
				}
			}
		}
	}

	protected void saveImages( BasketSaveContext scx ) throws IOException {
		// No images means no <images> element at all.
		if ( m_images == null || m_images.isEmpty() ) {
			return;
		}
		scx.startElement( "images", ElementFormat.MultiLine );
		for ( Map.Entry<String, URI> entry : m_images.entrySet() ) {
			scx.startElement( "image", ElementFormat.SingleLine );
			scx.attribute( "tag", entry.getKey() );
			scx.characters( entry.getValue().toString() );
			scx.endElement();
		}
		scx.endElement();
	}

	/**
	 * A missing, empty or unparsable attribute gives BItemId.NULL instead of an exception.
	 */
	protected final BItemId getItemIdAttr( final XMLStreamReader xsr, final String nsURI, final String name ) {
		String id = xsr.getAttributeValue( nsURI, name );
		if ( Strings.gIsNullOrEmpty( id ) ) {
			return BItemId.NULL;
		}
		try {
			return BItemId.fromString( id );
		} catch ( IllegalArgumentException e ) {
			return BItemId.NULL;
		}
	}

	/**
	 * Feeds the non-empty fields, and optionally the editable non-product texts, into the digest.
	 * Each entry is its column or language, its UTF-8 text and a trailing byte.
	 */
	protected void mdUpdate( Flags<DigestFlag> flags, MessageDigest md ) throws InconsistentStateException {
		m_basket.checkDisposed();

		if ( flags.isSet( DigestFlag.InclFields ) && m_fields != null ) {
			for ( Map.Entry<ColumnId, String> entry : m_fields.entrySet() ) {
				ColumnId colId = entry.getKey();
				String field = entry.getValue();
				if ( !field.isEmpty() ) {
					colId.mdUpdate( md );
					md.update( field.getBytes( StandardCharsets.UTF_8 ) );
					// The zero byte separates one field from the next in the digest input.
					md.update( (byte)0 );
				}
			}
		}
		if ( flags.isSet( DigestFlag.InclAddTexts ) ) {
			IArticleTextManager txtMng = m_basket.getArticleTextManager();
			TMProductTextMode textMode = TMProductTextMode.PreferUserText;
			for ( TMRow row : txtMng.getTableRows( this ) ) {
				// Product-data texts and read-only rows are excluded, leaving user-editable texts.
				if ( row.getTextType().isProductDataText() || row.isReadOnly() ) {
					continue;
				}
				String txtId = row.getTextId();
				try {
					PMLTextMap texts = txtMng.getText( this, txtId, textMode );
					for ( Map.Entry<LanguageTag, PMLText> entry : texts.entrySet() ) {
						LanguageTag lang = entry.getKey();
						PMLText text = entry.getValue();
						if ( !text.isEmpty() ) {
							lang.update( md );
							md.update( text.toString().getBytes( StandardCharsets.UTF_8 ) );
							// The trailing byte is 0 for plain text and 1 otherwise, so equal
							// strings with different markup status digest differently.
							md.update( (byte)(text.isPlainText() ? 0 : 1) );
						}
					}
				} catch ( ArgumentException e ) {
					throw new AssertionError( e );
				}
			}
		}
	}

	/**
	 * Inserts the child's children just before it. For example, [X, C, Y], where C has [g1, g2],
	 * becomes [X, g1, g2, C, Y]. C stays listed until removed separately.
	 */
	private List<BasketItem> _adoptGrandChildren( BasketItem child ) {
		int pos = m_children.indexOf( child );
		if ( pos == -1 ) {
			throw new IllegalArgumentException( "child: not found in list of children" );
		}
		List<BasketItem> grandChildren = child._takeChildren();
		for ( BasketItem grandChild : grandChildren ) {
			grandChild._setFather( this );
		}
		m_children.addAll( pos, grandChildren );
		// All items from the insertion point on shift, so their numbers and those of their
		// descendants are invalidated.
		invalidatePositionNumbers( m_children, pos );
		return grandChildren;
	}

	private List<BasketItem> _takeChildren() {
		// A snapshot is taken before the list is cleared, so the returned list keeps the former
		// children.
		ImmutableList<BasketItem> children = Immutable.copy( m_children );
		m_children.clear();
		return children;
	}

	private void _setFather( BasketItem newFather ) {
		// A move is reported only between two fathers; isMove is false for a reorder under the
		// same father.
		final boolean hasOldNewFather = m_father != null && newFather != null;
		final boolean isMove = m_father != newFather;
		m_father = newFather;
		if ( hasOldNewFather ) {
			m_basket._notifyItemMoved( m_itemId, isMove );
		}
	}

	private void _addChild( BasketItem newChild, BasketItem before ) throws InconsistentStateException {
		// Duplicates are refused, so an item appears at most once in a child list.
		if ( m_children.indexOf( newChild ) != -1 ) {
			throw new InconsistentStateException( "'child' already a child of new parent" );
		}
		int pos;
		if ( before == null ) {
			pos = m_children.size();
		} else {
			pos = m_children.indexOf( before );
			if ( pos == -1 ) {
				throw new InconsistentStateException( "'before' not found in list of children" );
			}
		}
		// Appends when before is null; otherwise it inserts at before's index, pushing before one
		// place back.
		m_children.add( pos, newChild );
		invalidatePositionNumbers( m_children, pos );
	}

	private void _removeChild( BasketItem child ) throws InconsistentStateException {
		int pos = m_children.indexOf( child );
		if ( pos == -1 ) {
			throw new InconsistentStateException( "'child' not found in list of children" );
		}
		m_children.remove( pos );
		// Siblings after the removed slot move up and lose their cached numbers.
		invalidatePositionNumbers( m_children, pos );
	}

	/**
	 * For example, with [A, B, C, D], moving A before D gives oldPos 0 and newPos 3; after
	 * removing A the target is 2, giving [B, C, A, D].
	 */
	private void _moveChild( BasketItem child, BasketItem before ) throws InconsistentStateException {
		final int oldPos = m_children.indexOf( child );
		if ( oldPos == -1 ) {
			throw new InconsistentStateException( "'child' not found in list of children" );
		}
		int newPos;
		if ( before == null ) {
			newPos = m_children.size();
		} else {
			newPos = m_children.indexOf( before );
			if ( newPos == -1 ) {
				throw new InconsistentStateException( "'before' not found in list of children" );
			}
			if ( newPos == oldPos ) {
				throw new InconsistentStateException( "child cannot be moved before itself" );
			}
		}
		// The child already sits directly before the target, so nothing changes.
		if ( oldPos + 1 == newPos ) {
			return;
		}
		m_children.remove( oldPos );
		// Removing the child first shifts later indices down by one.
		if ( newPos > oldPos ) {
			--newPos;
		}
		m_children.add( newPos, child );
		// Everything from the lower of the two positions on may have a new ordinal.
		invalidatePositionNumbers( m_children, Math.min( oldPos, newPos ) );
	}

	/**
	 * Breadth-first reset of the siblings from start and their subtrees. An item already without a
	 * number is not descended into, relying on the rule, kept by this method, that unnumbered
	 * items have no numbered descendants.
	 */
	private static void invalidatePositionNumbers( final List<BasketItem> siblings, final int start ) {
		final ArrayDeque<BasketItem> items = new ArrayDeque<>();
		for ( ListIterator<BasketItem> iter = siblings.listIterator( start ); iter.hasNext(); ) {
			items.add( iter.next() );
		}
		for ( BasketItem item; (item = items.poll()) != null; ) {
			if ( item.m_posNr != PositionNumber.NONE ) {
				item.m_posNr = PositionNumber.NONE;
				items.addAll( item.m_children );
			}
		}
	}

	/**
	 * Replaces each "$(name)" with getVarValue(name). For example, "A$(Label)B" becomes "A" +
	 * label + "B". Unknown names stay literal, and an unterminated "$(" copies the rest verbatim.
	 */
	private String expandVariables( final String data, final Flags<GetFieldFlag> flags, final boolean dpFlags ) {
		if ( !data.contains( "$(" ) ) {
			return data;
		}
		// The extra 100 characters of capacity leave room for expanded values.
		StringBuilder sb = new StringBuilder( data.length() + 100 );
		CharacterIterator it = new StringCharacterIterator( data );
		for ( char ch = it.current(); ch != CharacterIterator.DONE; ch = it.next() ) {
			switch ( ch ) {
			default:
				sb.append( ch );
				break;
			case '$':
				// A '$' not followed by '(' is copied together with the next character.
				// "$$(Label)" therefore stays as written, because the second '$' is consumed here.
				if ( (ch = it.next()) != '(' ) {
					sb.append( '$' );
					if ( ch == CharacterIterator.DONE ) {
						// invalid, but ..
						ch = '$';
					} else {
						sb.append( ch );
					}
				} else {
					ch = it.next();
					// start is the index of the first character of the name; start - 2 points back
					// at the "$(".
					int start = it.getIndex();
					while ( ch != ')' && ch != CharacterIterator.DONE ) {
						ch = it.next();
					}
					int end = it.getIndex();
					// Without a closing ')', the text from "$(" to the end is appended unchanged
					// and scanning stops.
					if ( ch != ')' ) {
						sb.append( data, start - 2, end );
						ch = CharacterIterator.DONE;
					} else {
						final String name = data.substring( start, end );
						final String value = getVarValue( name, flags, dpFlags );
						if ( value == null ) {
							// An unknown variable is copied including its closing ')'.
							sb.append( data, start - 2, end + 1 );
						} else {
							sb.append( value );
						}
					}
				}
				break;
			}
		}
		return sb.toString();
	}

	private void copyArticleImages( final BasketItem src ) {
		m_basket.checkDisposed();

		// Only user articles copy image fields from the source.
		if ( getItemType() != ItemType.UserArticle ) {
			return;
		}
		final Flags<GetFieldFlag> flags = new Flags<>( GetFieldFlag.UseDefault, GetFieldFlag.ExpandVariables );
		for ( ColumnId colId : m_basket.getColumnIds() ) {
			try {
				IBasketColumn colInfo = m_basket.getColumn( colId );
				// Only user-defined image columns that are still empty here, after defaults and
				// expansion, take the source's non-empty value.
				if ( colInfo.getColumnType() != ColumnType.Image
						|| colInfo.getItemAttrId() != BasketItemAttrId.UserDefined
						|| !getField( colId, flags ).isEmpty() )
				{
					continue;
				}
				String value = src.getField( colId, flags );
				if ( !value.isEmpty() ) {
					// Stored without asynchronous handlers, and each stored value triggers an
					// update notification.
					setField( colId, value, false );
				}
			} catch ( ArgumentException | ReadOnlyException e ) {
				// Column errors are logged and the remaining columns are still processed.
				log().debug( e );
			}
		}
	}

	private void saveAppData( BasketSaveContext scx ) throws IOException {
		if ( m_appDataRoot != null ) {
			// The app data root and the text-manager data are written within the item's element
			// before fields and images.
			scx.write( m_appDataRoot );
		}
		if ( m_txtMngData != null ) {
			m_txtMngData.save( scx );
		}
	}

	private void readAppData( BasketXMLReader reader ) throws XMLStreamException {
		m_appDataRoot = reader.readAppData();
	}

	private void readAppTextSet( BasketXMLReader reader ) throws XMLStreamException, XMLSchemaException {
		// The new data replaces the old only after reading succeeds.
		TextManagerData tmData = newTextManagerData();
		tmData.read( reader.getStreamReader() );
		m_txtMngData = tmData;
	}

	private void readFields( BasketXMLReader reader ) throws XMLStreamException, XMLSchemaException {
		XMLStreamReader xsr = reader.getStreamReader();
		for ( String elemName; (elemName = XML.readNextStartElementTag( xsr )) != null; ) {
			switch ( elemName ) {
			case "field":
				readField( reader );
				break;
			default:
				XML.skipElement( xsr );
				break;
			}
		}
	}

	/**
	 * A later <field> with the same id overwrites an earlier one, and the text is stored without
	 * the validation that setField applies.
	 */
	private void readField( BasketXMLReader reader ) throws XMLStreamException, XMLSchemaException {
		final XMLStreamReader xsr = reader.getStreamReader();
		ColumnId colId = XML.getAttribute( xsr, "id", ColumnId.parser() );
		String value = XML.readElementText( xsr );
		if ( m_fields == null ) {
			m_fields = new HashMap<>( 8 );
		}
		m_fields.put( colId, value );
	}

	private void readImages( BasketXMLReader reader ) throws XMLStreamException, XMLSchemaException {
		XMLStreamReader xsr = reader.getStreamReader();
		for ( String elemName; (elemName = XML.readNextStartElementTag( xsr )) != null; ) {
			switch ( elemName ) {
			case "image":
				readImage( reader );
				break;
			default:
				XML.skipElement( xsr );
				break;
			}
		}
	}

	private void readImage( BasketXMLReader reader ) throws XMLStreamException, XMLSchemaException {
		XMLStreamReader xsr = reader.getStreamReader();
		String tag;
		// An invalid or missing tag is reported via XML.error.
		if ( (tag = Strings.gValidateUnicodeIdentifier( XML.getAttribute( xsr, "tag", "" ) )) == null ) {
			XML.error( xsr, "attribute 'tag' is not a valid identifier" );
		}
		String strUri = XML.readElementText( xsr );
		try {
			URI uri = new URI( strUri );
			// Loading accepts any absolute URI, without the scheme and session checks done by
			// setImage.
			if ( !uri.isAbsolute() ) {
				XML.error( xsr, "content of <image> must be an absolute URI" );
			}
			if ( m_images == null ) {
				m_images = new HashMap<>( 4 );
			}
			m_images.put( tag, uri );
		} catch ( URISyntaxException e ) {
			XML.error( xsr, "content of <image> is not an URI" );
		}
	}

	private void saveFields( BasketSaveContext scx ) throws IOException {
		// No fields means no <fields> element is written.
		if ( m_fields == null || m_fields.isEmpty() ) {
			return;
		}
		scx.startElement( "fields", ElementFormat.MultiLine );
		for ( Map.Entry<ColumnId, String> entry : m_fields.entrySet() ) {
			scx.startElement( "field", ElementFormat.SingleLine );
			scx.attribute( "id", entry.getKey().toString() );
			scx.characters( entry.getValue() );
			scx.endElement();
		}
		scx.endElement();
	}

	/**
	 * The text-manager data is tied to this item for its basket, its disposal checks and its
	 * change notifications.
	 */
	private TextManagerData newTextManagerData() {
		return new TextManagerData() {
			@Override
			protected Basket getBasket() {
				return BasketItem.this.getBasket();
			}

			@Override
			protected void checkDisposed() {
				BasketItem.this.checkDisposed();
			}

			@Override
			protected void notifyUpdate() {
				BasketItem.this.notifyUpdateItem( Flags.empty() );
			}
		};
	}
}
