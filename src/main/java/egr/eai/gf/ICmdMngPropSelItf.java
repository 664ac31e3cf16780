package egr.eai.gf;

import egr.eai.ofml.IArticleInfo;

/** Helper interface between property view and command managing framework. */
public interface ICmdMngPropSelItf
{
    /** interrupts the current command
     */
    public void interruptCurrentCommand();
    
    /**
     * Returns nothing, so callers get no sign whether the insert command started.
     */
    public void startInsertCommand(IArticleInfo  article);
}
