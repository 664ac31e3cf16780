/*
 * Streams an XML tax configuration file with StAX and records its schemes, tax types, tax
 * categories, tax orders, tax groups and variant names in the owning XMLTaxConfiguration. read()
 * requires a single top-level taxes element and then descends through nested readX methods. Each
 * of these loops over child start tags, hands known tags to the next level and skips any other
 * child with its whole subtree. The add helpers read attributes from the start element the reader
 * is on, so they must run before that element's children are consumed. All methods share m_reader,
 * which read() creates and close() releases, and schema errors carry the reader's current
 * location.
 */
package egr.eai.impl.basket.tax;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import egr.eai.basket.tax.OrderLevel;
import egr.eai.basket.tax.OrderedTax;
import egr.eai.basket.tax.TaxRateUnit;
import egr.eai.exceptions.XMLSchemaException;
import egr.eai.fw.ILogger;
import egr.eai.util.xml.XML;
import egr.epr.LanguageTag;
import egr.epr.ieee754.Decimal64;
import egr.generic.Strings;
import egr.generic.URIParser;
import egr.generic.io.Paths;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.time.LocalDate;
import java.util.Currency;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads one configuration file; read() must be called before close() has anything to release, and
 * the caller owns the input stream and the configuration being filled.
 */
final class TaxConfigurationReader implements AutoCloseable
{
  private final XMLTaxConfiguration m_taxCfg;
  private final Path                m_path;
  private final InputStream         m_inputStream;
  /**
   * Null until read() creates it and again after close(), which lets close() run safely before
   * read() or more than once.
   */
  private XMLStreamReader           m_reader;

 /*--------------------------------------------------------------------------*/

  private static final LocalDate MIN_DATE = LocalDate.of(1, 1, 1);
  /**
   * Together with MIN_DATE, gives the inclusive range allowed for import dates and the defaults
   * used when from or to is absent.
   */
  private static final LocalDate MAX_DATE = LocalDate.of(9999, 12, 31);

  /**
   * Passing this empty array makes the last factory choose the XMLSchemaException constructor
   * without format arguments.
   */
  private static final Object[] s_emptyArgs = new Object[0];

 /***************************************************************************/

  TaxConfigurationReader(XMLTaxConfiguration taxCfg, Path path, InputStream inputStream)
  {
    m_taxCfg = taxCfg;
    m_path = path;
    m_inputStream = inputStream;
  }

 /*--------------------------------------------------------------------------*/

  @Override
  public void close() throws IOException, XMLStreamException
  {
    // Does nothing when read() was never called or the reader is already closed.
    if (m_reader != null)
    {
      try
      {
        m_reader.close();
      }
      catch (RuntimeException e)
      {
        // A RuntimeException from closing the reader is logged at debug level and not rethrown;
        // the finally block still clears the field.
        log().debug(e);

        return;
      }
      finally
      {
        m_reader = null;
      }
    }
  }

 /***************************************************************************/

  void read() throws IOException, XMLStreamException, XMLSchemaException
  {
    // The file path string is given as the stream's system id, next to the stream it reads from.
    m_reader = XML.newXMLStreamReader(m_path.toString(), m_inputStream);

    // Records whether the taxes element was already read, so any second top-level start element is
    // rejected; events other than start element and end document fall through the switch
    // unchanged.
    for (boolean hasStartElement = Boolean.FALSE;;)
    {
      switch (m_reader.next())
      {
        case START_ELEMENT:
          if (hasStartElement)
            throw newXMLSchemaException("extra input after </taxes>");

          String tag = m_reader.getLocalName();

          switch (tag)
          {
            case "taxes":
              readTaxes();

              hasStartElement = true;
              break;

            default:
              throw newXMLSchemaException("invalid top level element tag in tax configuration file: %s", tag);
          }
          break;

        // Reaching the end of the document is the only normal way out of the loop.
        case END_DOCUMENT:
          return;
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private ILogger log()
  {
    return m_taxCfg.log();
  }

 /***************************************************************************/

  private void readTaxes() throws XMLStreamException, XMLSchemaException
  {
    String tag;

    // The loop ends when readNextStartElementTag returns null; only taxScheme children are
    // processed here.
    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "taxScheme":
          readTaxScheme();
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxScheme() throws XMLStreamException, XMLSchemaException
  {
    // Runs before the loop because it reads the id, parent and currency attributes of the
    // taxScheme start element the reader is still on.
    TaxScheme scheme = addScheme();
    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "taxType":
          readTaxType(scheme);
          break;

        case "taxOrder":
          readTaxOrder(scheme);
          break;

        case "taxGroup":
          readTaxGroup(scheme);
          break;

        case "variant":
          readVariant(scheme);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxType(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    // Creating the type first reads its id, unit and rndpos attributes before the reader moves
    // into the children.
    TaxType type = addTaxType(scheme);
    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "abbreviation":
          readAbbreviation(type);
          break;

        case "name":
          readName(type);
          break;

        case "taxCategory":
          readTaxCategory(type);
          break;

        case "taxCategories":
          readTaxCategories(type);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readAbbreviation(TaxType type) throws XMLStreamException, XMLSchemaException
  {
    // The lang attribute is read before the text, because readElementText moves the reader past
    // the element; a missing lang becomes LanguageTag.UNDETERMINED.
    type.addAbbreviation
    (
      XML.getAttribute(m_reader, "lang", XML.alpha2LanguageSubtagParser(), LanguageTag.UNDETERMINED),
      XML.readElementText(m_reader)
    );
  }

 /*--------------------------------------------------------------------------*/

  private void readName(TaxType type) throws XMLStreamException, XMLSchemaException
  {
    type.addName
    (
      XML.getAttribute(m_reader, "lang", XML.alpha2LanguageSubtagParser(), LanguageTag.UNDETERMINED),
      XML.readElementText(m_reader)
    );
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxCategory(TaxType type) throws XMLStreamException, XMLSchemaException
  {
    // Inline categories and a taxCategories import exclude each other; this check catches an
    // inline category after an import, and readTaxCategories catches the reverse order.
    if (type.importsTaxCategories())
      throw XML.newSchemaException(m_reader, "inline and imported tax categories are mutually exclusive");

    TaxCategory category = addTaxCategory(type);
    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "name":
          readName(category);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readName(TaxCategory category) throws XMLStreamException, XMLSchemaException
  {
    // Same lang handling as readName for tax types, applied to a category name.
    category.addName(XML.getAttribute(m_reader, "lang", XML.alpha2LanguageSubtagParser(), LanguageTag.UNDETERMINED), XML.readElementText(m_reader));
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxCategories(TaxType type) throws XMLStreamException, XMLSchemaException
  {
    XMLStreamReader reader = m_reader;

    if (! type.getTaxCategories().isEmpty())
      throw XML.newSchemaException(reader, "inline and imported tax categories are mutually exclusive");

    String path = XML.getAttribute(reader, "path");
    // A missing from or to attribute yields null, which validateDate replaces with MIN_DATE or
    // MAX_DATE.
    LocalDate from = XML.getAttribute(reader, "from", XML.localDateParser(), null);
    LocalDate to   = XML.getAttribute(reader, "to",   XML.localDateParser(), null);

    // Java evaluates these arguments left to right, so a bad path is reported before a bad from
    // date, and that before a bad to date.
    type.addImportedTaxCategories
    (
      reader, resolveRelativePath(path), validateDate(from, "from", MIN_DATE), validateDate(to, "to", MAX_DATE)
    );
    // Any content inside taxCategories is skipped without being read.
    XML.skipElement(reader);
  }

  /*--------------------------------------------------------------------------*/

  private Path resolveRelativePath(String rawPath) throws XMLSchemaException
  {
    try
    {
      Charset utf8 = StandardCharsets.UTF_8;
      // The attribute must parse as a URI reference; a ParseException becomes the schema error in
      // the first catch below.
      URIParser parser = URIParser.parseURIReference(new StringCharacterIterator(rawPath), false, utf8);

      // Only a relative path reference is accepted, and it may carry no query or fragment.
      if (! parser.isRelativePathReference())
        throw XML.newSchemaException(m_reader, "path is not a relative URI reference");
      if (parser.isQueryDefined() || parser.isFragmentDefined())
        throw XML.newSchemaException(m_reader, "relative path reference must not contain query and/or fragment");

      // The reference is resolved against the directory of the configuration file; a bare file
      // name has no parent, so the empty path is used and resolution stays relative. Example: file
      // conf/taxes.xml and path cat/vat%20de.xml give conf/cat/vat de.xml.
      Path base = m_path, path = base.getParent();
      FileSystem fileSystem = base.getFileSystem();

      if (path == null)
        path = fileSystem.getPath("");

      Path relativePath = path;

      // Each slash-separated segment is percent-decoded as UTF-8 and turned into a single file
      // name; a segment the file system rejects throws InvalidPathException, caught below.
      for (String pathSegment : Strings.gSplit(parser.getRawPath(rawPath).toString(), '/'))
        path = path.resolve(Paths.gNewFileName(fileSystem, URIParser.decode(utf8, pathSegment)));

      // This is a reference comparison: path is still the starting object only when no segment
      // produced a new Path, for instance when the split yields no segments.
      if (path == relativePath)
        throw XML.newSchemaException(m_reader, "empty path");
      // Files.isRegularFile returns false for a missing file, a directory or an unreadable path,
      // so all of these fail here.
      if (! Files.isRegularFile(path))
        throw XML.newSchemaException(m_reader, "resolved path doesn't reference a file");

      return path;
    }
    catch (ParseException e)
    {
      throw XML.newSchemaException(m_reader, "path is not a URI reference");
    }
    catch (InvalidPathException e)
    {
      throw XML.newSchemaException(m_reader, "path segment is not a valid file name");
    }
  }

 /*--------------------------------------------------------------------------*/

  private LocalDate validateDate(LocalDate date, String fieldName, LocalDate defaultDate) throws XMLSchemaException
  {
    // A default date is returned without a range check; an explicit date must lie within
    // 0001-01-01 to 9999-12-31 inclusive.
    if (date == null)
      date = defaultDate;
    else if (date.isBefore(MIN_DATE) || date.isAfter(MAX_DATE))
      throw XML.newSchemaException(m_reader, "'%s' date is out of range", fieldName);

    return date;
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxOrder(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    // Called before any tax child is read, so each taxOrder element starts from the scheme's reset
    // state.
    scheme.resetTaxes();

    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "tax":
          readTax(scheme);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readTax(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    // addTax returning false is taken as a duplicate entry in the scheme's tax order.
    if (! scheme.addTax(readOrderedTax(scheme)))
      throw newXMLSchemaException("duplicate tax");
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxGroup(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    TaxGroup group = addTaxGroup(scheme);
    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "tax":
          readTaxOfGroup(scheme, group);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }

    // A group is valid only if it has a default type, at least one tax, or both.
    if (group.getDefaultTypeId().isEmpty() && group.getTaxes().isEmpty())
      throw newXMLSchemaException("empty tax group");
  }

 /*--------------------------------------------------------------------------*/

  private void readTaxOfGroup(TaxScheme scheme, TaxGroup group) throws XMLStreamException, XMLSchemaException
  {
    if (! group.addTax(readOrderedTax(scheme)))
      throw newXMLSchemaException("duplicate tax type identifier");
  }

 /*--------------------------------------------------------------------------*/

  private OrderedTax readOrderedTax(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    // The type must already be known to the scheme when this element is read, so taxType
    // definitions have to come before tax elements that name them in document order.
    String typeId = XML.getAttribute(m_reader, "type");

    if (scheme.lookupTaxType(typeId) == null)
      throw newXMLSchemaException("attribute 'type' of element <tax> specifies an unknown tax type");

    int order = XML.getIntegerAttribute(m_reader, "order");

    // Order is a single digit from 0 to 9; for example order="10" or order="-1" is rejected.
    if (order < 0 || order > 9)
      throw newXMLSchemaException("attribute 'order' of element <tax> is out of range");

    // Attributes are read first because skipping moves the reader past this element.
    XML.skipElement(m_reader);
    return new OrderedTax(typeId, order);
  }

 /*--------------------------------------------------------------------------*/

  private void readVariant(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    String tag;

    while ((tag = XML.readNextStartElementTag(m_reader)) != null)
    {
      switch (tag)
      {
        case "name":
          readVariantName(scheme);
          break;

        default:
          XML.skipElement(m_reader);
      }
    }
  }

 /*--------------------------------------------------------------------------*/

  private void readVariantName(TaxScheme scheme) throws XMLStreamException, XMLSchemaException
  {
    // Unlike the other name readers, the variant name uses the ISO language code parser and
    // defaults to an empty string.
    scheme.addVariantName(XML.getAttribute(m_reader, "lang", XML.isoLanguageCodeParser(), ""), XML.readElementText(m_reader));
  }

 /***************************************************************************/

  private TaxScheme addScheme() throws XMLSchemaException
  {
    String id = XML.getAttribute(m_reader, "id");
    String parentId = XML.getAttribute(m_reader, "parent", "");
    Currency currency = XML.getAttribute(m_reader, "currency", XML.currencyParser(), null);

    validateSchemeId("id", id);

    if (! parentId.isEmpty())
      validateSchemeId("parent", parentId);
    else if (id.charAt(0) != '@' && id.length() > 3 && id.charAt(2) == '-') // implicit parent: the two-character prefix before '-'
      parentId = id.substring(0, 2);

    // A parent is looked up among schemes the configuration already holds, so it must be defined
    // earlier.
    TaxScheme parent = parentId.isEmpty() ? null : m_taxCfg._lookupTaxScheme(parentId);

    if (! parentId.isEmpty() && parent == null)
      throw newXMLSchemaException("referenced parent scheme does not exist");

    TaxScheme scheme = m_taxCfg._addScheme(id, parent);

    if (scheme == null)
      throw newXMLSchemaException("duplicate scheme identifier");
    // A currency given here must agree with the scheme; an absent attribute passes null.
    if (! scheme.setCurrency(currency))
      throw newXMLSchemaException("conflicting currency");

    return scheme;
  }

 /*--------------------------------------------------------------------------*/

  private TaxType addTaxType(TaxScheme scheme) throws XMLSchemaException
  {
    String id = XML.getAttribute(m_reader, "id");
    TaxRateUnit unit = XML.getAttribute(m_reader, "unit", TaxRateUnit.parser(), null);
    // rndpos defaults to OrderLevel.Undef when absent.
    TaxType type = scheme.addTaxType(id, unit, XML.getAttribute(m_reader, "rndpos", OrderLevel.parser(), OrderLevel.Undef));

    if (type == null)
    {
      // addTaxType returning null has two meanings, told apart by the unit: no unit means a first
      // definition lacks one, while a given unit means it conflicts with an earlier definition.
      throw newXMLSchemaException
      (
        unit == null
        ? "initial definition of tax type '%s' requires an unit"
        : "augmented definition of tax type '%s' contains conflicting unit",
        id
      );
    }

    return type;
  }

 /*--------------------------------------------------------------------------*/

  private TaxCategory addTaxCategory(TaxType type) throws XMLSchemaException
  {
    // A missing rate becomes Decimal64.NaN and a missing readOnly becomes null, so the category
    // can tell an absent value from an explicit one.
    return type.configureTaxCategory
    (
      XML.getAttribute(m_reader, "id"),
      XML.getDecimal64Attribute(m_reader, "rate", Decimal64.NaN),
      XML.getBooleanAttribute(m_reader, "readOnly", null)
    );
  }

 /*--------------------------------------------------------------------------*/

  private TaxGroup addTaxGroup(TaxScheme scheme) throws XMLSchemaException
  {
    String id = XML.getAttribute(m_reader, "id");
    String defaultTypeId = XML.getAttribute(m_reader, "defaultTypeId", "");
    String defaultCategoryId = XML.getAttribute(m_reader, "defaultCategoryId", "");

    // defaultTypeId and defaultCategoryId must be both empty or both set.
    if (defaultTypeId.isEmpty())
    {
      if (! defaultCategoryId.isEmpty())
        throw newXMLSchemaException("non-empty 'defaultCategoryId' requires non-empty 'defaultTypeId'");
    }
    else
    {
      if (defaultCategoryId.isEmpty())
        throw newXMLSchemaException("non-empty 'defaultTypeId' requires non-empty 'defaultCategoryId'");

      TaxType type = scheme.lookupTaxType(defaultTypeId);

      if (type == null)
        throw newXMLSchemaException("unknown default tax type");
      // The default category is checked only for types whose categories can be enumerated;
      // otherwise any category id is accepted.
      if (type.hasEnumerableCategories() && type.lookupTaxCategory(defaultCategoryId) == null)
        throw newXMLSchemaException("unknown default tax category");
    }

    // addTaxGroup returning null means the group id is already used in this scheme.
    TaxGroup group = scheme.addTaxGroup(id, defaultTypeId, defaultCategoryId);

    if (group == null)
      throw newXMLSchemaException("duplicate tax group identifier");

    return group;
  }

 /*--------------------------------------------------------------------------*/

  private void validateSchemeId(String attributeName, String id) throws XMLSchemaException
  {
    if (! TaxConfiguration.isValidSchemeId(id, true))
      throw newXMLSchemaException("value of attribute '%s' is not a valid scheme identifier", attributeName);
  }

 /*--------------------------------------------------------------------------*/

  private XMLSchemaException newXMLSchemaException(String message)
  {
    // Uses the empty argument array so the message text is passed to the constructor without
    // formatting arguments.
    return newXMLSchemaException(null, message, s_emptyArgs);
  }

 /*--------------------------------------------------------------------------*/

  private XMLSchemaException newXMLSchemaException(String message, Object... args)
  {
    return newXMLSchemaException(null, message, args);
  }

 /*--------------------------------------------------------------------------*/

  private XMLSchemaException newXMLSchemaException(Throwable e, String message, Object... args)
  {
    // The location is the reader's current position, so the error points at or just after the
    // element being processed.
    Location location = m_reader.getLocation();

    return args.length == 0 ? new XMLSchemaException(location, message) : new XMLSchemaException(location, message, args);
  }

 /***************************************************************************/

}
