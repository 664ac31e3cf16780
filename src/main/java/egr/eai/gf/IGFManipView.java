package egr.eai.gf;

/**
 * Manipulator mouse view interface. The manipulator view is used while the user is
 * editing a scene, using mouse dragging, for example to move objects or to rotate a
 * selected object around some axis. The IGFManipView communicates the mouse button and
 * motion events to the IGFView.
 */
public interface IGFManipView
{
  /**
   * Bits of the state value, combined with OR. The buttons use the low three bits and 0x08 marks a
   * press. A left press with Ctrl is 0x01 | 0x08 | 0x20 = 0x29.
   */
  int LEFT_BUTTON = 0x01;
  int MIDDLE_BUTTON = 0x02;
  int RIGHT_BUTTON = 0x04;
  int BUTTON_PRESSED = 0x08;

  /**
   * Modifier keys use bits 0x10 to 0x40 and are OR-ed with the button bits.
   */
  int SHIFT_ACTIVE = 0x10;
  int CTRL_ACTIVE = 0x20;
  int ALT_ACTIVE = 0x40;

  /**
   * Added on top of the button bits.
   */
  int DOUBLE_CLICK = 0x80;

  /**
   * Queue button event. This queues a mouse button event in the input server.
   * 
   * @param button Button flag.
   * @param x Event x location.
   * @param y Event y location.
   */
  void queueButtonEvent(int button, int x, int y);

  /**
   * Queue motion event. This queues a mouse motion event in the input server.
   * 
   * @param state Motion state.
   * @param x Event x location.
   * @param y Event y location.
   */
  void queueMotionEvent(int state, int x, int y);
}
