/*
 * EAIException that records a feature name and builds its message from it; getFeature returns the
 * name exactly as passed.
 */
package egr.eai.exceptions;

/**
 * Exception class reporting application features that are not enabled.
 */
public class FeatureNotEnabledException extends EAIException {

	public FeatureNotEnabledException(String feature) {
		super(formatMessage(feature));
		m_feature = feature;
	}

	public FeatureNotEnabledException(Throwable innerException, String feature) {
		super(innerException, formatMessage(feature));
		m_feature = feature;
	}
	
	public final String getFeature() {
		return m_feature;
	}
	
	/**
	 * For feature "export" this yields "application feature 'export' is not enabled"; a null
	 * feature appears as null, and EAIException then collapses any "%%" in the name to one '%'.
	 */
	private static String formatMessage(String feature) {
		StringBuilder b = new StringBuilder();
		b.append("application feature '").append(feature).append("' is not enabled");
		return b.toString();
	}

	//==========================================================================
	// Fields
	//
	
	private final String m_feature;
	
	//==========================================================================
	// Static fields
	//

	private static final long serialVersionUID = -1147723136557517369L;

}
