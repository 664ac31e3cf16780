/*
 * Message boxes in four severities, information, warning, error and question, each offered in two
 * forms. One form takes up to three Button constants and returns a Button. The other takes up to
 * three caption strings and returns an int, because custom captions have no enum constant.
 */
package egr.eai.fw;

public interface IMessageBox
{
    /**
     * Fixed button set shared by every enum-based overload; NoButton is one of its values.
     */
    public enum Button
    {
        NoButton,
        Ok,
        Cancel,
        Yes,
        No,
        Abort,
        Retry,
        Ignore,
    }

    /**
     * defaultButton and cancelButton are plain ints in both overloads, even where the buttons
     * themselves are passed as Button constants.
     */
    Button information(final String title, final String message, final Button button0,
            final Button button1, final Button button2, final int defaultButton, final int cancelButton);
    /**
     * Returns an int rather than a Button, because the buttons here are free-text captions.
     */
    int information(final String title, final String message, final String button0,
            final String button1, final String button2, final int defaultButton, final int cancelButton);
    Button warning(final String title, final String message, final Button button0,
            final Button button1, final Button button2, final int defaultButton, final int cancelButton);
    int warning(final String title, final String message, final String button0,
            final String button1, final String button2, final int defaultButton, final int cancelButton);
    Button error(final String title, final String message, final Button button0,
            final Button button1, final Button button2, final int defaultButton, final int cancelButton);
    int error(final String title, final String message, final String button0, final String button1,
            final String button2, final int defaultButton, final int cancelButton);
    Button question(final String title, final String message, final Button button0,
            final Button button1, final Button button2, final int defaultButton, final int cancelButton);
    int question(final String title, final String message, final String button0,
            final String button1, final String button2, final int defaultButton, final int cancelButton);
}
