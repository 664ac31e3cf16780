package egr.eai.fw;

/**
 * Address data change listener
 */
public interface IAddressDataChangeListener
{
    /**
     * The address data has changed.
     */
    public void addressDataChanged();
}
