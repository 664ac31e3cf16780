package egr.eai.fw;

/**
 * Allows to fill in a dialog into the close dialog sequence.
 */
public interface IAppCloseDialog
{
    /**
     * A dialog should be placed into the close dialog sequence.
     * 
     * @param flags is a bit base to determine the kind of dialog that should be displayed
     * @return false when the sequence should be aborted, true otherwise 
     */
    public boolean appCloseDialog(int flags);
}
