/*
 * Declares the auto-save settings (an on/off switch, an interval in seconds and a save-prompt
 * switch) and lets listeners register to hear when they change.
 */
package egr.eai.project;

/**
 * Project auto-save configuration.
 * 
 */
public interface ISaveConfig {
    public void addChangeListener(ISaveConfigChangeListener listener);

    public void removeChangeListener(ISaveConfigChangeListener listener);

    public void setAutoSaveEnabled(boolean value);

    public boolean isAutoSaveEnabled();

    public void setAutoSaveInterval(int seconds);

    public int getAutoSaveInterval();

    public void setAutoSavePromptEnabled(boolean value);

    public boolean isAutoSavePromptEnabled();
}
