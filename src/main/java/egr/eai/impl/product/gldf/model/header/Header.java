/*
 * Models the document header, with five required children (manufacturer, format version, creating
 * application, creation time code, unique id) and several optional ones. Children are filled
 * either from XML, where readElement routes each tag to its field, or by name through the static
 * PARAMS table that hasParameter and setParameter consult. writeElements emits all children in one
 * fixed order, and findMissingElement reports the first required one still null. Typed getters and
 * setters wrap and unwrap the small string, date-time and language-tag element classes declared
 * inside.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.Decoder;
import egr.eai.impl.product.gldf.model.types.GenericParameter;
import egr.eai.impl.product.gldf.model.types.OptionalFileDefinitionParameter;
import egr.eai.impl.product.gldf.model.types.OptionalGenericParameter;
import egr.eai.impl.product.gldf.model.types.Parameter;
import egr.eai.impl.product.gldf.model.types.ParameterizedElement;
import egr.eai.impl.product.gldf.model.types.TraceableElement;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLDateTimeElement;
import egr.eai.impl.product.gldf.model.types.XMLLanguageTagElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;
import egr.eai.ofml.OFMLObjectIteratorException;
import egr.eai.util.xml.XSDateTime;
import egr.epr.LanguageTag;
import egr.generic.Immutable;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.stream.XMLStreamException;

public final class Header extends XMLComplexElement implements TraceableElement, ParameterizedElement
{
	/**
	 * These five fields start null, and findMissingElement treats each as required. The getters
	 * that call getValue on one of them throw NullPointerException until that field is read or
	 * set.
	 */
	private Manufacturer m_manufacturer;
	private FormatVersion m_formatVersion;
	private CreatedWithApplication m_createdWithApplication;
	private GldfCreationTimeCode m_gldfCreationTimeCode;
	private UniqueGldfId m_uniqueGldfId;
	/**
	 * The optional children start as Optional.empty() rather than null, so code can map them or
	 * pass them on without a null check.
	 */
	private Optional<ProductDataTimeCode> m_productDataTimeCode = Optional.empty();
	private Optional<DefaultLanguage> m_defaultLanguage = Optional.empty();
	private Optional<ManufacturerLogo> m_manufacturerLogo = Optional.empty();
	private Optional<LicenseKeys> m_licenseKeys = Optional.empty();
	private Optional<ReluxMemberId> m_reluxMemberId = Optional.empty();
	private Optional<DIALuxMemberId> m_dialuxMemberId = Optional.empty();
	private Optional<Author> m_author = Optional.empty();
	private Optional<Contact> m_contact = Optional.empty();

	public static final String TAG_NAME = "Header";

	public static final class Manufacturer extends XMLStringElement
	{
		public static final String TAG_NAME = "Manufacturer";
	}

	public static final class CreatedWithApplication extends XMLStringElement
	{
		public static final String TAG_NAME = "CreatedWithApplication";

		public CreatedWithApplication()
		{
			super();
		}

		public CreatedWithApplication(String initialValue)
		{
			super(initialValue);
		}
	}

	public static final class GldfCreationTimeCode extends XMLDateTimeElement
	{
		public static final String TAG_NAME = "GldfCreationTimeCode";

		public GldfCreationTimeCode()
		{
			super();
		}

		public GldfCreationTimeCode(XSDateTime initialValue)
		{
			super(initialValue);
		}
	}

	public static final class UniqueGldfId extends XMLStringElement
	{
		public static final String TAG_NAME = "UniqueGldfId";

		public UniqueGldfId()
		{
			super();
		}

		public UniqueGldfId(String initialValue)
		{
			super(initialValue);
		}
	}

	public static final class ProductDataTimeCode extends XMLStringElement
	{
		public static final String TAG_NAME = "ProductDataTimeCode";
	}

	public static final class DefaultLanguage extends XMLLanguageTagElement
	{
		public static final String TAG_NAME = "DefaultLanguage";

		public DefaultLanguage()
		{
			super();
		}

		public DefaultLanguage(LanguageTag initialValue)
		{
			super(initialValue);
		}
	}

	public static final class ReluxMemberId extends XMLStringElement
	{
		public static final String TAG_NAME = "ReluxMemberId";
	}

	public static final class DIALuxMemberId extends XMLStringElement
	{
		public static final String TAG_NAME = "DIALuxMemberId";
	}

	public static final class Author extends XMLStringElement
	{
		public static final String TAG_NAME = "Author";
	}

	@Override
	public Header clone()
	{
		try
		{
			// Cloning is treated as always supported here, so the checked exception is turned into
			// an AssertionError rather than declared.
			return (Header) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	@Override
	public void collectTraceableElements(TraceableElement.Collector collector)
	{
		// Only the manufacturer logo is handed to the collector, as an Optional that may be empty.
		collector.addRef(m_manufacturerLogo);
	}

	@Override
	public boolean hasParameter(String name)
	{
		// True only for the keys of PARAMS, such as "Author" or "ManufacturerLogoReference"; no
		// other header child can be set by name.
		return (PARAMS.containsKey(name));
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean setParameter(String name, Decoder decoder) throws OFMLObjectIteratorException
	{
		// An unknown name gives a null lookup and returns false without touching the decoder;
		// otherwise the result of the parameter's apply is returned.
		Parameter<Header> param = PARAMS.get(name);
		return (param != null) && param.apply(this, decoder);
	}

	@Override
	public List<String> getScopes()
	{
		// A header defines no scopes, so this list is empty and resolveScopeReference below
		// returns null for every name.
		return Immutable.emptyList();
	}

	@Override
	public ParameterizedElement resolveScopeReference(String name, boolean inDocument)
	{
		return null;
	}

	public FormatVersion getFormatVersion()
	{
		// May return null if no format version was read or set.
		return m_formatVersion;
	}

	public void setFormatVersion(FormatVersion formatVersion)
	{
		if (formatVersion == null) { throw new NullArgumentException("formatVersion"); }
		m_formatVersion = formatVersion;
	}

	public void setFormatVersion(int major, int minor, OptionalInt preRelease)
	{
		// Builds a new FormatVersion, whose constructor rejects a null preRelease.
		m_formatVersion = new FormatVersion(major, minor, preRelease);
	}

	public String getCreatedWithApplication()
	{
		return m_createdWithApplication.getValue();
	}

	public void setCreatedWithApplication(String name)
	{
		m_createdWithApplication = new CreatedWithApplication(name);
	}

	public XSDateTime getGldfCreationTimeCode()
	{
		return m_gldfCreationTimeCode.getValue();
	}

	public void setGldfCreationTimeCode(XSDateTime time)
	{
		m_gldfCreationTimeCode = new GldfCreationTimeCode(time);
	}

	public String getUniqueGldfId()
	{
		return m_uniqueGldfId.getValue();
	}

	public void setUniqueGldfId(String id)
	{
		m_uniqueGldfId = new UniqueGldfId(id);
	}

	public Optional<LanguageTag> getDefaultLanguage()
	{
		// Maps the wrapped element back to its language tag; the result is empty when no default
		// language is set.
		return m_defaultLanguage.map(DefaultLanguage::getValue);
	}

	public void setDefaultLanguage(Optional<LanguageTag> lang)
	{
		// An empty argument clears the default language; a null Optional throws
		// NullPointerException from the map call.
		m_defaultLanguage = lang.map(DefaultLanguage::new);
	}

	@Override
	protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException
	{
		// Required children use readElement and optional ones readOptElement. A repeated tag
		// overwrites the earlier value, and unrecognized tags go to the base class.
		switch (tagName)
		{
			case Manufacturer.TAG_NAME:
				m_manufacturer = reader.readElement(Manufacturer::new);
				break;
			case FormatVersion.TAG_NAME:
				m_formatVersion = reader.readElement(FormatVersion::new);
				break;
			case CreatedWithApplication.TAG_NAME:
				m_createdWithApplication = reader.readElement(CreatedWithApplication::new);
				break;
			case GldfCreationTimeCode.TAG_NAME:
				m_gldfCreationTimeCode = reader.readElement(GldfCreationTimeCode::new);
				break;
			case UniqueGldfId.TAG_NAME:
				m_uniqueGldfId = reader.readElement(UniqueGldfId::new);
				break;
			case ProductDataTimeCode.TAG_NAME:
				m_productDataTimeCode = reader.readOptElement(ProductDataTimeCode::new);
				break;
			case DefaultLanguage.TAG_NAME:
				m_defaultLanguage = reader.readOptElement(DefaultLanguage::new);
				break;
			case ManufacturerLogo.TAG_NAME:
				m_manufacturerLogo = reader.readOptElement(ManufacturerLogo::new);
				break;
			case LicenseKeys.TAG_NAME:
				m_licenseKeys = reader.readOptElement(LicenseKeys::new);
				break;
			case ReluxMemberId.TAG_NAME:
				m_reluxMemberId = reader.readOptElement(ReluxMemberId::new);
				break;
			case DIALuxMemberId.TAG_NAME:
				m_dialuxMemberId = reader.readOptElement(DIALuxMemberId::new);
				break;
			case Author.TAG_NAME:
				m_author = reader.readOptElement(Author::new);
				break;
			case Contact.TAG_NAME:
				m_contact = reader.readOptElement(Contact::new);
				break;
			default:
				super.readElement(reader, tagName);
		}
	}

	@Override
	protected void writeElements(GLDFWriter writer) throws IOException
	{
		// This order defines the child order of the written header, independent of the order in
		// which children were read.
		writer.writeElement(m_manufacturer);
		writer.writeElement(m_formatVersion);
		writer.writeElement(m_createdWithApplication);
		writer.writeElement(m_gldfCreationTimeCode);
		writer.writeElement(m_uniqueGldfId);
		writer.writeElement(m_productDataTimeCode);
		writer.writeElement(m_defaultLanguage);
		writer.writeElement(m_manufacturerLogo);
		writer.writeElement(m_licenseKeys);
		writer.writeElement(m_reluxMemberId);
		writer.writeElement(m_dialuxMemberId);
		writer.writeElement(m_author);
		writer.writeElement(m_contact);
	}

	@Override
	protected String findMissingElement()
	{
		// Checks run in a fixed order after the base class. So with both the manufacturer and the
		// format version missing, only "Manufacturer" is reported; null means all five are
		// present.
		String superResult = super.findMissingElement();
		if (superResult != null) { return superResult; }
		if (m_manufacturer == null)
		{
			return Manufacturer.TAG_NAME;
		}
		if (m_formatVersion == null)
		{
			return FormatVersion.TAG_NAME;
		}
		if (m_createdWithApplication == null)
		{
			return CreatedWithApplication.TAG_NAME;
		}
		if (m_gldfCreationTimeCode == null)
		{
			return GldfCreationTimeCode.TAG_NAME;
		}
		if (m_uniqueGldfId == null)
		{
			return UniqueGldfId.TAG_NAME;
		}
		return null;
	}

	/**
	 * Lookup table for setParameter, with seven entries keyed by tag name covering only the
	 * manufacturer, logo, license keys, member ids and author. Two keys both write
	 * m_manufacturerLogo: "ManufacturerLogoReference" through a generic parameter and
	 * "ManufacturerLogo" through a file-definition parameter, so whichever is applied last wins.
	 * Fields without an entry, such as the format version, time codes, default language and
	 * contact, are set only from XML or, where present, the setters.
	 */
	private static final Map<String, Parameter<Header>> PARAMS = ParameterizedElement.makeParameterMap
		(
		new GenericParameter<Header, Manufacturer>(
			Manufacturer.TAG_NAME, Manufacturer::new, (h, v) -> h.m_manufacturer = v),
		new OptionalGenericParameter<Header, ManufacturerLogo>(
			ManufacturerLogo.TAG_NAME + "Reference", ManufacturerLogo::new, (h, v) -> h.m_manufacturerLogo = v),
		new OptionalFileDefinitionParameter<Header, ManufacturerLogo>(
			ManufacturerLogo.TAG_NAME, ManufacturerLogo::new, (h, v) -> h.m_manufacturerLogo = v),
		new OptionalGenericParameter<Header, LicenseKeys>(LicenseKeys.TAG_NAME, LicenseKeys::new, (h, v) -> h.m_licenseKeys = v),
		new OptionalGenericParameter<Header, ReluxMemberId>(ReluxMemberId.TAG_NAME, ReluxMemberId::new, (h, v) -> h.m_reluxMemberId = v),
		new OptionalGenericParameter<Header, DIALuxMemberId>(DIALuxMemberId.TAG_NAME, DIALuxMemberId::new, (h, v) -> h.m_dialuxMemberId = v),
		new OptionalGenericParameter<Header, Author>(Author.TAG_NAME, Author::new, (h, v) -> h.m_author = v)
		);
}
