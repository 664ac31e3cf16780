package egr.eai.impl.ws.project;

import javax.xml.bind.annotation.XmlType;

/**
 * The type of authentication message.
 */
@XmlType(name = "AuthMessageType")
public enum AuthMessageType {
	/**
	 * The first SCRAM-SHA-256 message from client to server
	 */
	SCRAM_SHA_256_first,

	/**
	 * The final SCRAM-SHA-256 message from client to server.
	 */
	SCRAM_SHA_256_final,
}
