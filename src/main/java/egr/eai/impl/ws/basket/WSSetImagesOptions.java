/*
 * Optional flags for image import; boxed Booleans let an absent attribute stay null, apart from
 * false.
 */
package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SetImagesOptions")
public class WSSetImagesOptions {
	@XmlAttribute public Boolean resetExisting;
	@XmlAttribute public Boolean deleteAfterImport;
}
