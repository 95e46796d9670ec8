package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;

/**
 * Loads one class file into the pool and applies every matching class and interface directive. It
 * writes the result to the destination directory only when something changed.
 */
@Deprecated
public class SwazzleExecutor
{

    final ClassPool classPool;
    final Swazzler swazzler;
    final boolean encodeExtractedFileNames;

    final SmartSwazzlingManager smartSwazzlingManager;


    /**
     * Swazzle class file executor.
     *
     * @param classPool                  Javassist class pool.
     * @param swazzler                   Swazzler instance.
     * @param encodeExtractedFileNames   Enables an alternative file name scheme.
     * @param smartSwazzlingManager      Manager responsible for mapping which directives have been processed
     */
    public SwazzleExecutor(final ClassPool classPool,
                           final Swazzler swazzler,
                           final boolean encodeExtractedFileNames,
                           final SmartSwazzlingManager smartSwazzlingManager)
    {
        if (classPool == null)
        {
            throw new IllegalArgumentException("Class pool instance is null.");
        }
        if (swazzler == null)
        {
            throw new IllegalArgumentException("Swazzler instance is null.");
        }
        this.smartSwazzlingManager = smartSwazzlingManager;
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
    }


    /**
     * Swazzle a class file.
     *
     * <p>Directives associated with the specified class and its super classes/interfaces will be loaded and
     * processed prior to saving the swazzled class file.
     *
     * @param file            Input class file that will have its class directives loaded and resolved.
     * @param destinationFile Directory where the swazzled output class should be saved.
     * @return This will return TRUE iff the specified class was actually swazzled, FALSE otherwise.
     * This will still return FALSE in the event that the class did not contain any swazzle
     * directives that matched any swazzle rules.
     * @throws SwazzlerException Swazzle error.
     */
    public boolean swazzleFile(final File file, final File destinationFile)
            throws SwazzlerException
    {
        return this.swazzleFile(file, destinationFile, null);
    }


    /**
     * Swazzle a class file.
     *
     * <p>Directives associated with the specified class and its super classes/interfaces will be loaded and
     * processed prior to saving the swazzled class file.
     *
     * @param file                      Input class file that will have its class directives loaded and resolved.
     * @param destinationFile           Directory where the swazzled output class should be saved.
     * @param dependencyArtifactNotation Notation identifying a given dependency - used for mapping the swazzled directives
     * @return This will return TRUE iff the specified class was actually swazzled, FALSE otherwise.
     * This will still return FALSE in the event that the class did not contain any swazzle
     * directives that matched any swazzle rules.
     * @throws SwazzlerException Swazzle error.
     */
    public boolean swazzleFile(final File file, final File destinationFile, final String dependencyArtifactNotation)
            throws SwazzlerException

    {
        // Problems with the destination or a null file raise IllegalArgumentException. A missing
        // or non-class input file raises SwazzlerException.
        if (destinationFile == null)
        {
            throw new IllegalArgumentException("Destination directory is null.");
        }
        if (file == null)
        {
            throw new IllegalArgumentException("Class file is null.");
        }

        if (!destinationFile.exists())
        {
            throw new IllegalArgumentException("Destination directory does not exist: " + destinationFile.getPath());
        }
        if (!file.exists())
        {
            throw new SwazzlerException("Input file does not exist: " + file);
        }
        if (!FileUtils.isClassFile(file.getName()))
        {
            throw new SwazzlerException("Input file is not a Java class file: " + file);
        }

        boolean modifiedFile = false;
        try
        {

            final CtClass clazz;
            // The input stream is closed before the class is modified or written.
            try (final InputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
            {
                clazz = this.classPool.makeClass(in);
            }

            if (clazz == null)
            {
                throw new SwazzlerException("Class could not be loaded from file: " + file.getPath());
            }

            List<ClassDirective> classDirectives = this.swazzler.getClassDirectives(clazz);
            List<InterfaceDirective> interfaceDirectives = this.swazzler.getInterfaceDirectives(clazz);

            // A class with no matching directive is recorded as unswazzled, and nothing is written
            // for it. The destination therefore receives only modified classes.
            if (classDirectives.isEmpty() && interfaceDirectives.isEmpty())
            {
                this.smartSwazzlingManager.addUnswazzledClass(dependencyArtifactNotation, file.getName());
            } else
            {

                // Javassist freezes a class once its bytecode has been produced. Defrosting first
                // lets a class already in the pool be changed again.
                clazz.defrost();
                modifiedFile = true;

                // Must run before the directives. It adds $_classId and $_getClassId(), which
                // every wrapper method's inject check refers to.
                this.swazzler.onPreSwazzleClass(clazz);
                // Class directives (the class itself first, then its superclasses) are applied
                // before interface directives.
                for (ClassDirective classDirective : classDirectives)
                {
                    this.swazzler.swazzleClass(clazz, classDirective);
                }

                for (InterfaceDirective interfaceDirective : interfaceDirectives)
                {
                    this.swazzler.swazzleClass(clazz, interfaceDirective);
                }

                this.smartSwazzlingManager.addSwazzledClass(dependencyArtifactNotation, file.getName());

                // An encoded output name needs both the option and an input file name that is
                // already encoded.
                boolean encodeClassName = this.encodeExtractedFileNames && FileUtils.isEncodedClassFile(file.getName());

                try (final OutputStream os = this.makeFileOutput(clazz.getName(), destinationFile.getPath(), encodeClassName))
                {
                    os.write(clazz.toBytecode());
                }

                clazz.defrost(); // Allow the class to be modified again later.
            }

            return modifiedFile;
        }
        catch (Exception e)
        {
            // Every failure in the block is rewrapped, including SwazzlerException and the
            // null-class check, with the first exception kept as the cause.
            throw new SwazzlerException("An exception was thrown while swazzling the class.", e);
        }
    }


    private DataOutputStream makeFileOutput(final String className, final String directoryName, final boolean encodeClassName)
            throws FileNotFoundException
    {
        // For example, directory "out" and class "com.a.B" give "out/com/a/B.class" with '/' as
        // the separator. Encoding then applies to this whole path.
        String fileName = directoryName + File.separatorChar
                + className.replace('.', File.separatorChar) + ".class";

        if (encodeClassName)
        {
            fileName = FileUtils.encodeFileName(fileName);
        }

        // Creates the package directories. This is skipped when there is no separator or the only
        // one is at index 0.
        int pos = fileName.lastIndexOf(File.separatorChar);
        if (pos > 0)
        {
            String dir = fileName.substring(0, pos);
            if (!dir.equals("."))
            {
                new File(dir).mkdirs();
            }
        }

        // FileOutputStream truncates an existing file, so output from an earlier run is
        // overwritten.
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
    }

}
