package egr.eai.gf;

import egr.eai.types.VectorXZ;

import java.util.List;

/**
 * Command manager input/output interface. Provides the methods to pass mouse as well as keyboard inpput events to the
 * command manager.
 */
public interface ICommandManagerIO
{
  /**
   * Whether the plan input window is activated.
   *
   * @return Plan input flag.
   */
  boolean isPlanTextInput();

  /**
   * Input into the command manager using the given command IO.
   *
   * @param commandIO Command input/output object which should receive the output.
   * @param cmdLine The command line to be processed by the command manager.
   */
  void commandIOInput(ICommandIO commandIO, List<String> cmdLine);

  /**
   * Mouse button event input.
   *
   * @param state Mouse button state as bitfield.
   * @param pt Mouse pointer location in the plan coordinate system.
   */
  void mouseButtonEvent(int state, VectorXZ pt);

  /**
   * Mouse motion event input.
   *
   * @param state Mouse button state as bitfield.
   * @param pt Mouse pointer location in the plan coordinate system.
   */
  void mouseMotionEvent(int state, VectorXZ pt);

  /**
   * Start a command.
   *
   * @param symCommandName Symbolic name of the command.
   */
  void startCommand(String symCommandName);

  /**
   * Tokenize the given argument string. This method uses the planner's
   * tokenizer.
   *
   * @param arg Argument string.
   * @return List of tokens forming the argument.
   */
  List<String> tokenize(String arg);

  /**
   * Get the command state.
   *
   * @param symCommandName Symbolic command name.
   * @return The command state.
   */
  int getCommandState(String symCommandName);

  /**
   * Get the 2D cursor hint. This method returns a string which can be used
   * by the view to show a text next to the cursor.
   *
   * @param ptStart Start point flag.
   * @param pt2D Actual 2D cursor location.
   *
   * @return The cursor hint string or <code>null</code> if there is none.
   */
  String getCursorHint(boolean ptStart, VectorXZ pt2D);
}
