/*
 * Mutable settings object holding a text encoding, a flag for omitting price data and a Vector3
 * offset for composable geometry; the setters replace null with a default.
 */
package egr.eai.basket;

import egr.eai.types.Vector3;

public class BasketCopyOptions
{
	private java.nio.charset.Charset m_encoding = java.nio.charset.StandardCharsets.UTF_8;
	private boolean m_omitPriceData = false;
	private Vector3 m_compGeoOffs = Vector3.ZERO;
	
	public BasketCopyOptions()
	{
	}
	
	public java.nio.charset.Charset getEncoding()
	{
		return m_encoding;
	}
	
	public void setEncoding(java.nio.charset.Charset enc)
	{
		// Passing null resets the encoding to UTF-8, so getEncoding never returns null.
		m_encoding = enc != null ? enc : java.nio.charset.StandardCharsets.UTF_8;
	}
	
	public boolean getOmitPriceData()
	{
		return m_omitPriceData;
	}
	
	public void setOmitPriceData(boolean omitPriceData)
	{
		m_omitPriceData = omitPriceData;
	}
	
	public Vector3 getComposableGeometryOffset()
	{
		return m_compGeoOffs;
	}
	
	public void setComposableGeometryOffset(Vector3 offs)
	{
		// Passing null falls back to Vector3.ZERO, keeping the getter non-null.
		m_compGeoOffs = offs != null ? offs : Vector3.ZERO;
	}
}
