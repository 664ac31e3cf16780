/*
 * Exposes the basic OFML object operations, namely selection, deletability, visibility, position,
 * rotation, bounds and distance, through the Base interface. Each public method forwards its
 * arguments to an inherited method of the same name with an Impl suffix and returns that method's
 * result, so all behaviour and any remote communication happen there. The IF_Base symbol feeds the
 * inherited isCat check at initialization.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.Base;
import egr.eai.ofml.oi.Deletability;
import egr.eai.types.Axis;
import egr.eai.types.Bounds3;
import egr.eai.types.Direction;
import egr.eai.types.Vector3;
import egr.generic.Flags;

/**
 * Class {@code GFBase} implements the interface XOI {@code IF_Base}.
 *
 * @exclude
 */
class GFBase extends GFInterface implements Base {
    /**
     * Shared category symbol; getInterfaceCategory returns it, and so the initialize check uses
     * it.
     */
    private static final Symbol IF_Base = new Symbol("IF_Base");

    GFBase(GFContext gfCtx, ObjectPath obj) {
        super(gfCtx, obj);
    }

    /**
     * Final here, unlike in GFArticle: subclasses of GFBase cannot report another interface type
     * or category, so initialize always tests IF_Base for them.
     */
    @Override
    final Class<Base> getInterface() {
        return Base.class;
    }

    @Override
    final Symbol getInterfaceCategory() {
        return IF_Base;
    }

    /**
     * All interface methods except getDistance are final, so subclasses cannot replace these entry
     * points.
     */
    @Override
    public final void setSelectable(boolean mode) {
        setSelectableImpl(mode);
    }

    @Override
    public final boolean isSelectable() {
        return isSelectableImpl();
    }

    @Override
    public final void setHierarchySelectable(boolean mode) {
        setHierarchySelectableImpl(mode);
    }

    @Override
    public final void setDeletability(Deletability deletability) {
        setDeletabilityImpl(deletability);
    }

    /**
     * Only the deletability getter declares OFMLException; its setter does not.
     */
    @Override
    public final Deletability getDeletability() throws OFMLException {
        return getDeletabilityImpl();
    }

    @Override
    public final boolean isRemovable() {
        return isRemovableImpl();
    }

    @Override
    public final void hide() throws OFMLException {
        hideImpl();
    }

    @Override
    public final void show() throws OFMLException {
        showImpl();
    }

    /**
     * The visibility calls hide, show and isHidden all declare OFMLException.
     */
    @Override
    public final boolean isHidden() throws OFMLException {
        return isHiddenImpl();
    }

    @Override
    public final void setResolution(float resolution) {
        setResolutionImpl(resolution);
    }

    @Override
    public final float getResolution() {
        return getResolutionImpl();
    }

    @Override
    public final void setChanged() {
        setChangedImpl();
    }

    @Override
    public final void setUnchanged() {
        setUnchangedImpl();
    }

    @Override
    public final void setCollisionDetectionEnabled(boolean enabled) {
        setCollisionDetectionEnabledImpl(enabled);
    }

    @Override
    public final boolean isCollisionDetectionEnabled() {
        return isCollisionDetectionEnabledImpl();
    }

    @Override
    public final void setPosition(Vector3 position) throws OFMLException {
        setPositionImpl(position);
    }

    @Override
    public final Vector3 getPosition() throws OFMLException {
        return getPositionImpl();
    }

    @Override
    public final void translate(Vector3 direction) throws OFMLException {
        translateImpl(direction);
    }

    @Override
    public final void moveTo(Vector3 destination) throws OFMLException {
        moveToImpl(destination);
    }

    @Override
    public final void setTranslationAxes(Flags<Axis> axes) throws OFMLException {
        setTranslationAxesImpl(axes);
    }

    @Override
    public final Flags<Axis> getTranslationAxes() throws OFMLException {
        return getTranslationAxesImpl();
    }

    /**
     * The angle is passed as given; its unit is whatever rotateImpl and getRotationImpl use.
     */
    @Override
    public final void rotate(Axis axis, double angle) throws OFMLException {
        rotateImpl(axis, angle);
    }

    @Override
    public final double getRotation(Axis axis) throws OFMLException {
        return getRotationImpl(axis);
    }

    @Override
    public final void setRotationAxes(Flags<Axis> axes) throws OFMLException {
        setRotationAxesImpl(axes);
    }

    @Override
    public final Flags<Axis> getRotationAxes() throws OFMLException {
        return getRotationAxesImpl();
    }

    /**
     * The four bounds getters declare no OFMLException, unlike the position and rotation methods.
     */
    @Override
    public final Bounds3 getLocalBounds() {
        return getLocalBoundsImpl();
    }

    @Override
    public final Bounds3 getLocalGeoBounds() {
        return getLocalGeoBoundsImpl();
    }

    @Override
    public final Bounds3 getWorldBounds() {
        return getWorldBoundsImpl();
    }

    @Override
    public final Bounds3 getWorldGeoBounds() {
        return getWorldGeoBoundsImpl();
    }

    /**
     * Not final, so a subclass may override the distance query.
     */
    @Override
    public double getDistance(Direction direction) throws OFMLException {
        return getDistanceImpl(direction);
    }
}
