/*
 * Web-service form of a show-media action, naming the media source and a media id, both required
 * attributes.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.MediaSource;
import egr.eai.ofml.oap.ShowMediaAction;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPShowMediaAction")
public final class WSOapShowMediaAction extends WSOapAction {
	// Ctor
	public WSOapShowMediaAction() {
		// Defaults are the PIM source and an empty id, so required attributes are non-null on
		// beans built without a source action.
		this.mediaSource = MediaSource.PIM;
		this.mediaId = "";
	}

	WSOapShowMediaAction(ShowMediaAction a) {
		super(a);
		this.mediaSource = a.getMediaSource();
		this.mediaId = a.getMediaId();
	}

	// Fields
	@XmlAttribute(required = true)
	public MediaSource mediaSource;

	@XmlAttribute(required = true)
	public String mediaId;
}
