/*
 * Base for elements without content: whitespace is preserved, any text read is ignored, and no
 * text is produced on write.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.impl.product.gldf.model.GLDFReader;

/**
 * Base class of XMLElements without content.
 * 
 */
public abstract class XMLEmptyElement extends XMLSimpleElement {
	@Override
	protected WhiteSpaceMode getWhiteSpaceMode() {
		return WhiteSpaceMode.Preserve;
	}

	@Override
	protected void decodeContent(GLDFReader reader, String data) {
	}

	@Override
	protected String encodeContent() {
		return null;
	}
}
