package egr.eai.impl.product.gldf.model.types;

/**
 * Elements that can report whether their content is valid. LocalizedText is valid once it holds at
 * least one translation.
 */
public
interface SequenceElement
{

    /**
     * Checks if the element has valid content.
     *
     * @return
     *   {@code true} if the element's content is valid; {@code false} otherwise.
     */
    public
    boolean isValid();

}  // interface SequenceElement
