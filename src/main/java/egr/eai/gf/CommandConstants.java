/*
 * Holds command keyword strings and numeric input-type codes as static fields of a class that
 * cannot be instantiated.
 */
package egr.eai.gf;

public final class CommandConstants
{
    private CommandConstants() {}
    
    /**
     * Canonical keywords are this underscore prefix plus a word, e.g. "_true" or "_on";
     * CMD_CANON_CHAR is the same prefix as a char.
     */
    public static String CMD_CANON_STR = "_";
    public static char CMD_CANON_CHAR = '_';
    public static String CMD_CANON_TRUE = "_true";
    public static String CMD_CANON_FALSE = "_false";
    public static String CMD_CANON_ON = "_on";
    public static String CMD_CANON_OFF = "_off";
    public static String CMD_INTERRUPT_STR = "&";
    
    /**
     * Every value after COMMAND is a distinct power of two, so types can be ORed into a mask and
     * tested with &: POINT | DISTANCE is 4 + 64 = 68; COMMAND is 0 and cannot be detected that
     * way.
     */
    public static int INPUT_TYPE_COMMAND = 0;
    public static int INPUT_TYPE_CHOICE = 1;
    public static int INPUT_TYPE_VECTOR = 2;
    public static int INPUT_TYPE_POINT = 4;
    public static int INPUT_TYPE_NUMBER = 8;
    public static int INPUT_TYPE_ANGLE = 16;
    public static int INPUT_TYPE_REL_ANGLE = 32;
    public static int INPUT_TYPE_DISTANCE = 64;
    public static int INPUT_TYPE_INCR_VALUE = 128;
    public static int INPUT_TYPE_DIALOG = 256;
    public static int INPUT_TYPE_OBJECT = 512;
    public static int INPUT_TYPE_TEXT = 1024;
    public static int INPUT_TYPE_YESNO = 2048;
    public static int INPUT_TYPE_ONOFF = 4096;
    public static int INPUT_TYPE_INUMBER = 8192;
    public static int INPUT_TYPE_LENGTH = 16384;
}
