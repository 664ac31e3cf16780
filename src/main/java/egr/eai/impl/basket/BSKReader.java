/*
 * Reads a basket XML file from a path into its Basket, pulling events from a StAX reader opened in
 * the constructor and released by close. readRootElement accepts one top-level basket element, and
 * readBasket and readConfig send each known child element to a handler, mostly by passing this
 * reader to Basket methods, while unknown elements are skipped. In an interactive session, a
 * Progress bar is advanced by per-item and per-update costs that readBasketCounts scales to
 * fractions of the whole load. Document calculations are loaded through an inner callback object
 * that collects item calculations and counts article items by walking the item tree. After the
 * base read, the basket finishes its generated-image URIs, and validation checks default-value
 * column references before the inherited checks.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VersionInfo;
import egr.eai.basket.ViewId;
import egr.eai.basket.pricing.DocumentCalculationFactory;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IDocumentCallbacks;
import egr.eai.basket.pricing.IItemCalculation;
import egr.eai.basket.pricing.IItemCallbacks;
import egr.eai.basket.pricing.ILoadDocumentCalculationCallbacks;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ISession;
import egr.eai.util.MsgStr;
import egr.eai.util.Progress;
import egr.eai.util.Translator;
import egr.eai.util.xml.XML;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * <p>
 * A reader of serialized basket files (BSK files).
 * </p>
 */
final class BSKReader extends BasketXMLReader {
   
   /**
    * Kept so the stream can be reopened from nothing else; the stream itself is owned here and
    * nulled by close.
    */
   private final Path m_path;
   private InputStream m_inputStream;
   /**
    * Set by the first topFolder element so a second one is rejected.
    */
   private boolean m_topFolderSeen;
   /**
    * Defaults to true, so post-processing happens unless a caller turns it off.
    */
   private boolean m_postprocGenImgMap = true;
   private BasketCalculation m_bskCalc;
   /**
    * Null unless readRootElement runs in an interactive session, which makes every progress method
    * a no-op otherwise.
    */
   private Progress m_progress;
   /**
    * The four cost fields stay 0.0 until a bskCounts element is read, so progress calls before or
    * without it add nothing.
    */
   private double m_itemCost;
   private double m_viewCost;
   private double m_calcUpdateCost;
   private double m_viewUpdateCost;
   /**
    * Remains ViewId.NULL when the file has no defaultView element in its config.
    */
   private ViewId m_defaultViewId = ViewId.NULL;
   
   /**
    * Creates a new {@link BSKReader} for reading from <code>path</code>.
    *
    * @param basket
    *    parent
    * @param path
    *    path of the basket file
    *
    * @throws IOException
    *    if the path cannot be opened for input
    * @throws XMLStreamException
    *    if the path doesn't point to a XML stream
    */
   BSKReader(Basket basket, final Path path)
         throws IOException, XMLStreamException {
      
      super(basket);
      m_path = path;
      // The stream is opened before the reader is built, so it must be closed on any failure that
      // follows.
      m_inputStream = Files.newInputStream(m_path);
      try {
         // initialize stream reader
         setStreamReader(XML.newXMLStreamReader(path.toString(), m_inputStream));
      }
      finally {
         // error happened?
         if (getStreamReader() == null) {
            // If XML.newXMLStreamReader throws, no reader was stored, so close releases the open
            // file stream before the exception leaves the constructor.
            close();  // clean up
         }
      }
   }
   
   @Override
   public void close() {
      
      super.close();
      if (m_inputStream != null) {
         try {
            m_inputStream.close();
         }
         catch (IOException ioex) {
            log().warnp(ioex, "failed to close OBX stream");
         }
         finally {
            // Nulling the field even when close fails makes a second close call a no-op.
            m_inputStream = null;
         }
      }
   }
   
   @Override
   void read()
         throws FeatureNotEnabledException, XMLStreamException,
                XMLSchemaException, InconsistentStateException {
      
      super.read();
      // Runs only after the whole document has been read, when every generated-image URI element
      // has been seen.
      getBasket().finishReadGenImgURIs(this);
   }
   
   @Override
   boolean isBSKReader() {
      
      return true;
   }
   
   @Override
   void itemProgress() {
      
      if (m_progress != null) {
         m_progress.incrProgress(m_itemCost);
      }
   }
   
   @Override
   void calcUpdateProgress() {
      
      if (m_progress != null) {
         m_progress.incrProgress(m_calcUpdateCost);
      }
   }
   
   @Override
   void viewUpdateProgress() {
      
      if (m_progress != null) {
         m_progress.incrProgress(m_viewUpdateCost);
      }
   }
   
   ViewId getDefaultViewId() {
      
      return m_defaultViewId;
   }
   
   /**
    * <p>
    * Sets whether to post-process the mapping for generated images after
    * reading has finished.
    * </p>
    *
    * @param postprocGenImgMap
    *    <code>true</code> to do post-processing, <code>false</code> to not do
    *    post-processing
    */
   void setPostprocessingOfGeneratedImageMappingRequired(
         boolean postprocGenImgMap
   ) {
      
      m_postprocGenImgMap = postprocGenImgMap;
   }
   
   /**
    * <p>
    * Checks whether to post-process the mapping for generated images after
    * reading has finished.
    * </p>
    *
    * @see #setPostprocessingOfGeneratedImageMappingRequired(boolean)
    *
    * @return  <code>true</code> if post-processing is required, <code>false</code>
    *          if post-processing is not required
    */
   boolean isPostprocessingOfGeneratedImageMappingRequired() {
      
      return m_postprocGenImgMap;
   }
   
   @Override
   protected void readRootElement()
         throws FeatureNotEnabledException, XMLStreamException,
                XMLSchemaException, InconsistentStateException {
      
      // Becomes true once the basket element is read; any later start element at the top level is
      // then reported as extra input.
      boolean seenTopElement = false;
      try {
         // setup progress
         ISession session = getSession();
         if (session.isInteractiveSession()) {
            IApplication app = session.getApplication();
            Progress progress = new Progress(app);
            progress.start(i18n("Loading basket"));
            m_progress = progress;
            m_progress.incrProgress(0.0);  // force update
         }
         // read content
         XMLStreamReader in = getStreamReader();
         for (int eventType; (eventType = in.next()) != XMLStreamConstants.END_DOCUMENT; ) {
            // loop till end of document
            if (eventType == XMLStreamConstants.START_ELEMENT) {
               // one of these START_ELEMENT events is expected
               if (seenTopElement) {
                  XML.error(in, "extra input after end of basket");
               }
               String tag = in.getLocalName();
               // Only "basket" is accepted as the top element; each other tag is reported through
               // XML.error.
               switch (tag) {
               case "basket":
                  // main BSK body
                  readBasket();
                  seenTopElement = true;
                  break;
               default:
                  XML.error(in, "invalid top element tag: %s", tag);
               }  // end of switch()
            }  // end of if(eventType == START_ELEMENT)
         }  // end of for(int eventType = in.next();;)
      }
      finally {
         // Runs on success and on any exception, so the progress display is always stopped and
         // cleared.
         if (m_progress != null) {
            m_progress.stop();
            m_progress = null;
         }
      }
   }
   
   @Override
   protected void validate()
         throws InconsistentStateException {
      
      // Column references are checked first, before the inherited validation runs.
      validateDefaultValueColumnIds();
      super.validate();
   }
   
   private void readBasket()
         throws FeatureNotEnabledException, XMLStreamException,
                XMLSchemaException, InconsistentStateException {
      
      final XMLStreamReader in = getStreamReader();
      // Loops over the direct child start elements of basket until readNextStartElementTag returns
      // null; the order of children in the file decides the call order, for example config must
      // come before topFolder for its costs to apply to items.
      for (String tag; (tag = XML.readNextStartElementTag(in)) != null; ) {
         switch (tag) {
         case "state":
            readState();
            break;
         case "versionInfo":
            readVersionInfo();
            break;
         case "obkVersionInfo":
            readOBKVersionInfo();
            break;
         case "bskCounts":
            readBasketCounts();
            break;
         case "config":
            readConfig();
            break;
         case "genImgURIs":
            getBasket().readGenImgURIs(this);
            break;
         case "appData":
            getBasket().readAppData(this);
            break;
         case "appTextSet":
            getBasket().readAppTextSet(this);
            break;
         case "topFolder":
            readTopFolder();
            break;
         case "bskCalc":
            readBskCalc();
            break;
         case "docCalculation":
         // Both element versions are read by the same method.
         case "docCalculation.2":
            readDocumentCalculation();
            break;
         case "defaultCalculation":
            readDefaultCalculation();
            break;
         case "view":
         case "view.2":
         case "view.3":
         case "view.4":
         case "view.5":
            // Every listed view version goes to one reader, which may still skip it depending on
            // the file's version info.
            readView();
            break;
         default:
            // Unrecognised children are skipped whole so the reader stays aligned with the next
            // sibling.
            XML.skipElement(in);
         }
      }
   }
   
   private void readBasketCounts()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      // Each count defaults to 1 when its attribute is missing.
      int itemCount = XML.getIntegerAttribute(in, "items", 1);
      int viewCount = XML.getIntegerAttribute(in, "views", 1);
      m_itemCost = 1.0;
      m_viewCost = 0.1 * itemCount;
      // Costs are first set in raw units: one per item and 0.1 times the item count per view; the
      // two update costs are 5% and 60% of that raw total.
      double total = (m_itemCost * itemCount) + (m_viewCost * viewCount);
      m_calcUpdateCost = total * 0.05;
      m_viewUpdateCost = total * 0.6;
      total += m_calcUpdateCost + (m_viewUpdateCost * 1);
      // Dividing by the grown total turns each cost into a fraction, so all items, all views and
      // one of each update add up to 1. For items=10, views=2: total 12, calc update 0.6, view
      // update 7.2, grand total 19.8, giving item and view cost about 0.0505, calc update about
      // 0.0303 and view update about 0.364.
      m_itemCost /= total;
      m_viewCost /= total;
      m_calcUpdateCost /= total;
      m_viewUpdateCost /= total;
      // Only attributes are used; the element's content is skipped.
      XML.skipElement(in);
   }
   
   private void readConfig()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      for (String tag; (tag = XML.readNextStartElementTag(in)) != null; ) {
         switch (tag) {
         case "column":
            readColumn();
            break;
         case "defaultView":
            readDefaultView();
            break;
         case "convRates":
            readConvRates();
            break;
         case "taxScheme":
            readTaxScheme();
            break;
         case "currency":
            readCurrency();
            break;
         case "priceDate":
            readPriceDate();
            break;
         case "VAT":
            readVAT();
            break;
         case "roundingModes":
            readRoundingModes();
            break;
         default:
            XML.skipElement(in);
         }
      }
   }
   
   private void readColumn()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      // The column is created from the element's attributes before its children are read, so each
      // defColValue child has an id to attach to.
      final ColumnId colId = getBasket().addColumn(this);
      for (String tag; (tag = XML.readNextStartElementTag(in)) != null; ) {
         switch (tag) {
         case "defColValue":
            readDefColValue(colId);
            break;
         default:
            XML.skipElement(in);
         }
      }
   }
   
   private void readDefColValue(ColumnId colId)
         throws XMLStreamException, XMLSchemaException {
      
      // read and set default column value
      String value = XML.readElementText(getStreamReader());
      // Empty text adds nothing; several non-empty defColValue elements are appended to the same
      // default value in file order.
      if (!value.isEmpty()) {
         getBasket().appendToColumnDefaultValue(colId, value);
      }
   }
   
   private void readDefaultView()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      final var parser = ViewId.parser();
      final int maxVersion = 4;
      ViewId viewId = null;
      // Versioned attributes are tried newest first, id.4, then id.3, then id.2, and the first one
      // present wins.
      for (int i = maxVersion; i > 1; --i) {
         viewId = XML.getAttribute(in, "id." + i, parser, null);
         if (viewId != null) {
            break;
         }
      }
      if (viewId == null) {
         // Fallback to the plain id attribute, read without a default value.
         viewId = XML.getAttribute(in, "id", parser);
      }
      m_defaultViewId = viewId;
      XML.skipElement(in);
   }
   
   private void readConvRates()
         throws XMLStreamException, XMLSchemaException {
      
      getBasket().getCurrencyConverter().loadCurrencies(getStreamReader());
   }
   
   private void readTaxScheme()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      // When tax configuration is disabled, the scheme element is still skipped so parsing
      // continues at the next sibling.
      if (isTaxConfigEnabled()) {
         getBasket().getTaxConfiguration().loadProjectScheme(in);
      }
      else {
         XML.skipElement(in);
      }
   }
 
   private void readCurrency()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      // setCurrency is given the reader while it still sits on the start tag, so it can read the
      // attributes before the element is skipped; setPriceDate and setVAT below follow the same
      // order.
      getBasket().setCurrency(this);
      XML.skipElement(in);
   }
   
   private void readPriceDate()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      getBasket().setPriceDate(this);
      XML.skipElement(in);
   }
   
   private void readVAT()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      getBasket().setVAT(this);
      XML.skipElement(in);
   }
   
   private void readRoundingModes()
         throws XMLStreamException, XMLSchemaException {
      
      final XMLStreamReader in = getStreamReader();
      // The rounding reader consumes the element itself, so no skip follows.
      getBasket().getBasketRounding().read(in);
   }
   
   private void readTopFolder()
         throws FeatureNotEnabledException, XMLStreamException,
                XMLSchemaException, InconsistentStateException {
      
      final XMLStreamReader in = getStreamReader();
      final Basket basket = getBasket();
      if (m_topFolderSeen) {
         XML.error(in, "multiple top level basket items not allowed");
      }
      m_topFolderSeen = true;
      // Progress for the top folder is counted before the folder and its children are read.
      itemProgress();
      readBasketItem(basket.newTopFolder(this));
   }
   
   private void readBskCalc()
         throws XMLStreamException {
      
      final XMLStreamReader in = getStreamReader();
      // skip element
      XML.skipElement(in);
   }
   
   /**
    * <p>
    * Reads the new "real" document calculations.
    * </p>
    *
    * @throws XMLStreamException
    *    if parsing fails.
    * @throws XMLSchemaException
    *    if the XML has an invalid node.
    * @throws InconsistentStateException
    *    if there is a missing mandatory field
    */
   private void readDocumentCalculation()
         throws XMLStreamException, XMLSchemaException, InconsistentStateException {
      
      final XMLStreamReader in = getStreamReader();
      if (!isReadingOfPriceCalculationEnabled()) {
         // skip element
         XML.skipElement(in);
         return;
      }
      final Basket basket = getBasket();
      // The location is captured before loading, because loadCalculation advances the reader past
      // the element.
      final Location loc = in.getLocation();
      final LoadDocumentCalculationCallbacks clb = new LoadDocumentCalculationCallbacks();
      final IDocumentCalculation calculation =
            DocumentCalculationFactory.loadCalculation(basket.getSession(), clb, in);
      // add to basket
      if (calculation != null) {
         basket.addDocumentCalculation(loc, calculation, clb.getItemCalculations());
      }
   }
   
   /**
    * <p>
    * Reads the reference to the default price calculation.
    * </p>
    *
    * @throws XMLStreamException
    *    if parsing fails.
    * @throws XMLSchemaException
    *    if the XML has an invalid node.
    */
   private void readDefaultCalculation()
         throws XMLStreamException, XMLSchemaException {
 
      if (isReadingOfPriceCalculationEnabled()) {
         // Called before the skip so the reference can be taken from the start tag while the
         // reader is still on it.
         getBasket().setDefaultCalculation(this);
      }
      // skip element
      XML.skipElement(getStreamReader());
   }
   
   private void readView()
         throws XMLStreamException, XMLSchemaException, InconsistentStateException {
      
      final VersionInfo obx = getVersionInfo();
      // Views in files whose vendor and application keys match and whose application version
      // compares at or below 4.3.1 are skipped rather than read.
      if (obx.getVendorKey().equals("EasternGraphics") &&
          obx.getApplicationKey().equals("EAI-Server") &&
          (obx.getApplicationVersion().compare(4, 3, 1) <= 0)) {
         // skip element in OBX
         XML.skipElement(getStreamReader());
         return;
      }
      // A fresh view reader is built per view element, sharing this reader's basket and stream.
      new BasketViewXMLReader(getBasket(), this).read();
   }
   
   private void validateDefaultValueColumnIds()
         throws InconsistentStateException {
      
      try {
         Basket basket = getBasket();
         Set<ColumnId> columnIds = basket.getColumnIds();
         for (ColumnId columnId : columnIds) {
            var column = basket.getColumn(columnId);
            ColumnId defaultValueColumnId = column.getDefaultValueColumnId();
            // Only columns that name a default-value source are checked; that source must itself
            // be a column in the basket.
            if (!defaultValueColumnId.isNull()) {
               // column which is declared as default value (source) column
               // must exists
               if (!columnIds.contains(defaultValueColumnId)) {
                  throw new InconsistentStateException(
                        "column %s uses non-existant column %s as default value",
                        columnId, defaultValueColumnId
                  );
               }
            }  // end of if(!defaultValueColumnId.isNull())
         }  // end of for(ColumnId columnId :)
      }
      catch (ArgumentException aex) {
         // getColumn is given only ids taken from getColumnIds, so an ArgumentException here is
         // treated as an internal error rather than a validation failure.
         throw new AssertionError(aex);  // should not happen
      }
   }
   
   // a Translator convenience method
   private static MsgStr i18n(String msg) {
      
      // Messages are looked up with this class as the translation context.
      return Translator.i18n(BSKReader.class, msg);
   }
   
   /**
    * <p>
    * The class {@link LoadDocumentCalculationCallbacks} is the
    * {@link ILoadDocumentCalculationCallbacks callback} for loading a new
    * document calculation.
    * </p>
    *
    */
   private class LoadDocumentCalculationCallbacks
         implements ILoadDocumentCalculationCallbacks {
      
      /**
       * Item calculations reported during one document-calculation load, in the order they arrive.
       */
      private final ArrayList<DispRef<? extends IItemCalculation>> m_itemCalcs;

      LoadDocumentCalculationCallbacks() {
         
         m_itemCalcs = new ArrayList<>();
      }
      
      @Override
      public IDocumentCallbacks getDocumentCallbacks() {
         
         // Each call delegates to the basket, so document callbacks are shared with the basket
         // rather than held here.
         return getBasket().getDocumentCalculationCallbacks();
      }

      @Override
      public boolean isUnusedPricingProcedureName(String pricingProcedureName) {
         
         // Linear scan over the basket's calculations; returns true when there are none or no
         // pricing procedure has this name.
         for (IDocumentCalculation calc : getBasket().getPriceCalculations()) {
            if (calc.getPricingProcedure().getName().equals(pricingProcedureName)) {
               return false;
            }
         }
         return true;
      }

      @Override
      public IItemCallbacks getItemCalbacks(UUID itemId) {
         
         // Returns null both when the id maps to a non-article item and when the lookup yields
         // null, since instanceof is false for null.
         IBasketItem item = getBasket()._getItem(new BItemId(itemId));
         if (item instanceof ArticleItem) {
            return ((ArticleItem) item).getItemCalculationCallbacks();
         }
         return null;
      }
      
      @Override
      public void newItemCalculation(DispRef<? extends IItemCalculation> calc) {

         if (calc == null) {
            // Null is rejected so the list handed to addDocumentCalculation holds only real
            // references.
            throw new NullArgumentException("itemCalc");
         }
         m_itemCalcs.add(calc);
      }

      @Override
      public int getItemCount()
            throws InconsistentStateException {
         
         int itemCount = 0;
         Basket basket = getBasket();
         BItemId folderId = basket.getTopFolderId();
         // A basket without a top folder has no items, so the count is 0.
         if (folderId.isNull()) {
            return 0;
         }
         // initialize an item queue
         ArrayDeque<IBasketItem> stack = new ArrayDeque<>();
         try {
            stack.add(basket.getItem(folderId));
         }
         catch (UnknownItemIdException uiiex) {
            throw new InconsistentStateException(uiiex, "top folder not found");
         }
         // traverse through all basket items
         HashSet<BItemId> folders = new HashSet<>();
         // poll takes from the head while addAll appends at the tail, so the tree is walked
         // breadth first despite the variable's name.
         for (IBasketItem item; (item = stack.poll()) != null; ) {
            // detect cycle
            if (!folders.add(item.getItemId())) {
               throw new InconsistentStateException("cycle in basket tree");
            }
            // visit the item
            if (item instanceof ArticleItem) {
               ++itemCount;
            }
            // enqueue children
            stack.addAll(item.getChildren());
         }
         return itemCount;
      }

      @Override
      public VersionInfo getOBXVersionInfo() {

         // Gives the loader the version info read from this file's versionInfo element.
         return getVersionInfo();
      }
      
      List<DispRef<? extends IItemCalculation>> getItemCalculations() {
         
         // The returned list cannot be changed by callers but still reflects later additions to
         // m_itemCalcs.
         return Collections.unmodifiableList(m_itemCalcs);
      }
   }  // end of members LoadDocumentCalculationCallbacks
}
