/*
 * Finds the concrete classes in one package that are assignable to a given type and returns a new
 * instance of each. objectsOfType first lists the package's .class files from a directory on the
 * class path with classesFromFileSystem. Only when that returns null does it read the package's
 * entries from the jar holding the location class with classesFromJar. Each file name becomes a
 * fully qualified class name, which is loaded, filtered and instantiated through its no-argument
 * constructor. Classes that fail to load or instantiate are logged and skipped, so one bad class
 * never stops the scan.
 */
package com.dalsaro.st.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class PackageLoader
{
    /**
     * Shared by all calls; it receives the warnings for classes that could not be loaded or
     * instantiated.
     */
    static Logger logger = Logger.getLogger(PackageLoader.class); 

    /**
     * Determines which classes implement the provided interface or extend the provided class and returns a List of objects which correspond to it.
     * The interface or class which the classes being searched for implement or extend is searched for in the same package as the provided type.
     *  
     * @param typeTemplate The package template or super class by which all loaded objects must adhere some relationship.
     * @return  a list of qualified classes, or null if no qualified classes are found
     */
    public static List objectsOfType(Class typeTemplate)
    {
        // Searches the template's own package, so the template is both the type filter and the
        // location.
        return objectsOfType(typeTemplate, typeTemplate);
    }
    
    
    /**
     * Determines which classes implement the provided interface or extend the provided class and returns a List of objects which correspond to it.
     * The interface or class which the classes being searched for implement or extend is searched for in the same package as the provided class.
     *  
     * @param typeTemplate The package template or super class by which all loaded objects must adhere some relationship. 
     * @param classLocation An class in the package structure the interfaces will be searched for.
     * @return  a list of qualified classes, or null if no qualified classes are found
     */    
    public static List objectsOfType(Class typeTemplate, Class classLocation)
    {
        // An existing but empty package directory yields an empty array rather than null, so in
        // that case the jar is never consulted and the result is null.
        File[] files = classesFromFileSystem(classLocation);
        if (files == null)
        {
            files = classesFromJar(classLocation);
        }
        String packageName = classLocation.getPackage().getName().replace('.', '/');
        if (files != null && files.length > 0)
        {
            List objectList = new ArrayList();
            // Turns the path form back into dotted form, e.g. "com/dalsaro/st/util" becomes
            // "com.dalsaro.st.util" for Class.forName.
            String dotPackageName = packageName.replace('/', '.');
            for (int index = 0; index < files.length; index++)
            {
                File classFile = files[index];
                String classFilename = classFile.getName();
                // Strips the extension, e.g. "PerformanceMonitor.class" becomes
                // "PerformanceMonitor"; jar-backed File objects work the same way because getName
                // returns only the last path segment.
                classFilename = classFilename.substring(0, classFilename.indexOf(".class"));
                try
                {
                    // Nested classes keep their binary name, e.g. "Outer$Inner", which
                    // Class.forName accepts as is.
                    Class memberClass = Class.forName(dotPackageName + "." + classFilename);
                    // Excludes the template itself and every interface; abstract classes still
                    // pass this test.
                    if ((! typeTemplate.equals(memberClass)) && ! memberClass.isInterface() && (typeTemplate.isAssignableFrom(memberClass)))
                    {
                        // An abstract class or one without an accessible no-argument constructor
                        // fails here and is logged below; only these three checked exceptions are
                        // caught, anything else propagates to the caller.
                        objectList.add(memberClass.newInstance());
                    }
                }
                catch (ClassNotFoundException exception)
                {
                    logger.warn("Specified class was not found.", exception);
                }
                catch (InstantiationException exception)
                {
                    logger.warn("Cannot create an instance. Qualified instances must provide a default constructor.", exception);
                }
                catch (IllegalAccessException exception)
                {
                    logger.warn("Cannot create an instance due to security policies.", exception);
                }
            }
            if (objectList.size() > 0)
            {
                return objectList;
            }
        }
        return null;
    }

    /* The file system loading method is tried first; the jar lookup is only used when it finds nothing. */
    private static File[] classesFromFileSystem(Class classLocation)
    {
        File[] files = null;
        // Package resources are looked up by path, e.g. "com.dalsaro.st.util" becomes
        // "com/dalsaro/st/util".
        String packageName = classLocation.getPackage().getName().replace('.', '/');
        URL packageURL = null;
        ClassLoader loader = PackageLoader.class.getClassLoader();
        // Walks from this class's loader up the parent chain and stops at the first loader that
        // finds the resource; a null loader ends the search with no URL.
        while (loader != null && (packageURL == null))
        {
            packageURL = loader.getResource(packageName);
            loader = loader.getParent();
        }
        if (packageURL != null)
        {
            // URL paths stay percent-encoded; only "%20" is turned back into a space before the
            // path is used as a file name.
            File packageDirectory = new File(packageURL.getFile().replaceAll("%20", " "));
            /* Only an existing directory counts as a file system package; resources found inside jars are skipped here. */
            if (packageDirectory.exists() && packageDirectory.isDirectory())
            {
                // Lists only .class files directly inside the directory; subpackage directories
                // are not descended into.
                files = packageDirectory.listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return pathname.getName().endsWith(".class");
                    }
                });
            }
        }
        return files;
    }

    /* Lists the class entries of the package from the jar that contains the given class. */
    private static File[] classesFromJar(Class classLocation)
    {
        File[] files = null;
        // Looks up the location class's own class file, e.g.
        // "com/dalsaro/st/util/PackageLoader.class", to find which jar holds it.
        String resourceName = classLocation.getName().replace('.', '/') + ".class";
        URL resourceURL = null;
        ClassLoader loader = PackageLoader.class.getClassLoader();
        while (loader != null && (resourceURL == null))
        {
            resourceURL = loader.getResource(resourceName);
            loader = loader.getParent();
        }
        if (resourceURL != null)
        {
            try
            {
                String jarFilename = resourceURL.getFile();
                // For a jar resource, getFile returns something like
                // "file:/lib/app.jar!/com/dalsaro/st/util/PackageLoader.class"; with no '!' the
                // class is not inside a jar and the method returns null.
                int jarFilenameIndex = jarFilename.indexOf('!');
                if (jarFilenameIndex > 0)
                {
                    // The part before '!' is the jar's own URL, e.g. "file:/lib/app.jar".
                    URL jarURL = new URL(jarFilename.substring(0, jarFilenameIndex));
                    File jarFile = new File(jarURL.getFile().replaceAll("%20", " "));
                    /* file list was created as a List because the number of classes within a package is unknown beforehand. */
                    List fileList = new ArrayList();
                    String packageName = classLocation.getPackage().getName().replace('.', '/');
                    try (JarFile jar = new JarFile(jarFile))
                    {
                        Enumeration jarEntries = jar.entries();
                        while (jarEntries.hasMoreElements())
                        {
                            JarEntry jarEntry = (JarEntry) jarEntries.nextElement();
                            String entryName = jarEntry.getName();
                            if (! jarEntry.isDirectory() && entryName.startsWith(packageName) && entryName.endsWith(".class"))
                            {
                                String className = entryName.substring(packageName.length() + 1);
                                // Keeps only classes directly in the package:
                                // "com/dalsaro/st/util/sub/A.class" leaves "sub/A.class", which
                                // contains '/' and is skipped.
                                if (className.indexOf('/') == -1)
                                {
                                    // These File objects are never opened; objectsOfType uses only
                                    // their names.
                                    fileList.add(new File(jarURL.getFile() + "!/" + entryName));
                                }
                            }
                        }
                    }
                    // An empty list gives a zero-length array, which objectsOfType treats the same
                    // as no classes found.
                    files = (File[]) fileList.toArray(new File[fileList.size()]);
                }
            }
            catch (IOException exception)
            {
                // An I/O failure opening the jar is rethrown unchecked, so it reaches the caller
                // of objectsOfType instead of being logged and skipped.
                throw new RuntimeException("Unexpected exception occurred. Cannot open a loaded Jar", exception);
            }
        }
        return files;
    }

    /**
     * Demonstration entry point: instantiates the List implementations found in List's package and
     * prints each one's class.
     */
    public static void main(String[] args)
    {
        try
        {
            List lists = objectsOfType(List.class);
            if (lists != null)
            {
                for (Iterator listIterator = lists.iterator(); listIterator.hasNext();)
                {
                    List list = (List) listIterator.next();
                    System.out.println(list.getClass());
                }
            }
        }
        catch (Exception exception)
        {
            System.out.println("Exception: " + exception);
        }
    }
}
