/*
 * Maps GLDF content type strings such as "ldc/eulumdat" to constants and derives each constant's
 * category from its string. At class initialisation it builds three lookups: a hash index used by
 * decode, a category map and a suffix map. guess picks a type from a file name's extension, uses
 * the category to break ties between types that share a suffix, and falls back to OTHER.
 */
package egr.eai.product.gldf;

import egr.generic.Immutable;
import egr.generic.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum ContentType
{
//	Name					Type		Suffixes
//	---- Photometry
	LDC_LDT					("ldc/eulumdat","ldt"),
	LDC_IES					("ldc/ies"),
	LDC_IES_XML				("ldc/iesxml"),
//	---- Image/Graphic
	IMG_PNG					("image/png","png"),
	IMG_SVG					("image/svg","svg"),
	IMG_JPG					("image/jpg","jpg","jpeg"),
//	---- Geometry
	GEO_L3D					("geo/l3d","l3d"),
	GEO_R3D					("geo/r3d"),
	GEO_M3D					("geo/m3d"),
//	---- Document/Text
	DOC_PDF					("document/pdf","pdf"),
//	---- Symbol
	SYM_DXF					("symbol/dxf","dxf"),
	SYM_SVG					("symbol/svg","svg"),
//	---- Sensor
	SENS_XML				("sensor/sensxml","xml"),
	SENS_LDT				("sensor/sensldt","ldt"),
//	---- Spectrum
	SPECTRUM_TXT			("spectrum/text"),
//	---- Unknown
	OTHER					("other"),
	;
	
	public static final String CAT_PHOTOMETRY	= "ldc";
	public static final String CAT_IMAGE		= "image";
	public static final String CAT_GEOMETRY		= "geo";
	public static final String CAT_DOCUMENT		= "document";
	public static final String CAT_SYMBOL		= "symbol";
	public static final String CAT_SENSOR		= "sensor";
	public static final String CAT_SPECTRUM		= "spectrum";
	public static final String CAT_OTHER		= "other";
	
	private final String m_str;
	private final String m_category;
	private final String[] m_suffixes;
	
	ContentType(String str,String... suffixes)
	{
		int i;
		
		m_str = str;
		// The category is the text before the first '/', so "image/png" gives "image"; a string
		// without '/', such as "other", is its own category.
		m_category = ((i = str.indexOf('/')) != -1 ? str.substring(0,i) : str);
		m_suffixes = suffixes;
	}
	
	public String toString()
	{
		return m_str;
	}
	
	public String getCategory()
	{
		return m_category;
	}
	
	public boolean isKnownToBeCompressed()
	{
		switch(this)
		{
		case IMG_PNG:
		case IMG_JPG:
		case GEO_L3D:
			return true;
		default:
			return false;
		}
	}
	
	public static ContentType decode(String str) throws IllegalArgumentException
	{
		ContentType[] values;
		short[] index;
		int i;
		
		values = s_values;
		index = s_xmlToEnumHash;
		
		// A negative result means no constant's string matched; otherwise index[i] holds the
		// position in values of the matching constant.
		if((i = Util.gHashLookup(index,str,values,ContentType::stringEquals)) < 0) throw new IllegalArgumentException();
		
		return values[index[i]];
	}
	
	public static List<ContentType> forCategory(String cat)
	{
		// An unknown category yields an empty list, and so does "other": OTHER's string has no '/'
		// and is never added to the map.
		return s_byCategory.getOrDefault(cat,Immutable.emptyList());
	}
	
	public static ContentType guess(String name,String category)
	{
		int i;
		String suffix;
		List<ContentType> list;
		
		if((i = name.lastIndexOf('.')) != -1)
		{
			// Lower-casing with Locale.ROOT lets "Photo.PNG" match "png" whatever the default
			// locale is.
			suffix = name.substring(i + 1).toLowerCase(Locale.ROOT);
			
			if((list = s_bySuffix.get(suffix)) != null)
			{
				// A suffix owned by one type wins outright. For a shared suffix such as "svg"
				// (IMG_SVG, SYM_SVG) the category decides, so "symbol" gives SYM_SVG; no match
				// falls through to OTHER.
				if(list.size() == 1) return list.getFirst();
				
				for(ContentType ct : list)
				{
					if(ct.getCategory().equals(category)) return ct;
				}
			}
		}
		
		return OTHER;
	}
	
	private boolean stringEquals(String str)
	{
		return m_str.equals(str);
	}
	
//	---- Run-time data
	
	private static final ContentType[] s_values = values();
	/**
	 * Must follow s_values, because static fields initialise top to bottom and this index reads
	 * that array.
	 */
	private static final short[] s_xmlToEnumHash = Util.gMakeHashIndex(s_values,ContentType::toString,ContentType::stringEquals);
	
	/**
	 * Both builders iterate s_values, so these fields must be declared after it; declared earlier,
	 * they would see null.
	 */
	private static final Map<String,List<ContentType>> s_byCategory = makeCategoryMap();
	private static final Map<String,List<ContentType>> s_bySuffix = makeSuffixMap();
	
	private static Map<String,List<ContentType>> makeCategoryMap()
	{
		Map<String,List<ContentType>> map;
		String s, category;
		int i;
		
		map = new HashMap<>();
		
		for(ContentType ct : s_values)
		{
			s = ct.toString();
			
			// Types without '/' are skipped here, which is why forCategory never returns OTHER.
			if((i = s.indexOf('/')) != -1)
			{
				category =  s.substring(0,i);
				
				map.computeIfAbsent(category,(k) -> new ArrayList<>()).add(ct);
			}
		}
		
		return Immutable.asMap(map.entrySet(),Map.Entry::getKey,(e) -> Immutable.copy(e.getValue()));
	}
	
	private static Map<String,List<ContentType>> makeSuffixMap()
	{
		Map<String,List<ContentType>> map;
		
		map = new HashMap<>();
		
		for(ContentType ct : s_values)
		{
			for(String suffix : ct.m_suffixes)
			{
				// A shared suffix collects its types in declaration order, the order guess scans
				// them; types declared without suffixes, such as LDC_IES, can never be guessed.
				map.computeIfAbsent(suffix,(k) -> new ArrayList<>()).add(ct);
			}
		}
		
		return Immutable.asMap(map.entrySet(),Map.Entry::getKey,(e) -> Immutable.copy(e.getValue()));
	}
}
