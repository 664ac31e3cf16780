package egr.eai.ofml;

import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.ArticleCodeType;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * All arguments of a "create object" call.
 *
 * The arguments are put together in this class in order to share functions
 * between the various forms of "create object".
 */
public class CreateObjectArguments
{
	/**
	 * Mutable holder filled through setters. Catalog id, package id, price date, type, father,
	 * reference object, attach point and checkAdd arguments may be null; the other fields never
	 * are.
	 */
	private Flags<CreateObjectFlag> m_flags;
	private CatalogId		m_catId;
	private PackageId		m_pkgId;
	private String			m_baseArtNr;
	private String			m_varCode;
	private String			m_ofmlVarCode;
	private String			m_finalArtNr;
	private String			m_odbParams;
	private LocalDate	 	m_priceDate;
	private ImmutableList<AddStateCode> m_addStateCodes;
	private Name	 		m_type;
	private ObjectPath 		m_father;
	private ObjectPath		m_refObj;
	private Vector3			m_pos;
	private double			m_rotY;
	private Symbol 			m_attachPoint;
	private Object 			m_checkAddArgs;
	private String			m_createArgs;
	private ImmutableList<Pair<String, GDRValue>> m_initProps;
	private CatalogInfo		m_catInfo;

	/**
	 * Create a new CreateObjectArguments.
	 *
	 */
	public CreateObjectArguments()
	{
		// These defaults let the string, list, position, flags and catalog-info getters return
		// non-null values before any setter is called.
		m_flags = Flags.empty();
		m_baseArtNr = m_varCode = m_ofmlVarCode = m_finalArtNr = m_odbParams = ""; //$NON-NLS-1$
		m_addStateCodes = Immutable.emptyList();
		m_pos = Vector3.ZERO;
		m_attachPoint = null;
		m_createArgs = ""; //$NON-NLS-1$
		m_initProps = Immutable.emptyList();
		m_catInfo = CatalogInfo.NULL;
	}

	/**
	 * @return	The flags for object creation.
	 */
	public Flags<CreateObjectFlag>	getFlags()
	{
		return m_flags;
	}

	/**
	 * Set the flags for object creation.
	 */
	public void	setFlags(final Flags<CreateObjectFlag> flags)
	{
		// Setters for the non-null fields use requireNonNull, so passing null throws
		// NullPointerException and the invariant holds.
		m_flags = Objects.requireNonNull(flags);
	}

	/**
	 * @return The catalog id of the catalog that the object should be taken from.<br/>
	 * 			{@code null} if no catalog was explicitly specified.
	 */
	public CatalogId getCatalogId()
	{
		return m_catId;
	}

	/**
	 * Set the catalog id.
	 */
	public void setCatalogId(final CatalogId catId)
	{
		// Null is allowed and means no catalog was explicitly specified.
		m_catId = catId;
	}

	/**
	 * @return The id of the catalog package that the object is supposed to be created in.
	 */
	public PackageId getPackageId()
	{
		return m_pkgId;
	}

	/**
	 * Set the id of the catalog package that the object is supposed to be created in.
	 */
	public void setPackageId(final PackageId pkgId)
	{
		m_pkgId = pkgId;
	}

	/**
	 * @return	The base article number without any variations.
	 */
	public String getBaseArticleNumber()
	{
		return m_baseArtNr;
	}

	/**
	 * Set the base article number without any variations.
	 */
	public void setBaseArticleNumber(final String baseArtNr)
	{
		m_baseArtNr = Objects.requireNonNull(baseArtNr);
	}

	/**
	 * @return The variant code of the object.
	 */
	public String getVariantCode()
	{
		return m_varCode;
	}

	/**
	 * Set the variant code of the object.
	 */
	public void setVariantCode(final String varCode)
	{
		m_varCode = Objects.requireNonNull(varCode);
	}

	/**
	 * @return	The OFML variant code of the object.
	 */
	public String getOFMLVariantCode()
	{
		return m_ofmlVarCode;
	}

	/**
	 * Set the OFML variant code of the object.
	 */
	public void setOFMLVariantCode(final String ofmlVarCode)
	{
		m_ofmlVarCode = Objects.requireNonNull(ofmlVarCode);
	}

	/**
	 * @return The final article number of the picked object.
	 */
	public String getFinalArticleNumber()
	{
		return m_finalArtNr;
	}

	/**
	 * Set the final article number of the picked object.
	 */
	public void setFinalArticleNumber(final String finalArtNr)
	{
		m_finalArtNr = Objects.requireNonNull(finalArtNr);
	}

	/**
	 * Utility function to retrieve the desired article code.
	 *
	 * @return The code type and article code as a pair: the OFML variant code if set,
	 *         else the final article number if set, else the variant code.
	 */
	public Pair<ArticleCodeType, String> getArticleCode()
	{
		String code;
		ArticleCodeType codeType;

		// Precedence: a non-empty OFML variant code wins, then a non-empty final article number,
		// else the variant code, even if it is empty. For example, "" and "X1" give (Final, "X1").
		if (!(code=m_ofmlVarCode).isEmpty())
			codeType = ArticleCodeType.OFMLVarCode;
		else if (!(code=m_finalArtNr).isEmpty())
			codeType = ArticleCodeType.Final;
		else
		{
			codeType = ArticleCodeType.VarCode;
			code = m_varCode;
		}
		return new Pair<>(codeType, code);
	}

	/**
	 * @return		The calculation parameter string for ODB-Pricing.
	 */
	public String getODBParameters()
	{
		return m_odbParams;
	}

	/**
	 * Set the calculation parameter string for ODB-Pricing.
	 */
	public void setODBParameters(final String odbParams)
	{
		m_odbParams = Objects.requireNonNull(odbParams);
	}

	/**
	 * @return	The date to choose the correct price.
	 */
	public LocalDate getPriceDate()
	{
		return m_priceDate;
	}

	/**
	 * Set the date to choose the correct price.
	 */
	public void setPriceDate(final LocalDate date)
	{
		// Null means no price date. Otherwise the year must lie in 1..9999, so year 0 or 10000
		// throws.
		if (date!=null && (date.getYear()<=0 || date.getYear()>9999))
			throw new IllegalArgumentException("date: year out of range"); //$NON-NLS-1$
		m_priceDate = date;
	}

	/**
	 * @return	The additional price-relevant state codes for the object.
	 */
	public List<AddStateCode> getAdditionalStateCodes()
	{
		return Immutable.wrap(m_addStateCodes);
	}

	/**
	 * Set the additional price-relevant state codes for the object.
	 */
	public void setAdditionalStateCodes(List<AddStateCode> addStateCodes)
	{
		// Copies into a fresh array, so later changes to the caller's list are not seen here. A
		// null list fails at size(), and null elements throw IllegalArgumentException.
		AddStateCode[] _addStateCodes = new AddStateCode[addStateCodes.size()];
		int i = 0;
		for (AddStateCode s : addStateCodes)
		{
			if (s==null)
				throw new IllegalArgumentException("addStateCodes: element must not be null"); //$NON-NLS-1$
			_addStateCodes[i++] = s;
		}
		m_addStateCodes = Immutable.wrap(_addStateCodes);
	}

	/**
	 * @return	The type of the object to be created.
	 */
	public Name getType()
	{
		return m_type;
	}

	/**
	 * Set the type of the object to be created.
	 */
	public void setType(final Name type)
	{
		m_type = type;
	}

	/**
	 * @return		The father of the object to be created.
	 */
	public ObjectPath getFather()
	{
		return m_father;
	}

	/**
	 * Set the father of the object to be created.
	 */
	public void setFather(final ObjectPath father)
	{
		m_father = father;
	}

	/**
	 * @return		A reference object to be considered when picking configurable objects.
	 */
	public ObjectPath getReferenceObject()
	{
		return m_refObj;
	}

	/**
	 * Set a reference object to be considered when picking configurable objects.
	 */
	public void setReferenceObject(final ObjectPath refObj)
	{
		m_refObj = refObj;
	}

	/**
	 * @return		The position the object should be created at.
	 */
	public Vector3 getPosition()
	{
		return m_pos;
	}

	/**
	 * Set the position the object should be created at.
	 */
	public void setPosition(final Vector3 pos)
	{
		m_pos = Objects.requireNonNull(pos);
	}

	/**
	 * @return		The rotation around y-axis the object should be created with.
	 */
	public double getYRotation()
	{
		return m_rotY;
	}

	/**
	 * Set the rotation around y-axis the object should be created with.
	 */
	public void setYRotation(final double rotY)
	{
		// No range check or normalization; any double is stored as given.
		m_rotY = rotY;
	}

	/**
	 * @return		The logical attachment point.
	 */
	public Symbol getAttachPoint()
	{
		return m_attachPoint;
	}

	/**
	 * Set the logical attachment point.
	 */
	public void setAttachPoint(final Symbol attachPoint)
	{
		m_attachPoint = attachPoint;
	}

	/**
	 * @return		The additional arguments to checkAdd().
	 */
	public Object getCheckAddArguments()
	{
		return m_checkAddArgs;
	}

	/**
	 * Set additional arguments to checkAdd().
	 */
	public void setCheckAddArguments(final Object checkAddArgs)
	{
		m_checkAddArgs = checkAddArgs;
	}

	/**
	 * @return		The additional arguments to createObject().
	 */
	public String getCreateArguments()
	{
		return m_createArgs;
	}

	/**
	 * Set additional arguments to createObject().
	 */
	public void setCreateArguments(final String createArgs)
	{
		m_createArgs = Objects.requireNonNull(createArgs);
	}

	/**
	 * @return		The named properties and their respective values that the object should be initialized with.
	 */
	public List<Pair<String, GDRValue>> getInitProps()
	{
		return m_initProps;
	}

	/**
	 * Set named properties and their respective values that the object should be initialized with.
	 */
	public void setInitProps(final List<Pair<String, GDRValue>> initProps)
	{
		m_initProps = Immutable.copy(initProps);
	}

	/**
	 * @return	Information about the catalog package that is used to create the object.
	 */
	public CatalogInfo getCatalogInfo()
	{
		return m_catInfo;
	}

	/**
	 * Set the information about the catalog package that is used to create the object.
	 */
	public void setCatalogInfo(final CatalogInfo catInfo)
	{
		// Must not be null. Use CatalogInfo.NULL to mean "not specified", as the constructor
		// default does.
		m_catInfo = Objects.requireNonNull(catInfo);
	}

}
