package egr.eai.gf;

import egr.eai.fw.IApplication;
import egr.eai.ofml.IArticleInfo;
import egr.eai.twodim.ITwoDimModule;

import java.util.List;

/**
 * Command manager interface. This interface is to be implemented
 * by the command manager.
 */
public interface ICommandManager
{
  /**
   * Initialize the command manager.
   *
   * @param app The application this command manager is associated to.
   * @param gfManager The GF manager.
   */
  void initialize(IApplication app, IGFManager gfManager);

  /**
   * Start the command loop.
   */
  void startCommandLoop();

  /**
   * Add a command to the command manager.
   *
   * @param command New command.
   */
  void addCommand(ICommand command);

  /**
   * Set the command to be started when one of the INSERT family commands
   * is started.
   *
   * @param command Insert command.
   */
  void setInsertCommand(ICommand command);

  /**
   * Add command input/output facility.
   *
   * @param commandIO Command input/output object.
   */
  void addCommandIO(ICommandIO commandIO);

  /**
   * Remove a command input/output facility.
   *
   * @param commandIO The command input/output facility to be removed.
   */
  void removeCommandIO(ICommandIO commandIO);

  /**
   * Cancel the current command.
   */
  void cancelCurrentCommand();

  /**
   * Cancel all commands contained in the queue including current command.
   */
  void cancelAllCommands();

  /**
   * Get command names.
   *
   * @return List of all command name.
   */
  List<String> getCommandNames();

  /**
   * Set the current 2D view.
   *
   * @param view The 2D view or <code>null</code>.
   */
  void set2DView(IGF2DView view);

  /**
   * Set the current 2D module.
   *
   * @param module The 2D module or <code>null</code>.
   */
  void set2DModule(ITwoDimModule module);

  /**
   * Start a command given by its symbolic name.
   *
   * @param symName Symbolic command name.
   */
  void startCommand(String symName);

  /**
   * Start an insert command for an article with the given article info.
   *
   * @param info Article info structure.
   */
  void startInsertCommand(IArticleInfo info);

  /**
   * Get the list of selected objects.
   *
   * @return List of selected objects.
   */
  List<String> getSelectedObjects();

  /**
   * Set list of selected objects. Usually called by the commands to update the selection.
   *
   * @param names List of object names which have to be selected.
   */
  void setSelectedObjects(List<String> names);

  /**
   * Get the list of commands.
   *
   * @param all Whether to get all commands.
   * @return List of commands.
   */
  List<? extends ICommand> getCommands(boolean all);

  /**
   * Get list of all commands
   *
   * @param all Whether to get all commands.
   * @param commands Command array where the result is returned. If it is
   *                 <code>null</code> or not large enough, a new array is
   *                 allocated and returned.
   * @return Command array.
   */
  ICommand[] getCommands(boolean all, ICommand[] commands);

  /**
   * Get the command registered with the given symbolic command name.
   *
   * @param symbolicName Symbolic command name.
   * @return Command instance.
   */
  ICommand getCommand(String symbolicName);

  /**
   * Get the current command.
   *
   * @return Current command instance or <code>null</code>.
   */
  ICommand getCurrentCommand();

  /**
   * Enable or disable a command.
   *
   * @param symbolicName Symbolic command name.
   * @param enabled Enable/disable flag.
   */
  void setCommandEnabled(String symbolicName, boolean enabled);

  /**
   * Check whether a command is enabled.
   *
   * @param symbolicName Symbolic command name.
   * @return <code>true</code> if the command is enabled.
   */
  boolean isCommandEnabled(String symbolicName);

  /**
   * Enable the persistent defaults. This enables the retrieval of persistent default
   * values from the last usage of a command.
   *
   * @param fileName The persistent defaults file.
   * @param reset Specifies how the persistent defaults file is to be processed.
   *
   */
  void enablePersistentDefaults(String fileName, boolean reset);


  /**
   * Disable the persistent defaults mechanism.
   */
  void disablePersistentDefaults();

  /**
   * Add command manager listener.
   *
   * @param listener Listener to be added.
   */
  void addCommandManagerListener(ICommandManagerListener listener);

  /**
   * Remove command manager listener.
   *
   * @param listener Listener to be removed.
   */
  void removeCommandManagerListener(ICommandManagerListener listener);
}
