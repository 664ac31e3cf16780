package egr.eai.product.gldf;

import java.util.Optional;

/**
 * Specifies a geometry's level of detail. For each {@link ContentType#getCategory()} in {@code [geo]},
 * there can only be up to 3 specified models for an object's variant - one model
 * for each level {@linkplain #Low low}, {@linkplain #Medium medium} and {@linkplain #High high}.
 * <p>
 * This enum implements {@link Comparable} via the property
 * <pre>
 * Low &lt; Medium &lt; High</pre>
 */
public enum LevelOfDetail
{
	/**
	 * Declaration order defines compareTo. Reordering these constants changes the sorting in
	 * GeometryFile.validate.
	 */
	Low, Medium, High;
	
	/**
	 * Compares the given two {@link LevelOfDetail} instances. Objects without a LevelOfDetail (= 'absent')
	 * are considered less than those with a LevelOfDetail (= 'present').
	 * <pre>
	 * compare(a=Absent,b=Absent) == 0
	 * compare(a=Present,b=Absent) &gt; 0</pre>
	 * 
	 * @param a	First LevelOfDetail to be compared
	 * @param b	Second LevelOfDetail to be compared
	 * @return Appropriate value &lt; 0 if `a` &lt; `b`, zero if `a` == `b`, or value &gt; 0 if `a` &gt; `b`
	 */
	public static int compare(Optional<LevelOfDetail> a,Optional<LevelOfDetail> b)
	{
		boolean ua, ub;
		int result;
		
		ua = a.isPresent();
		ub = b.isPresent();
		
		if(ua && ub)
		{
			result = a.get().compareTo(b.get());
		}
		else if(ua)
		{
			result = 1;
		}
		else
		{
			// Absent sorts before every present level, e.g. compare(empty, Low) == -1.
			result = ub ? -1 : 0;
		}
		
		return result;
	}
	
	public static LevelOfDetail decode(String str) throws IllegalArgumentException
	{
		// Case-sensitive: only "Low", "Medium" and "High" are accepted. "low" throws
		// IllegalArgumentException, and null throws NullPointerException.
		return LevelOfDetail.valueOf(str);
	}
}
