/*
 * Finds the material directories below an application root directory, which hold small icons,
 * large icons and images, and caches each result per root in an LRU cache. The cache size comes
 * from an application property. If that size is 0, or if reading it fails, the cache stays off and
 * every get() checks the file system again. A root without a material directory is stored as the
 * EMPTY sentinel, so repeated misses skip the lookup, and get() turns that sentinel into null for
 * callers.
 */
package egr.eai.impl.ws.basket;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.util.Funcs;
import egr.eai.util.Logger;
import egr.generic.LRUCache;
import egr.generic.io.Paths;

import java.nio.file.Files;
import java.nio.file.Path;

final class MaterialDirCache
{
    private final IApplication m_app;
    private final LRUCache<Path, DirSet> m_cache;
    
    MaterialDirCache(IApplication app)
    {
        assert app != null;
        m_app = app;
        LRUCache<Path, DirSet> cache = null;
        try
        {
            // If reading the property throws PropertyValueException, the message is logged as a
            // warning and the cache stays null.
            int nmax = Funcs.getIntegerProperty(
                    app,
                    "egr.eai.ws.basket.material_dir_cache.size",
                    0,
                    999999,
                    128);
            // A size of 0 disables caching; m_cache stays null and get() looks the directories up
            // on every call.
            if (nmax != 0)
                cache = new LRUCache<>(nmax);
            
        }
        catch (PropertyValueException x)
        {
            log().warn(x.getMessage());
        }
        m_cache = cache;
    }
    
    /**
     * Returns null for a null root, and also when no material directory exists.
     */
    DirSet get(final Path rootDir)
    {
        if (rootDir == null)
        {
            return null;
        }
        else
        {
            DirSet dirSet;
            if (m_cache == null)
            {
                dirSet = lookupMaterialDirs(rootDir);
            }
            else
            {
                dirSet = m_cache.get(rootDir);
                if (dirSet == null)
                {
                    DirSet newDirSet = lookupMaterialDirs(rootDir);
                    // The value returned by insert is used rather than newDirSet, so callers get
                    // whatever the cache holds for the key.
                    dirSet = m_cache.insert(rootDir, newDirSet);
                }
            }
            
            // Never return the sentinel:
            return dirSet != DirSet.EMPTY ? dirSet : null;
        }
    }
    
    private ILogger log()
    {
        return Logger.get(m_app, LOG_FACILITY.get());
    }
    
    /**
     * Expected layout: <root>/mat, with subdirectories s and m for small and large icons and l for
     * images. If s or m is missing but mat exists, both icon directories fall back to the same mat
     * object. That shared reference is what getLargeIconPath later detects.
     */
    private DirSet lookupMaterialDirs(final Path rootDir)
    {
        try
        {
            // No actual I/O occurs here:
            Path matDir = rootDir.resolve("mat");

            Path small, large;
            // The assignments inside the condition run left to right. When s is not a directory,
            // short-circuiting skips the assignment of large, which is why the fallback branch
            // sets both variables.
            if (    !Files.isDirectory(small = matDir.resolve("s")) ||
                    !Files.isDirectory(large = matDir.resolve("m")))
            {
                if (Files.isDirectory(matDir))
                    small = large = matDir;
                else
                    return DirSet.EMPTY;
            }

            Path image;
            if (!Files.isDirectory(image = matDir.resolve("l")))
                image = null;
            
            return new DirSet(matDir, small, large, image);
        }
        catch (RuntimeException x)
        {
            log().debug(x);
            return DirSet.EMPTY;
        }
    }
    
    static final class DirSet
    {
        final Path matDir;
        final Path smallIconDir;
        final Path largeIconDir;
        final Path imageDir;
        
        /*! Indicates that the materials directory does not exist. */
        private static final DirSet EMPTY = new DirSet();
        
        /*! Constructor used to initialize EMPTY instance. */
        private DirSet()
        {
            this.matDir = null;
            this.smallIconDir = null;
            this.largeIconDir = null;
            this.imageDir = null;
        }
        
        /**
         * smallIconDir and largeIconDir are either the same object (the flat mat layout) or
         * unequal paths. The assert rejects equal but distinct objects, because getLargeIconPath
         * compares them by identity.
         */
        DirSet(Path matDir, Path smallIconDir, Path largeIconDir, Path imageDir)
        {
            // The image directory might be null.
            
            assert smallIconDir == largeIconDir || !smallIconDir.equals(largeIconDir);
            this.matDir = matDir;
            this.smallIconDir = smallIconDir;
            this.largeIconDir = largeIconDir;
            this.imageDir = imageDir;
        }
        
        /**
         * Resolves in the s directory when small is true, otherwise in mat itself.
         */
        Path getSmallIconPath(boolean small, String fileName, String fileKind)
        {
            return Paths.gResolveLocalName(
                    small ? smallIconDir : matDir,
                    fileName,
                    fileKind);
        }
        
        Path getLargeIconPath(boolean large, String fileName, String fileKind)
        {
            // The identity test against matDir detects the flat layout. In that layout, or when
            // large is false, the name is resolved in mat with an underscore placed before
            // fileKind.
            if (large && largeIconDir != matDir)
                return Paths.gResolveLocalName(largeIconDir, fileName, fileKind);
            else
                return Paths.gResolveLocalName(matDir, fileName, "_" + fileKind);
        }
        
        /**
         * Returns null when no l directory was found.
         */
        Path getImagePath(String fileName, String fileKind)
        {
            if (imageDir != null)
                return Paths.gResolveLocalName(imageDir, fileName, fileKind);
            else
                return null;
        }
    }
}
