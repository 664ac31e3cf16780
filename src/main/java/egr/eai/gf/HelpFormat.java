package egr.eai.gf;

/** enumeration reflecting supported formats of ICommand help strings */
public enum HelpFormat
{
    /**
     * Passed to getHelp of ICommand and ICmdMultiSelect2D to choose the format of the returned
     * string.
     */
    PlainText,
    HTML
}
