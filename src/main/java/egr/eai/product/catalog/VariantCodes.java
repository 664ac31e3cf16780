package egr.eai.product.catalog;

import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a manufacturer variant code and/or an OFML variant code. This class also provides functionality to
 * rate the fit of given variant codes based on these codes.
 */
public final class VariantCodes
{
//	---- Constants
	
	/**
	 * {@link VariantCodes} instance with no manufacturer and no OFML variant code.
	 */
	public static final VariantCodes NONE = new VariantCodes();
	
//	---- Instance data
	
	private final String m_manuCode, m_ofmlCode;
	
	/**
	 * Filled by getParsedCode on first use per code type; null means not parsed yet.
	 */
	private Map<String,String> m_parsedManuCode, m_parsedOFMLCode;
	
//	---- Constructors
	
	/**
	 * Private constructor, used only once for the initialization of {@link #NONE}.
	 */
	private VariantCodes()
	{
		m_manuCode = m_ofmlCode = "";
	}
	
	/**
	 * Creates a new {@link VariantCodes} instance.
	 * 
	 * @param manuCode				Manufacturer variant code. If none is available, pass an empty string.
	 * @param ofmlCode				OFML variant code. If none is available, pass an empty string.
	 * @throws NullArgumentException	If either {@code manuCode} or {@code ofmlCode} is `null`.
	 */
	public VariantCodes(String manuCode,String ofmlCode)
	{
		if(manuCode == null) throw new NullArgumentException("manuCode");
		if(ofmlCode == null) throw new NullArgumentException("ofmlCode");
		
		m_manuCode = manuCode;
		m_ofmlCode = ofmlCode;
	}
	
	/**
	 * Creates a new {@link VariantCodes} instance from a single manufacturer or OFML code.
	 * 
	 * @param type		Whether the given code is a manufacturer or an OFML variant code
	 * @param code		The variant code. If none is available, pass an empty string.
	 */
	public VariantCodes(VarCodeType type,String code)
	{
		// A null type throws NullPointerException at the switch.
		switch(type)
		{
		case None:
			m_manuCode = m_ofmlCode = ""; break;
		case Manufacturer:
			m_manuCode = code; m_ofmlCode = ""; break;
		case OFML:
			m_manuCode = ""; m_ofmlCode = code; break;
		default:
			throw new AssertionError(type);
		}
	}
	
//	---- General
	
	/**
	 * Returns this instance's manufacturer or OFML variant code. Or, returns an empty string if the given code
	 * type is not available.
	 * 
	 * @param type	Whether to return the manufacturer or the OFML variant code
	 * @return An empty string if there's no variant code available of the given type, otherwise the variant code.
	 */
	public String getCode(VarCodeType type)
	{
		switch(type)
		{
		case None:
			return "";
		case Manufacturer:
			return m_manuCode;
		case OFML:
			return m_ofmlCode;
		default:
			throw new AssertionError(type);
		}
	}
	
	/**
	 * Returns an integer value which represents the degree to which this instance's manufacturer or OFML variant code
	 * matches the given partial code. The greater the result value, the better is the match.
	 * 
	 * If neither this instance's code or the given partial code is available, then zero is returned. Thus, when
	 * comparing several {@link VariantCodes} instances, other criteria has to be used when there are several best
	 * matches.
	 * 
	 * @param type			Whether to check against the manufacturer or the OFML variant code
	 * @param partialCode	The partial code to match
	 */
	public int compare(VarCodeType type,String partialCode)
	{
		// An empty partial code scores 0 before any parsing. Without this, an empty own code would
		// equal it and score 1000.
		if(partialCode.isEmpty()) return 0;
		
		return compare(getCode(type),getParsedCode(type),partialCode);
	}
	
	private Map<String,String> getParsedCode(VarCodeType type)
	{
		switch(type)
		{
		case None:
			return Collections.emptyMap();
		case Manufacturer:
		{
			Map<String,String> parsed;
			
			// Parse once and cache; the unmodifiable view keeps callers from altering the cached
			// map.
			if((parsed = m_parsedManuCode) == null) m_parsedManuCode = parsed = parse(m_manuCode);
			
			return Collections.unmodifiableMap(parsed);
		}
		case OFML:
		{
			Map<String,String> parsed;
			
			if((parsed = m_parsedOFMLCode) == null) m_parsedOFMLCode = parsed = parse(m_ofmlCode);
			
			return Collections.unmodifiableMap(parsed);
		}
		default:
			throw new AssertionError(type);
		}
	}
	
	/**
	 * Parses the given variant code into its constituent key/value pairs. E.g., "a.b=1;c.d=2" will
	 * be parsed as {"a.b"->"1","c.d"->"2"}.
	 * 
	 * @param varCode	Original variant code to be parsed
	 * @return Resulting KV pairs
	 */
	private static Map<String,String> parse(String varCode)
	{
		// Codes without key/value structure parse to an empty map, and compare then treats them as
		// plain codes.
		if(!looksLikeKeyValueCode(varCode)) return Collections.emptyMap();
		
		Map<String,String> result;
		int i;
		
		result = new HashMap<>();
		
		for(String kv : Strings.gSplit(varCode,';',true))
		{
			if((i = kv.indexOf('=')) != -1)
			{
				// Keys keep their '.', e.g. "a.b". A repeated key keeps its last value.
				result.put(kv.substring(0,i),kv.substring(i + 1));
			}
		}
		
		return result;
	}
	
	/**
	 * Compares the given code with the passed variants. The higher the return value, the closer the match:
	 * an exact match of plain codes yields 1000, a plain mismatch -1; for key/value codes each matching pair
	 * adds 1 and each mismatching or missing pair subtracts 1000.
	 */
	private static int compare(String varCode,Map<String,String> variants,String partialCode)
	{
		// Falls back to a plain string comparison when this code has no pairs or the partial code
		// is not key/value shaped.
		if(variants.isEmpty() || !looksLikeKeyValueCode(partialCode))
		{
			if(varCode.equals(partialCode)) return 1000;
			
			// A plain mismatch scores -1 only if both sides are non-empty. An empty own code
			// scores a neutral 0.
			return !varCode.isEmpty() && !partialCode.isEmpty() ? -1 : 0;
		}
		
		int result;
		String value;
		
		result = 0;
		
		// Only the pairs in the partial code count; extra pairs in the own code are ignored. E.g.
		// own "a.b=1;c.d=2" and partial "a.b=1;e.f=3" give 1 - 1000 = -999.
		for(var kv : parse(partialCode).entrySet())
		{
			if((value = variants.get(kv.getKey())) != null && value.equals(kv.getValue()))
			{
				result++;
			}
			else
			{
				// One mismatch outweighs up to 999 matches, so the score stays negative while
				// fewer than 1000 pairs match.
				result -= 1000;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks that the separators in the code occur in the order '.', '=', ';' (repeated), ending after an '='.
	 */
	private static boolean looksLikeKeyValueCode(String varCode)
	{
		// Examples: "a.b=1;c.d=2" is true. "a.b=1;" is false because it ends after ';'. "abc" is
		// false because it has no separator. "a=1" is false because '=' comes before '.'. Values
		// therefore cannot contain '.', '=' or ';': "a.b=1.5" is false.
		int p, what;
		
		p = 0;
		what = '.';
		
		for(;;)
		{
			if((p = Strings.gFindFirstOf(varCode,p,".=;")) < 0) break;
			
			if(varCode.charAt(p) != what) return false;
			
			switch(what)
			{
			case '.':
				what = '=';
				break;
			case '=':
				what = ';';
				break;
			case ';':
				what = '.';
				break;
			default:
				throw new AssertionError(what);
			}
			
			p++;
		}
		
		return what == ';';
	}
}
