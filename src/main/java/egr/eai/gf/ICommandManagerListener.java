package egr.eai.gf;

/**
 * Command manager listener.
 */
public interface ICommandManagerListener
{
  /**
   * Callback whenever the command manager is about to start a new command.
   * It can be used to stop the current command by returning <code>false</code>.
   *
   * @param newCommand New command which should get started.
   * @return Return <code>true</code> unless the current command should keep
   *    active.
   */
  boolean aboutToStartCommand(ICommand newCommand);

  /**
   * Callback whenever the command manager is starting a command.
   *
   * @param newCommand New command which got started.
   */
  void commandStarted(ICommand newCommand);

  /**
   * Callback whenever the command manager interrupts a command.
   *
   * @param currentCommand Current command which gets interrupted.
   */
  void commandInterrupted(ICommand currentCommand);

  /**
   * Callback whenever the command manager resumed a command.
   *
   * @param currentCommand Current command which gets resumed.
   */
  void commandResumed(ICommand currentCommand);

  /**
   * Callback whenever the command manager is finishing a command
   *
   * @param oldCommand Command which has been finished.
   */
  void commandFinished(ICommand oldCommand);

  /**
   * Callback whenever the command manager is canceling a command
   *
   * @param oldCommand Command which has been canceled.
   */
  void commandCanceled(ICommand oldCommand);
}
