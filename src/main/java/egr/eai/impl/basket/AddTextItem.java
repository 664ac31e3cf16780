/*
 * Holds a basket item whose content is two language-keyed text maps, a short text and a long text,
 * plus the id of the set article it may belong to. Writes to either map go through TranslatedText
 * helpers that receive the current map and a private setter, so the field is replaced through
 * _setText or _setLongText. Items are built by the two factories, which construct the object and
 * then call initialize with the insert position. The reader path routes the text and longText
 * child elements into the maps and repairs a legacy single-entry short text once reading ends, and
 * save writes the same element names the reader accepts.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Basket object that stores arbitrary description text.
 */
final class AddTextItem extends BasketItem implements IAddTextItem
{
	/**
	 * Both maps start as PMLTextMap.EMPTY rather than null, so getters and save can run on an item
	 * that never had text set.
	 */
	private PMLTextMap m_text = PMLTextMap.EMPTY;
	private PMLTextMap m_longText = PMLTextMap.EMPTY;
	/**
	 * BItemId.NULL marks an item that is not part of a set article; _setSetArticleId asserts
	 * against null, so the field keeps a real BItemId.
	 */
	private BItemId m_setArtId = BItemId.NULL;
	
	/**
	 * @param basket  {@link Basket} object that this object will belong to.
	 */
	private AddTextItem(Basket basket) { super(basket); }
	
	private AddTextItem(BasketXMLReader reader) throws XMLSchemaException { super(reader); }
	
	/**
	 * Construction and initialize are separate steps; initialize places the item at pos and may
	 * throw InconsistentStateException, in which case no item is returned.
	 */
	static AddTextItem newInstance(Basket basket, InsertPosition pos) throws InconsistentStateException
	{
		AddTextItem addTextItem = new AddTextItem(basket);
		addTextItem.initialize(pos);
		return addTextItem;
	}
	
	static AddTextItem newInstance(BasketXMLReader reader, InsertPosition pos)
		throws XMLSchemaException, InconsistentStateException
	{
		AddTextItem addTextItem = new AddTextItem(reader);
		addTextItem.initialize(pos);
		return addTextItem;
	}

	@Override
	public ItemType getItemType() { return ItemType.AddText; }

	/**
	 * A null config means no view settings, so the item is shown. Planning mode always shows it,
	 * Sorted mode follows getTextItemsVisible, and any other display mode fails with
	 * AssertionError, so a new mode needs a case here.
	 */
	@Override
	public boolean isVisibleItem(IBasketViewConfig config)
	{
		boolean visible = true;
		if (config != null)
			switch (config.getDisplayMode()) {
			case Planning:
				visible = true;
				break;
			case Sorted:
				visible = config.getTextItemsVisible();
				break;
			default:
				throw new AssertionError(config.getDisplayMode());
			}
		return visible;
	}

	/**
	 * Reports the opposite of visibility: in Sorted mode with text items hidden, isVisibleItem is
	 * false and this returns true.
	 */
	@Override
	public boolean isExpandedItem(IBasketViewConfig config) { return !isVisibleItem(config); }

	/**
	 * Both label forms are the short text; the long text never serves as a label.
	 */
	@Override
	public PMLText getLabel(LanguageList priorities) { return getText(priorities); }

	@Override
	public PMLTextMap getLabel() { return getText(); }
	
	/** The object types that this interface inherits from. */
	private static final ImmutableList<String> s_objectTypes = Immutable.wrap(
		new String [] {
			"AddTextItem",
			"BasketItem"
		}
	);

	/**
	 * Implementation of {@link BasketItem#getObjectTypes()}.
	 * 
	 * @return  always the {@link List} containing "AddTextItem" and "BasketItem".
	 */
	@Override
	public List<String> getObjectTypes() { return Immutable.wrap(s_objectTypes); }

	/**
	 * Both overloads pass the current map and _setText to the helper together with a fixed name
	 * string, so the helper can replace m_text by calling the setter.
	 */
	@Override
	public void setText(LanguageTag language, PMLText text, boolean autocorrect)
	{
		TranslatedText.set(this, language, text, autocorrect, m_text, this::_setText,
			"basket::AddTextItem::SetText");
	}

	@Override
	public void setText(PMLTextMap text, boolean autocorrect) throws ArgumentException
	{
		TranslatedText.set(this, text, autocorrect, m_text, this::_setText,
			"basket::AddTextItem::SetText");
	}

	@Override
	public PMLText getText(LanguageList priorities) { return TranslatedText.lookup(m_text, priorities); }

	/**
	 * The setter is passed along with the map, so obtaining the immutable map may itself replace
	 * m_text.
	 */
	@Override
	public PMLTextMap getText()
	{
		return TranslatedText.getImmutable(m_text, this::_setText);
	}

	@Override
	public void setLongText(LanguageTag language, PMLText text, boolean autocorrect)
	{
		TranslatedText.set(this, language, text, autocorrect, m_longText, this::_setLongText,
			"basket::AddTextItem::SetLongText");
	}

	@Override
	public void setLongText(PMLTextMap text, boolean autocorrect) throws ArgumentException
	{
		TranslatedText.set(this, text, autocorrect, m_longText, this::_setLongText,
			"basket::AddTextItem::SetLongText");
	}

	@Override
	public PMLText getLongText(LanguageList priorities) { return TranslatedText.lookup(m_longText, priorities); }

	@Override
	public PMLTextMap getLongText()
	{
		return TranslatedText.getImmutable(m_longText, this::_setLongText);
	}

	@Override
	BasketItem getAncestor(IBasketViewConfig config) throws InconsistentStateException { return defaultGetAncestorImpl(config); }

	@Override
	List<? extends BasketItem> getDescendants(IBasketViewConfig config) { return defaultGetDescendantsImpl(config); }

	/**
	 * Returning false for every type means nothing may be nested under a text item.
	 */
	@Override
	boolean isPermittedChildType(ItemType type) { return false; }

	@Override
	boolean mayBePartOfSetArticle() { return true; }
	
	/**
	 * Writes attributes, then short text, then long text, then children, inside one addText
	 * element; readElement accepts these text element names on load.
	 */
	@Override
	void save(BasketSaveContext context, Map<BItemId, List<BItemId>> orders) throws IOException
	{
		context.startElement("addText", ElementFormat.MultiLine);
		saveAttributes(context);
		TranslatedText.writeText(context, m_text, true);
		TranslatedText.writeLongText(context, m_longText);
		saveChildren(context, orders);
		context.endElement();
	}

	@Override
	void readElement(BasketXMLReader reader, String localName) throws XMLStreamException, XMLSchemaException
	{
		// The plain and the .iml element names feed the same map; any other name is left to
		// BasketItem so shared attributes and children are still read.
		switch (localName) {
		case "text":
		case "text.iml":
			TranslatedText.read(reader, m_text, this::_setText);
			break;
		case "longText":
		case "longText.iml":
			TranslatedText.read(reader, m_longText, this::_setLongText);
			break;
		default:
			super.readElement(reader, localName);
			break;
		}
	}
	
	@Override
	void doneReadingItem(BasketXMLReader reader) throws XMLSchemaException
	{
		// The base class finishes first; only the short text is checked for the legacy
		// single-entry form, while the long text is left as read.
		super.doneReadingItem(reader);
		TranslatedText.fixLegacySingleEntryMap(m_text, this::_setText);
	}

	@Override
	protected BItemId _getSetArticleId() { return m_setArtId; }

	@Override
	protected void _setSetArticleId(BItemId setArtId)
	{
		assert setArtId != null;
		m_setArtId = setArtId;
	}
	
	/**
	 * These two setters are the only places in this class that assign the text fields, and they
	 * are handed to TranslatedText as callbacks.
	 */
	private void _setText(PMLTextMap text) {
		m_text = text;
	}
	
	private void _setLongText(PMLTextMap longText) {
		m_longText = longText;
	}
}
