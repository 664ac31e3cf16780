package egr.eai.fw.fscache;

/**
 * This interface declares methods for a global file cache.
 */
public interface IGlobalFileCache extends IFileCache
{
}
