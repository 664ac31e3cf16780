package egr.eai.fw;

/**
 * A dialog.
 */
public interface IDialog
{
}
