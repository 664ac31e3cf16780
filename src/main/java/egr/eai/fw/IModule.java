/*
 * Application module with key and name, main window, configuration pages, actions, activation and
 * visibility state, and dialog lookup by class.
 */
package egr.eai.fw;

import java.util.List;

public interface IModule
{
    boolean isInitialized();
    String getModuleKey();
    String getModuleName();
    Object getMainWindow();
    List<? extends IModuleConfig> getModuleConfigs();
    List<Action> getActions();
    void activate();
    void deactivate();
    boolean isActive();
    IDialog getDialog(Class<?> dialogClass);
    void setVisible(final boolean visible);
    boolean isVisible();
}
