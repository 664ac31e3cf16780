/*
 * Describes one image by tag, URI, item id, attributes and a generated flag; validate checks these
 * against each other and infers generated when it was not given.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.BItemId;
import egr.eai.exceptions.ArgumentException;

import java.net.URI;
import java.util.HashMap;

final class ImageInfo
{
	private final String m_tag;
	private final URI m_url;
	private final BItemId m_itemId;
	private final HashMap<String, String> m_attributes;
	private Boolean m_generated;
	
	ImageInfo(String tag, URI url, BItemId itemId, HashMap<String, String> attributes, Boolean generated)
	{
		m_tag = tag;
		m_url = url;
		m_itemId = itemId;
		m_attributes = attributes;
		m_generated = generated;
	}
	
	String getTag() { return m_tag; }
	URI getURL() { return m_url; }
	BItemId getItemId() { return m_itemId;  }
	HashMap<String, String> getAttributes() { return m_attributes; }
	boolean isGenerated() { return m_generated; }
	
	void validate() throws ArgumentException
	{
		String urlScheme = m_url.getScheme();
		if ( (urlScheme.equals("gen") || urlScheme.equals("imp")) && !m_attributes.isEmpty() )
			throw new ArgumentException("imageInfo.attributes", "must be empty for URI schemes 'gen' and 'imp'");

		boolean tagIsEmpty = m_tag.isEmpty();

		// A missing generated flag is inferred: scheme gen gives true, imp gives false, and any
		// other scheme gives true only when the tag is empty.
		if( m_generated == null )
		{
			m_generated = switch( urlScheme )
				{
					case "gen" -> true;
					case "imp" -> false;
					default -> tagIsEmpty;
				};
		}
		else
		{
			boolean genMismatch = switch( urlScheme )
			{
				case "gen" -> !m_generated;
				case "imp" -> m_generated;
				default -> false;
			};
			if( genMismatch )
				throw new ArgumentException("imageInfo.generated", "doesn't match URL/URI scheme");
		}
		// An empty tag requires generated to be true; for example scheme imp with an empty tag
		// fails here whether generated was given as false or inferred.
		if( tagIsEmpty && !m_generated)
			throw new ArgumentException("imageInfo.generated", "must not be false for generated basket image");
	}
}
