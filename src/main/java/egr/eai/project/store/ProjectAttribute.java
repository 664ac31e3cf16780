/*
 * Enum of the project attributes a filter can refer to. Each constant pairs a short database code
 * with the Java type of its values. Codes are grouped by range: 0–17 for project fields, 100–117
 * for address fields and 200–203 for contact fields. The category predicates and the
 * address/contact type lists are derived from these ranges. A static initializer builds a
 * code-to-constant map, failing if any code is used twice, and wraps all constants in an immutable
 * list.
 */
package egr.eai.project.store;

import egr.eai.project.ProjectState;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.gdr.convert.annotation.GDCType;

import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

////////////////////////////////////////////////////////////////////////////////////////////////
//                                                                                            //
//                               P R O J E C T  A T T R I B U T E                             //
//                                                                                            //
////////////////////////////////////////////////////////////////////////////////////////////////

@XmlType(name = "ProjectAttribute")
@GDCType(module = "egr.eai.rpc.project.store")

public enum ProjectAttribute {
	
	/**
	 * Database codes must stay unique, or class initialization fails. Changing a code changes what
	 * fromDBValue maps stored values back to.
	 */
	CreateTime(         0, Instant.class),
	LastModifiedTime(   1, Instant.class),
	ProjectState(       2, ProjectState.class),
	ProjectName(        3,  String.class),
	ProjectNumber(      4,  String.class),
	Description(        5,  String.class),
	ExternalReferenceNumber( 6,  String.class),
	ExternalReferenceText(   7,  String.class),
	CustomerNumber(      8,  String.class),
	ExternalCustomerId(  9,  String.class),
	CustomerRelatedRemarks( 10, String.class),
	Company(11, String.class),
	GeneralAgreementNumber( 12, String.class),
	Keywords(               13, String.class),
	ProjectDate( 14, LocalDate.class),
	ValidToDate( 15, LocalDate.class),
	CreatedBy(   16, String.class),
	LastModifiedBy(17, String.class),
	
	// address attributes
	
	AddressNumber( 100, String.class),
	/**
	 * New address attributes need codes within 100–199, and new contact attributes need codes
	 * within 200–299, or the range-based category checks will misclassify them.
	 */
	AddressId(     101, String.class),
	Title(         102, String.class),
	Name1(         103, String.class),
	Name2(         104, String.class),
	Name3(         105, String.class),
	Name4(         106, String.class),
	Street(        107, String.class),
	Street2(       108, String.class),
	CountryCode(   109, String.class),
	PostalCode(    110, String.class),
	Location(      111, String.class),
	District(      112, String.class),
	RegionCode(    113, String.class),
	PoBox(         114, String.class),
	TaxCode(       115, String.class),
	TaxCodeEU(     116, String.class),
	TaxCodeUSA(    117, String.class),
	
	// contact attributes
	
	ContactNumber(   200, String.class),
	ContactTitle(    201, String.class),
	ContactFirstName(202, String.class),
	ContactLastName( 203, String.class);
	
	/**
	 * The constructor narrows its int argument to short, so codes must fit in -32768..32767;
	 * larger values would wrap silently.
	 */
	private final short m_dbValue;
	private final Class<?> m_type;
	
	private static final Map<Short, ProjectAttribute> s_byDBValue;	
	private static final ImmutableList<ProjectAttribute> s_values;
	
	/**
	 * A list holding one null, not an empty list: a non-address attribute reports a single null
	 * address type, so a loop over it runs once with null.
	 */
	private static final List<AddressType> NO_ADDR_TYPES = Immutable.singletonList(null);
	private static final List<ContactType> NO_CONTACT_TYPES = Immutable.singletonList(null);
	
	
	/**
	 * Enum constructors cannot use non-constant static fields, so the lookup structures are built
	 * here, after every constant has been created.
	 */
	static
	{
		final ProjectAttribute[] values = values();
		
		s_byDBValue = initByDBValueMap(values);
		s_values = Immutable.wrap(values);
	}
	
	/********************************************************************************************
	 *                                     CONSTRUCTOR
	 ********************************************************************************************/
	
	private ProjectAttribute(final int dbValue, final Class<?> type)
	{
		m_dbValue = (short) dbValue;
		m_type    = type;
	}
	
	/********************************************************************************************
	 *                                    PUBLIC METHODS
	 ********************************************************************************************/
	
	/**
	 * Returns the database value of this project attribute.
	 */
	
	public short getDBValue() { return m_dbValue; }
	
	/**
	 * Returns the data type of this project attribute.
	 */
	
	public Class<?> getType() { return m_type; }
	
	/**
	 * Returns <code>true</code> if this attribute represents
	 * an address attribute.
	 */
	
	public boolean isAddressAttribute( ) { return m_dbValue >= 100 && m_dbValue <= 199; }
	
	/**
	 * Returns <code>true</code> if this attribute represents
	 * a contact attribute.
	 */
	
	public boolean isContactAttribute( ) { return m_dbValue >= 200 && m_dbValue <= 299; }
	
	/**
	 * Returns <code>true</code> if this attribute represents
	 * an address or contact attribute.
	 */
	
	public boolean isAddressOrContactAttribute( ) { return m_dbValue >= 100 && m_dbValue <= 299; }
	
	
	/**
	 * Keywords is the only attribute treated as list-valued, even though its type is String.
	 */
	public boolean isListAttribute( ) { return (this == Keywords); }
	
	public List<AddressType> getAddressTypes( )
	{
		// Contact attributes count here too. ContactFirstName (202) gets all address types, Street
		// (107) gets them as well, and ProjectName (3) gets the single-null list.
		return (this.isAddressOrContactAttribute() ? AddressType.getValues() : NO_ADDR_TYPES);
	}
	
	public List<ContactType> getContactTypes( )
	{
		// Only codes 200–299 get contact types. Street (107) and ProjectName (3) both receive the
		// single-null list.
		return (this.isContactAttribute() ? ContactType.getValues() : NO_CONTACT_TYPES);
	}
	/********************************************************************************************
	 *                               PUBLIC STATIC METHODS
	 ********************************************************************************************/
	
	public static List<ProjectAttribute> getValues( ) { return s_values; }
	
	/**
	 * For a code that no constant uses, such as 18 or 150, this throws IllegalArgumentException
	 * instead of returning null.
	 */
	public static ProjectAttribute fromDBValue(final short dbv)
		throws IllegalArgumentException
	{
		// The short parameter autoboxes to Short, which matches the map's key type. An int
		// argument would box to Integer and never match.
		final ProjectAttribute pb = s_byDBValue.get(dbv);
		if( pb == null )
			throw new IllegalArgumentException("dbv: invalid project attribute value: " + dbv);
		return pb;
	}
    
    /********************************************************************************************
     *                                  NON-PUBLIC METHODS
     ********************************************************************************************/	
	
	// ---------- initByDBValueMap( ) ----------
	
	private static Map<Short, ProjectAttribute> initByDBValueMap(final ProjectAttribute[] values)
	{
		final Map<Short, ProjectAttribute> map = new HashMap<>();
		for(final ProjectAttribute pa : values )
		{
			// put returns the previous mapping, so a non-null result means two constants share a
			// code. The AssertionError names the second one and aborts class initialization.
			if( map.put(pa.getDBValue(), pa) != null )
				throw new AssertionError(pa);
		}
		
		// The HashMap stays mutable, but it is private and only read through fromDBValue.
		return map;
	}

}
