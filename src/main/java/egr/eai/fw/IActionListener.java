package egr.eai.fw;

/**
 * The action listener.
 */
public interface IActionListener
{
    /**
     * The action has been activated.
     * 
     * @param action
     *            the activated action
     */
    void activated(Action action);

    /**
     * The action has been checked or unchecked.
     * 
     * @param action
     *            the activated action
     * @param checked
     *            true, when it has been checked, false otherwise
     */
    void toggled(Action action, boolean checked);
}
