package egr.eai.fw;

/**
 * The current catalog language has been changed.
 */
public final class CatalogLanguageChangeEvent extends Event
{
    /**
     * Fixed so serialized events stay compatible; the event carries no data of its own.
     */
    private static final long serialVersionUID = -6157351722317521651L;
}
