package egr.eai.impl.ws.basket;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GetItemPropertiesTextMode")
public enum GetItemPropertiesTextMode {
	Legacy,
	Simple,
	Multi,
	Mixed;

	// Legacy has to be resolved to one of the other modes before calling this.
	boolean isMulti(boolean productText) {
		switch ( this ) {
			case Legacy:
				throw new AssertionError();
			case Simple:
				return false;
			case Multi:
				return true;
			case Mixed:
				return !productText;
		}
		throw new MatchException(null, null);
	}
}
