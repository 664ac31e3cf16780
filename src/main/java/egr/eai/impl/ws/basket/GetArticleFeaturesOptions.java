/*
 * Plain XML-bound holder of two nullable flags for an article features request.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetArticleFeaturesOptions")
public final class GetArticleFeaturesOptions
{
	public Boolean description;
	public Boolean noInternal;
}
