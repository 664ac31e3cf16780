package egr.epr;

import java.util.Locale;

/**
 * Base class for exceptions thrown by EPR I/O classes if operation is failed.
 */
public class EPRException extends Exception {
    /**
     * Severity: success (the operation succeeded).
     */
    public static final int SEVERITY_SUCCESS          = 0;
    /**
     * Severity: error (the operation failed).
     */
    public static final int SEVERITY_ERROR            = 1;

    /**
     * Facility: no facility.
     */
    public static final int FACILITY_NULL             = 0;
    /**
     * Facility: remote procedure call.
     */
    public static final int FACILITY_RPC              = 1;
    /**
     * Facility: Microsoft dispatch interface.
     */
    public static final int FACILITY_DISPATCH         = 2;
    /**
     * Facility: structure storage.
     */
    public static final int FACILITY_STORAGE          = 3;
    /**
     * Facility: an ITF-defined error.
     */
    public static final int FACILITY_ITF              = 4;
    /**
     * Facility: Win32 error.
     */
    public static final int FACILITY_WIN32            = 7;
    /**
     * Facility: Windows error.
     */
    public static final int FACILITY_WINDOWS          = 8;
    /**
     * Facility: control error.
     */
    public static final int FACILITY_CONTROL          = 9;

    /**
     * Facility: POSIX error.
     */
    public static final int FACILITY_POSIX            = 0x1622;
    /**
     * Facility: Enterprise component error.
     */
    public static final int FACILITY_EPR              = 0x1623;
    /**
     * Facility: Object manager error.
     */
    public static final int FACILITY_EOM              = 0x1624;
    /**
     * Facility: ONC RPC error.
     */
    public static final int FACILITY_ONCRPC           = 0x1625;
    /**
     * Facility: EAI error.
     */
    public static final int FACILITY_EAI              = 0x1626;
    /**
     * Facility: File dialog error.
     */
    public static final int FACILITY_FANDC            = 0x1627;

    /**
     * Result: the operation was completed successfully.
     */
    public static final int OK                        = 0;
    /**
     * Result: the result is `false`.
     */
    public static final int FALSE                     = 1;
    /**
     * Result: catastrophic failure.
     */
    public static final int UNEXPECTED                = makeErrorResult(0xffff);
    /**
     * Result: not implemented.
     */
    public static final int NOT_IMPLEMENTED           = makeErrorResult(0x4001);
    /**
     * Result: object does not support the specified interface.
     */
    public static final int NO_INTERFACE              = makeErrorResult(0x4002);
    /**
     * Result: invalid pointer.
     */
    public static final int INVALID_POINTER           = makeErrorResult(0x4003);
    /**
     * Result: operation aborted.
     */
    public static final int ABORTED                   = makeErrorResult(0x4004);
    /**
     * Result: unspecified failure.
     */
    public static final int FAILED                    = makeErrorResult(0x4005);

    /**
     * Result: invalid state.
     */
    public static final int INVALID_STATE             = makeErrorResult(1 << 8);
    /**
     * Result: operation is not supported.
     */
    public static final int NOT_SUPPORTED             = makeErrorResult((1 << 8) | 1);
    /**
     * Result: object is read-only.
     */
    public static final int READ_ONLY                 = makeErrorResult((1 << 8) | 2);
    /**
     * Result: null pointer.
     */
    public static final int NULL_POINTER              = makeErrorResult((1 << 8) | 3);
    /**
     * Result: EPR device or resource busy.
     */
    public static final int BUSY                      = eprMakeErrorResult(1);
    /**
     * Result: filename or pathname is too long.
     */
    public static final int NAME_TOO_LONG             = eprMakeErrorResult(2);
    /**
     * Result: No such file or directory.
     */
    public static final int FILE_NOT_FOUND            = eprMakeErrorResult(3);
    /**
     * Result: path not found.
     */
    public static final int PATH_NOT_FOUND            = eprMakeErrorResult(4);
    /**
     * Result: specified file refers to a directory.
     */
    public static final int IS_A_DIRECTORY            = eprMakeErrorResult(5);
    /**
     * Result: file system is read-only.
     */
    public static final int READ_ONLY_FILE_SYSTEM     = eprMakeErrorResult(6);
    /**
     * Result: No such thread or process.
     */
    public static final int NO_SUCH_THREAD_OR_PROCESS = eprMakeErrorResult(7);
    /**
     * Result: resource temporarily unavailable, try again.
     */
    public static final int TRY_AGAIN                 = eprMakeErrorResult(8);
    /**
     * Result: no space left on device.
     */
    public static final int NO_SPACE                  = eprMakeErrorResult(9);
    /**
     * Result: disk quota exceeded.
     */
    public static final int QUOTA_EXCEEDED            = eprMakeErrorResult(10);
    /**
     * Result: file exists.
     */
    public static final int FILE_EXISTS               = eprMakeErrorResult(11);
    /**
     * Result: name exists.
     */
    public static final int NAME_EXISTS               = eprMakeErrorResult(12);
    /**
     * Result: name not found.
     */
    public static final int NAME_NOT_FOUND            = eprMakeErrorResult(13);
    /**
     * Result: file is corrupted.
     */
    public static final int FILE_CORRUPTED            = eprMakeErrorResult(14);
    /**
     * Result: specified buffer is too small.
     */
    public static final int BUFFER_TOO_SMALL          = eprMakeErrorResult(15);
    /**
     * Result: specified directory is not empty.
     */
    public static final int NOT_EMPTY                 = eprMakeErrorResult(16);
    /**
     * Result: unknown user.
     */
    public static final int UNKNOWN_USER              = eprMakeErrorResult(17);
    /**
     * Result: can't get host name.
     */
    public static final int CANT_GET_HOSTNAME         = eprMakeErrorResult(18);
    /**
     * Result: can't get NIS domain name.
     */
    public static final int CANT_GET_DOMAINNAME       = eprMakeErrorResult(19);
    /**
     * Result: can't get architecture.
     */
    public static final int CANT_GET_ARCHITECTURE     = eprMakeErrorResult(20);
    /**
     * Result: can't get system name.
     */
    public static final int CANT_GET_SYSNAME          = eprMakeErrorResult(21);
    /**
     * Result: shared library can't be loaded.
     */
    public static final int CANT_LOAD_DSO             = eprMakeErrorResult(22);
    /**
     * Result: shared library can't be unloaded.
     */
    public static final int CANT_UNLOAD_DSO           = eprMakeErrorResult(23);
    /**
     * Result: no such symbol in shared library.
     */
    public static final int NO_SUCH_SYMBOL            = eprMakeErrorResult(24);
    /**
     * Result: too many open files.
     */
    public static final int TOO_MANY_OPEN_FILES       = eprMakeErrorResult(25);
    /**
     * Result: invalid executable file format.
     */
    public static final int EXEC_FORMAT_ERROR         = eprMakeErrorResult(26);
    /**
     * Result: invalid cross-device link.
     */
    public static final int NOT_SAME_DEVICE           = eprMakeErrorResult(27);
    /**
     * Result: No such device.
     */
    public static final int NO_SUCH_DEVICE            = eprMakeErrorResult(28);
    /**
     * Result: broken pipe.
     */
    public static final int BROKEN_PIPE               = eprMakeErrorResult(29);
    /**
     *  Result: there are no child processes.
     */
    public static final int WAIT_NO_CHILDREN          = eprMakeErrorResult(30);
    /**
     * Result: lock failed.
     */
    public static final int LOCK_FAILED               = eprMakeErrorResult(31);
    /**
     * Result: no locks available.
     */
    public static final int NO_LOCKS_AVAILABLE        = eprMakeErrorResult(32);
    /**
     * Result: I/O error.
     */
    public static final int INPUT_OUTPUT              = eprMakeErrorResult(33);
    /**
     * Result: device not ready.
     */
    public static final int DEVICE_NOT_READY          = eprMakeErrorResult(34);
    /**
     * Result: directory not empty.
     */
    public static final int DIR_NOT_EMPTY             = eprMakeErrorResult(35);
    /**
     * Result: bad address.
     */
    public static final int BAD_ADDRESS               = eprMakeErrorResult(36);
    /**
     * Result: timed out.
     */
    public static final int TIMED_OUT                 = eprMakeErrorResult(37);
    /**
     * Result: illegal sequence.
     */
    public static final int ILLEGAL_SEQUENCE          = eprMakeErrorResult(38);
    /**
     * Result: specified I/O object is not a file.
     */
    public static final int NOT_A_FILE                = eprMakeErrorResult(39);
    /**
     * Result: numerical result is out of range.
     */
    public static final int OUT_OF_RANGE              = eprMakeErrorResult(40);
    /**
     * Result: specified I/O object is not a directory.
     */
    public static final int IS_NOT_A_DIRECTORY        = eprMakeErrorResult(41);
    /**
     * Result: invalid host id string.
     */
    public static final int INVALID_HOSTID            = eprMakeErrorResult(42);
    /**
     * Result: No suitable dongle attached to the host.
     */
    public static final int NO_DONGLE_HID             = eprMakeErrorResult(43);
    /**
     * Result: argument is out of range.
     */
    public static final int ARG_OUT_OF_RANGE          = eprMakeErrorResult(44);
    /**
     * Result: Host info field mismatch.
     */
    public static final int HOST_INFO_MISMATCH        = eprMakeErrorResult(45);
    /**
     * Result: bad Host ID data.
     */
    public static final int BAD_HOST_ID_DATA          = eprMakeErrorResult(46);

    /**
     * Composite code: bit 31 is severity, bits 16 to 28 are facility, and bits 0 to 15 are the
     * result code.
     */
    private final int   m_errCode;

    //
    // Constructors
    //

    /**
     * Parameterized exception constructor.
     * 
     * @param errCode error code
     */
    public EPRException(int errCode) { m_errCode = errCode; }

    /**
     * Parameterized exception constructor.
     * 
     * @param errCode error code
     * @param msg     error message
     */
    public EPRException(int errCode, String msg) { super(msg); m_errCode = errCode; }

    /**
     * Parameterized exception constructor.
     * @param errCode  error code
     * @param msg      error message
     * @param inner    inner exception
     */
    public EPRException(int errCode, String msg, Throwable inner) { super(msg, inner); m_errCode = errCode; }

    //
    // Access
    //

    /**
     * Returns exception message, or a message built from the error code if there is none.
     * 
     * @return exception message
     */
    @Override
    public String getMessage() {
        var msg = super.getMessage();
        // An empty message counts as missing. Locale.ROOT keeps the fallback text independent of
        // the default locale. Negative codes print as unsigned 32-bit hex, e.g. "error 96230001"
        // for BUSY.
        if (msg == null || msg.isEmpty())
            msg = String.format(Locale.ROOT, "error %08x", m_errCode);
        return msg;
    }

    /**
     * Returns error code.
     * 
     * @return error code
     */
    public int getErrorCode() { return m_errCode; }

    /**
     * Returns result code.
     * 
     * @return result code
     */
    public int getResultCode() { return resultCode(m_errCode); }

    /**
     * Returns facility.
     * 
     * @return facility of error
     */
    public int getFacility() { return facility(m_errCode); }

    /**
     * Returns error severity.
     * 
     * @return severity of error
     */
    public int getSeverity() { return severity(m_errCode); }

    //
    // Implementation details
    //

    protected static int resultCode(int errCode) { return errCode & 0xffff; }
    /**
     * The arithmetic shift copies the sign bit downward, but the 13-bit mask drops it together
     * with bits 29 and 30. Every FACILITY_ constant fits in 13 bits.
     */
    protected static int facility(int errCode) { return (errCode >> 16) & 0x1fff; }
    /**
     * Yields 1 for any negative code, because severity is the sign bit.
     */
    protected static int severity(int errCode) { return (errCode >> 31) & 1; }

    /**
     * Arguments are not masked. facility must fit in 13 bits and eno in 16 bits, or they spill
     * into the neighbouring fields. A severity of 1 sets the sign bit, so every error code is a
     * negative int. Codes built through these helpers are not compile-time constants, so they
     * cannot be used as switch case labels.
     */
    protected static int makeResult(int severity, int facility, int eno) {
        return (severity << 31) | (facility << 16) | eno;
    }
    protected static int makeErrorResult(int eno) {
        // SEVERITY_ERROR and FACILITY_NULL are compile-time constants, so using them during static
        // initialization does not depend on field order. Example: NOT_IMPLEMENTED is 0x80004001
        // and UNEXPECTED is 0x8000FFFF.
        return makeResult(SEVERITY_ERROR, FACILITY_NULL, eno);
    }
    protected static int eprMakeErrorResult(int eno) {
        // Example: BUSY = 0x80000000 | 0x1623 << 16 | 1 = 0x96230001, so getFacility() returns
        // 0x1623 and getResultCode() returns 1.
        return makeResult(SEVERITY_ERROR, FACILITY_EPR, eno);
    }

    /**
     * Changing this value makes instances serialized with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 3544664248964367732L;
}
