/*
 * Reads one basket view element from a StAX stream positioned on a start tag whose name begins
 * with "view", and builds a BasketView from it. While parsing, the reader also acts as a read-only
 * IBasketViewConfig. readViewConfig fills the config fields and then passes this object to
 * BasketView.newInstance, so the getters report the parsed values and the setters throw
 * UnsupportedOperationException. The config section must come before the top folder and appData,
 * because both need the view created from it. The top folder is then read recursively, item by
 * item, and finally the view is handed to the basket with notifications re-enabled.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BasicBasketViewSortSpec;
import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.DisplayMode;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewConfigChangeListener;
import egr.eai.basket.IBasketViewSortSpec;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.MergeMode;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.VItemId;
import egr.eai.basket.ViewId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.util.MsgStr;
import egr.eai.util.Progress;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.generic.DispRef;
import egr.generic.Flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The flags below are never reset, so a second read() on the same instance would reject the config
 * and folder sections as duplicates.
 */
final class BasketViewXMLReader implements IBasketViewConfig
{
  private final ISession m_session;
  private final Basket m_basket;
  private final BSKReader m_bskReader;
  private final XMLStreamReader m_reader;

  /**
   * m_configSeen rejects a second config section; m_topFolderSeen rejects a second top folder and
   * lets readView fail when none was found.
   */
  private boolean m_configSeen;
  private boolean m_topFolderSeen;
  /**
   * Raised once any item that has a position number arrived without a posNr element.
   */
  private boolean m_missingPosNr;

  // View properties
  private ViewId m_viewId = ViewId.NULL;
  /**
   * Stays empty when the view element has no name attribute.
   */
  private String m_viewName = "";
  private boolean m_hiddenDiscounts = false;

  // View config: display mode
  private DisplayMode m_displMode = DisplayMode.Planning;
  /**
   * These defaults apply only when no displayMode element appears; readDisplayMode overwrites
   * every one of them.
   */
  private boolean m_expGroup = true;
  private boolean m_expPlFolder = true;
  private boolean m_expBskFolder = false;
  private boolean m_expPartPl = false;
  private boolean m_expAggr = false;
  private boolean m_txtVisible = false;
  private boolean m_nonOfferArtVisible = true;
  private boolean m_nonOrderArtVisible = true;
  /**
   * Stored as read, but getMergeMode reports it only in Sorted display mode.
   */
  private MergeMode m_mergeMode = MergeMode.None;
  /**
   * While true, the width getters report -1 or an empty map regardless of m_colWidths.
   */
  private boolean m_autoColWidth = true;

  private SetArticleMode m_setArtMode = SetArticleMode.Expand;

  // View config: visible columns
  private final ArrayList<ColumnId> m_visCols = new ArrayList<>();
  /**
   * Holds only columns that carried a positive width attribute; other visible columns report -1.
   */
  private final HashMap<ColumnId,Integer> m_colWidths = new HashMap<>();
  /**
   * Set by readViewConfig and cleared by readView after handing the view to the basket, so a
   * non-null value in read()'s finally block means loading stopped part way.
   */
  private DispRef<BasketView> m_view;

  /**
   * Created by read() only for interactive sessions.
   */
  private Progress m_progress;  // null in batch mode
  /**
   * Progress increment per item, 1/items from the counts element; for example items=200 gives
   * 0.005 per item, totalling 1.0. It stays 0 without a counts element, so progress does not
   * advance.
   */
  private double m_itemCost;

  /**
   * The stream reader comes from bskReader, so item elements read through m_reader and appData
   * read through m_bskReader share one cursor position.
   */
  BasketViewXMLReader(Basket basket, BSKReader bskReader)
  {
    assert basket != null;
    assert bskReader != null;

    m_session = basket.getSession();
    m_basket = basket;
    m_bskReader = bskReader;
    m_reader = bskReader.getStreamReader();
    }

  // -----------------------------------------------------------------------------------------------------------------
  // IBasketViewConfig implementation

  @Override
  public ViewId getViewId()
    { return m_viewId; }

  /**
   * Every setter here, and the change-listener methods, throw UnsupportedOperationException; this
   * object only carries parsed values into BasketView.newInstance.
   */
  @Override
  public void setViewName(String viewName) throws ReadOnlyException
    { throw new UnsupportedOperationException(); }

  @Override
  public String getViewName()
    { return m_viewName; }

  /**
   * Only the standard view ID is protected; any other ID allows removal and config editing.
   */
  @Override
  public boolean isViewRemovable()
    { return !m_viewId.equals(IBasketViewConfig.STANDARD_VIEW_ID); }

  @Override
  public boolean isViewConfigEditable()
    { return !m_viewId.equals(IBasketViewConfig.STANDARD_VIEW_ID); }

  @Override
  public void setDisplayMode(DisplayMode displMode)
    { throw new UnsupportedOperationException(); }

  @Override
  public DisplayMode getDisplayMode()
    { return m_displMode; }

  @Override
  public void setExpandGroups(boolean expandGroups)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getExpandGroups()
    { return m_expGroup; }

  @Override
  public void setExpandPlanningFolders(boolean expandFolders)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getExpandPlanningFolders()
    { return m_expPlFolder; }

  @Override
  public void setExpandBasketFolders(boolean expandFolders)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getExpandBasketFolders()
    { return m_expBskFolder; }

  @Override
  public void setExpandPartialPlannings(boolean expand)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getExpandPartialPlannings()
    { return m_expPartPl; }

  @Override
  public void setExpandAggregates(boolean expand)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getExpandAggregates()
    { return m_expAggr; }

  @Override
  public void setTextItemsVisible(boolean visible)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getTextItemsVisible()
    { return m_txtVisible; }

  @Override
  public void setNonOfferArticlesVisible(boolean visible)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getNonOfferArticlesVisible()
    { return m_nonOfferArtVisible; }

  @Override
  public void setNonOrderArticlesVisible(boolean visible)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getNonOrderArticlesVisible()
    { return m_nonOrderArtVisible; }

  @Override
  public void setMergeMode(MergeMode mergeMode)
    { throw new UnsupportedOperationException(); }

  /**
   * In Planning mode None is returned even when the XML specified a merge mode.
   */
  @Override
  public MergeMode getMergeMode()
    { return m_displMode == DisplayMode.Sorted ? m_mergeMode : MergeMode.None; }

  @Override
  public void setColumnVisible(ColumnId colId, boolean visible)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean isColumnVisible(ColumnId colId)
    { return m_visCols.contains(colId); }

  /**
   * Read-only wrapper over the live list, in the order the columns appeared in the XML.
   */
  @Override
  public List<ColumnId> getVisibleColumns()
    { return Collections.unmodifiableList(m_visCols); }

  @Override
  public void moveColumnBefore(ColumnId colId, ColumnId before)
    { throw new UnsupportedOperationException(); }

  @Override
  public void setAutoColumnWidth(boolean autoWidth)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean isAutoColumnWidth()
    { return m_autoColWidth; }

  @Override
  public void setColumnWidth(ColumnId colId, int width)
    { throw new UnsupportedOperationException(); }

  /**
   * Example: with auto width off, a visible column with width 120 gives 120, a visible column
   * without width gives -1, and a hidden column throws, even when auto width is on.
   */
  @Override
  public int getColumnWidth(ColumnId colId) throws ArgumentException
    {
    if(!m_visCols.contains(colId))
      throw new ArgumentException("colId","not a visible column");

    if(m_autoColWidth)
      return -1;  // means: determine automatically

    Integer width = m_colWidths.get(colId);
    return width != null ? (int)width : -1;
    }

  /**
   * In auto-width mode an empty map is returned even if widths were read.
   */
  @Override
  public Map<ColumnId,Integer> getColumnWidths()
    { return m_autoColWidth ? Collections.emptyMap() : Collections.unmodifiableMap(m_colWidths); }

  /**
   * The sortOrder element is skipped during reading, so the view is always reported as unsorted.
   */
  @Override
  public IBasketViewSortSpec getSortSpec()
    { return BasicBasketViewSortSpec.UNSORTED; }

  public void addChangeListener(IBasketViewConfigChangeListener listener)
    { throw new UnsupportedOperationException(); }

  public void removeChangeListener(IBasketViewConfigChangeListener listener)
    { throw new UnsupportedOperationException(); }

  @Override
  public void setHiddenDiscounts(boolean value)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getHiddenDiscounts()
    { return m_hiddenDiscounts; }

  @Override
  public void setSetArticleMode(SetArticleMode mode)
    { throw new UnsupportedOperationException(); }

  @Override
  public SetArticleMode getSetArticleMode()
    { return m_setArtMode; }

  @Override
  public void setArticleDescriptionMode(Flags<DescrType> descrTypes)
    { throw new UnsupportedOperationException(); }

  @Override
  public void setAddToExistingProjects(boolean value)
    { throw new UnsupportedOperationException(); }

  @Override
  public boolean getAddToExistingProjects()
    { throw new UnsupportedOperationException(); }

  /**
   * Not read from the XML; the default description flags are always reported.
   */
  @Override
  public Flags<DescrType> getArticleDescriptionMode()
    { return DescrType.Default.flags(); }

  // -----------------------------------------------------------------------------------------------------------------

  void read() throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
    // Precondition: the cursor is on the view start element, whose attributes readView reads
    // before advancing.
    assert m_reader.isStartElement() && m_reader.getLocalName().startsWith("view");

    try
      {
      // A progress display exists only in interactive sessions; m_progress stays null otherwise
      // and readItem skips reporting.
      if(m_session.isInteractiveSession())
        {
        m_progress = new Progress(m_session.getApplication());
        m_progress.start(i18n("Loading basket view"));
        }

      readView();
      }

    finally
      {
      // Disposes the partly built view when readView threw before handing it over.
      if(m_view != null)
        { m_view.dispose(); m_view = null; }

      if(m_progress != null)
        m_progress.stop();
      }
    }

  private void readView() throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
    final XMLStreamReader reader = m_reader;

    // A NULL view ID is rejected because the view could not be identified in the basket.
    m_viewId = XML.getAttribute(reader,"id",ViewId.parser());
    if(m_viewId.isNull())
      throw XML.newSchemaException(reader,"view id has invalis value");
    m_viewName = XML.getAttribute(reader,"name","");

    // Children are processed in document order until readNextStartElementTag returns null; each
    // reader method consumes its whole element.
    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
      switch(tag)
        {
        case "folder":
          readTopFolder();
          break;

        // Two tag spellings are accepted for the config and counts sections.
        case "viewConfig":
        case "config":
          readViewConfig();
          break;

        case "viewCounts":
        case "counts":
          readViewCounts();
          break;

        case "appData":
          readAppData();
          break;

        default:
          XML.skipElement(reader);
        }
      }

    // A seen top folder also guarantees m_view is set, since readTopFolder requires it, so the
    // get() calls below cannot hit null.
    if(!m_topFolderSeen)
      throw XML.newSchemaException(reader,"top level folders of basket view missing");

    if(m_missingPosNr)
      m_view.get().updatePositionNumbers();

    // The notifier was disabled in readViewConfig while items were added. Clearing m_view keeps
    // read()'s finally block from disposing the view now owned by the basket.
    m_basket.addLoadedView(m_view);
    m_view.get().getNotifier().enable();
    m_view = null;
    }

  private void readViewCounts() throws XMLStreamException, XMLSchemaException
    {
    final XMLStreamReader reader = m_reader;

    // Read without a fallback value; zero leaves m_itemCost at 0 instead of dividing by zero.
    int items = XML.getIntegerAttribute(reader,"items");
    if(items != 0)
      m_itemCost = 1.0 / items;

    XML.skipElement(reader);
    }

  private void readViewConfig() throws XMLStreamException, XMLSchemaException
    {
    final XMLStreamReader reader = m_reader;

    // Also guarantees BasketView.newInstance runs at most once per reader.
    if(m_configSeen)
      throw XML.newSchemaException(reader,"multiple config sections while reading basket view");
    m_configSeen = true;

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
      switch(tag)
        {
        case "displayMode":
          readDisplayMode();
          break;

        case "sortOrder":
          readSortOrder();
          break;

        case "visibleColumns":
          readVisibleColumns();
          break;

        default:
          XML.skipElement(reader);
        }
      }

    // The view is created only after all config children are read, so it sees the final field
    // values through this object.
    try
      {
      m_view = BasketView.newInstance(m_session,m_basket,this);
      m_view.get().getNotifier().disable();
      }
    catch(ArgumentException ex)
      { throw XML.newSchemaException(reader,ex,"invalid view configuration"); }
    }

  private void readDisplayMode() throws XMLStreamException, XMLSchemaException
    {
    final XMLStreamReader reader = m_reader;

    DisplayMode displMode = XML.getAttribute(reader,"mode",DisplayMode.parser());
    // Only Planning and Sorted are accepted; any other parsed mode is a schema error.
    if(displMode != DisplayMode.Planning && displMode != DisplayMode.Sorted)
      throw XML.newSchemaException(reader,"display mode attribute has invalid value %s",displMode);
    m_displMode = displMode;

    // These five flags are read with no fallback value; the attributes after them are optional,
    // with defaults matching the field initializers.
    m_expGroup = XML.getBooleanAttribute(reader,"expGroup");
    m_expPlFolder = XML.getBooleanAttribute(reader,"expPlFolder");
    m_expBskFolder = XML.getBooleanAttribute(reader,"expBskFolder");
    m_expPartPl = XML.getBooleanAttribute(reader,"expPartPl");
    m_expAggr = XML.getBooleanAttribute(reader,"expAggr");
    m_txtVisible = XML.getBooleanAttribute(reader,"txtVisible",false);
    m_nonOfferArtVisible = XML.getBooleanAttribute(reader,"nonOfferArtVisible",true);
    m_nonOrderArtVisible = XML.getBooleanAttribute(reader,"nonOrderArtVisible",true);
    m_mergeMode = XML.getAttribute(reader,"mergeMode",MergeMode.parser(),MergeMode.None);
    m_hiddenDiscounts = XML.getBooleanAttribute(reader,"hiddenDiscounts",false);
    m_setArtMode = XML.getAttribute(reader,"setArticleMode",SetArticleMode.parser(),SetArticleMode.Expand);

    // Skips the rest of the element, including any children.
    XML.skipElement(reader);
    }

  private void readSortOrder() throws XMLStreamException
    {
    final XMLStreamReader reader = m_reader;

    XML.skipElement(reader);  // sort order is not evaluated
    }

  private void readVisibleColumns() throws XMLStreamException, XMLSchemaException
    {
    final XMLStreamReader reader = m_reader;

    // Optional, and true when absent, matching the field's default.
    m_autoColWidth = XML.getBooleanAttribute(reader,"autoColumnWidth",true);

    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
      switch(tag)
        {
        case "visibleColumn":
        case "column":
          readVisibleColumn();
          break;

        default:
          XML.skipElement(reader);
        }
      }
    }

  private void readVisibleColumn() throws XMLStreamException, XMLSchemaException
    {
    final XMLStreamReader reader = m_reader;

    final ColumnId colId = XML.getAttribute(reader,"id",ColumnId.parser());
    // The ID must name one of the basket's own columns.
    if(!m_basket.getColumnIds().contains(colId))
      throw XML.newSchemaException(reader,"visible column ID has invalid value");

    // Rejecting duplicates keeps each column once in m_visCols, in order of first appearance.
    if(m_visCols.contains(colId))
      throw XML.newSchemaException(reader,"duplicate visible column");
    m_visCols.add(colId);

    // The null fallback tells an absent width apart from a given one.
    Integer width = XML.getIntegerAttribute(reader,"width",(Integer)null);
    if(width != null)
      {
      // Zero and negative widths are rejected; a stored width is still hidden by the getters while
      // auto width is on.
      if(width <= 0)
        throw XML.newSchemaException(reader,"value of 'width' attribute must be positive");
      m_colWidths.put(colId,width);
      }

    XML.skipElement(reader);
    }

  private void readAppData() throws XMLStreamException, XMLSchemaException
    {
    // App data is read into the view, so the view must already exist.
    if(m_view == null)
      throw XML.newSchemaException(m_reader,"<appData> element must follow <viewConfig> element");

    m_view.get().readAppData(m_bskReader);
    }

  private void readTopFolder() throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
    final XMLStreamReader reader = m_reader;

    if(m_view == null)
      throw XML.newSchemaException(reader,"top <folder> element must follow <viewConfig> element");

    if(m_topFolderSeen)
      throw XML.newSchemaException(reader,"multiple top level folders while reading basket view");
    m_topFolderSeen = true;

    // VItemId.NULL as parent makes this folder the root of the item tree.
    readItem(VItemId.NULL);
    }

  private void readItem(VItemId parent) throws XMLStreamException, XMLSchemaException, InconsistentStateException
    {
    final XMLStreamReader reader = m_reader;

    // Report progress
    if(m_progress != null)
      m_progress.incrProgress(m_itemCost);

    // Check function pre-conditions
    assert reader.isStartElement();

    // Create view item
    final String tagName = reader.getLocalName();

    final BasketView view = m_view.get();
    final BasketViewItem item;

    // readItem is reached only from readTopFolder (tag "folder") and from the sub-element switch
    // below, which lists exactly these five tags, so the default branch cannot be taken.
    switch(tagName)
      {
      case "folder":
        item = view.addFolderItem(reader,parent);
        break;

      case "article":
        item = view.addArticleItem(reader,parent);
        break;

      case "mergedArticle":
        item = view.addMergedArticleItem(reader,parent);
        break;

      case "addText":
        item = view.addAddTextItem(reader,parent);
        break;

      case "priceSum":
        item = view.addPriceSumItem(reader,parent);
        break;

      default:
        throw new AssertionError(tagName);
      }

    // Read sub-elements
    boolean posNrSeen = false;

    // Nested items recurse with this item's ID as parent, so recursion depth follows the XML
    // nesting depth.
    for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
      switch(tag)
        {
        case "folder":
        case "article":
        case "mergedArticle":
        case "addText":
        case "priceSum":
          readItem(item.getItemId());
          break;

        case "posNr":
          item.readPosNr(reader);
          posNrSeen = true;
          break;

        case "appData":
          item.readAppData(m_bskReader);
          break;

        case "bskItemRef":
          item.readBasketItemReference(reader);
          break;

        default:
          XML.skipElement(reader);
        }
      }

    // Items for which hasPositionNumber is false never raise the flag; once it is raised, later
    // items skip the check.
    if(!posNrSeen && !m_missingPosNr && item.hasPositionNumber())
      m_missingPosNr = true;  // position number expected but not present in XML input --> (re-)compute all position numbers
    }

  /**
   * Looks up the translation for text in this class's message context.
   */
  private static MsgStr i18n(String text)
    { return Translator.i18n(BasketViewXMLReader.class,text); }
  }
