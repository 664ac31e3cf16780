/*
 * Resolves an ORI of a given data category to an existing regular file, and optionally to a URI of
 * that file. An OFML reference becomes the package directory, as found by the package manager,
 * plus subdirectories from its "::"-separated local name; a Path reference is used as given. A
 * name that already has an extension must carry one of the allowed extensions, while a bare name
 * gets each allowed extension appended in turn until a file exists. Allowed extensions come from
 * the caller or, when the caller passes none, from a per-instance table seeded with the category
 * defaults and changeable through setExtensions.
 */
package egr.eai.util;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.gf.DataCategory;
import egr.eai.gf.IORIResolver;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.io.Paths;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DefaultORIResolver implements IORIResolver {

    private final IPackageManager m_pkgMng;
    /**
     * Per-instance extensions by category; it holds an entry for every category, since it starts
     * as a copy of the full default table and setExtensions only replaces entries.
     */
    private final EnumMap<DataCategory,ImmutableList<String>> m_extensionMap;

    private static final ImmutableList<String> s_sceneExtensions = 
            Immutable.asList(".fml");
    private static final ImmutableList<String> s_classExtensions = 
            Immutable.asList(".cls");
    private static final ImmutableList<String> s_geometryExtensions = 
            Immutable.asList(".obj", ".geo", ".3ds", ".dwg", ".dxf");
    private static final ImmutableList<String> s_materialExtensions = 
            Immutable.asList(".mat");
    private static final ImmutableList<String> s_imageExtensions = 
            Immutable.asList(".rgb", ".tga", ".bmp", ".jpg", ".png");
    /**
     * The single empty extension makes getPath try the bare name itself as the file name.
     */
    private static final ImmutableList<String> s_fontExtensions = 
            Immutable.asList("");
    private static final ImmutableList<String> s_dmpSymbolExtensions = 
            Immutable.asList(".sym");
    private static final ImmutableList<String> s_figSymbolExtensions = 
            Immutable.asList(".fig");
    private static final ImmutableList<String> s_egmSymbolExtensions = 
            Immutable.asList(".egms");
    private static final ImmutableList<String> s_dxfSymbolExtensions = 
            Immutable.asList(".dxf");
    private static final ImmutableList<String> s_dwgSymbolExtensions = 
            Immutable.asList(".dwg");
    private static final ImmutableList<String> s_vdwgSymbolExtensions = 
            Immutable.asList(".vdwg");
    private static final ImmutableList<String> s_symbolExtensions = 
            Immutable.asList(".dmp", ".fig", ".egms", ".dxf");
    private static final ImmutableList<String> s_stringResExtensions = 
            Immutable.asList(".sr");
    private static final ImmutableList<String> s_mliExtensions = 
            Immutable.asList(".mli");
    private static final ImmutableList<String> s_ebaseFileExtensions = 
            Immutable.asList(".ebase");
    private static final EnumMap<DataCategory,ImmutableList<String>> s_defaultExtensions;

    static {
        // Static initializers run in text order, so this block must stay after the list fields
        // above; moved before them, getDefaultExtensions would store nulls.
        s_defaultExtensions = new EnumMap<>(DataCategory.class);
        for(DataCategory cat : DataCategory.values()) {
            s_defaultExtensions.put(cat, getDefaultExtensions(cat));
        }
    }
    
    public DefaultORIResolver(IPackageManager pkgMng) {
        
        if(pkgMng == null) {
            throw new NullArgumentException("pkgMng");
        }

        m_pkgMng = pkgMng;
        // A separate map, so setExtensions on this instance leaves the shared defaults and other
        // resolvers unchanged.
        m_extensionMap = new EnumMap<>(s_defaultExtensions);
    }
    
    @Override
    public final Path getPath(DataCategory cat, ORI ori, CatalogId catId) throws PackageNotFoundException, NameNotFoundException {
        return getPath(cat, ori, Immutable.<String>emptyList(), catId);
    }

    @Override
    public final Path getPath(DataCategory cat, ORI ori, List<String> extensions, CatalogId catId)
            throws PackageNotFoundException, NameNotFoundException {

        Path dir, file;
        String localName, name;
        int dot;

        // update extension list
        if(extensions.isEmpty()) {
            // An empty category list, whether a default for a category without a case in
            // getDefaultExtensions or one set through setExtensions, makes every lookup without
            // explicit extensions fail here.
            extensions = getExtensions(cat);
            if(extensions.isEmpty()) {
                throw new NameNotFoundException("can't resolve ORI (no extensions): %s", ori);
            }
        }

        // resolve ORI (building full path if possible)
        try {
            switch(ori.getScheme()) {
                default:
                    throw new NameNotFoundException("ORI scheme not supported: %s", ori);
                case OFML:
                    PackageId packageId = ori.getPackageId();
                    dir = m_pkgMng.resolvePartialPackageId(packageId, catId).getOfmlPath();
                    // Lowercased with the root locale so the result does not depend on the default
                    // locale, e.g. "Geo::Chair" becomes "geo::chair".
                    localName = ori.getLocalName().toLowerCase(Locale.ROOT);
                    int si = localName.indexOf("::");
                    if(si == -1) {
                        name = localName;
                    } else {
                        // each "::"-separated part except the last one is a subdirectory
                        int i1 = 0;
                        // Example: "geo::sub::chair" appends geo and then sub to the package
                        // directory and leaves "chair" as the name.
                        do {
                            dir = dir.resolve(localName.substring(i1, si));
                            i1 = si + 2;
                            si = localName.indexOf("::", i1);
                        } while(si != -1);
                        name = localName.substring(i1);
                    }
                    // Only the last segment is checked for a dot, so a dot in a subdirectory part
                    // does not count as an extension.
                    dot = name.lastIndexOf('.');
                    if(dot != -1) {
                        file = dir.resolve(name);
                        dir = null;
                    } else {
                        file = null;
                    }
                    break;
                case Path:
                    file = ori.getPath();
                    name = file.getFileName().toString();
                    dot = name.lastIndexOf('.');
                    if(dot != -1) {
                        dir = null;
                    } else {
                        // For a bare name the search directory is the parent of the given path,
                        // while name keeps its last element.
                        dir = file.getParent();
                        file = null;
                    }
                    break;
            }

            // at this point, we always have a dot-file or a directory
            assert((dot != -1 && file != null && dir == null) || (dot == -1 && file == null && dir != null));

            // name without extension: try each extension until an existing file is found
            if(dot == -1) {
                assert(file == null && dir != null);
                // Extensions are tried in list order and the first existing regular file wins;
                // with [".obj", ".geo"] and name "chair", dir/chair.obj is checked before
                // dir/chair.geo.
                Iterator<String> ext = extensions.iterator();
                for(;;) {
                    if(!ext.hasNext()) {
                        file = null;
                        break;
                    }
                    file = dir.resolve(name + ext.next());
                    if(Files.isRegularFile(file)) {
                        break;
                    }
                }
                if(file == null) {
                    throw new NameNotFoundException("resource not found: %s", ori);
                }
            } else {
                assert(file != null && dir == null);
                // The extension runs from the last dot, so "chair.obj" yields ".obj"; it is
                // compared case-sensitively against the list.
                if(!extensions.contains(name.substring(dot))) {
                    throw new NameNotFoundException("extension not supported: %s", ori);
                }
                if(!Files.isRegularFile(file)) {
                    throw new NameNotFoundException("resource does not exist: %s", ori);
                }
            }

            return file;
        } catch(InvalidPathException ex) {
            // Path building throws InvalidPathException for names the file system rejects; it is
            // reported as a missing name so callers handle the same exception type as for other
            // failures.
            throw new NameNotFoundException("failed to resolve ORI (invalid path): %s", ori);
        }
    }
    
    @Override
    public final URI getURI(DataCategory cat, ORI ori, CatalogId catId) 
            throws PackageNotFoundException, NameNotFoundException {
        // The path is resolved first, so the URI names an existing file and the exceptions of
        // getPath pass through unchanged.
        return convertPathToURI(cat, getPath(cat, ori, catId));
    }

    @Override
    public final URI getURI(DataCategory cat, ORI ori, List<String> extensions, CatalogId catId) 
            throws PackageNotFoundException, NameNotFoundException {
        return convertPathToURI(cat, getPath(cat, ori, extensions, catId));
    }

    public final List<String> getExtensions(DataCategory cat) {
        return m_extensionMap.get(cat);
    }

    public final void setExtensions(DataCategory cat, List<String> extensions) throws IllegalArgumentException {

        if(cat == null) {
            throw new NullArgumentException("cat");
        }
        
        for(String ext : extensions) {
            // Empty entries are allowed so the bare name can be tried, as in the font defaults;
            // any other entry must pass isValidExtension, e.g. ".obj" passes and "obj" does not.
            if(ext.isEmpty() || isValidExtension(ext)) {
                continue;
            }
            throw new IllegalArgumentException("extension must start with a PERIOD (U+002E) " +
                    "followed by one or more alphanumeric ASCII characters");
        }

        // Replaces the previous list for the category; validation finishes before this line, so
        // one bad entry leaves the old list in place.
        m_extensionMap.put(cat, Immutable.copy(extensions));
    }

    public static ImmutableList<String> getDefaultExtensions(DataCategory cat) {
        final ImmutableList<String> extensions;

        switch(cat) {
            case Scene:
                extensions = s_sceneExtensions;
                break;
            case Class:
                extensions = s_classExtensions;
                break;
            case Geometry:
                extensions = s_geometryExtensions;
                break;
            case Material:
                extensions = s_materialExtensions;
                break;
            case Image:
                extensions = s_imageExtensions;
                break;
            case Font:
                extensions = s_fontExtensions;
                break;
            case DMPSymbol:
                extensions = s_dmpSymbolExtensions;
                break;
            case FIGSymbol:
                extensions = s_figSymbolExtensions;
                break;
            case EGMSymbol:
                extensions = s_egmSymbolExtensions;
                break;
            case DXFSymbol:
                extensions = s_dxfSymbolExtensions;
                break;
            case DWGSymbol:
                extensions = s_dwgSymbolExtensions;
                break;
            case VDWGSymbol:
                extensions = s_vdwgSymbolExtensions;
                break;
            case Symbol:
                extensions = s_symbolExtensions;
                break;
            case StringRes:
                extensions = s_stringResExtensions;
                break;
            case MLI:
                extensions = s_mliExtensions;
                break;
            case EBaseFile:
                extensions = s_ebaseFileExtensions;
                break;
            default:
                // Categories without a case get an empty list, so getPath without explicit
                // extensions throws for them until setExtensions supplies some.
                extensions = Immutable.emptyList();
        }
        
        return extensions;
    }

    /**
     * Subclasses may override this to produce a different URI form; the category is passed in but
     * not used by this default.
     */
    protected URI convertPathToURI(DataCategory cat, Path path) {
        return Paths.gPathToURI(path);
    }
    
    private static boolean isValidExtension(String ext) {

        final int length = ext.length();
        
        // don't allow empty string or just a period
        if(length < 2) {
            return false;
        }
        
        // verify that the first character is a period
        if(ext.charAt(0) != '.') {
            return false;
        }
        
        // verify that the remaining characters are alphanumeric
        for(int i = 1; i < length; i++) {
            // Each character after the period must be an ASCII letter or digit, so ".3ds" passes
            // but ".tar.gz" fails at its second period.
            if(!CType.isAsciiAlNum(ext.charAt(i))) {
                return false;
            }
        }

        return true;
    }
}
