/*
 * Carries one text manager row to the web service as XML. The id and the two flags are required
 * attributes, and each text is a repeated element. All fields are set once by the package-private
 * constructor.
 */
package egr.eai.impl.ws.basket;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One text manager row of an item: the text id, its read-only and visibility state, and its texts.
 */
@XmlType(name = "TMRow")
public final class WSTxtMngRow {

	@XmlAttribute(required = true) public final String textId;
	@XmlAttribute(required = true) public final boolean readOnly;
	@XmlAttribute(required = true) public final boolean visible;
	@XmlElement public final List<WSTxtMngText> texts;

	WSTxtMngRow(String textId, boolean readOnly, boolean visible, List<WSTxtMngText> texts) {
		this.textId = textId;
		this.readOnly = readOnly;
		this.visible = visible;
		this.texts = texts;
	}
}
