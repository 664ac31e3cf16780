/*
 * Change callback that carries no data, so listeners must read the new values themselves.
 */
package egr.eai.project;

public interface ISaveConfigChangeListener {

    public void saveConfigChanged();
}
