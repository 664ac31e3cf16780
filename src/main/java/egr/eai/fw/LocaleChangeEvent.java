/*
 * Event type without data; listeners register for it by its class.
 */
package egr.eai.fw;

public final class LocaleChangeEvent extends Event
{
    private static final long serialVersionUID = -967409085990068126L;
}
