package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Direction;
import egr.eai.types.Vector3;
import egr.generic.Flags;

/**
 * Defines a set of methods that are responsible for selection, visibility, 
 * deletion and position of objects.
 */
public interface Base extends MObject {

  /**
   * Makes the connected object selectable or non-selectable.
   *
   * @param flag true if the object is selectable, false otherwise
   */
  void setSelectable(boolean flag);
  
  /**
   * Returns whether the connected object is selectable.
   *
   * @return true if selectable, false if not
   */
  boolean isSelectable();

  /**
   * Makes an object hierarchy (current object and all its subordinate objects) 
   * selectable or non-selectable.
   * 
   * @param flag true to enable selection of the whole hierarchy, false to disable it
   */
  void setHierarchySelectable(boolean flag);
  
  /**
   * Specifies whether the object can be deleted or not.
   *
   * @param deletability the deletability for this object
   */
  void setDeletability(Deletability deletability);

  /**
   * Returns whether the object can be deleted or not.
   * 
   * @return deletability for this object
   * 
   * @throws OFMLException if an error occurs
   */
  Deletability getDeletability() throws OFMLException;
  
  /**
   * Returns whether the connected object is currently removable.
   * 
   * @return <code>true</code> if the object is removable
   */
  boolean isRemovable();

  /**
   * Hides the connected object.
   * 
   * @throws OFMLException if an error occurs
   */
  void hide() throws OFMLException;

  /**
   * Displays the connected object.
   * 
   * @throws OFMLException if an error occurs
   */
  void show() throws OFMLException;

  /**
   * Returns whether the connected object is currently hidden.
   *
   * @return true if the object is hidden
   *
   * @throws OFMLException if an error occurs
   */
  boolean isHidden() throws OFMLException;

  /**
   * Sets the geometric resolution of the object representation.
   * 
   * @param resolution the resolution to use
   */
  void setResolution(float resolution);
  
  /**
   * Returns the geometric resolution of the object representation.
   * 
   * @return the geometric resolution
   */
  float getResolution();

  /**
   * Marks the current object as changed.
   */
  void setChanged();
  
  /**
   * Marks the current object as unchanged.
   */
  void setUnchanged();

  /**
   * Enables or disables the collision detection for the connected object.
   * 
   * @param flag true to enable collision detection, false to disable it
   */
  void setCollisionDetectionEnabled(boolean flag);
  
  /**
   * Returns whether the collision detection is enabled.
   * 
   * @return true if collision detection is enabled, false otherwise
   */
  boolean isCollisionDetectionEnabled();

  /**
   * Sets the position of the connected object.
   *
   * @param position the position
   * 
   * @throws OFMLException if an error occurs
   */
  void setPosition(Vector3 position) throws OFMLException;

  /**
   * Returns the position of the connected object.
   *
   * @return the position
   *    
   * @throws OFMLException if an error occurs
   */
  Vector3 getPosition() throws OFMLException;

  /**
   * Moves the object by the given offsets along the x-, y- and z-axis.
   *
   * @param distance the offsets along the x-, y- and z-axis
   * 
   * @throws OFMLException if an error occurs
   */
  void translate(Vector3 distance) throws OFMLException;

  /**
   * Moves the object to the given position.
   *
   * @param position the target position
   * 
   * @throws OFMLException if an error occurs
   */
  void moveTo(Vector3 position) throws OFMLException;

  /**
   * Sets the axes along which the object may be translated.
   * 
   * @param flags the translation axes
   * 
   * @throws OFMLException if an error occurs
   */
  void setTranslationAxes(Flags<Axis> flags) throws OFMLException;

  /**
   * Returns the axes along which the object may be translated.
   * 
   * @return the translation axes
   * 
   * @throws OFMLException if an error occurs
   */
  Flags<Axis> getTranslationAxes() throws OFMLException;

  /**
   * Rotates the object about the given axis by the given relative value.
   * 
   * @param axis the axis around which the rotation takes place
   * @param rel the relative rotation value
   * 
   * @throws OFMLException if an error occurs
   */
  void rotate(Axis axis, double rel) throws OFMLException;

  /**
   * Returns the rotation of the object around the given axis.
   *
   * @param axis the axis
   *
   * @return the rotation around the given axis
   * 
   * @throws OFMLException if an error occurs
   */
  double getRotation(Axis axis) throws OFMLException;

  /**
   * Sets the axes around which the object may be rotated.
   * 
   * @param flags the rotation axes
   * 
   * @throws OFMLException if an error occurs
   */
  void setRotationAxes(Flags<Axis> flags) throws OFMLException;

  /**
   * Returns the axes around which the object may be rotated.
   * 
   * @return the rotation axes
   * 
   * @throws OFMLException if an error occurs
   */
  Flags<Axis> getRotationAxes() throws OFMLException;

  /**
   * Returns the bounds of the object in local coordinates.
   * 
   * @return the local bounds
   */
  Bounds3 getLocalBounds();

  /**
   * Returns the geometry bounds of the object in local coordinates.
   * 
   * @return the local geometry bounds
   */
  Bounds3 getLocalGeoBounds();

  /**
   * Returns the bounds of the object in world coordinates.
   *
   * @return the world bounds
   */
  Bounds3 getWorldBounds();

  /**
   * Returns the geometry bounds of the object in world coordinates.
   * 
   * @return the world geometry bounds
   */
  Bounds3 getWorldGeoBounds();

  /**
   * Returns the distance of the object to a limiting object in the 
   * specified direction.
   * 
   * @param dir the direction in which the distance is searched
   *
   * @return the distance
   * 
   * @throws OFMLException if an error occurs
   */
  double getDistance(Direction dir) throws OFMLException;
  
}
