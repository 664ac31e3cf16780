/*
 * Package-private contract for an optional text format and a preserve-plain-text switch.
 */
package egr.eai.impl.ws.basket;

import egr.eai.types.TextFormat;

import java.util.Optional;

interface DisplayTextOptions
{
	Optional<TextFormat> getTextFormat();
	boolean getPreservePlainText();
}
