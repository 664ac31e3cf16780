/*
 * Serves the text table for basket items, where an owner is either a basket item or a view item
 * resolved to one. Each row is routed to the item's own texts when the item can hold that text
 * type. Product-data rows on article items use user or product descriptions. Short and long rows
 * use the name and long text of non-top folder items, or the text and long text of additional-text
 * items. Otherwise writes go to the inherited application-text store and reads return application
 * text for Extra rows and empty text for the rest. getDescription joins the rows into one
 * description driven by DescrType flags.
 */
package egr.eai.impl.basket;

import egr.eai.basket.DescrType;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleTextManager;
import egr.eai.basket.IBasketFolderItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.basket.TMTextType;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.ISession;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextBuilder;
import egr.eai.types.PMLTextMap;
import egr.eai.util.Funcs;
import egr.epr.LanguageTag;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.NullArgumentException;
import egr.generic.Util;

import java.util.List;
import java.util.function.Predicate;

import org.w3c.dom.Element;

final class ArticleTextManager extends TextManager implements IArticleTextManager
{
    ArticleTextManager(ISession session, TextConfig textConfig)
    {
        super(session, textConfig);
    }

    /**
     * Starts from the inherited rows and marks as writable only those row types the owner's item
     * stores itself. Items of other kinds get the rows unchanged. Multiple selections are accepted
     * here.
     */
    @Override
	public List<TMRow> getTableRows(Object owner) throws InconsistentStateException
    {
        List<TMRow> rows = getRows();

        IBasketItem item = null;
        Predicate<TMTextType> pred = null;

        item = getBasketItem(owner, true);

        if (item instanceof IArticleItem)
        {
            pred = TMTextType::isProductDataText;
        }
        else if (isNonTopBasketFolderItem(item) || item instanceof IAddTextItem)
        {
            pred = TMTextType::isShortOrLongText;
        }

        if (pred != null)
        {
            // Effectively final copy, because the lambda cannot capture pred, which is assigned
            // twice.
            final Predicate<TMTextType> pred2 = pred;

            rows = Immutable.map(rows, (row) -> pred2.test(row.getTextType()) ? row.asWritableRow() : row);
        }

        return rows;
    }

	/**
	 * Single-language write, which requires the owner to resolve to a single item. With onModify,
	 * the old text is read in the same mode the write will use, and a canceled action skips the
	 * write but still notifies the owner.
	 */
	public void setText(Object owner, String textId, LanguageTag lang, PMLText text, boolean onModify)
        throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException
    {
        if (lang == null)
            throw new NullArgumentException("lang");

        TMRow row = findRow(textId);
        IBasketItem item = getBasketItem(owner, false);
        assert item != null;

        TMTextType textType = row.getTextType();

        if (onModify)
        {
            PMLText oldText = getText(owner, textId, lang,
                useUserDescription(item, textType) ? TMProductTextMode.PreferUserText : TMProductTextMode.ProductDataText);

            if (Funcs.eActionCanceled(getSession(), this, "basket::SetArtText", textId, oldText, text))
            {
                notifyUpdate(owner);
                return;
            }
        }

        // The read-only check guards only the application-text path. Texts stored on the item
        // itself are written even for read-only rows, and no notification is sent from here in
        // that case.
        if (!setStandardText(item, textType, lang, text))
        {
            if (row.isReadOnly())
                throw new ReadOnlyPropertyException("row is read-only");

            setAppText(item, row, lang, text);
            notifyUpdate(item);
        }
    }

    /**
     * Multi-language write with the same routing as the single-language one, but without the
     * cancel hook.
     */
    @Override
    public void setText(Object owner, String textId, PMLTextMap texts)
        throws ArgumentException, ReadOnlyPropertyException, InconsistentStateException
    {
        TMRow row = findRow(textId);
        IBasketItem item = getBasketItem(owner, false);
        assert item != null;

        if (!setStandardText(item, row.getTextType(), texts))
        {
            if (row.isReadOnly())
                throw new ReadOnlyPropertyException("row is read-only");

            setAppText(item, row, texts);
            notifyUpdate(item);
        }
    }

    /**
     * Reads one row in the given languages, after the inherited check of the mode against the row.
     * When the item has no text of this type of its own, Extra rows fall back to application text
     * and all others yield empty text.
     */
    @Override
	public PMLText getText(Object owner, String textId, LanguageList langList, TMProductTextMode mode)
        throws ArgumentException, InconsistentStateException
    {
        TMRow row = findRow(textId);
        checkProductTextMode(row, mode);

        IBasketItem item = getBasketItem(owner, true);
        TMTextType textType = row.getTextType();
        PMLText t = getStandardText(item, textType, langList, mode);

        if (t == null)
            t = textType == TMTextType.Extra ? getAppText(item, row, langList) : PMLText.EMPTY;

        return t;
    }

    /**
     * All-languages counterpart of the method above, with the same fallback rules.
     */
    @Override
	public PMLTextMap getText(Object owner, String textId, TMProductTextMode mode)
        throws ArgumentException, InconsistentStateException
    {
        TMRow row = findRow(textId);
        checkProductTextMode(row, mode);

        IBasketItem item = getBasketItem(owner, true);
        TMTextType textType = row.getTextType();
        PMLTextMap t = getStandardText(item, textType, mode);

        if (t == null)
            t = textType == TMTextType.Extra ? getAppText(item, row) : PMLTextMap.EMPTY;

        return t;
    }

	/**
	 * Walks the rows in order and appends the shown texts. With Default set and PreferUserDescr
	 * not set, the first Short or Long row is replaced, whether visible or not, by the article's
	 * default description (or the item label for non-articles), and later Short/Long rows are
	 * dropped. Example: Default+Features with rows Short, Long and a visible Features row give the
	 * default description followed by the features text.
	 */
	public PMLText getDescription(Object owner, Flags<DescrType> flags, LanguageList languages) throws InconsistentStateException
    {
        IBasketItem item = getBasketItem(owner, true);
        IArticleItem articleItem = Util.gDynamicCast(IArticleItem.class, item);
        boolean defaultFlag = flags.test(DescrType.Default);
        boolean preferUserDescr = flags.test(DescrType.PreferUserDescr);
        TMProductTextMode defaultMode = preferUserDescr ? TMProductTextMode.PreferUserText : TMProductTextMode.ProductDataText;
        boolean addProductName = defaultFlag && !preferUserDescr;
        boolean artItemDescrAdded = false;
        PMLTextBuilder desc = new PMLTextBuilder();

        for (TMRow row : getRows())
        {
            PMLText addText;

            try
            {
                String id = row.getTextId();
                boolean visible = isTextVisible(owner, id);
                // Marks short and long rows, the only ones that the product name can replace.
                boolean mode = false;
                boolean show = false;

                switch (row.getTextType())
                {
                case Short:
                    mode = true;
                    show = visible && flags.test(DescrType.Short);
                    break;
                case Long:
                    mode = true;
                    show = visible && flags.test(DescrType.Long);
                    break;
                case Features:
                    show = visible && flags.test(DescrType.Features);
                    break;
                case Extra:
                    show = visible && flags.test(DescrType.Extra);
                    break;
                }

                if (mode && addProductName)
                    show = true;

                if (!show)
                    continue;

                // short and long texts are replaced by the article's default description, added only once
                if (mode && addProductName)
                {
                    if (artItemDescrAdded)
                        continue;

                    artItemDescrAdded = true;

                    if (articleItem != null)
                        addText = articleItem.getDescription(DescrType.Default, languages);
                    else
                        addText = item.getLabel(languages);
                }
                else
                    addText = getText(owner, id, languages, defaultMode);

                desc.append(addText);
            }
            catch (ArgumentException e)
            {
                // A row that fails with ArgumentException is logged at debug level and left out.
                log().debug(e);
            }
        }

        return desc.build();
    }

    @Override
	protected String getTextSetTag() { return "artTextSet"; }
    
    /**
     * Requires a single selection. A bad owner or an inconsistent state is logged at debug level
     * instead of propagating.
     */
    @Override
    protected void notifyUpdate(Object owner)
    {
        try
        {
            getBasketItem(owner, false).notifyUpdate(Flags.empty());
        }
        catch (IllegalArgumentException | InconsistentStateException e)
        {
            log().debug(e);
        }
    }
    
    /**
     * Creating app data needs a single selected item, while reading allows a multiple selection. A
     * create request that yields no element is treated as impossible.
     */
    @Override
	protected Element getAppData(Object owner, boolean create) throws InconsistentStateException
    {
        IBasketItem item = getBasketItem(owner, !create);
        Element appDataElem = item.getAppData(getAppDataKey(), create);
        if (appDataElem == null && create) throw new AssertionError();
        
        return appDataElem;
    }
    
    /**
     * Accepts a basket item as is, or a view item that has a basket item. With
     * allowMultipleSelection false, the view item must also cover exactly one basket item ID.
     * Everything else, including null, raises the unchecked IllegalArgumentException.
     */
    private IBasketItem getBasketItem(Object owner, boolean allowMultipleSelection) throws InconsistentStateException
    {
        IBasketItem item;
        
        if (owner instanceof IBasketItem)
        {
            item = (IBasketItem)owner;
        }
        else
        {
            IBasketViewItem viewItem = owner instanceof IBasketViewItem ? (IBasketViewItem)owner : null;
            item = viewItem != null ? viewItem.getBasketItem() : null;
            
            if (viewItem == null || item == null || !allowMultipleSelection && viewItem.getBasketItemIds().size() != 1)
            {
                String what = owner != null ? "object of invalid class " + owner.getClass().getName() : "null object";
                throw new IllegalArgumentException(what + " used with article text manager");
            }
        }
        
        return item;
    }

    /**
     * Returns true when the text was stored on the item itself and false when the caller must use
     * application text. A top-level folder falls through to the additional-text check and returns
     * false unless it is also an additional-text item.
     */
    private boolean setStandardText(IBasketItem item, TMTextType textType, LanguageTag lang, PMLText text)
    {
        if (useUserDescription(item, textType))
        {
            DescrType d = textType.getArticleDescriptionType();
            ((IArticleItem)item).setUserDescription(d, lang, text, false);
        }
        else if (textType.isShortOrLongText())
        {
            if (isNonTopBasketFolderItem(item))
            {
                IBasketFolderItem fi = (IBasketFolderItem)item;
                if (textType == TMTextType.Short)
                    fi.setName(lang, text, false);
                else
                    fi.setLongText(lang, text, false);
            }
            else
            {
                IAddTextItem ai = Util.gDynamicCast(IAddTextItem.class, item);
                if (ai == null) return false;

                if (textType == TMTextType.Short)
                    ai.setText(lang, text, false);
                else
                    ai.setLongText(lang, text, false);
            }
        }
        else
            return false;

        return true;
    }
    
    /**
     * Same routing as the single-language setter, applied to all languages at once.
     */
    private boolean setStandardText(IBasketItem item, TMTextType textType, PMLTextMap texts) throws ArgumentException
    {
        if (useUserDescription(item, textType))
        {
            DescrType d = textType.getArticleDescriptionType();
            ((IArticleItem)item).setUserDescription(d, texts, false);
        }
        else if (textType.isShortOrLongText())
        {
            if (isNonTopBasketFolderItem(item))
            {
                IBasketFolderItem fi = (IBasketFolderItem)item;
                if (textType == TMTextType.Short)
                    fi.setName(texts, false);
                else
                    fi.setLongText(texts, false);
            }
            else
            {
                IAddTextItem ai = Util.gDynamicCast(IAddTextItem.class, item);
                if (ai == null) return false;

                if (textType == TMTextType.Short)
                    ai.setText(texts, false);
                else
                    ai.setLongText(texts, false);
            }
        }
        else
            return false;

        return true;
    }
    
    /**
     * Returns null when this text type has no storage on the item, which tells callers to fall
     * back. PreferUserText returns the user description unless it is empty, then the product
     * description. Short rows read the label of any item.
     */
    private PMLText getStandardText(IBasketItem item, TMTextType textType, LanguageList languages, TMProductTextMode productTextMode)
    {
        assert item != null;
        PMLText t;

        if (textType.isProductDataText() && item instanceof IArticleItem)
        {
            IArticleItem articleItem = (IArticleItem)item;
            DescrType d = textType.getArticleDescriptionType();
            
            switch (productTextMode)
            {
            case ProductDataText:
                t = articleItem.getDescription(d, languages);
                break;
            case UserText:
                t = articleItem.getUserDescription(d, languages);
                break;
            case PreferUserText:
                t = articleItem.getUserDescription(d, languages);
                if (t.isEmpty()) t = articleItem.getDescription(d, languages);
                break;
            default:
                throw new AssertionError(productTextMode);
            }
        }
        else if (textType == TMTextType.Short)
        {
            t = item.getLabel(languages);
        }
        else if (textType == TMTextType.Long)
        {
            // Long text exists only on folder and additional-text items; any other item yields
            // null.
            t = 
                item instanceof IFolderItem ? ((IFolderItem)item).getLongText(languages) :
                item instanceof IAddTextItem ? ((IAddTextItem)item).getLongText(languages) :
                null;
        }
        else return null;
        
        return t;
    }
    
    /**
     * All-languages counterpart of the getter above, with the same null and fallback rules.
     */
    private PMLTextMap getStandardText(IBasketItem item, TMTextType textType, TMProductTextMode productTextMode)
    {
        assert item != null;
        PMLTextMap t;

        if (textType.isProductDataText() && item instanceof IArticleItem)
        {
            IArticleItem articleItem = (IArticleItem)item;
            DescrType d = textType.getArticleDescriptionType();
            
            switch (productTextMode)
            {
            case ProductDataText:
                t = articleItem.getDescription(d);
                break;
            case UserText:
                t = articleItem.getUserDescription(d);
                break;
            case PreferUserText:
                t = articleItem.getUserDescription(d);
                if (t.isEmpty()) t = articleItem.getDescription(d);
                break;
            default:
                throw new AssertionError(productTextMode);
            }
        }
        else if (textType == TMTextType.Short)
        {
            t = item.getLabel();
        }
        else if (textType == TMTextType.Long)
        {
            t = 
                item instanceof IFolderItem ? ((IFolderItem)item).getLongText() :
                item instanceof IAddTextItem ? ((IAddTextItem)item).getLongText() :
                null;
        }
        else return null;
        
        return t;
    }
    
    /**
     * A folder with no father is the top folder. It is excluded, so its name and long text are not
     * edited through short/long rows.
     */
    private static boolean isNonTopBasketFolderItem(IBasketItem item)
    {
        return item instanceof IBasketFolderItem && item.getFather() != null;
    }

    /**
     * True exactly when product-data rows should be read and written as article descriptions,
     * which also guarantees the IArticleItem casts in the setters.
     */
    private static boolean useUserDescription(IBasketItem item, TMTextType textType)
    {
        return (item instanceof IArticleItem) && textType.isProductDataText();
    }
}
