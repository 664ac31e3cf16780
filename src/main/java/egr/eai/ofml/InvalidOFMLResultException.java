/*
 * Records which object and method produced a rejected OFML result. The message is built once in
 * the constructor from an XML-sanitized, cropped rendering of the result. The raw result is
 * transient. When serializing, writeObject copies it into m_serializableResult, and getResult
 * falls back to that copy, so a non-serializable result reads back as null after deserialization.
 */
package egr.eai.ofml;

import egr.generic.Strings;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Objects;

/**
 * Thrown whenever we get a suspicious result from OFML
 * 
 *
 */
public class InvalidOFMLResultException extends InvalidResultException {
	private static final long serialVersionUID = -8502844364832939288L;
	
	private final ObjectPath m_obj;
	private final String m_method;
	private final transient Object m_result;
	private volatile Object m_serializableResult;
	
	public InvalidOFMLResultException(ObjectPath obj, String method, Object result) {
		super(formatMessage(null, obj, method, result));
		m_obj = obj;
		m_method = method;
		m_result = result;
	}	
	
	public InvalidOFMLResultException(Throwable cause, ObjectPath obj, String method, Object result) {
		super(cause, formatMessage(cause, obj, method, result));
		m_obj = obj;
		m_method = method;
		m_result = result;
	}
	
	public final ObjectPath getObject() {
		return m_obj;
	}
	
	public final String getMethod() {
		return m_method;
	}
	
	public final Object getResult() {
		Object result = m_result;
		return result != null ? result : m_serializableResult;
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The copy happens only once, and only for Serializable results, so the default write
		// never meets a non-serializable value.
		if (m_serializableResult == null && m_result instanceof Serializable) {
			m_serializableResult = m_result;
		}
		stream.defaultWriteObject();
	}

	/**
	 * A ParseException cause centres the crop on its error offset, while any other cause, or none,
	 * crops from offset 0. Without obj, the method text is cropped as well.
	 */
	private static String formatMessage(Throwable cause, ObjectPath obj, String method, Object result) {
		int index;
		if (cause instanceof ParseException) {
			index = ((ParseException)cause).getErrorOffset();
		} else {
			index = 0;
		}
		String resultStr = Objects.toString(result);
		resultStr = Strings.gReplaceNonXMLCharacters(resultStr);
		resultStr = crop(index, resultStr);
		try {
			if (obj != null) {
				return String.format(Locale.ROOT, "invalid result from %s.%s: %s", obj, method, resultStr);
		    } else {
		    	return String.format(Locale.ROOT, "invalid result from %s: %s", crop(0, method), resultStr);
		    }
		} catch (IllegalFormatException ex) {
			return resultStr;
		}
	}

	/**
	 * Strings of up to 80 chars are kept whole; otherwise an 80-char window starts 40 before
	 * index. For example, length 200 and index 100 gives chars 60..139 with "..." on both sides.
	 */
	private static String crop(int index, String str) {
		if (str.length() <= 80) return str;
		int strIdx = Math.max(index - 40, 0);
		int endIdx = Math.min(strIdx + 80, str.length());
		final StringBuilder sb = new StringBuilder(86);
		if (strIdx != 0) sb.append("...");
		sb.append(str, strIdx, endIdx);
		if (endIdx != str.length()) sb.append("...");
		return sb.toString();
	}
}
