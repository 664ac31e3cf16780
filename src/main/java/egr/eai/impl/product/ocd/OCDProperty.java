/*
 * Models one product property read from the product database: its declared type, digit counts,
 * flags, texts and the set of allowed values with their intervals. Values and intervals are
 * appended through the underscore-prefixed methods, and ensureValuesValid runs the single database
 * fetch before any value lookup. Each appended value may widen the display width. getWidth reports
 * that width, and ensureValuesValid compares it with the declared digits to warn about a
 * definition that is too small. The mandatory flag and the not-selected text change after
 * construction through the flag methods; all other descriptive data is fixed.
 */
package egr.eai.impl.product.ocd;

import egr.eai.fw.ILogger;
import egr.eai.product.PropId;
import egr.eai.product.ocd.DataAccessException;
import egr.eai.util.Logger;
import egr.epr.ieee754.Decimal64;
import egr.generic.IntHolder;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class OCDProperty
{
	private final OCDProductDb m_prodDb;
	private final PropId m_propId;
	
	private final int m_position;
	private final String m_textId;
	private final int m_relObjId;
	private final PropType m_type;
	private final int m_digits;
	private final int m_decDigits;
	/**
	 * Not final because resetToMandatory, setToOptional and fixMandatoryFlag change it after
	 * construction.
	 */
	private boolean m_mandatory;
	private final boolean m_addValues;
	private final boolean m_restrictable;
	private final PropScope m_scope;
	private final TextControl m_txtCtrl;
	
	/**
	 * Text id for the not-selected choice of an optional property; empty means none, and it is
	 * cleared whenever the property is reset to mandatory.
	 */
	private String m_nSelTextId;
	/**
	 * Guards the lazy load in ensureValuesValid, which getValues, getIntervals, findValue and
	 * isKnownValue all go through.
	 */
	private boolean m_valuesValid;
	private final ArrayList<OCDPropertyValue> m_values;
	private final ArrayList<OCDPropInterval> m_intervals;
	
	private int m_reqWidth; // to enlarge property width for long values
	
	OCDProperty(
		OCDProductDb prodDb,
		PropId propId,
		int position,
		String textId,
		int relObjId,
		PropType type,
		int digits,
		int decDigits,
		boolean mandatory,
		boolean addValues,
		boolean restrictable,
		PropScope scope,
		TextControl txtCtrl)
	{
		assert prodDb != null;
		assert propId != null;
		assert textId != null;
		assert type != null;
		assert scope != null;
		assert txtCtrl != null;
		
		m_prodDb=prodDb; m_propId=propId; m_position=position; m_textId=textId;
		m_relObjId=relObjId; m_type=type; m_digits=digits; m_decDigits=decDigits;
		m_mandatory=mandatory; m_addValues=addValues; m_restrictable=restrictable; m_scope=scope;
		m_txtCtrl=txtCtrl;
		
		m_nSelTextId="";
		m_valuesValid=false;
		m_values=new ArrayList<>();
		m_intervals=new ArrayList<>();
		
		m_reqWidth=0;
	}


	// ************************************************************************
	// ***** Overrides for Object
	// ************************************************************************
	
	@Override
	public String toString()
	{
		StringBuilder buf=new StringBuilder(40);
		buf.append(m_propId.propClass()).append('.').append(m_propId.propName());
		buf.append(' ').append(m_type.toString());
		buf.append(' ').append(m_digits).append('.').append(m_decDigits);
		// Each flag prints in upper case when set and lower case when clear, e.g. a mandatory
		// property that is not restrictable and takes no additional values shows " M av r".
		buf.append(m_mandatory ? " M" : " m");
		buf.append(m_addValues ? " AV" : " av");
		buf.append(m_restrictable ? " R" : " r");
		buf.append(' ').append(m_scope);
		return buf.toString();
	}


	// ************************************************************************
	// ***** Property Data
	// ************************************************************************
	
	OCDProductDb getProductDb() { return m_prodDb; }
	PropId getPropId() { return m_propId; }
	
	String getPropClass() { return m_propId.propClass(); }
	String getPropName() { return m_propId.propName(); }
	int getPosition() { return m_position; }
	String getTextId() { return m_textId; }
	PropType getType() { return m_type; }
	
	/**
	 * Numeric and length widths add one column for the decimal separator when there are decimal
	 * digits, e.g. digits 5 and decDigits 2 give 6; the widest appended value wins, so with
	 * m_reqWidth 8 the result is 8.
	 */
	int getWidth()
	{
		int w;
		if (m_type==PropType.Numeric || m_type==PropType.Length)
		{
			w=( m_decDigits==0 ? m_digits : m_digits+1 );
		}
		else
		{
			w=m_digits;
		}
		return ( w>m_reqWidth ? w : m_reqWidth );
	}
	int getDigits() { return m_digits; }
	int getDecDigits() { return m_decDigits; }
	boolean isOptional() { return !m_mandatory; }
	boolean additionalValues() { return m_addValues; }
	boolean isRestrictable() { return m_restrictable; }
	PropScope getScope() { return m_scope; }
	TextControl getTextControl() { return m_txtCtrl; }
	
	boolean getIgnoreCase() { return m_prodDb.getIgnoreCase(); }
	
	// property values are fetched from the product database on demand
	List<OCDPropertyValue> getValues() throws DataAccessException { ensureValuesValid(); return Collections.unmodifiableList(m_values); }
	List<OCDPropInterval> getIntervals() throws DataAccessException { ensureValuesValid(); return Collections.unmodifiableList(m_intervals); }
	
	OCDPropertyValue findValue(PropValue v) throws DataAccessException { return findValue(v,null); }
	// the cookie holds the search start index and receives the index after the match
	OCDPropertyValue findValue(PropValue v, IntHolder ihCookie) throws DataAccessException
	{
		ensureValuesValid();
		ArrayList<OCDPropertyValue> values=m_values;
		int n=values.size();
		if (n==0) return null;
		int i=0;
		// A cookie at or past the end restarts the search at index 0, e.g. with four values and a
		// cookie of 4 the search begins at 0.
		if (ihCookie!=null) i=( ihCookie.value<n ? ihCookie.value : 0 );
		final int i0=i;
		// Searches circularly from i0 to the end, wraps to 0 and stops on returning to i0, so each
		// value is compared once; with four values and start 2 the order is 2, 3, 0, 1.
		do
		{
			OCDPropertyValue propVal=values.get(i++);
			if (propVal.getValue().equals(v))
			{
				// Stores the index after the match so a following call begins just past it; a
				// match at the last index stores n, which the next call turns into 0.
				if (ihCookie!=null)	ihCookie.value=i;
				return propVal;
			}
			else if (i==n) i=0;
		} while (i!=i0);
		return null;
	}
	
	// checks whether the value is part of the value set and returns the result
	boolean isKnownValue(String value) throws DataAccessException { ensureValuesValid();
	
		// Character properties need an exact string match through equals, numeric and length
		// properties compare numerically, and any other type never reports a known value.
		switch (m_type)
		{
			case Char:
				for (OCDPropertyValue propVal : m_values)
				{
					PropValue vs=propVal.getValue();
					if (vs.isString() && vs.getString().equals(value)) return true;
				}
				return false;
				
			case Numeric:
			case Length:
				Decimal64 d;
				// Text that does not parse as a number cannot be in a numeric value set, so it is
				// reported as unknown instead of throwing.
				try { d=Decimal64.parse(value); } catch (NumberFormatException e) { return false; }
				for (OCDPropertyValue propVal : m_values)
				{
					PropValue vd=propVal.getValue();
					if (vd.isNumber() && vd.getNumber().compareTo(d)==0) return true;
				}
				return false;
				
			default:
				return false;
		}
	}
	
	/**
	 * Returns whichever given value has the lowest position in this property's value set, ignoring
	 * values not in it. An empty list gives UNDEFINED, and if none is found the first given value
	 * is returned. One cookie is shared across the lookups so each search starts after the
	 * previous match, and a position of 1 ends the loop early.
	 */
	PropValue getValueWithSmallestPosition(List<PropValue> values) throws DataAccessException
	{
		int n=values.size();
		if (n==0) return PropValue.UNDEFINED;
		IntHolder ihCookie=new IntHolder(0);
		int minPos=Integer.MAX_VALUE;
		PropValue result=null;
		for (PropValue propVal : values)
		{
			OCDPropertyValue pv=findValue(propVal,ihCookie);
			if (pv!=null && minPos>pv.getPosition())
			{
				result=pv.getValue();
				minPos=pv.getPosition();
				if (minPos==1) break;
			}
		}
		return ( result!=null ? result : values.get(0) );
	}
	
	
	// ************************************************************************
	// ***** Mandatory / Optional Flags
	// ************************************************************************
	
	void resetToMandatory() { m_mandatory=true; m_nSelTextId=""; }
	
	void setToOptional(String nSelTextId)
	{
		m_mandatory=false;
		// An empty text id keeps the current not-selected text instead of clearing it.
		if (nSelTextId.isEmpty() == false) m_nSelTextId=nSelTextId;
	}
	
	// non-character properties are always mandatory
	void fixMandatoryFlag()
	{
		// Run after setToOptional, this overrides an optional setting on any non-character
		// property.
		if (m_type!=PropType.Char && m_mandatory==false) m_mandatory=true;
	}


	// ************************************************************************
	// ***** Conversion
	// ************************************************************************
	
	/**
	 * Converts the given string to a value that is either compatible
	 * with this property's type or null if the string does not represent
	 * a valid numeric value.
	 * This function is useful when user interfaces provide values as strings
	 * that need to be converted prior to further processing.
	 * @param value  string value
	 * @return product field value or null if the string does not represent a valid value
	 */
	PropValue convertToPropValue(String value)
	{
		// Numeric and length input is parsed and bound to this property's decimal digits; only
		// unparsable numeric text yields null. Other types are trimmed with Strings.gTrim and
		// carry the product database's case setting.
		if (m_type==PropType.Numeric || m_type==PropType.Length)
		{
			Decimal64 d;
			try { d=Decimal64.parse(value); } catch (NumberFormatException e) { return null; }
			return PropValue.valueOf(d,m_decDigits);
		}
		value=Strings.gTrim(value);
		boolean ic=getIgnoreCase();
		return ( (m_type==PropType.Char) ? PropValue.valueOf(value,ic) : PropValue.valueOf(value,ic) );
	}
	
	
	// ************************************************************************
	// ***** Texts, related Objects
	// ************************************************************************
	
	OCDRelationObj getRelationObj(RelType relType, RelDomain domain) throws DataAccessException
	{
		// An id of 0 means the property has no relation object.
		if (m_relObjId==0) return null;
		return m_prodDb.getRelationObj(m_relObjId,relType,domain);
	}
	
	// falls back to the property name if no text is available
	String getText(String codeText)
	{
		if (m_textId.isEmpty()) return m_propId.propName();
		String txt=m_prodDb.getPropertyText(m_textId,codeText);
		return ( txt.isEmpty() ? m_propId.propName() : txt );
	}
	
	String getNotSelectedText(String codeText)
	{
		// Empty unless setToOptional was given a non-empty text id.
		if (m_nSelTextId.isEmpty()) return "";
		return m_prodDb.getOptPropValueText(m_nSelTextId,codeText);
	}
	
	
	// ************************************************************************
	// ***** Special package-local methods
	// ************************************************************************
	
	void _expectedPropertyValueCount(int count)
	{
		// Only character value sets are pre-sized; the count is a capacity hint and adds no
		// elements.
		if (m_type==PropType.Char) m_values.ensureCapacity(count);
	}
	void _appendPropertyValue(OCDPropertyValue pv)
	{
		assert pv!=null;
		m_values.add(pv);
		
		// update required width
		PropValue v=pv.getValue();
		// Tracks the widest value so getWidth can grow beyond the declared digits: character
		// values count their string length, numeric and length values the length of their
		// formatted text, and values of any other kind leave the width unchanged.
		if (m_type==PropType.Char)
		{
			if (v.isString())
			{
				int n=v.getString().length();
				if (m_reqWidth<n) m_reqWidth=n;
			}
		}
		else if (m_type==PropType.Numeric || m_type==PropType.Length)
		{
			if (v.isNumber())
			{
				int n=v.format(this).length();
				if (m_reqWidth<n) m_reqWidth=n;
			}
		}
	}
	void _addPropInterval(OCDPropInterval intval)
	{
		assert intval!=null;
		m_intervals.add(intval);
	}
	void _sortPropertyValues()
	{
	}
	
	
	// ************************************************************************
	// ***** Helpers and class specific
	// ************************************************************************
	
	// loads the property values once and warns if they exceed the declared digits
	private synchronized void ensureValuesValid() throws DataAccessException
	{
		if (m_valuesValid) return;
		// Read before fetching so it reflects the width known so far; m_reqWidth may grow as
		// values are appended.
		int reqMinWidth=getWidth(); // respects digits and decdigits
		m_prodDb.fetchPropertyValues(this);
		// Set only after the fetch returns; an exception leaves the flag false, so the next call
		// tries again.
		m_valuesValid=true;
		if (reqMinWidth<m_reqWidth)
		{
			int reqMinDigits;
			if (m_type==PropType.Char)
			{
				reqMinDigits=m_reqWidth;
			}
			else
			{
				// Converts the required width back to digits by removing the separator column,
				// e.g. decDigits 2 and a widest formatted value of 7 characters give Digits >= 6.
				reqMinDigits=( m_decDigits==0 ? m_reqWidth : m_reqWidth-1 );
			}
			ILogger logger=(ILogger)Logger.get(m_prodDb.getApp(),LOG_FACILITY.get());
			logger.warn("property '%s' of '%s' requires Digits >= %d",
				m_propId,m_prodDb.getPackageId(),reqMinDigits);
		}
	}
	
	private static int compareByPosition(OCDPropertyValue pv1, OCDPropertyValue pv2)
	{
		return pv1.getPosition()-pv2.getPosition();
	}

}
