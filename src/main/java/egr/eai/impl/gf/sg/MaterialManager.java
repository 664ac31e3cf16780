/*
 * Turns material definition strings into Materials. A definition is either "$" followed by
 * properties with no base, or base[;properties], where base is an OFML name starting with "::" or
 * a file path. A base is loaded from its file by getSurfaceByName and cached under its ORI.
 * Properties are parsed on top of that base and the result is cached under the (definition,
 * catalog) pair. Both kinds of key share one 128-entry LRU cache. Parse, lookup and I/O failures
 * are rethrown as MaterialDefinitionException.
 */
package egr.eai.impl.gf.sg;

import egr.eai.dsr.IPackageManager;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.IApplication;
import egr.eai.gf.DataCategory;
import egr.eai.gf.IORIResolver;
import egr.eai.gf.sg.IMaterialManager;
import egr.eai.gf.sg.MaterialDefinitionException;
import egr.eai.gf.sg.MaterialManagerFactory;
import egr.eai.util.CatalogId;
import egr.eai.util.DefaultORIResolver;
import egr.eai.util.ORI;
import egr.eai.util.PackageId;
import egr.generic.LRUCache;
import egr.generic.NullArgumentException;
import egr.generic.Pair;
import egr.generic.io.Paths;
import egr.generic.io.StreamCharacterIterator;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.StringCharacterIterator;

final class MaterialManager implements IMaterialManager
{
    /**
     * Creates managers for MaterialManagerFactory through its _newInstance hook.
     */
    public static final class Factory extends MaterialManagerFactory
    {
	protected IMaterialManager _newInstance(IApplication app, IPackageManager pkgMng)
	{
	    return new MaterialManager(app, pkgMng);
	}
    }

    private final IApplication m_app;
    private final IPackageManager m_pkgMng;
    private final IORIResolver m_oriResolver;
    /**
     * Holds two kinds of key: Pair(definition, catalog) for parsed definitions and ORI for loaded
     * base files.
     */
    private final LRUCache<Object, SurfaceData> m_cache = new LRUCache<>(128);

    private MaterialManager(IApplication app, IPackageManager pkgMng)
    {
	if (app == null)
	    throw new NullArgumentException("app");
	if (pkgMng == null)
	    throw new NullArgumentException("pkgMng");
	m_app = app;
	m_pkgMng = pkgMng;
	// The resolver uses the same package manager, so OFML paths resolve against the same packages.
	m_oriResolver = new DefaultORIResolver(pkgMng);
    }

    @Override
    public Material getMaterial(String name, CatalogId catId) throws MaterialDefinitionException
    {
	if (name == null)
	    throw new NullArgumentException("matDef");
	SurfaceData surface = getSurfaceByDefinition(name, catId);
	// A new Material is built on every call, even on a cache hit, and carries the full definition
	// string as its name.
	return new Material(surface, name);
    }

    @Override
    public Material getInvalidMaterial()
    {
	return new Material(SurfaceData.INVALID);
    }

    private SurfaceData getSurfaceByDefinition(String name, CatalogId catId) throws MaterialDefinitionException
    {
	// The reserved default and invalid names map to the shared singletons before the cache is
	// consulted.
	if (name.equals(SurfaceData.DEFAULT.getName()))
	    return SurfaceData.DEFAULT;
	if (name.equals(SurfaceData.INVALID.getName()))
	    return SurfaceData.INVALID;

	// The catalog is part of the key because partial package ids are resolved relative to it, so
	// one definition can name different packages in different catalogs.
	Pair<String, CatalogId> key = new Pair<>(name, catId);
	SurfaceData surface = m_cache.get(key);
	if (surface != null)
	    return surface;

	ORI  baseName;
	String  paramList;
	if (name.startsWith("$"))			// signal to not inherit from any base material
	{
	    baseName = null;
	    // Example: "$x;y" gives no base and the property list "x;y".
	    paramList = name.substring(1);
	}
	else
	{
	    // accepted format: base[;paramList]
	    // base: pathname (relative or absolute) or fully-qualified OFML name

	    int separatorOX = name.indexOf(';');
	    String baseDefinition;
	    if (separatorOX == -1)
	    {
		baseDefinition = name;
		paramList = "";
	    }
	    else
	    {
		baseDefinition = name.substring(0, separatorOX);
		// Only the first ';' splits, so "a.mat;p;q" gives the base "a.mat" and the properties
		// "p;q".
		paramList = name.substring(separatorOX + 1);
	    }

	    if (baseDefinition.startsWith("::"))		// Fully-Qualified OFML Name ?
	    {
		try
		{
		    ORI tempORI = ORI.parseQualifiedName(baseDefinition);
		    PackageId packRef = tempORI.getPackageId();
		    String fullMatName = tempORI.getLocalName();    // includes material catalog path (if any)

		    // resolve possibly partial package id
		    packRef = m_pkgMng.resolvePartialPackageId(packRef, catId).getPackageId();
		    baseName = ORI.newOfmlORI(packRef, fullMatName);
		}
		catch (ParseException e)
		{
		    throw new MaterialDefinitionException(e, "invalid qualified name at start of material definition: %s", name);
		}
		catch (PackageNotFoundException e)
		{
		    throw new MaterialDefinitionException(e, "material definition references non-existing package: %s", name);
		}
	    }
	    else	// must be a pathname
	    {
		try
		{
		    // The path is built through Paths.gNewAbsolutePath, and getSurfaceByName rejects
		    // relative ORIs.
		    Path basePath = Paths.gNewAbsolutePath(FileSystems.getDefault(), baseDefinition);
		    baseName = ORI.newPathORI(basePath);
		}
		catch (InvalidPathException e)
		{
		    throw new MaterialDefinitionException(e, "invalid path at start of material definition: %s", name);
		}
	    }
	}

	SurfaceData base;
	if (baseName == null)			    // no base material ?
	{
	    base = null;
	}
	else
	{
	    base = getSurfaceByName(baseName);
	    if (paramList.isEmpty())
		return base;
	}

	// The new surface is named by the full definition and inherits from the base, or from nothing
	// after "$".
	surface = new SurfaceData(name, base);
	try
	{
	    StringCharacterIterator sci = new StringCharacterIterator(paramList);
	    // Properties inside a definition are separated by ';', while material files use '\n'.
	    surface.parse(m_app, sci, ';');
	}
	catch (ParseException e)
	{
	    throw new MaterialDefinitionException(e, "failed to parse properties of material definition: %s", name);
	}
	// The surface is sealed before it is cached, and the value returned by insert is what callers
	// get.
	return m_cache.insert(key, surface.setSealed(true));
    }

    private SurfaceData getSurfaceByName(ORI name) throws MaterialDefinitionException
    {
	// Relative ORIs are refused before the cache lookup.
	if (name.isRelative())
	    throw new IllegalArgumentException("absolute ORI required");

	// check if material already loaded
	SurfaceData surface = m_cache.get(name);
	if (surface != null)
	    return surface;

	// setup  path + charset for streams
	Path path;
	Charset charset;
	try
	{
	    // OFML names take their charset from the package, with ISO-8859-1 as the fallback; plain
	    // paths use the platform default charset.
	    switch (name.getScheme())
	    {
		default:	// should not occur unless switch is incomplete
		    throw new IllegalArgumentException("ORI scheme (" + name.getScheme() + ") not supported");

		case OFML:
		    PackageId packRef = name.getPackageId();
		    charset = m_pkgMng.getPackage(packRef).getEncoding();
		    if (charset == null)
			charset = StandardCharsets.ISO_8859_1;	    // default 8-bit encoding of OFML files
		    path = m_oriResolver.getPath(DataCategory.Material, name, null);
		    break;

		case Path:
		    path = name.getPath();
		    charset = Charset.defaultCharset();
		    break;
	    }
	}
	catch (PackageNotFoundException e)
	{
	    throw new MaterialDefinitionException(e, "package for material '%s' not found", name);
	}
	catch (NameNotFoundException e)
	{
	    throw new MaterialDefinitionException(e, "material '%s' not found", name);
	}

	// open file
	boolean openSuccess = false;
	// openSuccess is set only after the reader opens, so the catch below can tell a missing file
	// from a failed read.
	try (Reader reader = Files.newBufferedReader(path, charset))
	{
	    openSuccess = true;

	    // load and parse material file
	    surface = new SurfaceData(name);
	    try
	    {
		StreamCharacterIterator sci = new StreamCharacterIterator(reader, 64);
		surface.parse(m_app, sci, '\n');
	    }
	    catch (UncheckedIOException e)
	    {
		// Unwraps I/O errors raised inside the iterator, so the outer catch reports them as read
		// failures.
		throw e.getCause();
	    }
	    catch (ParseException e)
	    {
		throw new MaterialDefinitionException(e, "failed to parse material '%s'", name);
	    }
	}
	catch (IOException e)
	{
	    if (!openSuccess)		// failed to open ?
		throw new MaterialDefinitionException(e, "material '%s' not found", name);
	    throw new MaterialDefinitionException(e, "failed to read material '%s'", name);
	}

	// Caches the parsed file under its ORI, so later definitions that share this base skip reading
	// it again.
	return m_cache.insert(name, surface);
    }
}
