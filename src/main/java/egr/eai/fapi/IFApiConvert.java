package egr.eai.fapi;

import java.util.List;

/**
 * Converter manipulation methods. Wrapper for kernel functions.
 * 
 * 
 */
public interface IFApiConvert
{
    /**
     * Select a converter without appending to the log.
     *
     * @param command The converter name
     *
     * @throws FApiShellException
     * @throws FApiException
     *
     * @deprecated Use {@link #selectConverter(String, boolean)}.
     */
    @Deprecated
    default void selectConverter(final String command) throws FApiShellException, FApiException
    {
        // Equivalent to the two-argument form with append=false, so implementations override only
        // that one and this follows it.
        selectConverter(command, false);
    }

    /**
     * Run the selected converter.
     *
     * @param code The conversion code
     * @param params Parameters passed to the converter
     * @return The conversion result
     *
     * @throws FApiShellException
     * @throws FApiException
     */
    String convert(final String code, final List<String> params) throws FApiShellException, FApiException;

    /**
     * Select a specific converter.
     *
     * @param command The converter name
     * @param append Whether to append to the log
     *
     * @throws FApiShellException
     * @throws FApiException
     */
    void selectConverter(final String command, final boolean append) throws FApiShellException, FApiException;
}
