/*
 * Holds a basket folder's per-language label and long text, and decides how the folder and its
 * subtree appear in a basket view. It also translates between the folder and a set article:
 * initFromSetArticle copies the set article's descriptions into the folder and stores its other
 * fields as XML in the item's app data, and restoreSavedSetArticleData later writes those fields
 * back onto a SetArticleItem. Reading and writing the basket file go through readElement,
 * doneReadingItem, save and saveFolderData. The label, long text and set-article id are the state
 * these paths share.
 */
package egr.eai.impl.basket;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketFolderItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UpdateFlag;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.types.IMLText;
import egr.eai.types.PMLText;
import egr.eai.types.PMLTextMap;
import egr.eai.types.PlainText;
import egr.eai.types.TextFormat;
import egr.eai.util.IDCheck;
import egr.eai.util.TranslationMap;
import egr.eai.xml.ElementFormat;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;
import egr.generic.Pair;
import egr.generic.Strings;
import egr.generic.Util;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Items are only created through the static newInstance factories, because the constructors are
 * private or protected.
 */
class BasketFolderItem extends FolderItem implements IBasketFolderItem
{
    /**
     * Label per language; read from <label>/<label.iml>, written by saveFolderData, and replaced
     * wholesale through _setName.
     */
    private PMLTextMap             m_name      = PMLTextMap.EMPTY;
    private PMLTextMap	           m_longText  = PMLTextMap.EMPTY;
    /**
     * Id of the set article this folder belongs to, or BItemId.NULL; changed only through
     * _setSetArticleId.
     */
    private BItemId                m_setArtId  = BItemId.NULL;

    /**
     * Pairs each article-spec type with the "type" attribute written on a saved <artNr> element;
     * list order fixes element order. restoreSavedSetArticleData parses the same strings in its
     * own switch, so the two must change together.
     */
    private static final /*Immutable*/ List<Pair<ArtSpecType, String>> s_artSpecTypes =
            Immutable.asList(
                new Pair<>(ArtSpecType.Base,    "base"   ),
                new Pair<>(ArtSpecType.Final,   "final"  ),
                new Pair<>(ArtSpecType.VarCode, "varcode")
            );

    /**
     * Description types saved as <description type=...>; the short description is not listed
     * because initFromSetArticle turns it into the folder's label.
     */
    private static final /*Immutable*/ List<Pair<DescrType, String>> s_dTypes =
            Immutable.asList(
                new Pair<>(DescrType.Long,     "long"    ),
                new Pair<>(DescrType.Features, "features")
            );

    /**
     * Passes false so the assertion in the protected constructor demands the exact class
     * BasketFolderItem.
     */
    private BasketFolderItem(Basket basket)
    {
        this(basket, false);
    }

    /**
     * isForSetArticle is used only by the assertion: with assertions on, a SetArticleItem must
     * pass true and a plain folder false, and any other subclass fails.
     */
    protected BasketFolderItem(Basket basket, boolean isForSetArticle)
    {
        super(basket);

        assert this.getClass() == (isForSetArticle ? SetArticleItem.class : BasketFolderItem.class);
    }

    private BasketFolderItem(BasketXMLReader reader) throws XMLSchemaException
    {
        this(reader, false);
    }

    /**
     * Same class check as the basket constructor, for an item built from XML.
     */
    protected BasketFolderItem(BasketXMLReader reader, boolean isForSetArticle) throws XMLSchemaException
    {
        super(reader);

        assert this.getClass() == (isForSetArticle ? SetArticleItem.class : BasketFolderItem.class);
    }

    /**
     * Construction and initialize(insPosition) are kept as two steps; callers outside this class
     * use this factory since the constructor is private.
     */
    static BasketFolderItem newInstance(Basket basket, InsertPosition insPosition) throws InconsistentStateException
    {
        BasketFolderItem newItem = new BasketFolderItem(basket);
        newItem.initialize(insPosition);

        return newItem;
    }

    /**
     * Same two steps for an item built from a BasketXMLReader.
     */
    static BasketFolderItem newInstance(BasketXMLReader reader, InsertPosition insPosition)
        throws XMLSchemaException, InconsistentStateException
    {
        BasketFolderItem newItem = new BasketFolderItem(reader);
        newItem.initialize(insPosition);

        return newItem;
    }

    @Override
    public ItemType getItemType()
    {
        return ItemType.BasketFolder;
    }

    /**
     * Visibility is the exact complement of expansion, so a null view config or a top folder is
     * always visible.
     */
    @Override
    public boolean isVisibleItem(IBasketViewConfig viewConfig) throws InconsistentStateException
    {
        return !isExpandedItem(viewConfig);
    }

    @Override
    public boolean isExpandedItem(IBasketViewConfig viewConfig) throws InconsistentStateException
    {
        // A top folder never expands; a hidden set-article part always counts as expanded, before
        // the display mode is looked at.
        if (viewConfig == null || getFather() == null)
            return false;
        else if (isHiddenSetArticlePart(viewConfig))
            return true;

        // Planning keeps folders as rows, Sorted follows the config's expand flag, and any other
        // mode fails with an AssertionError.
        switch (viewConfig.getDisplayMode())
        {
            case Planning:
                return false;

            case Sorted:
                return viewConfig.getExpandBasketFolders();

            default:
                throw new AssertionError(viewConfig.getDisplayMode());
        }
    }

    /**
     * Both setName overloads pass the current map plus _setName to TranslatedText.set, which
     * stores the result through that callback.
     */
    @Override
    public void setName(LanguageTag lTag, PMLText name, boolean notifyUpdate)
    {
        TranslatedText.set(this, lTag, name, notifyUpdate, m_name, this::_setName, "basket::BasketFolderItem::SetName");
    }

    @Override
    public void setName(PMLTextMap name, boolean notifyUpdate) throws ArgumentException
    {
        TranslatedText.set(this, name, notifyUpdate, m_name, this::_setName, "basket::BasketFolderItem::SetName");
    }

    @Override
    public PMLText getName(LanguageList langList)
    {
        return TranslatedText.lookup(m_name, langList);
    }

    @Override
    public PMLTextMap getName()
    {
        return TranslatedText.<PMLText>getImmutable(m_name, this::_setName);
    }

    @Override
    public void setLongText(LanguageTag lTag, PMLText longText, boolean notifyUpdate)
    {
        TranslatedText.set(this, lTag, longText, notifyUpdate, m_longText, this::_setLongText, "basket::BasketFolderItem::SetLongText");
    }

    @Override
    public void setLongText(PMLTextMap longText, boolean notifyUpdate) throws ArgumentException
    {
        TranslatedText.set(this, longText, notifyUpdate, m_longText, this::_setLongText, "basket::BasketFolderItem::SetLongText");
    }

    @Override
    public PMLText getLongText(LanguageList langList)
    {
        return TranslatedText.lookup(m_longText, langList);
    }

    @Override
    public PMLTextMap getLongText()
    {
        return TranslatedText.<PMLText>getImmutable(m_longText, this::_setLongText);
    }

    /**
     * Uses the shared default ancestor logic; folders add nothing of their own here.
     */
    @Override
    BasketItem getAncestor(IBasketViewConfig viewConfig) throws InconsistentStateException
    {
        return defaultGetAncestorImpl(viewConfig);
    }

    /**
     * Planning and Undefined give the direct children. Sorted flattens the subtree depth-first in
     * pre-order with a stack, collecting items by the set-article rules below. Example: children
     * [A, B], A has [A1, A2]: the stack A,B pops A, pushes A1,A2 to the front, and gives A, A1,
     * A2, B.
     */
    @Override
    List<? extends BasketItem> getDescendants(IBasketViewConfig viewConfig) throws InconsistentStateException
    {
        return switch (DisplayMode.get(viewConfig))
        {
            case Planning, Undefined -> _getChildren();
            case Sorted ->
            {
                ArrayList<BasketItem> descendants = new ArrayList<>();
                ArrayDeque<BasketItem> stack = new ArrayDeque<>(_getChildren());
                BasketItem nextItem;
                boolean addChildren;
                // In BreakUp mode every item is collected, and the walk stops descending at nested
                // folders and set articles, which list their own contents.
                boolean collectNestedSetArticleParts = (SetArticleMode.get(viewConfig) == SetArticleMode.BreakUp);
                // Outside BreakUp, a non-null set-article id on this folder limits collection to
                // parts of that same set article.
                BItemId thisSetArtId = (collectNestedSetArticleParts ? BItemId.NULL : getSetArticleId());
                boolean collectSetArticleParts = !thisSetArtId.isNull();

                while ((nextItem = stack.poll()) != null)
                {
                    assert nextItem != null;

                    // Sub-article items are never collected themselves, only walked through, so
                    // their children take their place.
                    if (nextItem instanceof BasketSubArticleItem)
                        addChildren = true;
                    else if (collectNestedSetArticleParts)
                    {
                        descendants.add(nextItem);

                        ItemType itemType = nextItem.getItemType();

                        addChildren = (itemType != ItemType.BasketFolder && itemType != ItemType.SetArticle);
                    }
                    else if (!collectSetArticleParts)
                    {
                        // With no set article in play, set-article parts are skipped but their
                        // children are still walked; other items are collected, and folders are
                        // not entered.
                        if (nextItem.isSetArticlePart())
                            addChildren = true;
                        else
                        {
                            descendants.add(nextItem);

                            ItemType itemType = nextItem.getItemType();

                            addChildren = (itemType != ItemType.BasketFolder);
                        }
                    }
                    else if (!nextItem.getSetArticleId().equals(thisSetArtId))
                        addChildren = (!nextItem.getItemId().equals(thisSetArtId));
                    else
                    {
                        // A part of this folder's own set article is collected and entered, unless
                        // it is a folder.
                        descendants.add(nextItem);


                        ItemType itemType = nextItem.getItemType();

                        addChildren = (itemType != ItemType.BasketFolder);
                    }

                    if (addChildren)
                    {
                        // Children are pushed in reverse onto the front of the deque so that they
                        // are popped in their original order.
                        for (BasketItem child : Util.gNewReverseIterable(nextItem._getChildren()))
                            stack.addFirst(child);
                    }
                }

                yield descendants;
            }
        };
    }

    /**
     * Folders accept the article, sum, text, planning and aggregate types, plus set articles and
     * nested folders; every other type is refused.
     */
    @Override
    boolean isPermittedChildType(ItemType type)
    {
        return switch (type)
        {
            case UserArticle,
                 OCDArticle,
                 PriceSum,
                 AddText,
                 BasketArticle,
                 BasketPartialPlanning,
                 BasketAggregate
                -> true;

            case SetArticle, BasketFolder -> true;
            default -> false;
        };
    }

    /**
     * Base item data comes first through initFromBasketItem, whose flags are returned. The short
     * description becomes the label and the long description the long text, and the remaining
     * set-article fields are stored in app data for restoreSavedSetArticleData.
     */
    final Flags<UpdateFlag> initFromSetArticle(SetArticleItem setArtItem, Flags<UpdateFlag> updateFlags)
        throws InconsistentStateException
    {
        Flags<UpdateFlag> retVal = initFromBasketItem(setArtItem, updateFlags);

        m_name = setArtItem.getUserDescription(DescrType.Short);
        m_longText = setArtItem.getUserDescription(DescrType.Long);
        saveSetArticleAppData(setArtItem);

        return retVal;
    }

    /**
     * Applies each saved child element to setArtItem without notifications. Unknown tags are
     * ignored, and a bad value is logged and skipped. With null updateFlags the update
     * notification happens here, in the finally block, and null is returned; otherwise the
     * caller's flags are returned.
     */
    final Flags<UpdateFlag> restoreSavedSetArticleData(SetArticleItem setArtItem, Flags<UpdateFlag> updateFlags)
    {
        // acquire=false only looks up the saved element and never creates it, so a folder with no
        // saved data returns the flags untouched.
        Element appData = getSavedSetArticleAppData(false);

        if (appData == null)
            return updateFlags;

        boolean deferUpdateNotification = (updateFlags == null);
        Flags<UpdateFlag> uf = (deferUpdateNotification ? Flags.empty() : updateFlags);

        try
        {
            Node child, nextChild;

            for (child = appData.getFirstChild(); child != null; child = nextChild)
            {
                nextChild = child.getNextSibling();

                // Only element children carry data; text nodes such as whitespace between them are
                // skipped.
                if (!(child instanceof Element))
                    continue;

                Element elem = (Element) child;

                try
                {
                    String tagName = elem.getTagName();
                    String attrValue;

                    switch (tagName)
                    {
                        case "description":
                        {
                            attrValue = elem.getAttribute("type");

                            final DescrType dType;

                            switch (attrValue)
                            {
                                case "long":
                                    dType = DescrType.Long;
                                    break;

                                case "features":
                                    dType = DescrType.Features;
                                    break;

                                default:
                                    throw new IllegalArgumentException(String.format(
                                        Locale.ROOT, "attribute 'type' of element <description/> has an invalid value: %s", attrValue));
                            }

                            // A saved long description is applied only when the set article has
                            // none of its own, so an existing one wins; features are always
                            // applied.
                            if (dType != DescrType.Long || !setArtItem.hasLongDescription())
                                setArtItem.setUserDescription(dType, getPMLTextMap(elem), false);

                            break /*description*/;
                        }

                        case "quantity":
                        {
                            attrValue = elem.getAttribute("count");

                            try
                            {
                                // A parse failure is turned into IllegalArgumentException so the
                                // shared catch below logs it and moves on.
                                setArtItem.setQuantity(Decimal64.parse(attrValue), false);
                            }
                            catch (NumberFormatException nfe)
                            {
                                throw new IllegalArgumentException(String.format(
                                    Locale.ROOT, "attribute 'count' of element <quantity/> has an invalid value: %s", attrValue));
                            }

                            break /*quantity*/;
                        }

                        case "manufacturer":
                        {
                            attrValue = elem.getAttribute("id");

                            // The id is checked with IDCheck before it is stored; an invalid id
                            // skips this element only.
                            if (!IDCheck.isValidManufacturerId(attrValue))
                            {
                                throw new IllegalArgumentException(String.format(
                                    Locale.ROOT, "attribute 'id' of element <manufacturer/> has an invalid value: %s", attrValue));
                            }

                            setArtItem.setManufacturerId(attrValue, false);
                            break /*manufacturer*/;
                        }

                        case "manufacturerName":
                            setArtItem.setManufacturerName(getTranslationMap(elem), false);
                            break/*manufacturerName*/;

                        case "series":
                        {
                            attrValue = elem.getAttribute("id");

                            // Series ids are validated the same way as manufacturer ids before
                            // being applied.
                            if (!IDCheck.isValidSeriesId(attrValue))
                            {
                                throw new IllegalArgumentException(String.format(
                                    Locale.ROOT, "attribute 'id' of element <series/> has an invalid value: %s", attrValue));
                            }

                            setArtItem.setSeriesId("", attrValue, false);
                            break /*series*/;
                        }

                        case "seriesName":
                            setArtItem.setSeriesName(getTranslationMap(elem), false);
                            break/*seriesName*/;

                        case "artNr":
                        {
                            attrValue = elem.getAttribute("type");

                            final ArtSpecType asType;

                            switch (attrValue)
                            {
                                case "base":
                                    asType = ArtSpecType.Base;
                                    break;

                                case "final":
                                    asType = ArtSpecType.Final;
                                    break;

                                case "varcode":
                                    asType = ArtSpecType.VarCode;
                                    break;

                                default:
                                    throw new IllegalArgumentException(String.format(
                                        Locale.ROOT, "attribute 'type' of element <artNr/> has an invalid value: %s", attrValue));
                            }

                            // The article number is the element's joined character data; an empty
                            // value leaves the existing spec unchanged.
                            attrValue = getElementText(elem);

                            if (!attrValue.isEmpty())
                                setArtItem.setArticleSpec(asType, attrValue, false);

                            break /*artNr*/;
                        }

                    }
                }
                catch (ArgumentException | IllegalArgumentException aex)
                {
                    log().debug(aex.getMessage());
                }

            }

            // When the caller supplied flags, uf is that same object, so the caller gets its own
            // flags back.
            return (updateFlags != null ? uf : null);
        }
        finally
        {
            // Runs even when an exception escapes, so deferred callers always get
            // notifyUpdateItem.
            if (deferUpdateNotification)
                notifyUpdateItem(uf);
        }
    }

    /**
     * Child element order is fixed here: attributes, folder data, set-article data from the
     * subclass hook, then children.
     */
    @Override
    void save(BasketSaveContext ctxt, Map<BItemId, List<BItemId>> articleData) throws IOException
    {
        ctxt.startElement(this.getElementTag(), ElementFormat.MultiLine);

        saveAttributes(ctxt);
        saveFolderData(ctxt);
        saveSetArticleData(ctxt);
        saveChildren(ctxt, articleData);

        ctxt.endElement();
    }

    /**
     * Only nested folders whose item type is exactly BasketFolder qualify; the top folder and
     * subclasses that report another type do not.
     */
    @Override
    boolean mayBePartOfSetArticle()
    {
        return (getItemType() == ItemType.BasketFolder && getFather() != null);
    }

    /**
     * Plain and .iml variants of label and longText feed the same maps; any other tag is left to
     * the base class.
     */
    @Override
    void readElement(BasketXMLReader reader, String tagName) throws XMLStreamException, XMLSchemaException
    {
        switch (tagName)
        {
            case "label":
            case "label.iml":
                TranslatedText.read(reader, m_name, this::_setName);
                break;

            case "longText":
            case "longText.iml":
                TranslatedText.read(reader, m_longText, this::_setLongText);
                break;

            default:
                super.readElement(reader, tagName);
                break;

        }
    }

    /**
     * The base class finishes reading first, then the label map is normalized through
     * fixLegacySingleEntryMap.
     */
    @Override
    void doneReadingItem(BasketXMLReader reader) throws XMLSchemaException
    {
        super.doneReadingItem(reader);
        TranslatedText.fixLegacySingleEntryMap(m_name, this::_setName);
    }

    @Override
    protected BItemId _getSetArticleId()
    {
        return m_setArtId;
    }

    /**
     * The assertions enforce the same rule as mayBePartOfSetArticle: only a nested folder of type
     * BasketFolder can carry a set-article id.
     */
    @Override
    protected void _setSetArticleId(BItemId setArtId)
    {
        assert setArtId != null;
        assert getItemType() == ItemType.BasketFolder && getFather() != null;

        m_setArtId = setArtId;
    }

    protected final PMLTextMap _getName()
    {
        return m_name;
    }

    protected final void _setName(PMLTextMap name)
    {
        m_name = name;
    }

    protected final PMLTextMap _getLongText()
    {
        return m_longText;
    }

    protected final void _setLongText(PMLTextMap longText)
    {
        m_longText = longText;
    }

    /**
     * The top folder, which has no father, is written under its own tag; nested folders use
     * bskFolder.
     */
    protected String getElementTag()
    {
        return (getFather() == null ? "topFolder" : "bskFolder");
    }

    /**
     * Label and long text are written after the base folder data and only for nested folders,
     * since the top folder's texts are never saved.
     */
    @Override
    protected void saveFolderData(BasketSaveContext ctxt) throws IOException
    {
        boolean isTopFolder = (this.getFather() == null);

        super.saveFolderData(ctxt);

        if (!isTopFolder)
        {
            TranslatedText.writeLabel   (ctxt, this.m_name);
            TranslatedText.writeLongText(ctxt, this.m_longText);
        }
    }

    /**
     * Empty hook; save calls it between folder data and children so a subclass can write its own
     * set-article data there.
     */
    protected void saveSetArticleData(BasketSaveContext ctxt) throws IOException { };

    ///// private methods //////////////////////////////////////////////////////

    private TranslationMap getTranslationMap(Element elem)
    {
        Node child;
        // Builds a map from <text lang=...> children: entries whose lang does not parse and empty
        // texts are skipped. The result is then completed with parent-language entries for the
        // project's effective languages.
        TranslationMap retVal = new TranslationMap();

        for (child = elem.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element textElem = (Element) child;

                if (textElem.getTagName().equals("text"))
                {
                    String lString = textElem.getAttribute("lang");
                    LanguageTag lang;

                    try
                    {
                        lang = LanguageTag.getInstance(lString);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        continue;
                    }

                    String text = getElementText(textElem);

                    if (!text.isEmpty())
                        retVal.put(lang, text);
                }
            }
        }

        return TranslatedText.addMissingParentEntries(retVal, getBasket().getProject().getEffectiveLanguages());
    }

    private PMLTextMap getPMLTextMap(Element elem)
    {
        Node child;
        // Accepts <text.iml> as IML and <text> only without hasIML="true". This matches
        // createPMLTextMapEntry, which writes an IML value as a plain <text hasIML="true"> copy
        // followed by <text.iml>, so only the markup copy is read back.
        PMLTextMap retVal = new PMLTextMap();

        for (child = elem.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element textElem = (Element) child;
                String tagName = textElem.getTagName();
                final boolean isIML;

                if (!(isIML = tagName.equals("text.iml")))
                {
                    if (!(tagName.equals("text") && !textElem.getAttribute("hasIML").equals("true")))
                    {
                        continue /*foreach child*/;
                    }
                }

                String lString = textElem.getAttribute("lang");
                LanguageTag lang;

                try
                {
                    lang = LanguageTag.getInstance(lString);
                }
                catch (IllegalArgumentException iae)
                {
                    continue /*foreach child*/;
                }

                String text = getElementText(textElem);

                if (text.isEmpty())
                    continue /*foreach child*/;

                PMLText value;

                if (isIML)
                {
                    try
                    {
                        // Markup that fails to parse as IML is kept as plain text rather than
                        // dropped.
                        value = IMLText.of(text);
                    }
                    catch (ArgumentException argExc)
                    {
                        value = PlainText.of(text);
                    }
                }
                else
                    value = PlainText.of(text);

                retVal.put(lang, value);
            }
        }

        return TranslatedText.addMissingParentEntries(retVal, getBasket().getProject().getEffectiveLanguages());
    }

    /**
     * acquire=true replaces any earlier saved block with a new empty one, which the assertion
     * checks.
     */
    private void saveSetArticleAppData(SetArticleItem setArtItem)
    {
        Element appData = getSavedSetArticleAppData(true);
        assert !appData.hasChildNodes();

        Document doc = appData.getOwnerDocument();

        String manufId = setArtItem.getManufacturerId();

        // A manufacturer id takes precedence; the name map is saved only when there is no id. The
        // series is handled the same way below.
        if (!manufId.isEmpty())
        {
            Element elem = doc.createElement("manufacturer");
            elem.setAttribute("id", manufId);

            appData.appendChild(elem);
        }
        else
        {
            TranslationMap manufName = setArtItem.getManufacturerName();

            if (!manufName.isEmpty())
                appData.appendChild(createTranslationMap(doc, "manufacturerName", manufName, null));
        }

        String seriesId = setArtItem.getSeriesId();

        if (!seriesId.isEmpty())
        {
            Element elem = doc.createElement("series");
            elem.setAttribute("id", seriesId);

            appData.appendChild(elem);
        }
        else
        {
            TranslationMap seriesName = setArtItem.getSeriesName();

            if (!seriesName.isEmpty())
                appData.appendChild(createTranslationMap(doc, "seriesName", seriesName, null));
        }

        // Article specs are written in s_artSpecTypes order, and empty ones are left out.
        for (var pair : s_artSpecTypes)
        {
            String val = setArtItem.getArticleSpec(pair.getFirst());

            if (val.isEmpty())
                continue;

            Element elem = doc.createElement("artNr");
            elem.setAttribute("type", pair.getSecond());
            elem.setTextContent(val);

            appData.appendChild(elem);
        }

        for (var pair : s_dTypes)
        {
            PMLTextMap value = setArtItem.getUserDescription(pair.getFirst());

            if (value.isEmpty())
                continue;

            // The supplier gives an undetermined-language fallback, looked up in the effective
            // languages, used when the map has no non-empty undetermined entry.
            Element elem = createPMLTextMap(doc, "description", value, () ->
            {
                LanguageList effLangs = getBasket().getProject().getEffectiveLanguages();
                return setArtItem.getUserDescription(pair.getFirst(), effLangs);
            });

            elem.setAttribute("type", pair.getSecond());

            appData.appendChild(elem);
        }

        Decimal64 quantity = setArtItem.getQuantity();

        // Quantity is stored only when it is finite and differs from one, so restore leaves the
        // set article's quantity alone when there is no element.
        if (quantity.isFinite() && quantity.isNotEqual(Decimal64.ONE))
        {
            Element elem = doc.createElement("quantity");
            elem.setAttribute("count", quantity.toPlainString());

            appData.appendChild(elem);
        }

        // An empty block is detached from its parent, so restore finds nothing and returns early
        // instead of processing an empty element.
        if (!appData.hasChildNodes())
        {
            Node parent = appData.getParentNode();

            if (parent != null)
                parent.removeChild(appData);
        }
    }

    /**
     * Writes one <text lang> per non-empty entry; the undetermined value goes last and has no lang
     * attribute. The supplier is asked only when the map has no non-empty undetermined entry.
     */
    private Element createTranslationMap(Document doc, String name, TranslationMap map, Supplier<String> undetermined)
    {
        Element retVal = doc.createElement(name);
        String nonEmptyUndeterminedValue = null;

        for (Map.Entry<LanguageTag, String> entry : map.entrySet())
        {
            LanguageTag lang = entry.getKey();
            String text = entry.getValue();

            if (!text.isEmpty())
            {
                if (lang.isUndetermined())
                    nonEmptyUndeterminedValue = text;
                else
                {
                    Element textElem = doc.createElement("text");
                    retVal.appendChild(textElem);

                    textElem.setAttribute("lang", lang.toString());
                    textElem.setTextContent(text);
                }
            }
        }

        if (nonEmptyUndeterminedValue == null && undetermined != null)
            nonEmptyUndeterminedValue = Strings.gEnsureNonEmpty(undetermined.get());

        if (nonEmptyUndeterminedValue != null)
        {
            Element textElem = doc.createElement("text");
            retVal.appendChild(textElem);

            textElem.setTextContent(nonEmptyUndeterminedValue);
        }

        return retVal;
    }

    /**
     * Same layout as createTranslationMap for PML text; an empty value from the supplier counts as
     * no undetermined entry.
     */
    private Element createPMLTextMap(Document doc, String name, PMLTextMap map, Supplier<PMLText> undetermined)
    {
        Element retVal = doc.createElement(name);
        PMLText nonEmptyUndeterminedValue = null;

        for (Map.Entry<LanguageTag, PMLText> entry : map.entrySet())
        {
            LanguageTag lang = entry.getKey();
            PMLText text = entry.getValue();

            if (!text.isEmpty())
            {
                if (lang.isUndetermined())
                    nonEmptyUndeterminedValue = text;
                else
                    createPMLTextMapEntry(doc, retVal, lang, text);
            }
        }

        if (nonEmptyUndeterminedValue == null && undetermined != null)
        {
            nonEmptyUndeterminedValue = undetermined.get();

            if (nonEmptyUndeterminedValue.isEmpty())
                nonEmptyUndeterminedValue = null;
        }

        if (nonEmptyUndeterminedValue != null)
            createPMLTextMapEntry(doc, retVal, LanguageTag.UNDETERMINED, nonEmptyUndeterminedValue);

        return retVal;
    }

    /**
     * Plain text becomes one <text> element. IML becomes a <text hasIML="true"> holding the plain
     * rendering, then a <text.iml> holding the markup; undetermined entries get no lang attribute.
     */
    private void createPMLTextMapEntry(Document doc, Element map, LanguageTag lang, PMLText entry)
    {
        final TextFormat format = entry.getFormat();
        final String     text   = entry.getText();

        Element textElem = doc.createElement("text");

        if (!lang.isUndetermined())
            textElem.setAttribute("lang", lang.toString());

        if (format == TextFormat.IML)
        {
            String plainText = entry.toPlainString();

            textElem.setAttribute("hasIML", "true");
            textElem.setTextContent(plainText);
            map.appendChild(textElem);

            textElem = doc.createElement("text.iml");

            if (!lang.isUndetermined())
                textElem.setAttribute("lang", lang.toString());
        }

        textElem.setTextContent(text);
        map.appendChild(textElem);
    }

    /**
     * With acquire=false, returns the first savedSetArtData child or null. With acquire=true,
     * removes every existing one and appends a new empty one; if there is no app data container at
     * all, that throws AssertionError.
     */
    private Element getSavedSetArticleAppData(boolean acquire)
    {
        Element elem = getAppData("eai/basket", acquire);

        if (elem == null)
        {
            if (acquire)
                throw new AssertionError();

            return null;
        }

        Node child, nextNode;

        // The next sibling is read before removeChild, because a detached DOM node no longer has
        // siblings.
        for (child = elem.getFirstChild(); child != null; child = nextNode)
        {
            nextNode = child.getNextSibling();

            if (child instanceof Element)
            {
                Element ce = (Element) child;

                if (ce.getTagName().equals("savedSetArtData"))
                {
                    if (!acquire)
                        return ce;

                    elem.removeChild(child);
                }
            }
        }

        if (!acquire)
            return null;

        Element savedData = elem.getOwnerDocument().createElement("savedSetArtData");
        elem.appendChild(savedData);

        return savedData;
    }

    /**
     * Joins the data of the element's direct CharacterData children and ignores nested elements. A
     * builder is made only when a second non-empty piece arrives: "ab" then "cd" gives "abcd", and
     * a single piece is returned as is.
     */
    private String getElementText(Element elem)
    {
        Node child;
        String retVal = "";
        StringBuilder sb = null;

        for (child = elem.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof CharacterData)
            {
                CharacterData cd = (CharacterData) child;

                if (retVal.isEmpty())
                    retVal = cd.getData();
                else
                {
                    if (sb == null)
                        sb = new StringBuilder(retVal);

                    sb.append(cd.getData());
                }
            }
        }

        return (sb != null ? sb.toString() : retVal);
    }

}
