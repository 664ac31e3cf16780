/*
 * Preferences dialog built from module configurations, with per-key visibility, run by exec, which
 * can be opened at one configuration key.
 */
package egr.eai.fw;

public interface IPreferencesDialog
{
    void addConfig(final IModuleConfig config);
    void addConfig(final IModuleConfig config, final boolean defaultVisible);
    void setConfigVisible(final String[] configKey, final boolean visible);
    boolean isConfigVisible(final String[] configKey);
    boolean exec();
    boolean exec(final String[] configKey);
}
