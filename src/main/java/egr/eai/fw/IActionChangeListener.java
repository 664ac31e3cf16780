package egr.eai.fw;

/**
 * Action change listener.
 */
public interface IActionChangeListener
{

    /**
     * The action state has changed.
     * 
     * @param action
     *            the action that has changed state
     */
    void actionChanged(Action action);

}
