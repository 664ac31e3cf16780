/*
 * A scene node that groups the primitives below it and keeps the ODB data set on it together with
 * a collision-detection flag. Its boolean selectability is mapped onto the inherited selection
 * mode, and visitors reach it through accept.
 */
package egr.eai.impl.gf.sg.dummy;

import egr.eai.gf.sg.ISceneVisitor;
import egr.eai.gf.sg.ITop;
import egr.eai.gf.sg.Odb3DData;
import egr.eai.gf.sg.SelectionMode;

/**
 * Implements {@link ITop}: a node that groups the primitives below it and keeps the ODB data
 * they were built from.
 */
final class Top extends Primitive implements ITop {

	private Odb3DData m_odbData;
	/**
	 * Starts false, so collision detection is off until enableCD is called.
	 */
	private boolean m_canCollide;

	Top(Scene scene, Primitive parent, String name) {
		super(scene, parent, name);
	}

	// ITop

	@Override
	public void setOdbData(Odb3DData odbData) {
		m_odbData = odbData;
	}

	@Override
	public Odb3DData getOdbData() {
		return m_odbData;
	}

	@Override
	public boolean canCollide() {
		return m_canCollide;
	}

	@Override
	public void enableCD() {
		m_canCollide = true;
	}

	@Override
	public void disableCD() {
		m_canCollide = false;
	}

	/**
	 * A top is selectable when its selection mode says so; one that is not passes the selection
	 * to its father, as the ODB's selection attribute sets it.
	 */
	@Override
	public boolean isSelectable() {
		return getSelectionMode() == SelectionMode.Selectable;
	}

	@Override
	public void setSelectable(boolean selectable) {
		// Turning selection off picks SelectFather rather than a plain "not selectable" mode, so
		// the selection goes to the father. After setSelectable(false), isSelectable returns false
		// because only Selectable counts.
		setSelectionMode(selectable ? SelectionMode.Selectable : SelectionMode.SelectFather);
	}

	@Override
	public void accept(ISceneVisitor visitor) throws Exception {
		// Passing this with static type Top lets the compiler choose the visitor's overload for
		// this kind of node.
		visitor.visit(this);
	}

}
