/*
 * Models a postal and contact address element as a set of child elements, nearly all of them
 * optional text values held in Optional fields. Reading sends each child tag to its matching
 * field. Writing emits the fields in one fixed order. findMissingElement reports the single
 * required child, EMailAddresses, when it was never read. Each nested child type is a string
 * element that differs from the others only by its tag name.
 */
package egr.eai.impl.product.gldf.model.header;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.GLDFWriter;
import egr.eai.impl.product.gldf.model.types.XMLComplexElement;
import egr.eai.impl.product.gldf.model.types.XMLStringElement;

import java.io.IOException;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

public final class Address extends XMLComplexElement
{
	private Optional<FirstName> m_firstName = Optional.empty();
	private Optional<Name> m_name = Optional.empty();
	private Optional<Street> m_street = Optional.empty();
	private Optional<Number> m_number = Optional.empty();
	private Optional<ZIPCode> m_zipCode = Optional.empty();
	private Optional<City> m_city = Optional.empty();
	private Optional<Country> m_country = Optional.empty();
	private Optional<Phone> m_phone = Optional.empty();
	/**
	 * This is the only non-Optional child. It stays null until an EMailAddresses element is read,
	 * and findMissingElement then reports it as missing.
	 */
	private EMailAddresses m_emailAddresses;
	private Optional<Websites> m_websites = Optional.empty();
	private Optional<AdditionalInfo> m_additionalInfo = Optional.empty();

	public static final String TAG_NAME = "Address";

	public static final class FirstName extends XMLStringElement
	{
		public static final String TAG_NAME = "FirstName";
	}

	public static final class Name extends XMLStringElement
	{
		public static final String TAG_NAME = "Name";
	}

	public static final class Street extends XMLStringElement
	{
		public static final String TAG_NAME = "Street";
	}

	public static final class Number extends XMLStringElement
	{
		public static final String TAG_NAME = "Number";
	}

	public static final class ZIPCode extends XMLStringElement
	{
		public static final String TAG_NAME = "ZIPCode";
	}

	public static final class City extends XMLStringElement
	{
		public static final String TAG_NAME = "City";
	}

	public static final class Country extends XMLStringElement
	{
		public static final String TAG_NAME = "Country";
	}

	public static final class Phone extends XMLStringElement
	{
		public static final String TAG_NAME = "Phone";
	}

	public static final class AdditionalInfo extends XMLStringElement
	{
		public static final String TAG_NAME = "AdditionalInfo";
	}

	@Override
	protected void readElement(GLDFReader reader, String tagName) throws XMLStreamException, XMLSchemaException
	{
		// Each case assigns rather than appends, so if a tag appears twice the later element
		// replaces the earlier one. Optional children go through readOptElement and the required
		// EMailAddresses through readElement; any other tag falls through to the base class.
		switch (tagName)
		{
			case FirstName.TAG_NAME:
				m_firstName = reader.readOptElement(FirstName::new);
				break;
			case Name.TAG_NAME:
				m_name = reader.readOptElement(Name::new);
				break;
			case Street.TAG_NAME:
				m_street = reader.readOptElement(Street::new);
				break;
			case Number.TAG_NAME:
				m_number = reader.readOptElement(Number::new);
				break;
			case ZIPCode.TAG_NAME:
				m_zipCode = reader.readOptElement(ZIPCode::new);
				break;
			case City.TAG_NAME:
				m_city = reader.readOptElement(City::new);
				break;
			case Country.TAG_NAME:
				m_country = reader.readOptElement(Country::new);
				break;
			case Phone.TAG_NAME:
				m_phone = reader.readOptElement(Phone::new);
				break;
			case EMailAddresses.TAG_NAME:
				m_emailAddresses = reader.readElement(EMailAddresses::new);
				break;
			case Websites.TAG_NAME:
				m_websites = reader.readOptElement(Websites::new);
				break;
			case AdditionalInfo.TAG_NAME:
				m_additionalInfo = reader.readOptElement(AdditionalInfo::new);
				break;
			default:
				super.readElement(reader, tagName);
		}
	}

	@Override
	protected void writeElements(GLDFWriter writer) throws IOException
	{
		// The call order fixes the output order of the children, whatever order they were read in.
		// Optional and plain fields are both handed straight to the writer.
		writer.writeElement(m_firstName);
		writer.writeElement(m_name);
		writer.writeElement(m_street);
		writer.writeElement(m_number);
		writer.writeElement(m_zipCode);
		writer.writeElement(m_city);
		writer.writeElement(m_country);
		writer.writeElement(m_phone);
		writer.writeElement(m_emailAddresses);
		writer.writeElement(m_websites);
		writer.writeElement(m_additionalInfo);
	}

	@Override
	protected String findMissingElement()
	{
		// The base class is checked first, so its missing element is reported ahead of this
		// class's own; null means nothing is missing. For example, an address with only
		// EMailAddresses read passes, while one with every other child but no EMailAddresses
		// returns "EMailAddresses".
		String superResult = super.findMissingElement();
		if (superResult != null) { return superResult; }
		if (m_emailAddresses == null)
		{
			return EMailAddresses.TAG_NAME;
		}
		return null;
	}
}
