/*
 * Represents one entry of a property's value set: its position, text id, relation object id,
 * default and text-suppression flags, and the value itself. Display text comes from the product
 * database by text id. When none is found, it is built from the value according to the owning
 * property's type, using the session locale or the session's unit formatter.
 */
package egr.eai.impl.product.ocd;

import egr.eai.gf.IUnitFormatter;
import egr.eai.product.ocd.DataAccessException;
import egr.epr.ieee754.Decimal64;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class OCDPropertyValue
{
	private final OCDProperty m_ocdProp;
	
	private final int m_position;
	private final String m_textId;
	private final int m_relObjId;
	private final boolean m_isDefault;
	private final boolean m_suppressTxt;
	private final PropValue m_value;
	
	OCDPropertyValue(
		OCDProperty ocdProp,
		int position,
		String textId,
		int relObjId,
		boolean isDefault,
		boolean suppressTxt,
		PropValue value)
	{
		assert ocdProp != null;
		assert textId != null;
		assert value != null;
		
		m_ocdProp=ocdProp;
		m_position=position; m_textId=textId; m_relObjId=relObjId;
		m_isDefault=isDefault; m_suppressTxt=suppressTxt;
		m_value=value;
	}
	
	OCDProperty getProperty() { return m_ocdProp; }
	int getPosition() { return m_position; }
	String getTextId() { return m_textId; }
	int getRelObjId() { return m_relObjId; }
	boolean isDefault() { return m_isDefault; }
	boolean suppressText() { return m_suppressTxt; }
	PropValue getValue() { return m_value; }
	
	OCDRelationObj getRelationObj(RelType relType, RelDomain domain) throws DataAccessException
	{
		// An id of 0 means the value has no relation object.
		if (m_relObjId==0) return null;
		return m_ocdProp.getProductDb().getRelationObj(m_relObjId,relType,domain);
	}
	
	String getText_1(Configuration cfg, String codeText)
	{
		OCDProductDb prodDb=m_ocdProp.getProductDb();
		
		if (!m_textId.isEmpty())
		{
			String txt=prodDb.getPropValueText_1(m_textId,codeText);
			if (!txt.isEmpty()) return txt;
		}
		
		// Without a database text, numeric and length values are formatted; any other type or a
		// non-number value falls through to the value's toString.
		switch (m_ocdProp.getType())
		{
		case Numeric:
			if (m_value.isNumber())
			{
				int decDigits=m_ocdProp.getDecDigits();
				Decimal64 d=m_value.getNumber();
				// Builds a pattern from the decimal digits, e.g. 2 gives "%.2f"; it is applied in
				// the session locale, so the decimal separator follows that locale.
				String format=String.format(Locale.ROOT,"%%.%df",decDigits);
				return String.format(getLocale(cfg),format,d.fmtValue());
			}
			break;
		case Length:
			if (m_value.isNumber())
			{
				int decDigits=m_ocdProp.getDecDigits();
				Decimal64 d=m_value.getNumber();
				String format=null;
				// the session's unit formatter is preferred, otherwise meters are shown
				FormattingTargetLoop:
				for (boolean processed=false;;)
				if (processed)
				{
					// Reached only on the second pass, when the session has no unit formatter;
					// with 3 decimal digits the pattern is "%.3f m".
					format=String.format(Locale.ROOT,"%%.%df%s",decDigits," m");
					break FormattingTargetLoop;
				}
				else
				{
					processed=true;
					IUnitFormatter formatter=cfg.getSession().getUnitFormatter();
					// The formatter gets the length as a double and its text is returned as is,
					// without the property's decimal digits.
					if (formatter!=null) return formatter.formatLength(d.doubleValue());
				}
				return String.format(getLocale(cfg),format,d.fmtValue());
			}
			break;
		}
		return m_value.toString();
	}
	
	/**
	 * Multi-line text from the database wins; otherwise the single-line text is wrapped in a list,
	 * and an empty single-line text gives an empty list.
	 */
	List<String> getText_N(Configuration cfg, String codeText)
	{
		if (!m_textId.isEmpty())
		{
			OCDProductDb prodDb=m_ocdProp.getProductDb();
			List<String> textN=prodDb.getPropValueText_N(m_textId,codeText);
			if (!textN.isEmpty()) return textN;
		}
		String text1=getText_1(cfg,codeText);
		return ( text1.isEmpty() ? Collections.<String>emptyList() : Collections.singletonList(text1) );
	}
	
	
	private Locale getLocale(Configuration cfg)
	{
		return cfg.getSession().getLocale().getJavaLocale();
	}

}
