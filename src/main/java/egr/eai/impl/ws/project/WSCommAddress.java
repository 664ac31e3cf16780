package egr.eai.impl.ws.project;

import egr.eai.project.addr.CommAddrType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.ScopeInfo;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Simple data structure representing a communication address.
 * @see CommAddress
 */
@XmlType(name = "CommAddress")
public final class WSCommAddress {
	/**
	 * The communication channel address type
	 */
	@XmlAttribute(required = true)
	public CommAddrType type;

	/**
	 * The scope in which the address is valid
	 */
	@XmlAttribute(required = true)
	public ScopeInfo scope;

	/**
	 * The address as a string
	 */
	@XmlValue
	public String value;

	/**
	 * Constructs a new instance.
	 */
	public WSCommAddress() {}

	private WSCommAddress(CommAddress src) {
		this.type = src.getType();
		this.scope = src.getScope();
		this.value = src.getValue();
	}

	/**
	 * Checking the three values is left to CommAddress. Callers catch NullArgumentException and
	 * IllegalArgumentException around this conversion.
	 */
	CommAddress toCommAddress() {
		return new CommAddress(this.type, this.scope, this.value);
	}

	/**
	 * Null in, null out, in both directions.
	 */
	static WSCommAddress convert(CommAddress src) {
		return (src != null) ? new WSCommAddress(src) : null;
	}

	static CommAddress convert(WSCommAddress src) {
		return (src != null) ? src.toCommAddress() : null;
	}
}
