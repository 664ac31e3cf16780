package egr.eai.fw;

/**
 * Signals that the selected product data language has changed.
 */
public final class ProductDataLanguageChangeEvent extends Event
{
    /**
     * Has no fields of its own; the event type itself is the signal.
     */
    private static final long serialVersionUID = -453595671699151402L;
}

// end of file
