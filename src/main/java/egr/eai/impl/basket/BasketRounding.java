/*
 * Holds a basket's rounding rules: a default mode and interval, a Swedish rounding begin, mode and
 * interval, and whether discounts are rounded. The values start as fixed defaults and can be
 * replaced from an IBasketConfig through setDefaultValues or from a saved roundingModes XML
 * element through read. write emits the same element, with one roundingMode child for the default
 * rule and one for the Swedish rule. Once the object is built, the rules cannot be changed through
 * the setter methods.
 */
package egr.eai.impl.basket;

import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketRounding;
import egr.eai.basket.SwedishRoundingBegin;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ISession;
import egr.eai.types.Money;
import egr.eai.types.RoundingInterval;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.eai.util.xml.XML;
import egr.eai.xml.ElementFormat;

import java.io.IOException;
import java.math.RoundingMode;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Instances of this class store the rounding modes of the owning basket.
 */
final class BasketRounding implements IBasketRounding {

   private final ISession m_session;

   private RoundingMode        m_defRndMode;
   private RoundingInterval    m_defRndInterval;

   /**
    * SwedishRoundingBegin.None means Swedish rounding is off; its mode is then UNNECESSARY and its
    * interval Undefined.
    */
   private SwedishRoundingBegin m_swedRndBegin;
   private RoundingMode         m_swedRndMode;
   private RoundingInterval     m_swedRndInterval;

   /**
    * Written as discount="default" when true and discount="none" when false.
    */
   private boolean             m_roundedDiscounts;

   /**
    * Creates a new rounding definition.
    * <p>The default rounding is initialized to the money default rounding mode and a 0.01 interval,
    * the Swedish rounding is disabled, and rounded discounts are enabled.</p>
    */
   BasketRounding(ISession session) {
      assert session != null;
      m_session = session;
      m_defRndMode = Money.getDefaultRoundingMode();
      m_defRndInterval = RoundingInterval.RI_0_01;
      m_swedRndBegin = SwedishRoundingBegin.None;
      m_swedRndMode = RoundingMode.UNNECESSARY;
      m_swedRndInterval = RoundingInterval.Undefined;
      m_roundedDiscounts = true;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RoundingMode getDefaultRoundingMode() {
      return m_defRndMode;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RoundingInterval getDefaultRoundingInterval() {
      return m_defRndInterval;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SwedishRoundingBegin getBeginOfSwedishRounding() {
      return m_swedRndBegin;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RoundingMode getSwedishRoundingMode() {
      return m_swedRndMode;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public RoundingInterval getSwedishRoundingInterval() {
      return m_swedRndInterval;
   }

   /**
    * Sets the basket default values.
    */
   void setDefaultValues(IBasketConfig config) {
      // Each assignment is checked as it is made, so a failure can leave some fields already
      // overwritten; the catch block then resets all five rounding fields together.
      try {
         if ((m_defRndMode = config.getDefaultRoundingMode()) == null)
            throw new NullPointerException("m_defRndMode");
         if ((m_defRndInterval = config.getDefaultRoundingInterval()) == null)
            throw new NullPointerException("m_defRndInterval");

         if ((m_swedRndBegin = config.getBeginOfSwedishRounding()) == null)
            throw new NullPointerException("m_swedRndBegin");
         if ((m_swedRndMode = config.getSwedishRoundingMode()) == null)
            throw new NullPointerException("m_swedRndMode");
         if ((m_swedRndInterval = config.getSwedishRoundingInterval()) == null)
            throw new NullPointerException("m_swedRndInterval");

         // A real rounding mode needs an interval; only UNNECESSARY may go without one.
         if (m_defRndMode != RoundingMode.UNNECESSARY && m_defRndInterval == RoundingInterval.Undefined)
            throw new IllegalStateException("default rounding interval can't be Undefined if default rounding mode is not UNNECESSARY");

         if (m_swedRndBegin == SwedishRoundingBegin.Undefined)
            throw new IllegalStateException("begin of swedish rounding is undefined");
         // An interval is required only when Swedish rounding is switched on and its mode actually
         // rounds.
         if (m_swedRndBegin != SwedishRoundingBegin.None && m_swedRndMode != RoundingMode.UNNECESSARY && m_swedRndInterval == RoundingInterval.Undefined)
            throw new IllegalStateException("Swedish rounding interval can't be Undefined  if Swedish rounding is enabled and Swedish rounding mode is not UNNECESSARY");
      } catch (IllegalStateException | NullPointerException exc) {
         // Any null or inconsistent config value is logged at debug level and then falls back to
         // the same values the constructor uses.
         Logger.get(m_session, LOG_FACILITY.get()).debug(exc);
         m_defRndMode       = Money.getDefaultRoundingMode();
         m_defRndInterval   = RoundingInterval.RI_0_01;
         m_swedRndBegin     = SwedishRoundingBegin.None;
         m_swedRndMode      = RoundingMode.UNNECESSARY;
         m_swedRndInterval  = RoundingInterval.Undefined;
      }

      // Evaluated even after a fallback, so the discount setting comes only from the session
      // property and stays true unless Funcs.isPropertyFalse reports that property as false.
      m_roundedDiscounts = !Funcs.isPropertyFalse(m_session, "egr.eai.basket.RoundedDiscounts");
   }

   /**
    * Changing the default rounding of the basket is not supported.
    */
   void setDefaultRounding(RoundingMode defRndMode, RoundingInterval defRndInterval) {
      // The setter always throws, so the rounding can only be set through setDefaultValues or
      // read.
      throw new UnsupportedOperationException();
   }

   /**
    * Changing the Swedish rounding rule is not supported.
    */
   void setSwedishRounding(SwedishRoundingBegin swedRndBegin, RoundingMode swedRndMode, RoundingInterval swedRndInterval) {
      throw new UnsupportedOperationException();
   }

   /** Stores this basket's settings in the context's XML stream. */
   void write(BasketSaveContext ctx) throws IOException {
      // A local copy, so that legacy export writes "none" without changing the stored setting.
      boolean roundedDiscounts = m_roundedDiscounts;
      // With legacy calculation export the basket doesn't use discount rounding
      if (ctx.getLegacyCalculationExport() != null) {
         roundedDiscounts = false;
      }
      ctx.startElement("roundingModes", ElementFormat.MultiLine);
      ctx.attribute("discount", roundedDiscounts ? "default" : "none");
      // The default rule is written with begin Undefined, which the helper below turns into
      // type="default".
      write(ctx, SwedishRoundingBegin.Undefined,  m_defRndMode, m_defRndInterval);
      if (m_swedRndBegin != SwedishRoundingBegin.Undefined) {
         write(ctx, m_swedRndBegin, m_swedRndMode, m_swedRndInterval);
      }
      ctx.endElement();
   }

   /** Reads this basket's settings from the context's XML stream. */
   void read(XMLStreamReader stream) throws XMLStreamException, XMLSchemaException {
      readRoundingModes(stream);
   }

   /** Stores a single rounding definition to the XML stream. */
   private static void write(BasketSaveContext ctx, SwedishRoundingBegin swedRndBegin, RoundingMode rndMode, RoundingInterval rndInterval) throws IOException {
      ctx.startElement("roundingMode", ElementFormat.SingleLine);
      // Only the default rule uses begin Undefined; any other value, None included, is written as
      // type="swedish" with a begin attribute.
      if (swedRndBegin == SwedishRoundingBegin.Undefined) {
         ctx.attribute("type", "default");
      } else {
         ctx.attribute("type", "swedish");
         ctx.attribute("begin", swedRndBegin.toOBXString());
      }
      // With begin None, mode and interval are left out. The default rule (Undefined) always
      // writes them, so an UNNECESSARY default mode also writes its interval.
      if (swedRndBegin != SwedishRoundingBegin.None) {
         ctx.attribute("mode", XML.toOBXString(rndMode));
         ctx.attribute("interval", rndInterval.toOBXString());
      }
      ctx.endElement();
   }

   /** Reads all roundingModes elements from the XML stream. */
   private void readRoundingModes(XMLStreamReader stream) throws XMLStreamException, XMLSchemaException {
      String
         name = XML.getAttribute(stream, "discount")
      ;
      // The discount attribute is read first, before any child element.
      switch (name) {
      case "none":       m_roundedDiscounts = false; break;
      case "default":    m_roundedDiscounts = true; break;
      default:  XML.invalidAttributeValue(stream, "discount", name);
      }
      // Reads each child start tag in turn; roundingMode children are parsed and any other element
      // is skipped whole.
      while ((name = XML.readNextStartElementTag(stream)) != null) {
         switch (name) {
         case "roundingMode":   readRoundingMode(stream); break;
         default:                XML.skipElement(stream);
         }
      }
   }

   /** Reads a single roundingMode element from the XML stream. */
   private void readRoundingMode(XMLStreamReader stream) throws XMLStreamException, XMLSchemaException {
      SwedishRoundingBegin swedRndBegin;
      RoundingMode mode;
      RoundingInterval interval;
      String
         name = XML.getAttribute(stream, "type")
      ;
      switch (name) {
      case "default":    swedRndBegin = SwedishRoundingBegin.Undefined; break;
      // Only a Swedish rule carries a begin attribute; the default rule is marked internally with
      // Undefined.
      case "swedish":    swedRndBegin = XML.getAttribute(stream, "begin", SwedishRoundingBegin.parser()); break;
      default:  XML.invalidAttributeValue(stream, "type", name); return;
      }
      // Mirrors write: begin None means no mode or interval is read, and the fields get the same
      // values the constructor uses for disabled Swedish rounding.
      if (swedRndBegin == SwedishRoundingBegin.None) {
         mode = RoundingMode.UNNECESSARY;
         interval = RoundingInterval.Undefined;
      } else {
         mode = XML.getAttribute(stream, "mode", XML.roundingModeParser());
         // An interval attribute written for an UNNECESSARY mode is ignored, and the interval
         // becomes Undefined.
         if (mode == RoundingMode.UNNECESSARY) {
            interval = RoundingInterval.Undefined;
         } else {
            interval = XML.getAttribute(stream, "interval", RoundingInterval.parser());
         }
      }
      // A later element of the same type overwrites an earlier one, so with two type="default"
      // elements the last one wins.
      if (swedRndBegin == SwedishRoundingBegin.Undefined) {
         m_defRndMode = mode;
         m_defRndInterval = interval;
      } else {
         m_swedRndBegin = swedRndBegin;
         m_swedRndMode = mode;
         m_swedRndInterval = interval;
      }
      // Moves past the rest of the roundingMode element, so the loop in readRoundingModes
      // continues with the next child tag.
      XML.skipElement(stream);
   }


}
