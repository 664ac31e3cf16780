package egr.eai.gf;

/**
 * Interface to the command wizard callback.
 */
public interface ICommandWizardCallback
{
  /**
   * Command wizard execute callback.
   * 
   * @param wizard Wizard which is currently used with the command.
   * @param line Input line for the command.
   */
  void execute(ICommand wizard, String line);
}
