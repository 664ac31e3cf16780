/*
 * Maps a domain method-call action to web-service attributes: the call type, context, method name
 * and arguments string, all required. The base WSOapAction constructor runs first and handles the
 * shared action fields.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oap.MethodCallAction;
import egr.eai.ofml.oap.MethodCallType;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OAPMethodCallAction")
public final class WSOapMethodCallAction extends WSOapAction {
	// Ctor
	public WSOapMethodCallAction() {
		// Defaults give every required attribute a non-null value: an Instance call with empty
		// context, method and arguments.
		this.type = MethodCallType.Instance;
		this.context = "";
		this.method = "";
		this.arguments = "";
	}

	WSOapMethodCallAction(MethodCallAction a) {
		super(a);
		this.type = a.getMethodCallType();
		this.context = a.getContext();
		this.method = a.getMethod();
		this.arguments = a.getArguments();
	}

	// Fields
	@XmlAttribute(required = true)
	public MethodCallType type;

	@XmlAttribute(required = true)
	public String context;

	@XmlAttribute(required = true)
	public String method;

	@XmlAttribute(required = true)
	public String arguments;
}
