/*
 * Keeps a session-bound, editable layer over a base tax configuration. Schemes asked for by ID are
 * deep-copied from the base, with their types and categories, and cached by ID. One scheme is
 * tracked as current, and an optional project scheme, loaded from XML, shadows lookups for its ID.
 * Selecting, resetting or replacing a scheme updates the current scheme and notifies registered
 * listeners. The current scheme can be written as a <taxScheme> element whose layout readTaxScheme
 * parses back. Every public entry point except removeChangeListener first checks that the object
 * is not disposed.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.pricing.CalculationRule;
import egr.eai.basket.tax.BasketTaxConfigurationFactory;
import egr.eai.basket.tax.IBasketTaxConfiguration;
import egr.eai.basket.tax.ITaxCategory;
import egr.eai.basket.tax.ITaxConfigChangeListener;
import egr.eai.basket.tax.ITaxConfiguration;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.OrderedTax;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.basket.tax.UnknownTaxSchemeException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILocale;
import egr.eai.fw.ILogger;
import egr.eai.fw.ISession;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;
import egr.eai.xml.IXMLWriter;
import egr.epr.ieee754.Decimal;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Currency;
import java.util.HashMap;
import java.util.Optional;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Instances come only from the nested Factory, because the constructor is private.
 */
final class BasketTaxConfiguration extends TaxConfiguration implements IBasketTaxConfiguration
{
   public static final class Factory extends BasketTaxConfigurationFactory
   {
      @Override
      protected DispRef<IBasketTaxConfiguration> _newInstance(ISession session, ITaxConfiguration baseCfg)
      {
         // TaxConfiguration::dispose is passed as the disposal action for the wrapped
         // configuration.
         return DispRef.wrap(new BasketTaxConfiguration(session, baseCfg), TaxConfiguration::dispose);
      }
   }

   @Override
   public BasketTaxScheme getTaxScheme(String schemeId) throws ArgumentException, UnknownTaxSchemeException
   {
      checkDisposed();

      // Always get the project scheme even if it was previously put into the temporary cache as a current scheme
      if (m_projScheme != null && m_projScheme.getId().equals(schemeId)) { return m_projScheme; }

      // This will throw an exception if the ID is invalid
      final String validatedId = this.validateSchemeId(schemeId);

      // A cached copy is returned as is, so edits made to it earlier survive later lookups. On a
      // miss the base scheme is deep-copied and cached under the copy's ID, so the next call
      // returns that same instance.
      BasketTaxScheme taxScheme = this.lookupTaxScheme(validatedId);
      if (taxScheme == null)
      {
         // not found in cache, add new scheme
         taxScheme = this.createCopyOfScheme(this.getBaseTaxScheme(validatedId));
         m_taxSchemes.put(taxScheme.getId(), taxScheme);
      }
      return taxScheme;
   }

   @Override
   public BasketTaxScheme getCurrentTaxScheme()
   {
      this.checkDisposed();
      // Set by the constructor, by selectCurrentTaxScheme, reset and replaceCachedScheme, and
      // nulled by clear.
      return m_currScheme;
   }

   @Override
   public SortedSet<String> getKnownCountries()
   {
      this.checkDisposed();
      if (m_baseCfg == null) { throw new IllegalStateException("no base configuration"); }
      // The set from the base is extended in place, so a loaded project scheme's country shows up
      // even when the base does not list it.
      final SortedSet<String> result = m_baseCfg.getKnownCountries();
      if (m_projScheme != null) { result.add(m_projScheme.getCountry()); }
      return result;
   }

   @Override
   public SortedSet<String> getKnownRegions(String countryCode) throws ArgumentException
   {
      this.checkDisposed();
      if (m_baseCfg == null) { throw new IllegalStateException("no base configuration"); }
      final SortedSet<String> result = m_baseCfg.getKnownRegions(countryCode);
      // The project scheme's region is added only when it belongs to the country being asked
      // about.
      if (m_projScheme != null && m_projScheme.getCountry().equals(countryCode))
      {
         result.add(m_projScheme.getRegion());
      }
      return result;
   }

   @Override
   public SortedSet<String> getKnownTaxSchemes(String countryCode, String regionCode) throws ArgumentException
   {
      this.checkDisposed();
      if (m_baseCfg == null) { throw new IllegalStateException("no base configuration"); }
      final SortedSet<String> result = m_baseCfg.getKnownTaxSchemes(countryCode, regionCode);
      // The project scheme's ID is added only when both its country and its region match the
      // query.
      if (   m_projScheme != null
          && m_projScheme.getCountry().equals(countryCode)
          && m_projScheme.getRegion().equals(regionCode))
      {
         result.add(m_projScheme.getId());
      }
      return result;
   }

   @Override
   public BasketTaxScheme selectCurrentTaxScheme(String schemeId)
      throws ArgumentException, UnknownTaxSchemeException
   {
      this.checkDisposed();

      // The following call will throw an exception if schemeId is invalid
      final BasketTaxScheme taxScheme = this.getTaxScheme(schemeId);

      // Invariants: taxScheme non-null, taxScheme.getId() == schemeId
      assert taxScheme.getId().equals(schemeId);

      // The explicit selection is recorded because getCurrentSchemeId prefers it over the current
      // scheme's ID.
      m_selSchemeId = schemeId;
      // Listeners are notified even when the selected scheme was already current.
      this.currentTaxSchemeChanged(taxScheme);
      return taxScheme;
   }

   @Override
   public BasketTaxScheme resetTaxScheme(String schemeId)
      throws ArgumentException, UnknownTaxSchemeException
   {
      this.checkDisposed();

      // This will throw an exception if the ID is invalid
      final String validatedId = this.validateSchemeId(schemeId);

      // The default comes from the base, not from the cache, so edits made to the cached copy are
      // discarded.
      ITaxScheme defaultTaxScheme = null;
      try { defaultTaxScheme = this.getDefaultTaxScheme(validatedId); }
      catch (UnknownTaxSchemeException e)
      {
         // A project scheme the base does not know has no default to go back to, so it is returned
         // unchanged. Any other unknown ID rethrows.
         if (m_projScheme != null && m_projScheme.getId().equals(validatedId))
         {
            // The requested scheme is the project scheme, return the cached scheme as is.
            return m_projScheme;
         }
         throw e;
      }

      // A fresh copy replaces the cached one. A project scheme with the same ID loses that status,
      // and a current scheme with that ID is swapped for the copy.
      final BasketTaxScheme taxScheme = this.createCopyOfScheme(defaultTaxScheme);
      this.replaceCachedScheme(taxScheme);
      // Listeners are told when the reset scheme is the selected one, or the current one when
      // nothing is selected.
      if (validatedId.equals(this.getCurrentSchemeId()))
      {
         this.notifyCurrentTaxSchemeChanged(validatedId);
      }
      return taxScheme;
   }

   public ITaxScheme getDefaultTaxScheme(String schemeId)
      throws ArgumentException, UnknownTaxSchemeException
   {
      this.checkDisposed();
      ITaxConfiguration defaultTaxCfg = m_baseCfg;
      if (defaultTaxCfg == null) { throw new IllegalStateException("no base configuration"); }
      return defaultTaxCfg.getTaxScheme(schemeId);
   }

   @Override
   public void addChangeListener(ITaxConfigChangeListener listener)
   {
      this.checkDisposed();
      if (listener == null) { throw new NullArgumentException("listener"); }
      // addIfAbsent rejects a listener already registered. The copy-on-write list lets the notify
      // loops iterate while listeners are added or removed.
      if (!m_changeListeners.addIfAbsent(listener))
      {
         throw new IllegalArgumentException("listener: already added");
      }
   }

   @Override
   public void removeChangeListener(ITaxConfigChangeListener listener)
   {
      // Removing a listener that was never added leaves the list unchanged. No disposal check is
      // made here.
      m_changeListeners.remove(listener);
   }

   @Override
   public void reset()
   {
      this.checkDisposed();

      // All copies, the selection and the project scheme are dropped before the default is
      // fetched, so getTaxScheme makes a new copy of the base's current scheme and caches it.
      m_projScheme = null;
      m_currScheme = null;
      m_taxSchemes.clear();
      m_selSchemeId = "";
      this.currentTaxSchemeChanged(this.getDefaultCurrentScheme());
   }

   @Override
   public BasketTaxScheme getProjectTaxScheme()
   {
      this.checkDisposed();
      return m_projScheme;
   }

   @Override
   public void setProjectFallbackTaxScheme()
   {
      this.checkDisposed();
      assert m_projScheme == null;
      // This goes through selectCurrentTaxScheme, so the scheme becomes current as well as the
      // project scheme. A failure to find the ID is treated as an assertion failure, not a checked
      // error.
      try { m_projScheme = selectCurrentTaxScheme("ZZ"); } // sets project tax scheme (cf. setProjectTaxScheme).
      catch (ArgumentException | UnknownTaxSchemeException e) { throw new AssertionError(e); }
   }

   @Override
   public void saveCurrentScheme(IXMLWriter writer) throws IOException
   {
      this.checkDisposed();
      BasketTaxScheme scheme = this.getCurrentTaxScheme();
      // With no current scheme, nothing is written.
      if (scheme == null) { return; }

      final Currency schemeCurr = scheme.getCurrency();
      final Optional<LocalDate> schemeDate = scheme.getTaxDate();

      // Types are written before taxOrder and taxGroup because readOrderedTax and readTaxGroup
      // look up types that must already be read.
      writer.startElement("taxScheme", ElementFormat.MultiLine);
      writer.attribute("id", scheme.getId());
      if (schemeCurr != null)
      {
         writer.attribute("currency", schemeCurr.getCurrencyCode());
      }
      if (schemeDate.isPresent())
      {
         writer.attribute("taxDate", schemeDate.get().toString());
      }

      for(BasketTaxType taxType : scheme.getTaxTypes())
      {
         this.saveType(writer, taxType);
      }

      this.saveTaxOrder(writer, scheme);

      this.saveTaxGroups(writer, scheme);

      writer.endElement();
   }

   @Override
   public void loadProjectScheme(XMLStreamReader reader)
      throws XMLStreamException, XMLSchemaException
   {
      this.checkDisposed();
      // Precondition: the reader must be positioned on a <taxScheme> start tag. Otherwise an
      // IllegalStateException is thrown.
      if (reader.isStartElement() && reader.getLocalName().equals("taxScheme"))
      {
         this.setProjectTaxScheme(this.readTaxScheme(reader));
      }
      else
      {
         throw new IllegalStateException("reader not at start of <taxScheme> element");
      }
   }

   @Override
   /* package */ ILocale getLocale()
   {
      this.checkDisposed();
      return m_session.getLocale();
   }

   @Override
   /* package */ BasketTaxScheme lookupTaxScheme(String schemeId)
   {
      this.checkDisposed();
      assert schemeId != null;
      // Returns null when the ID is not cached. No copy is made here.
      return m_taxSchemes.get(schemeId);
   }

   /* package */ ISession getSession()
   {
      this.checkDisposed();
      return m_session;
   }

   /* package */ ITaxConfiguration getBaseConfiguration()
   {
      this.checkDisposed();
      return m_baseCfg;
   }

   /* package */ void notifyTaxRateChanged(String schemeCountry, String schemeRegion,
                                           String categoryId, Decimal64 taxRate)
   {
      this.checkDisposed();
      // A RuntimeException from one listener is logged at debug level, so the remaining listeners
      // are still called.
      for(ITaxConfigChangeListener listener : m_changeListeners)
      {
         try { listener.taxRateChanged(schemeCountry, schemeRegion, categoryId, taxRate); }
         catch(RuntimeException e) { this.log().debug(e); }
      }
   }

   @Override
   protected void clear()
   {
      // The finally block makes sure the superclass clear runs even if clearing the local state
      // throws.
      try
      {
         m_changeListeners.clear();
         m_taxSchemes.clear();
         m_selSchemeId = "";
         m_projScheme = null;
         m_currScheme = null;
      }
      finally
      {
         super.clear();
      }
   }

   // === Private methods ======================================================

   private BasketTaxConfiguration(ISession session, ITaxConfiguration baseCfg)
   {
      // getLogger rejects a null session before the superclass is built.
      super(getLogger(session));
      if (baseCfg == null) { throw new NullArgumentException("baseCfg"); }
      m_session = session;
      m_baseCfg = baseCfg;
      m_changeListeners = new CopyOnWriteArrayList<>();
      // The cache must exist before the next line, because fetching the current scheme goes
      // through getTaxScheme, which puts into it.
      m_taxSchemes = new HashMap<>();
      // At this point m_selSchemeId still holds its initial "", so the base's current scheme is
      // copied and cached as the starting current scheme.
      m_currScheme = this.fetchCurrentTaxScheme();
   }

   private void currentTaxSchemeChanged(BasketTaxScheme scheme)
   {
      m_currScheme = scheme;
      this.notifyCurrentTaxSchemeChanged(scheme.getId());
   }

   private void replaceCachedScheme(BasketTaxScheme taxScheme)
   {
      // Systematically add the new scheme even if there was one with the same
      // ID before.
      m_taxSchemes.put(taxScheme.getId(), taxScheme);

      // A replacement carrying the project scheme's ID demotes that scheme, so it no longer
      // shadows getTaxScheme.
      if (m_projScheme != null && m_projScheme.getId().equals(taxScheme.getId()))
      {
         m_projScheme = null;
      }

      // If the replaced ID was current, the new copy becomes current and listeners are notified.
      if (m_currScheme != null && m_currScheme.getId().equals(taxScheme.getId()))
      {
         this.currentTaxSchemeChanged(taxScheme);
      }
   }

   private BasketTaxScheme createCopyOfScheme(ITaxScheme srcScheme)
   {
      // A deep copy is built level by level: the scheme, then each type, then each type's
      // categories. A type or category that cannot be added is only logged and then dropped.
      final BasketTaxScheme newScheme = new BasketTaxScheme(this, srcScheme);
      for(ITaxType srcType : srcScheme.getTaxTypes())
      {
         if (!newScheme.addType(this.createCopyOfType(srcType, newScheme)))
         {
            this.log().debug("failed to add new tax type");
         }
      }
      return newScheme;
   }

   private BasketTaxType createCopyOfType(ITaxType srcType, BasketTaxScheme newScheme)
   {
      final BasketTaxType newType = new BasketTaxType(newScheme, srcType);
      // Categories are copied only for types whose categories can be enumerated.
      if (srcType.hasEnumerableCategories())
      {
         for(ITaxCategory srcCat : srcType.getTaxCategories())
         {
            if (!newType.addCategory(this.createCopyOfCategory(srcCat, newType)))
            {
               this.log().debug("failed to add new tax category");
            }
         }
      }
      return newType;
   }

   private BasketTaxCategory createCopyOfCategory(ITaxCategory srcCategory, BasketTaxType newType)
   {
      return new BasketTaxCategory(newType, srcCategory);
   }

   private void notifyCurrentTaxSchemeChanged(String schemeId)
   {
      for(ITaxConfigChangeListener listener : m_changeListeners)
      {
         // Throwable is caught, not just RuntimeException, so no failing listener stops the loop.
         try { listener.currentTaxSchemeChanged(schemeId); }
         catch(Throwable e) { this.log().debug(e); }
      }
   }

   private String getCurrentSchemeId()
   {
      // An explicit selection wins. Otherwise the current scheme's ID is used, and "" is returned
      // when there is neither.
      if (!m_selSchemeId.isEmpty()) { return m_selSchemeId; }
      BasketTaxScheme taxScheme = this.getCurrentTaxScheme();
      if (taxScheme == null)
      {
         this.log().debug("no current tax scheme");
         return "";
      }
      else return taxScheme.getId();
   }

   private ITaxScheme getBaseTaxScheme(String schemeId) throws ArgumentException, UnknownTaxSchemeException
   {
      if (m_baseCfg == null) { throw new IllegalStateException("no base configuration"); }
      return m_baseCfg.getTaxScheme(schemeId);
   }

   private BasketTaxScheme fetchCurrentTaxScheme()
   {
      this.checkDisposed();
      // A selection ID that cannot be resolved is turned into an AssertionError.
      try { return m_selSchemeId.isEmpty() ? this.getDefaultCurrentScheme() : this.getTaxScheme(m_selSchemeId); }
      catch (ArgumentException | UnknownTaxSchemeException e)  { throw new AssertionError(e); }
   }

   private BasketTaxScheme getDefaultCurrentScheme()
   {
      // The base's current scheme is looked up through getTaxScheme, so the result is a cached
      // copy, not the base object.
      try { return this.getTaxScheme(m_baseCfg.getCurrentTaxScheme().getId()); }
      catch (ArgumentException | UnknownTaxSchemeException e) { throw new AssertionError(e); }
   }

   private void setProjectTaxScheme(BasketTaxScheme scheme)
   {
      this.checkDisposed();
      // Clearing first drops an old project scheme even when its ID differs from the new one.
      m_projScheme = null;
      this.replaceCachedScheme(scheme);
      // Assigned after caching, so the selection below hits the project-scheme shortcut in
      // getTaxScheme and returns this very instance.
      m_projScheme = scheme;
      try
      {
         final BasketTaxScheme original = this.selectCurrentTaxScheme(scheme.getId());
         assert(original == scheme);
      }
      catch (ArgumentException | UnknownTaxSchemeException e) { throw new AssertionError(e); }
   }

   private void saveType(IXMLWriter writer, BasketTaxType srcType) throws IOException
   {
      final TaxRateUnit rateUnit = srcType.getRateUnit();
      final OrderLevel roundPos = srcType.getRoundingPosition();
      writer.startElement("taxType", ElementFormat.MultiLine);
      writer.attribute("id", srcType.getId());
      writer.attribute("unit", rateUnit.toString());
      writer.attribute("rndpos", roundPos.getOBXValue());
      // enumCats is written only when false, which matches the reader's default of true.
      if (!srcType.hasEnumerableCategories()) { writer.attribute("enumCats", false); }
      for(BasketTaxCategory srcCat : srcType.getTaxCategories())
      {
         this.saveCategory(writer, srcCat);
      }
      writer.endElement();
   }

   private void saveCategory(IXMLWriter writer, BasketTaxCategory srcCat) throws IOException
   {
      final Decimal64 rate = srcCat.getRate();
      final boolean readOnly = srcCat.isRateReadOnly();
      final TaxRateUnit rateUnit = srcCat.getRateUnit();
      final CalculationRule calcRule = srcCat.getCalculationRule();
      writer.startElement("taxCategory", ElementFormat.SingleLine);
      writer.attribute("id", srcCat.getId());
      // A non-finite rate, such as the NaN that readTaxCategory uses for a missing rate, is left
      // out and reads back as NaN.
      if (rate.isFinite()) { writer.attribute("rate", (Decimal)rate); } // Only finite rates are saved
      if (readOnly) { writer.attribute("readOnly", "true"); }
      if (rateUnit != null) { writer.attribute("rateUnit", rateUnit.toString()); }
      // NB case of rateUnit incompatible with category tax type not covered
      if (calcRule != null) { writer.attribute("calcRule", calcRule.toOBXString()); }
      writer.endElement();
   }

   private void saveTaxOrder(IXMLWriter writer, BasketTaxScheme srcScheme) throws IOException
   {
      writer.startElement("taxOrder", ElementFormat.MultiLine);
      for(OrderedTax orderedTax : srcScheme.getOrderedTaxes())
      {
         this.saveTax(writer, orderedTax);
      }
      writer.endElement();
   }

   private void saveTaxGroups(IXMLWriter writer, BasketTaxScheme srcScheme) throws IOException
   {
      for(BasketTaxGroup taxGroup : srcScheme.getTaxGroups())
      {
         writer.startElement("taxGroup", ElementFormat.MultiLine);
         writer.attribute("id", taxGroup.getId());
         // The empty-string default matches readTaxGroup, which treats an empty default type or
         // category as none.
         writer.optAttribute("defaultTypeId", taxGroup.getDefaultTypeId(), "");
         writer.optAttribute("defaultCategoryId", taxGroup.getDefaultCategoryId(), "");
         for(OrderedTax tax : taxGroup.getTaxes())
         {
            this.saveTax(writer, tax);
         }
         writer.endElement();
      }
   }

   /**
    * Saves a tax reference in the OBX format. This method works for the
    * tax order and tax group parts in a scheme.
    *
    * @param srcTax Source tax reference to be saved
    */
   private void saveTax(IXMLWriter writer, OrderedTax srcTax) throws IOException
   {
      // readOrderedTax reads this back, requiring a known type and an order from 0 to
      // Short.MAX_VALUE.
      writer.startElement("tax", ElementFormat.SingleLine);
      writer.attribute("type", srcTax.getTypeId());
      writer.attribute("order", srcTax.getOrder());
      writer.endElement();
   }

   /**
    * Reads a tax scheme from an XML stream reader. The reader must be at the
    * start tag of a &lt;taxScheme&gt; element; this element is fully consumed by
    * this method invocation.
    *
    * @param reader XML stream reader pointing to a &lt;taxScheme&gt; start element
    *
    * @return Newly allocated tax scheme
    *
    * @throws XMLStreamException Malformed XML stream
    * @throws XMLSchemaException Syntax error in tax scheme element
    */
   private BasketTaxScheme readTaxScheme(XMLStreamReader reader)
      throws XMLStreamException, XMLSchemaException
   {
      final String schemeId = XML.getAttribute(reader, "id");
      final Currency schemeCurr = XML.getAttribute(reader, "currency", XML.currencyParser(), null);
      final LocalDate schemeDate = XML.getAttribute(reader, "taxDate", XML.localDateParser(), null);
      // The ID is checked before the scheme object is built, and the error reports the reader's
      // location.
      if (!this.isValidSchemeId(schemeId, false))
      {
         throw newXMLSchemaException(reader, "invalid 'id' attribute value");
      }
      final BasketTaxScheme taxScheme = new BasketTaxScheme(this, schemeId, schemeCurr, Optional.ofNullable(schemeDate));
      // Child start tags are handled until readNextStartElementTag returns null. Unrecognised
      // children are skipped whole.
      for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
         switch(tag)
         {
            case "taxType": this.readTaxType(reader, taxScheme); break;
            case "taxOrder": this.readTaxOrder(reader, taxScheme); break;
            case "taxGroup": this.readTaxGroup(reader, taxScheme); break;
            default: XML.skipElement(reader); break;
         }
      }
      return taxScheme;
   }

   private void readTaxType(XMLStreamReader reader, BasketTaxScheme taxScheme)
      throws XMLStreamException, XMLSchemaException
   {
      final String typeId = XML.getAttribute(reader, "id");
      final TaxRateUnit rateUnit = XML.getAttribute(reader, "unit", TaxRateUnit.parser());
      // A missing rndpos becomes OrderLevel.Undef, and a missing enumCats defaults to true.
      final OrderLevel roundPos = XML.getAttribute(reader, "rndpos", OrderLevel.parser(), OrderLevel.Undef);
      final boolean enumCats = XML.getBooleanAttribute(reader, "enumCats", true);
      final BasketTaxType taxType = new BasketTaxType(taxScheme, typeId, rateUnit, roundPos, enumCats);
      for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
         switch(tag)
         {
            case "taxCategory": this.readTaxCategory(reader, taxType); break;
            default: XML.skipElement(reader); break;
         }
      }
      // The type is added only after all its categories are read. A second type with the same ID
      // is a schema error.
      if (!taxScheme.addType(taxType))
      {
         throw newXMLSchemaException(reader, "duplicate tax type");
      }
   }

   private void readTaxOrder(XMLStreamReader reader, BasketTaxScheme taxScheme)
      throws XMLStreamException, XMLSchemaException
   {
      for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
         switch(tag)
         {
            case "tax": this.readTax(reader, taxScheme); break;
            default: XML.skipElement(reader); break;
         }
      }
   }

   private void readTaxGroup(XMLStreamReader reader, BasketTaxScheme taxScheme)
      throws XMLStreamException, XMLSchemaException
   {
      final String groupId = XML.getAttribute(reader, "id");
      final String typeId = XML.getAttribute(reader, "defaultTypeId", "");
      final String catId = XML.getAttribute(reader, "defaultCategoryId", "");
      // Default type and category must be both empty or both set. For example, defaultTypeId="T1"
      // with no defaultCategoryId fails at the next branch.
      if (typeId.isEmpty())
      {
         if (!catId.isEmpty())
         {
             throw newXMLSchemaException(reader, "non-empty 'defaultCategoryId' requires non-empty 'defaultTypeId'");
         }
      }
      else
      {
         if (catId.isEmpty())
         {
             throw newXMLSchemaException(reader, "non-empty 'defaultTypeId' requires non-empty 'defaultCategoryId'");
         }
         // The default type must already be defined, which relies on taxType elements coming
         // earlier in the scheme.
         final BasketTaxType refType = taxScheme.lookupTaxType(typeId);
         if (refType == null)
         {
            throw newXMLSchemaException(reader, "unknown default tax type");
         }
         // A default category is checked only for types with enumerable categories. For other
         // types any non-empty ID is accepted.
         if (refType.hasEnumerableCategories() && refType.lookupCategory(catId) == null)
         {
            throw newXMLSchemaException(reader, "unknown default tax category");
         }
      }
      // A null result means a group with this ID already exists.
      final BasketTaxGroup taxGroup = taxScheme.addTaxGroup(groupId, typeId, catId);
      if (taxGroup == null)
      {
         throw newXMLSchemaException(reader, "duplicate tax group identifier");
      }
      for(String tag; (tag = XML.readNextStartElementTag(reader)) != null;)
      {
         switch(tag)
         {
            case "tax": this.readTaxOfGroup(reader, taxScheme, taxGroup); break;
            default: XML.skipElement(reader); break;
         }
      }
      // A group without a default type must list at least one tax.
      if (typeId.isEmpty() && taxGroup.getTaxes().isEmpty())
      {
         throw newXMLSchemaException(reader, "empty tax group");
      }
   }

   private void readTaxCategory(XMLStreamReader reader, BasketTaxType taxType)
      throws XMLStreamException, XMLSchemaException
   {
      final String id = XML.getAttribute(reader, "id");
      // A missing rate becomes NaN, a missing readOnly becomes false, and a missing rateUnit or
      // calcRule stays null.
      final Decimal64 rate = XML.getDecimal64Attribute(reader, "rate", Decimal64.NaN);
      final boolean readOnly = XML.getBooleanAttribute(reader, "readOnly", false);
      final TaxRateUnit rateUnit = XML.getAttribute(reader, "rateUnit", TaxRateUnit.parser(), null);
      final CalculationRule calcRule = XML.getAttribute(reader, "calcRule", CalculationRule.parser(), null);
      final BasketTaxCategory taxCategory = new BasketTaxCategory(taxType, id, rate, readOnly, rateUnit, calcRule);
      // The rest of the category element is consumed so the reader ends past it before the parent
      // loop continues.
      XML.skipElement(reader);
      if (!taxType.addCategory(taxCategory))
      {
         throw newXMLSchemaException(reader, "duplicate tax category");
      }
   }

   private void readTax(XMLStreamReader reader, BasketTaxScheme taxScheme)
      throws XMLStreamException, XMLSchemaException
   {
      // A tax that cannot be added to the scheme order is reported as a duplicate.
      if (!taxScheme.addTax(this.readOrderedTax(reader, taxScheme)))
      {
         throw newXMLSchemaException(reader, "duplicate tax");
      }
   }

   private void readTaxOfGroup(XMLStreamReader reader, BasketTaxScheme taxScheme, BasketTaxGroup taxGroup)
      throws XMLStreamException, XMLSchemaException
   {
      // The same check is made per group, so a tax may appear both in the order and in a group.
      if (!taxGroup.addTax(this.readOrderedTax(reader, taxScheme)))
      {
         throw newXMLSchemaException(reader, "duplicate tax");
      }
   }

   private OrderedTax readOrderedTax(XMLStreamReader reader, BasketTaxScheme taxScheme)
      throws XMLStreamException, XMLSchemaException
   {
      final String typeId = XML.getAttribute(reader, "type");
      if (taxScheme.lookupTaxType(typeId) == null)
      {
         throw newXMLSchemaException(reader, "attribute 'type' of element <tax> specifies an unknown tax type");
      }
      final int askedOrder = XML.getIntegerAttribute(reader, "order");
      // order must fit in 0 to 32767. For example, 40000 or -1 is rejected with the reader's
      // location.
      if (askedOrder < 0 || askedOrder > Short.MAX_VALUE)
      {
         throw newXMLSchemaException(reader, "'order' attribute value out of range");
      }
      // The element is consumed before returning, leaving the reader past the <tax> element.
      XML.skipElement(reader);
      return new OrderedTax(typeId, askedOrder);
   }

   private static XMLSchemaException newXMLSchemaException(XMLStreamReader reader, String message)
   {
      return new XMLSchemaException(reader.getLocation(), message);
   }

   private static ILogger getLogger(ISession session)
   {
      if (session == null) { throw new NullArgumentException("session"); }
      // LOG_FACILITY supplies the facility name used for the session logger.
      return Logger.get(session, LOG_FACILITY.get());
   }

   // === Private fields =======================================================

   private final ISession m_session;
   /**
    * Source of default and fresh copies. Never null after construction.
    */
   private final ITaxConfiguration m_baseCfg;
   private final CopyOnWriteArrayList<ITaxConfigChangeListener> m_changeListeners;
   /**
    * Scheme copies keyed by ID. Each entry's key equals its scheme's ID.
    */
   private final HashMap<String, BasketTaxScheme> m_taxSchemes;
   /**
    * "" means no explicit selection, so getCurrentSchemeId falls back to the current scheme.
    */
   private String m_selSchemeId = "";
   /**
    * m_projScheme, when set, is also cached and returned first by getTaxScheme for its ID.
    */
   private BasketTaxScheme m_projScheme, m_currScheme;
}
