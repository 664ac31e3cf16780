package egr.eai.ofml;

/**
 * The planning context object offers a knownObject (the selection) to allow for defaulting of object
 * parameters in object methods in certain ways and for utility wrapper functions
 *
 * These wrapper functions are:
 * <ul>
 *  <li>getSelection
 *  <li>selectObject
 *  <li>notifySelectionChanged
 * </ul>
 *
 * xval default Parameters are done by defining a new hidden paramter as the last parameter of the function.
 * Adding a "%selectedObject" to the particular parameter set's format string will assign the hidden paramter
 * the currently selected Object
 *
 */
public interface IPlanningContext extends IOFMLContext {
  /**
   * Returns an {@link ObjectPath} which represents the current selection.
   *
   * As we always need to define a current selection, a planningContext's selection is never null by definition.<br>
   * In fresh planningContexts, the property of the selection defaults to the root object or the first child (if root-object is not visible)
   *
   * @return the current selection of this planning context.
   */
  public ObjectPath getSelection() throws OFMLRuntimeError;

  /**
   *
   * @param object the items to select, if object is nil, the selection will be set to the root-item (if possible, if not to the first child of the root-item)
   * @param forward if true the forward-history will be filled, otherwise the backward-history.
   */
  public void selectObject(ObjectPath object, boolean forward) throws OFMLRuntimeError;


  /**
   * Informs the application the selection has changed, this is not actively called by the Planning context, but is an action which is triggered by the ui
   *
   * The planning context must not change the selection, but a selection change event is sent to the callback-interface "ISelectionListener{changeSelection(ObjectPath selectionPath}"
   */
  public void notifySelectionChanged();

  /**
   * Reports whether selection history is currently recorded.
   */
  public boolean isHistoryEnabled();

  /**
   * Switches history recording. selectObject's forward flag picks which history is filled.
   */
  public void setHistoryEnabled(boolean enable);

  /**
   * Sets the root object. selectObject(null) falls back to the root, or to its first child.
   */
  public void setRootObject(ObjectPath root);

  /**
   * Root object that selection falls back to.
   */
  public ObjectPath getRootObject();
}
