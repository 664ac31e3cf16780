/*
 * Abstract basket column that holds an id, type, name, title, a default (either another column or
 * a literal value) and a read-only flag. Each setter first checks that the column is not disposed
 * and validates its argument, returns early if nothing changes, then requires the column to be
 * editable. It then assigns the field and calls a subclass change hook, restoring the old value if
 * the hook throws. Subclasses supply disposal, session, column lookup, editability and the hooks.
 * validateFieldData normalises cell text according to the column type.
 */
package egr.eai.impl.basket;

import egr.eai.basket.BasketItemAttrId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnType;
import egr.eai.basket.IBasketColumn;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.fw.ISession;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

abstract class BasketColumnBase implements IBasketColumn
{
	/**
	 * Final, and the item attribute id is derived from it once in each constructor, so the two
	 * always stay in step.
	 */
	final protected ColumnId m_id;
	protected ColumnType m_colType;
	protected String m_name;
	protected String m_title;
	protected BasketItemAttrId m_attrId;
	/**
	 * The default is either a column or a literal: the setters clear one when the other is set,
	 * but the constructors store both as given.
	 */
	protected ColumnId m_defColId;
	protected String m_defValue;
	protected boolean m_rdOnly;

	/**
	 * Asserts only run with assertions enabled; Builtin columns are forced read-only whatever
	 * readOnly says.
	 */
	BasketColumnBase(
				ColumnId id,
				ColumnType colType,
				String name,
				String title,
				ColumnId defColId,
				String defValue,
				boolean readOnly)
	{
		assert id != null;
		assert colType != null;
		assert name != null;
		assert title != null;
		assert defColId != null;
		assert defValue != null;

		m_id = id;
		m_colType = colType;
		m_name = name;
		m_title = title;
		m_attrId = BasketItemAttrId.ofColumnId(id);
		m_defColId = defColId;
		m_defValue = defValue;
		m_rdOnly = colType != ColumnType.Builtin ? readOnly : true;
	}

	/**
	 * A NULL id means the template's own id is used, and that id must itself be non-NULL. A
	 * missing title or default value becomes non-null, and a missing default column becomes
	 * ColumnId.NULL.
	 */
	BasketColumnBase(ColumnId id, IBasketColumn template)
			throws ArgumentException
	{
		assert id != null;
		assert template != null;


		if (id.isNull())
		{
			id = template.getId();
			if (id == null || id.isNull())
				throw new ArgumentException("template",
						"column template id is null or NULL");
		}

		ColumnType colType = template.getColumnType();
		if (colType == null || colType == ColumnType.Undefined)
			throw new ArgumentException("template",
					"column type is null or Undefined");

		String name = template.getName();
		if (Strings.gIsNullOrEmpty(name))
			throw new ArgumentException("template",
					"column name is null or empty");

		String title = template.getTitle();
		title = Strings.gEnsureNonNull(title);

		ColumnId defColId = template.getDefaultValueColumnId();
		if (defColId == null)
			defColId = ColumnId.NULL;

		String defValue = template.getDefaultValue();
		defValue = Strings.gEnsureNonNull(defValue);

		boolean rdOnly = true;
		if (colType != ColumnType.Builtin)
			rdOnly = template.isReadOnly();

		m_id = id;
		m_colType = colType;
		m_name = name;
		m_title = title;
		m_attrId = BasketItemAttrId.ofColumnId(id);
		m_defColId = defColId;
		m_defValue = defValue;
		m_rdOnly = rdOnly;
	}

	@Override
	public ColumnId getId()
	{
		return (m_id);
	}

	public void setColumnType(ColumnType colType)
			throws ReadOnlyException
	{
		checkDisposed();

		if (colType == null)
			throw new NullArgumentException("colType");
		if (!Global.isValidColumnType(colType, true))
			throw new IllegalArgumentException("colType: invalid column type: " + colType);

		// The unchanged check comes before checkEditable, so setting the current type on a
		// non-editable column returns silently instead of throwing.
		if (m_colType == colType)
			return;

		checkEditable(); // must be editable to change
		ColumnType oldColType = m_colType;
		try
		{
			m_colType = colType;
			columnTypeChanged();
		}
		catch (Throwable ex)
		{
			m_colType = oldColType;
			throw ex;
		}
	}

	@Override
	public ColumnType getColumnType()
	{
		return (m_colType);
	}

	public void setName(String name)
			throws ReadOnlyException
	{
		checkDisposed();

		if (name == null)
			throw new NullArgumentException("name");
		if (name.isEmpty())
			throw new IllegalArgumentException("name: empty column name");

		// Same order as setColumnType: an unchanged name never reaches the editable check.
		if (m_name.equals(name))
			return;

		checkEditable();
		String oldName = m_name;
		try
		{
			m_name = name;
			columnNameChanged();
		}
		catch (Throwable ex)
		{
			m_name = oldName;
			throw ex;
		}
	}

	@Override
	public String getName()
	{
		return (m_name);
	}

	public void setTitle(String title)
			throws ReadOnlyException
	{
		checkDisposed();

		if (title == null)
			throw new NullArgumentException("title");
		// The setter rejects an empty title, although the copy constructor accepts one.
		if (title.isEmpty())
			throw new IllegalArgumentException("title: empty column title");

		if (m_title.equals(title))
			return;

		checkEditable();
		String oldTitle = m_title;
		try
		{
			m_title = title;
			columnTitleChanged();
		}
		catch (Throwable ex)
		{
			m_title = oldTitle;
			throw ex;
		}
	}

	@Override
	public String getTitle()
	{
		return (m_title);
	}

	@Override
	public BasketItemAttrId getItemAttrId()
	{
		return (m_attrId);
	}

	public abstract boolean isRemovable();

	public abstract boolean isEditable();

	public void setDefaultValueColumnId(ColumnId defColId)
			throws ArgumentException,
					ReadOnlyException
	{
		checkDisposed();

		if (defColId == null)
			throw new NullArgumentException("defColId");
		// ColumnId.NULL means no default column and skips the lookup; any other id must resolve
		// and be acceptable for this column's type.
		if (!defColId.isNull())
		{
			IBasketColumn defCol = getColumn(defColId);
			if (!Global.isValidDefaultColumn(m_colType, defCol))
				throw new ArgumentException("defColId",
						"not a valid default column");
		}

		if (m_defColId.equals(defColId))
			return;

		checkEditable();

		ColumnId oldDefColId = m_defColId;
		String oldDefValue = m_defValue;
		try
		{
			m_defColId = defColId;
			// Selecting a real default column drops the literal default; selecting NULL keeps
			// whatever literal was there.
			if (!defColId.isNull())
				m_defValue = "";

			columnDefaultChanged();
		}
		catch (Throwable ex)
		{
			m_defColId = oldDefColId;
			m_defValue = oldDefValue;
			throw ex;
		}
	}

	@Override
	public ColumnId getDefaultValueColumnId()
	{
		return (m_defColId);
	}

	public void setDefaultValue(String value)
			throws ReadOnlyException
	{
		checkDisposed();

		if (value == null)
			throw new NullArgumentException("value");

		if (m_defValue.equals(value))
			return;

		checkEditable();

		ColumnId oldDefColId = m_defColId;
		String oldDefValue = m_defValue;
		try
		{
			m_defValue = value;
			// A non-empty literal replaces any default column, but setting "" leaves the default
			// column in place.
			if (!value.isEmpty())
				m_defColId = ColumnId.NULL;

			columnDefaultChanged();
		}
		catch (Throwable ex)
		{
			m_defColId = oldDefColId;
			m_defValue = oldDefValue;
			throw ex;
		}
	}

	@Override
	public String getDefaultValue()
	{
		return (m_defValue);
	}

	/**
	 * Width and weight are not stored on the column; each call looks them up in BasketConfig by
	 * session, id and type.
	 */
	public Integer getMinWidth()
	{
		Integer minWidth = BasketConfig.getMinColWidth(getSession(),
				m_id,
				m_colType);
		return (minWidth);
	}

	public Double getWeight()
	{
		Double weight = BasketConfig.getColWeight(getSession(),
				m_id,
				m_colType);
		return (weight);
	}

	public void setReadOnly(boolean rdOnly)
			throws ReadOnlyException
	{
		checkDisposed();

		if (m_rdOnly == rdOnly)
			return;

		checkEditable(); // must be editable if changing read only state
		try
		{
			m_rdOnly = rdOnly;
			columnReadOnlyChanged();
		}
		catch (Throwable ex)
		{
			// Because of the early return above, !rdOnly is exactly the previous value.
			m_rdOnly = !rdOnly;
			throw ex;
		}
	}

	@Override
	public boolean isReadOnly()
	{
		// Builtin columns report read-only even if m_rdOnly was later set to false.
		return (m_colType != ColumnType.Builtin ? m_rdOnly : true);
	}

	/**
	 * Returns the text to store, possibly reformatted, or throws ArgumentException when the text
	 * does not fit the column type.
	 */
	@Override
	public String validateFieldData(String fieldData)
			throws ArgumentException
	{
		if (fieldData == null)
			throw new NullArgumentException("data");

		String validatedData = fieldData;

		switch (m_colType)
		{
			case EClass:
			case Text:
				break; // no type validation needed for EClass or Text

			case Number:
			{
				// Trimmed text is kept as-is when empty or a variable reference such as "$(qty)".
				// Otherwise it must parse as a Decimal64 and is replaced by that value's string
				// form.
				validatedData = Strings.gTrim(fieldData);

				if (!validatedData.isEmpty() && !isVarRef(validatedData))
				{
					try
					{
						Decimal64 number = Decimal64.parse(validatedData);
						validatedData = number.toString();
					}
					catch (NumberFormatException ex)
					{
						throw new ArgumentException("data", ex,
								"not a valid number");
					}
				}
			}
				break; // quit 'Number'

			case Boolean:
			{
				validatedData = Strings.gTrim(fieldData);

				// Only exactly "0" or "1" after trimming pass, so empty text is rejected for
				// Boolean columns.
				if (!validatedData.equals("0")
						&& !validatedData.equals("1"))
					throw new ArgumentException("data",
							"expected '0' or '1' for boolean data");
			}
				break; // quit 'Boolean'

			case Image:
			{
				validatedData = Strings.gTrim(fieldData);

				// Empty image text is allowed and returned trimmed.
				if (!validatedData.isEmpty())
				{
					try
					{
						URI uri = new URI(validatedData);
						if (!uri.isAbsolute())
							throw new ArgumentException("data",
									"image URI must be absolute");

						// isAbsolute guarantees a scheme, so getScheme is non-null here. Matching
						// is case-sensitive, so "HTTP" falls to the default branch.
						switch (uri.getScheme())
						{
							case "file":
							case "http":
								// toURL is called only to check the URI; the resulting URL is
								// discarded.
								uri.toURL();
								break;

							case "gen":
							case "imp":
							{
								// An opaque URI has no slash after the colon, as in "gen:item", so
								// "gen:/x" is rejected.
								if (!uri.isOpaque())
									throw new ArgumentException(
											"data",
											"invalid image URI");
							}
								break; // quit "gen"|"imp"

							default:
								throw new ArgumentException("data",
										"unknown image URI scheme: %s",
										uri.getScheme());
						}

						// Non-ASCII characters are percent-encoded in the stored form.
						validatedData = uri.toASCIIString();
					}
					catch (URISyntaxException
							| MalformedURLException
							| IllegalArgumentException ex)
					{
						throw new ArgumentException("data", ex,
								"invalid image URI");
					}
				}
			}
				break; // quit 'Image'

			// Any other type, such as Builtin or Undefined, cannot hold field data.
			default:
				throw new ArgumentException("colId",
						"column has invalid type %s", m_colType);
		}

		return (validatedData);
	}

	protected abstract void checkDisposed();

	protected abstract ISession getSession();

	protected abstract IBasketColumn getColumn(ColumnId colId)
			throws ArgumentException;

	protected abstract void columnTypeChanged() throws ReadOnlyException;

	protected abstract void columnNameChanged() throws ReadOnlyException;

	protected abstract void columnTitleChanged() throws ReadOnlyException;

	protected abstract void columnDefaultChanged() throws ReadOnlyException;

	protected abstract void columnReadOnlyChanged() throws ReadOnlyException;

	/**
	 * Shared guard used by every setter after its unchanged-value check.
	 */
	private void checkEditable() throws ReadOnlyException
	{
		if (!isEditable())
			throw new ReadOnlyException("column is read-only");
	}

	/**
	 * Matches "$(" then one or more ASCII letters, digits or underscores then ")": "$(a_1)" is
	 * true, "$()" is false because its length is 3.
	 */
	private static boolean isVarRef(String value)
	{
		int len = value.length();
		if (len < 4) // $([A-Za-z0-9_]+)
			return (false);
		if (value.charAt(0) != '$' || value.charAt(1) != '(')
			return (false);
		if (value.charAt(len - 1) != ')')
			return (false);

		for (int i = 2; i < len - 1; ++i)
		{
			char c = value.charAt(i);
			if (CType.isAsciiAlNum(c) || c == '_')
				continue;
			return (false);
		}

		return (true);
	} // isVarRef

}
