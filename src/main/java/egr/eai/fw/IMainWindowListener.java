/*
 * Notifications when the main window is shown, hidden or resized.
 */
package egr.eai.fw;

public interface IMainWindowListener
{
    void mainWindowShown();
    void mainWindowHidden();
    void mainWindowMinimized();
    void mainWindowMaximized();
    void mainWindowNormalized();
}
