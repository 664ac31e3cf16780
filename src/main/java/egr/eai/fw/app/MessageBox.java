/*
 * Implements the message-box interface as a console dialog. Each Button-based information,
 * warning, error and question call prints a severity word and the text to standard output, then
 * reads the answer from standard input; the caption and the flags are ignored. The ask methods
 * build a prompt from up to three buttons with makePrompt, then loop, reading lines through
 * getResponse until an answer resolves or input runs out. All instances share one buffered reader
 * over System.in. The String-button overloads throw UnsupportedOperationException.
 */
package egr.eai.fw.app;

import egr.eai.fw.ILogger;
import egr.eai.fw.IMessageBox;
import egr.eai.util.Logger;
import egr.eai.util.MsgStr;
import egr.eai.util.Notification;
import egr.eai.util.Translator;
import egr.generic.Algorithm;
import egr.generic.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class MessageBox implements IMessageBox
{
    MessageBox(Application app)
    {
        m_app = app;
    }

    @Override
    public Button information(String caption, String text, Button bt0, Button bt1, Button bt2, int defaultButton, int flags)
    {
        // Only the text, the three buttons and the default index reach the dialog; the prefix word
        // marks the kind of box.
        return ask("INFO", text, bt0, bt1, bt2, defaultButton);
    }

    @Override
    public int information(String caption, String text, String bt0, String bt1, String bt2, int defaultButton, int flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Button warning(String caption, String text, Button bt0, Button bt1, Button bt2, int defaultButton, int flags)
    {
        return ask("WARNING", text, bt0, bt1, bt2, defaultButton);
    }

    @Override
    public int warning(String caption, String text, String bt0, String bt1, String bt2, int defaultButton, int flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Button error(String caption, String text, Button bt0, Button bt1, Button bt2, int defaultButton, int flags)
    {
        return ask("ERROR", text, bt0, bt1, bt2, defaultButton);
    }

    @Override
    public int error(String caption, String text, String bt0, String bt1, String bt2, int defaultButton, int flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Button question(String caption, String text, Button bt0, Button bt1, Button bt2, int defaultButton, int flags)
    {
        return ask("QUESTION", text, bt0, bt1, bt2, defaultButton);
    }

    @Override
    public int question(String caption, String text, String bt0, String bt1, String bt2, int defaultButton, int flags)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Implementation
    ///////////////////////////////////////////////////////////////////////////

    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }

    private Button ask(String prefix, String text, Button bt0, Button bt1, Button bt2, int defaultButton)
    {
        // Packs the buttons in order so that defaultButton indexes them: 0 selects bt0 and 2
        // selects bt2, and any other value leaves no default.
        return ask(prefix, text, new Button[]{ bt0, bt1, bt2 }, defaultButton);
    }

    private Button ask(String prefix, String text, Button[] buttons, int defaultButton)
    {
        // A null prompt means only the first button is offered, so no input needs to be read.
        final String prompt = makePrompt(buttons, defaultButton);
        if (prompt == null)
        {
            System.out.printf("%s: %s\n", prefix, text);
            // Returns bt0 without waiting for input, even when bt0 is NoButton.
            return buttons[0];
        } else
        {
            // Repeats the question until the answer resolves. Unmatched or unresolvable input
            // gives NoButton and another round, and so does an empty line when there is no
            // default.
            for (;;)
            {
                System.out.printf("%s: %s%s", prefix, text, prompt);
                final Button response = getResponse(getButton(buttons, defaultButton));
                // Null only comes back when input has ended and there is no default button, so the
                // dialog stops with NoButton instead of looping on a closed stream.
                if (response == null)
                    return Button.NoButton;
                if (response != Button.NoButton)
                    return response;
            }
        }
    }

    /**
     * Builds the hint appended to the text. For example, Yes, No, NoButton with default 0 give "
     * ([y]/n)? ", and Ok, Cancel with default 1 give " (Ok/[Cancel])? ".
     */
    private static String makePrompt(Button[] buttons, int defaultButton)
    {
        // When the second and third slots are both empty, no question is asked.
        if (buttons[1] == Button.NoButton && buttons[2] == Button.NoButton)
            return null;

        // Single letters are used only if every offered button has one, which in s_choicesShort
        // holds just for Yes and No. A single Ok alongside them forces the long names for all
        // buttons.
        boolean canUseShort = true;
        for (int i = 0; i < 3; ++i)
        {
            final int buttonIdx = getButtonIdx(buttons[i]);
            if (buttonIdx >= 0 && s_choicesShort[buttonIdx] == null)
            {
                canUseShort = false;
                break;
            }
        }
        final String[] choices = canUseShort ? s_choicesShort : s_choicesLong;

        final StringBuilder sb = new StringBuilder(32);
        sb.append(" (");

        for (int i = 0; i < 3; ++i)
        {
            final Button button = buttons[i];
            final int buttonIdx = getButtonIdx(button); // if NoButton, will return -1
            if (buttonIdx >= 0)
            {
                // The button is compared by identity with the one at index defaultButton, and a
                // match is shown in brackets.
                final boolean isDefaultButton = (button == getButton(buttons, defaultButton));
                // A length of 2 means only " (" has been written, so the slash goes before every
                // entry but the first.
                if (sb.length() != 2)
                    sb.append('/');
                if (!isDefaultButton)
                    sb.append(choices[buttonIdx]);
                else
                    sb.append('[').append(choices[buttonIdx]).append(']');
            }
        }

        sb.append(")? ");

        return sb.toString();
    }

    /**
     * Matches one input line, ignoring case, as a prefix of the long names only; "y" works because
     * it starts "Yes". An empty line or end of input yields defaultResponse (end of input yields
     * null when defaultResponse is NoButton), and a read error is reported as fatal and answered
     * with Abort.
     */
    private Button getResponse(Button defaultResponse)
    {
        final String line;
        try
        {
            final BufferedReader reader = s_stdin;
            line = reader.readLine();
        } catch (IOException ex)
        {
            // A read failure is reported as fatal and answered with Abort, and it is not retried.
            Notification.fatal(log(), ex, i18n("Error reading from standard input."));
            return Button.Abort;
        }

        // End of input with no default returns null so ask can stop. With a default, the next
        // check returns that default instead.
        if (line == null && defaultResponse == Button.NoButton)
            return null;
        if (Strings.gIsNullOrEmpty(line))
            return defaultResponse;

        int bestChoiceIdx = -1;
        // The input is lowercased but not trimmed, so " y" matches no name.
        String input = line.toLowerCase();
        // In this table every name starts with a different letter, so one letter already picks a
        // single name; for example, "re" gives Retry.
        for (int i = 0; i < s_choicesLong.length; ++i)
        {
            String choice = s_choicesLong[i].toLowerCase();
            if (!choice.startsWith(input))
                continue;

            if (choice.length() == input.length())
                return s_buttons[i]; // exact match

            // The input matches the first few letters of this choice, e.g. "ab" matches "Abort".
            if (bestChoiceIdx == -1)
            {
                bestChoiceIdx = i;
                continue;
            }

            // We already have a choice that matches; of two matching choices the
            // longer one is preferred.
            final int bestTxtLen = s_choicesLong[bestChoiceIdx].length();
            final int choiceTxtLen = choice.length();
            // Two names of equal length that both start with the input cannot be told apart, so
            // the answer counts as unmatched.
            if (bestTxtLen == choiceTxtLen)
            {
                // indeterminate, there are two matching choices of equal length
                return Button.NoButton;
            }

            if (bestTxtLen > choiceTxtLen)
                continue; // the stored 'best' is longer
            else
                bestChoiceIdx = i; // this new one is longer, so use it instead
        }

        // With no match, bestChoiceIdx stays -1 and getButton turns it into NoButton.
        return getButton(s_buttons, bestChoiceIdx);
    }

    /**
     * NoButton maps to -1 without a search. Any other button gives its position in s_buttons,
     * which also indexes both choice tables.
     */
    private static int getButtonIdx(Button button)
    {
        return button == Button.NoButton ? -1 : Algorithm.gFind(s_buttons, button);
    }

    private static Button getButton(Button[] array, int index)
    {
        // Any index outside the array, including -1, yields NoButton, so callers need no bounds
        // check.
        return index < 0 || index >= array.length ? Button.NoButton : array[index];
    }

    private static MsgStr i18n(String de)
    {
        return Translator.i18n(MessageBox.class, de);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Member Data
    ///////////////////////////////////////////////////////////////////////////

    private final Application m_app;

    /**
     * One reader over standard input shared by all questions, so read-ahead input is kept.
     */
    private static final BufferedReader s_stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * s_buttons, s_choicesLong and s_choicesShort are parallel arrays. One index names the same
     * button in all three, so they must be changed together.
     */
    private static final Button[] s_buttons =
    {
        Button.Ok, Button.Cancel,
        Button.Yes, Button.No,
        Button.Abort, Button.Retry, Button.Ignore,
    };

    private static final String[] s_choicesLong =
    {
        "Ok", "Cancel",
        "Yes", "No",
        "Abort", "Retry", "Ignore",
    };

    /**
     * A null entry marks a button that has no one-letter answer.
     */
    private static final String[] s_choicesShort =
    {
        null, null,
        "y", "n",
        null, null, null,
    };
}
