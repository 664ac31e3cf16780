/*
 * Configuration page with key and name paths, window creation, reset and accept.
 */
package egr.eai.fw;

public interface IModuleConfig
{
    String[] getConfigKey();
    String[] getConfigName();

    Object createConfigWindow(Object parent);
    void reset(Object win);
    void accept(Object win);
}
