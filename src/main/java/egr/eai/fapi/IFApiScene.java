package egr.eai.fapi;

import egr.generic.Flags;
import egr.generic.Pair;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Interface for scene control.
 * This is subinterface of interface {@link IFApiShell}.
 */
public interface IFApiScene
{
	/** Clear mode standard. */
	public static final int LM_STANDARD = 0;
	/** Clear mode recover. */
	public static final int LM_RECOVER = 1;

	/** Scene info none. */
	public static final int SI_NONE = 0x0000;
	/** Scene info encrypt data. */
	public static final int SI_ENCRYPT_DATA = 0x0001;
	/** Scene info camera setups.
	 * Camera setups refer to standard camera key settings; this option is used when 3D scene is loaded.
	 * During loading process existing setups are cleaned.
	 */
	public static final int SI_CAMERA_SETUPS = 0x0002;
	/** Scene info background color. */
	public static final int SI_BACKGROUND_COLOR = 0x0004;
	/** Scene info ambient light. */
	public static final int SI_AMBIENT_LIGHT = 0x0008;
	/** Scene info no libraty info. */
	public static final int SI_NO_LIBRARY_INFO = 0x0010;
	/** Scene info no recovery info. */
	public static final int SI_NO_RECOVERY_INFO = 0x0020;
	/** Scene info attributes. When scene info is saved this brings only basic attributes set, Id but no other attributes (like Snapshot and other).
	 * Some functions (like loadScene) include only basic attributes set, where function loadCutbuffer uses entire attributes set.
	 */
	public static final int SI_ATTRIBUTES = 0x0040;
	/** Scene info over cutbuffer. When loading this means that entire loading process is performed into cutbuffer or current group. */
	public static final int SI_OVER_CUTBUFFER = 0x0080;
	/** Scene info handle locked. When file is saved this sets handle locked flag in temporary file while handle unlocked on normal exit.
	 *  This option is used by application framework in order to distinguish files which have been properly closed or those left in question.
	 */
	public static final int SI_LOCK_FILE = 0x0100;
	/** Scene info layer settings. Default layers for 2D and 3D objects are used until layer information is not clearly set by loading scene.
	 *  This makes problems in case of near empty scene containing for example library object while default layer information are used at importing.
	 */
	public static final int SI_LAYER_SETTINGS = 0x0200;

	/**
	 * Clear scene.
	 *
	 * @param parameters Clearing parameters.
	 */
	public void clear(List<String> parameters) throws FApiException, FApiShellException;

	/**
	 * Load scene.
	 *
	 * @param path Path to file.
	 * @param options Flags which specify loading options.
	 * @param password Password to be used when decrypting stream.
	 *        Pass empty string if encryption is not significant or if encryption flag is not set for options arg.
	 */
	public void load(Path path, int options, String password) throws FApiException, FApiShellException;

	/**
	 * Save scene.
	 *
	 * @param path Path to file.
	 * @param options Flags which specify saving options.
	 * @param password Password to be used when encrypting stream.
	 *        Pass empty string if not significant or when encrypt flag is not set for options arg.
	 */
	public void save(Path path, int options, String password) throws FApiException, FApiShellException;

	/**
	 * Set check string.
	 * This is helper function needed by some background applications.
	 *
	 * @param str Check string.
	 */
	public void setCheckString(String str) throws FApiException, FApiShellException;

	/**
	 * Get check string.
	 * This is helper function needed by some background applications.
	 *
	 * @return String Check string.
	 */
	public String getCheckString() throws FApiException, FApiShellException;

	/**
	 * Write Easymap.
	 * User may use this method (see {@link #readEGM}) to store individual scene objects.
	 * Both input and output arguments are strings so rules apply as for other
	 * places in EAI.
	 *
	 * @param path Path to file.
	 * @param format File format.
	 * @param objects Objects to write (can be empty).
	 * @param info Tuple (name, value) pairs placed into file info record (can be empty).
	 */
	public void writeEGM(Path path, Flags<EGMFormat> format, List<String> objects, Map<String, String> info) throws FApiException, FApiShellException;

	/**
	 * Read objects and info from Easymap into cutbuffer.
	 *
	 * @param path Path to file.
	 * @param password Password to decrypt input.
	 * @return Pair of object id list and file info record.
	 */
	public Pair<List<String>, Map<String, String>> readEGM(Path path, String password) throws FApiException, FApiShellException;
    
}
