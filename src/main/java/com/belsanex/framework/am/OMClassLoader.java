/*
 * Loads classes from a directory, from a list of jar files and, as a fallback, from resources
 * visible to the parent loader, and for names matched by a regular expression it asks itself
 * before the parent. loadClass checks the local cache, then chooses between parent delegation and
 * findClass; findClass locates the .class resource through findResource or the parent, defines it
 * in this loader and caches it by name. findResource tries the file under classPath, then each jar
 * in jarFiles, then the default lookup. The setters do not clear nameToClassMap, so classes
 * already loaded stay as they were.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.StreamHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class OMClassLoader extends ClassLoader
{
    /**
     * Classes defined by findClass, keyed by binary name; loadClass and findClass both check it
     * first.
     */
    private Map<String, Class<?>>   nameToClassMap = new ConcurrentHashMap<String, Class<?>>();
    /**
     * Jar paths in lookup order, without duplicates; null means no jars.
     */
    private List<String>            jarFiles;
    /**
     * Directory put in front of resource names in findResource; null means names are used as
     * given.
     */
    private String                  classPath;
    /**
     * When set, names that fully match are loaded by this loader instead of being asked of the
     * parent first.
     */
    private Pattern                 classNamePattern;
    private ObjectManager           objectManager;

    public OMClassLoader(ObjectManager om, ClassLoader parent)
    {
        // Without a parent, the loader that loaded OMClassLoader becomes the parent.
        super(parent == null ? OMClassLoader.class.getClassLoader() : parent);
        this.objectManager = om;
    }

    public void setJarPaths(String[] jarPaths)
    {
        // The set methods replace the list; the add methods below append to it.
        this.jarFiles = null;
        if (jarPaths != null)
        {
            for (String jarPath : jarPaths)
                addJarPath(jarPath);
        }
    }

    public void setJarPaths(Collection<String> jarPaths)
    {
        this.jarFiles = null;
        if (jarPaths != null)
        {
            for (String jarPath : jarPaths)
                addJarPath(jarPath);
        }
    }

    public void setJarPath(String jarPath)
    {
        this.jarFiles = null;
        addJarPath(jarPath);
    }

    public void addJarPaths(String[] jarPaths)
    {
        if (jarPaths != null)
        {
            for (String jarPath : jarPaths)
                addJarPath(jarPath);
        }
    }

    public void addJarPaths(Collection<String> jarPaths)
    {
        if (jarPaths != null)
        {
            for (String jarPath : jarPaths)
                addJarPath(jarPath);
        }
    }

    public void addJarPath(String jarPath)
    {
        if (jarPath == null) return;
        if (this.jarFiles == null) this.jarFiles = new ArrayList<String>();
        // Duplicates are ignored, so a repeated path keeps its first position.
        if (this.jarFiles.contains(jarPath)) return;
        this.jarFiles.add(jarPath);
    }

    public void setClassFilter(String filter)
    {
        // Null or empty turns the filter off; otherwise the whole class name must match, since
        // matches() is used.
        if (filter == null || filter.isEmpty())
            this.classNamePattern = null;
        else
            this.classNamePattern = Pattern.compile(filter);
    }

    public void setClassPath(String classPath)
    {
        this.classPath = classPath;
    }

    @SuppressWarnings("unchecked")
    public <T> Class<T> defineClass(final String name, final byte[] b)
    {
        // Defines the class in this loader without recording it in nameToClassMap.
        return (Class<T>) super.defineClass(name, b, 0, b.length);
    }

    public ObjectManager getObjectManager()
    {
        return objectManager;
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class<?> clazz = nameToClassMap.get(name);
        if (clazz != null) return clazz;
        // With no filter, or for java. and javax. names, the parent is tried first; its
        // ClassNotFoundException is swallowed so the checks below still run.
        if (classNamePattern == null || name.startsWith("java.") || name.startsWith("javax."))
        {
            try
            {
                return super.loadClass(name, resolve);
            }
            catch (ClassNotFoundException e)
            {
            }
        }

        // Names the filter rejects go only to the parent, which throws if it cannot find them.
        if (classNamePattern != null && !classNamePattern.matcher(name).matches())
            return super.loadClass(name, resolve);

        // Reached for names the filter accepts, or for any name the parent failed on when there is
        // no filter; with filter com\.acme\..* the class com.acme.Foo is defined here even if the
        // parent could load it.
        clazz = findClass(name);
        if (resolve)
            resolveClass(clazz);
        return clazz;
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException
    {
        Class<?> clazz = nameToClassMap.get(name);
        if (clazz != null) return clazz;

        // findResource adds the class path prefix itself.
        String classFilepath = name.replace('.', '/') + ".class";
        URL url = findResource(classFilepath);
        // When neither the class path nor the jars hold the file, the parent's resource is used,
        // and the bytes are still defined in this loader.
        if (url == null) url = getParent().getResource(classFilepath);
        if (url != null)
        {
            try
            {
                InputStream ins = url.openStream();
                byte[] bts;
                try
                {
                    bts = StreamHelper.dumpStreamAsByteArray(ins, -1, 32768);
                }
                finally
                {
                    // Closed in finally so the stream is released even when reading fails.
                    ins.close();
                }
                clazz = defineClass(name, bts);
                // Cached so later requests return the same Class; defining the same name twice in
                // one loader would fail.
                nameToClassMap.put(name, clazz);
                return clazz;
            }
            catch (IOException e)
            {
                // A read failure surfaces as ClassNotFoundException with the IOException as its
                // cause.
                throw new ClassNotFoundException(name, e);
            }
        }
        // Reached when no bytes were found. ClassLoader.findClass then throws
        // ClassNotFoundException.
        return super.findClass(name);
    }

    @Override
    protected URL findResource(String name)
    {
        // With classPath set to classes and name com/acme/Foo.class, the file checked is
        // classes/com/acme/Foo.class, relative to the working directory unless classPath is
        // absolute.
        String res = (classPath == null ? "" : classPath + "/") + name;
        try
        {
            File f = new File(res);
            if (f.exists()) return f.toURI().toURL();
            if(jarFiles != null)
            {
                // The entry path after the "!" separator in a jar URL must start with a slash.
                if (!res.startsWith("/")) res = "/" + res;
                String perfix;
                for (String jarName : jarFiles)
                {
                    perfix = "jar:file:";
                    // A jar name without a leading slash gets one, so the relative name lib/a.jar
                    // is read as /lib/a.jar.
                    if (!jarName.startsWith("/")) perfix += "/";
                    URL jarFileURL = new URL(perfix + jarName+ "!" + res);
                    try
                    {
                        // The entry is opened only to test that it exists; any failure moves on to
                        // the next jar.
                        InputStream ins = jarFileURL.openStream();
                        if(ins != null)
                        {
                            ins.close();
                            return jarFileURL;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached when nothing was found or a URL could not be built.
        return super.findResource(name);
    }
}
