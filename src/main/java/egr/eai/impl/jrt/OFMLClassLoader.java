package egr.eai.impl.jrt;

import egr.eai.jrt.IOFMLClassLoader;
import egr.eai.jrt.JRTClassNotFoundException;
import egr.eai.ofml.Name;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.io.Paths;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

/**
 * Provides a class loader capable of loading Java classes that implement the base library for the respective package
 * or a catalog that is part of a selected package profile.
 */
abstract class OFMLClassLoader extends URLClassLoader implements IOFMLClassLoader
{
    /**
     * Identifies the loader within OFMLClassLoaderManager, which derives it from the class path.
     */
    private final UUID m_id;
    private final ImmutableList<Path> m_classPath;


    /**
     * <p>Creates a new <code>OFMLClassLoader</code> with the specified parent class loader and where classes are loaded
     * from the <i>class path</i>, i.e., the location of the package'(s) binary assets.</p>
     *
     * @param classPath A sequence of paths denoting filesystem locations where OFML classes are defined.
     * @param parent The parent class loader.
     * @param id A UUID that identifies the new class loader.
     * @throws IllegalArgumentException A path of <code>classPath</code> cannot be converted to a URL.
     * @throws SecurityException A security manager is installed and <code>RuntimePermission("createClassLoader")</code>
     *  is denied.
     * @throws NullPointerException <code>classPath</code> is <code>null</code>.
     */
    OFMLClassLoader(List<Path> classPath, ClassLoader parent, UUID id)
    {
        // The URLs are built before any field is set. A null classPath therefore fails inside
        // toURLs.
        super(toURLs(classPath), parent);

        assert id != null;
        m_id = id;
        m_classPath = Immutable.copy(classPath);
    }


    /*
     * IOFMLClassLoader
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public final ClassLoader getJavaClassLoader()
    {
        return this;
    }


    /**
     * Gets the id of this class loader.
     */
    public final UUID getId()
    {
        return m_id;
    }


    /**
     * Gets the class path of this class loader.
     */
    public final List<Path> getClassPath()
    {
        return m_classPath;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final Class<?> getClass(Name name) throws JRTClassNotFoundException
    {
        // initialization
        String javaClassName = ofmlToJavaClassName(name.toString());
        // A malformed OFML name raises IllegalArgumentException rather than
        // JRTClassNotFoundException.
        if (javaClassName == null)
            throw new IllegalArgumentException("name: not a valid OFML class name");

        return getClass(javaClassName);
    }


    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({ "null", "resource" })
    @Override
    public final Class<?> getClass(String name) throws JRTClassNotFoundException
    {
        try
        {
            // With initialize set to true, static initializers run here. Their failures surface as
            // LinkageError.
            return Class.forName(name, true, getJavaClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new JRTClassNotFoundException(e, "class %s not found", name);
        }
        catch (LinkageError e)
        {
            // This covers ExceptionInInitializerError and other linkage failures, so callers see a
            // single exception type.
            throw new JRTClassNotFoundException(e, "initialization of class %s failed", name);
        }
    }


    private static URL[] toURLs(List<Path> classPath)
    {
        try
        {
            int count = classPath.size(), idx = 0;
            URL[] urls = new URL[count];
            for (Path path: classPath)
            {
                URL url = Paths.gPathToURI(path).toURL();
                urls[idx++] = url;
            }
            // If the list yields fewer paths than size() reported, the array would hold trailing
            // nulls, so this is rejected.
            if (idx != count)
                throw new ConcurrentModificationException();
            return urls;
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("path cannot be converted to URL", e);
        }
    }


    /**
     * Converts an OFML class name like <code>::a::b::C</code> to the Java class name <code>a.b.C</code>.
     *
     * @return The Java class name, or <code>null</code> if <code>name</code> is not a valid OFML class name.
     */
    @SuppressWarnings("null")
    private static String ofmlToJavaClassName(String name)
    {
        // initialization
        int idx = 0, len = name.length();
        StringBuilder sb = new StringBuilder(len);

        // Each segment needs "::" plus at least one character, hence the check for 3 remaining
        // characters. The idx++ side effects run only while the preceding tests pass. The empty
        // string and names without a leading "::" end the loop at once.
        while (len - idx >= 3 && name.charAt(idx++) == ':' && name.charAt(idx++) == ':')
        {
            char c = name.charAt(idx++);
            // A segment must start with an ASCII letter or '_', never a digit.
            if (!CType.isAsciiAlpha(c) && c != '_')
                return null;
            sb.append(c);
            while (idx < len && (c = name.charAt(idx)) != ':')
            {
                if (!CType.isAsciiAlNum(c) && c != '_')
                    return null;
                sb.append(c);
                ++idx;
            }
            // Reaching the end right after a segment is the only accepting exit. For example,
            // "::a::b::C" becomes "a.b.C".
            if (idx == len)
                return sb.toString();
            // A trailing "::" like "::a::" or a single ':' like "::a:b" falls out of the loop on
            // the next check and yields null.
            sb.append('.');
        }

        return null;
    }
}
