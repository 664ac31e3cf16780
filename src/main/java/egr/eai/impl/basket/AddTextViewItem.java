/*
 * Represents an add-text item inside a basket view: it stores only a reference to the basket item
 * by BItemId and forwards every text read and write to that item. getBasketItem narrows the
 * referenced item to IAddTextItem, so a reference to some other item type surfaces as
 * InconsistentStateException on any text access. Saving writes the view element with attributes
 * and children only, since the text is saved with the basket item.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IAddTextViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.VItemId;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.io.IOException;
import java.util.List;

final class AddTextViewItem extends BasketRefViewItem implements IAddTextViewItem
{	
	/**
	 * The object types returned by {@link #getObjectTypes()}.
	 */
	private static final ImmutableList<String> OBJ_TYPES = Immutable.asList("AddTextViewItem", "BasketViewItem");

	AddTextViewItem(BasketView view, BItemId id)
		{ super(view, id); }

	AddTextViewItem(VItemId vid, BasketView view, BItemId id)
		{ super(vid, view, id); }

    /**
     * Builds the view item and places it at pos; the second factory instead takes a known vid and
     * inserts the item under the given parent.
     */
    static AddTextViewItem newInstance(BasketView view, ViewInsertPosition pos, BItemId id)
			throws InconsistentStateException
    {
        AddTextViewItem rval = new AddTextViewItem(view, id);
        rval.initialize(pos);
        return rval;
    }

    static AddTextViewItem newInstance(VItemId vid, BasketView view, BasketViewItem parent, BItemId id)
    		throws InconsistentStateException
    {
    	AddTextViewItem rval = new AddTextViewItem(vid, view, id);
    	rval.initialize(new ViewInsertPosition(parent, null));
    	return rval;
    }

	@Override
	public IAddTextItem getBasketItem() throws InconsistentStateException
	{
		// The cast failure becomes InconsistentStateException, so callers handle one checked error
		// for a broken reference instead of an unchecked ClassCastException.
		try {
			return (IAddTextItem)super.getBasketItem();
		}
		catch (ClassCastException e) {
			throw new InconsistentStateException(e, "referenced basket item does not implement IAddTextItem");
		}
	}

	/**
	 * Implementation of {@link BasketViewItem#getObjectTypes()}.
	 */
	@Override public List<String> getObjectTypes() { return OBJ_TYPES; }

	/**
	 * Each text accessor fetches the basket item again, so a changed or broken reference is
	 * detected on every call.
	 */
	public void setText(LanguageTag language, PMLText text, boolean autocorrect)
			throws InconsistentStateException
	{
		getBasketItem().setText(language, text, autocorrect);		
	}

	public PMLText getText(LanguageList priorities) throws InconsistentStateException
	{
		return getBasketItem().getText(priorities);
	}

	public PMLTextMap getText() throws InconsistentStateException
	{
		return getBasketItem().getText();
	}

	public void setLongText(LanguageTag language, PMLText text, boolean autocorrect)
			throws InconsistentStateException
	{
		getBasketItem().setLongText(language, text, autocorrect);		
	}

	public PMLText getLongText(LanguageList priorities) throws InconsistentStateException
	{
		return getBasketItem().getLongText(priorities);
	}

	public PMLTextMap getLongText() throws InconsistentStateException
	{
		return getBasketItem().getLongText();
	}

	/**
	 * Implementation of {@link BasketRefViewItem#save(egr.eai.impl.basket.BasketViewSaveContext)} for
	 * {@link AddTextViewItem}.
	 */
	@Override
	void save(BasketViewSaveContext context) throws IOException
	{
		// No text is written for the view item; its text is saved by the referenced AddTextItem.
		context.startElement("addText", ElementFormat.MultiLine);
		saveAttributes(context);
		saveChildren(context);
		context.endElement();
	}
}
