package egr.eai.ofml;

/**
 * Exception thrown by {@link IDefaultArticleInfo#getOFMLClass()} iff neither an
 * objectClass mapping nor a metatype mapping exists for the given article.
 */
public class NoOFMLClassFoundException extends OFMLException {
	private static final long serialVersionUID = -1146481430176076776L;

	/**
	 * Same constructor set as the other OFMLException subclasses. args are format arguments for
	 * message.
	 */
	public NoOFMLClassFoundException(String message) {
		super(message);
	}

	public NoOFMLClassFoundException(String message, Object... args) {
		super(message, args);
	}

	public NoOFMLClassFoundException(Throwable cause, String message) {
		super(cause, message);
	}

	public NoOFMLClassFoundException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}
}
