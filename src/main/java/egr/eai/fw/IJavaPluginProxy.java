/*
 * Plugin proxy that also returns the plugin object it wraps.
 */
package egr.eai.fw;

public interface IJavaPluginProxy extends IPluginProxy
{
    IPlugin getImplementation();
}
