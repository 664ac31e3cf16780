/*
 * Lists the SCRAM server error names, each constant carrying its wire text. A lookup table built
 * once at class initialization maps text back to a constant.
 */
package egr.generic.scram;

import java.util.HashMap;
import java.util.Map;

public enum ServerError
{
	InvalidEncoding("invalid-encoding"),
	ExtensionsNotSupported("extensions-not-supported"),
	InvalidProof("invalid-proof"),
	CannelBindingsDontMatch("channel-bindings-dont-match"),
	ServerDoesSupportChannelBinding("server-does-support-channel-binding"),
	ChannelBindingNotSupported("channel-binding-not-supported"),
	UnsupportedChannelBindingType("unsupported-channel-binding-type"),
	UnknownUser("unknown-user"),
	InvalidUsernameEncoding("invalid-username-encoding"),
	NoResources("no-resources"),
	OtherError("other-error"),
	UserAlreadyAuthenticated("user-already-authenticated");
	
	private ServerError(String value)
	{
		m_value = value;
	}
	
	public String getValue() { return m_value; }
	
	public static ServerError fromValue(String value)
	{
		// Returns null for text that matches no constant; parse_server_error_value turns that null
		// into OtherError.
		return s_byValue.get(value);
	}
	
	static
	{
		// Enum constants are created before this static block runs, so values() already holds
		// every one of them.
		Map<String, ServerError> byValue = new HashMap<>();
		
		for (ServerError value : values())
			byValue.put(value.getValue(), value);
		
		s_byValue = byValue;
	}
	
	private final String m_value;
	
	private static final Map<String, ServerError> s_byValue;
}
