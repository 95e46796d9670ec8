/*
 * Rewrites the class files of an Android transform's directory and JAR inputs through a
 * SwazzleExecutor and writes every input to the transform's output. run must be called first,
 * because it stores the transform context that the skip checks and the temporary-directory lookup
 * read. A directory input is walked by EmbraceSimpleFileVisitor, which mirrors each file into the
 * output and swazzles eligible classes. A JAR input is either copied unchanged or extracted into a
 * temporary directory and walked into a second one. It is rebuilt as a JAR only when at least one
 * class changed.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;

import org.apache.commons.lang3.Validate;

/**
 * Base class for swazzle transformer
 */
@Deprecated
abstract class SwazzleTransformer {
    private final static Logger logger = Logger.newLogger(SwazzleTransformer.class);
    protected final SwazzlerExtension swazzlerExtension;
    protected final SmartSwazzlingManager smartSwazzlingManager;
    protected final SwazzleTransform transform;
    protected final ClassPool classPool;
    protected final Swazzler swazzler;
    /**
     * Passed to JAR extraction, JAR creation and the executor, so entry names are encoded and
     * decoded the same way in each step.
     */
    protected final Boolean encodeExtractedFileNames;
    protected final SwazzleExecutor swazzleExecutor;
    /**
     * Null until run is called; shouldSkipJarSwazzling, shouldSkipClassSwazzling and
     * swazzleJarInput dereference it.
     */
    protected Context transformContext;
    /**
     * Both filters are built in the constructor from the skip lists' values at that moment, so
     * later changes to the extension's lists are not seen.
     */
    private SwazzleFilter jarSwazzleFilter;
    private SwazzleFilter classSwazzleFilter;
    /**
     * Keeps the swazzled copy apart from the extracted copy in the same temporary directory, e.g.
     * a normalized name "lib" gives "lib" and "swazzled-lib".
     */
    private static final String SWAZZLED_DIRECTORY_PREFIX = "swazzled-";

    /**
     * Validate.notNull throws on any null argument, so every final field is non-null after
     * construction.
     */
    SwazzleTransformer(SwazzleTransform transform, ClassPool classPool, Swazzler swazzler, SwazzlerExtension swazzlerExtension, SmartSwazzlingManager smartSwazzlingManager, Boolean encodeExtractedFileNames) {
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager is null.");
        Validate.notNull(transform, "Transform instance is null.");
        Validate.notNull(classPool, "Class pool instance is null.");
        Validate.notNull(swazzler, "Swazzler instance is null.");
        Validate.notNull(swazzlerExtension, "Swazzler extension is null.");
        Validate.notNull(encodeExtractedFileNames, "Encode extracted file names property is null.");
        this.smartSwazzlingManager = smartSwazzlingManager;
        this.transform = transform;
        this.classPool = classPool;
        this.swazzler = swazzler;
        this.swazzlerExtension = swazzlerExtension;
        this.encodeExtractedFileNames = encodeExtractedFileNames;
        jarSwazzleFilter = new SwazzleFilter(swazzlerExtension.getJarSkipList().get(), SwazzleFilter.Kind.JAR);
        classSwazzleFilter = new SwazzleFilter(swazzlerExtension.getClassSkipList().get(), SwazzleFilter.Kind.CLASS);
        swazzleExecutor = new SwazzleExecutor(classPool, swazzler, encodeExtractedFileNames, smartSwazzlingManager);
    }

    /**
     * Must run before any JAR or directory input is processed, since it sets transformContext.
     */
    void run(TransformInvocation invocation) throws Exception {
        this.transformContext = invocation.getContext();
        logger.info(String.format("Running Swazzle transformation for variant {%s}",
                transformContext.getVariantName()));
    }

    /**
     * Returns false only on a SecurityException, which is logged so the caller can fall back to a
     * clean copy; an IOException is instead rethrown wrapped as SwazzleTransformException.
     */
    boolean extractJarInput(File destDir, JarInput jarInput) throws SwazzleTransformException {
        File jarFile = jarInput.getFile();
        try {
            logger.debug(String.format("Extracting JAR file {src=%s, dest=%s}.", jarFile, destDir));
            destDir.mkdirs();
            JarUtils.extractJarFileToDirectory(jarFile, destDir, encodeExtractedFileNames);
            return true;
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An exception was thrown while extracting the JAR file {file=%s, dest=%s}.", jarFile, destDir), e);
        } catch (SecurityException e) {
            logger.warn(String.format("Could not extract Jar file to directory due to a Security exception {file=%s, dest=%s}.", jarFile, destDir), e);
            return false;
        }
    }

    /**
     * Keeps the first input for each absolute path and preserves order, e.g. inputs with paths [a,
     * b, a] give [a, b]; an empty list gives an empty list.
     */
    static List<JarInput> dedupeJarInput(final List<JarInput> jarInputs) {
        final Set<String> seen = new HashSet<>();
        final List<JarInput> out = new ArrayList<>();
        for (final JarInput jarInput : jarInputs) {
            final String filename = jarInput.getFile().getAbsolutePath();
            if (seen.contains(filename)) {
                continue;
            }
            seen.add(filename);
            out.add(jarInput);
        }
        return out;
    }

    /**
     * The source directory's own name is passed as the jar name for the class skip rules. The
     * boolean result is ignored because every file reaches destDir either swazzled or copied.
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput) throws SwazzleTransformException {
        File srcDir = dirInput.getFile();
        File destDir = getOutputFile(outputProvider, dirInput);
        logger.debug(String.format("Swazzling directory input {src=%s, dest=%s}.", srcDir, destDir));
        destDir.mkdirs();
        try {
            swazzleDirectory(srcDir.getName(), srcDir, destDir);
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.", srcDir, destDir), e);
        }
    }

    void cleanCopyJarFile(JarInput jarInput, File jarOutputFile) throws IOException {
        // REPLACE_EXISTING lets a stale output from an earlier run be overwritten instead of
        // failing.
        Files.copy(Paths.get(jarInput.getFile().getPath()), Paths.get(jarOutputFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The skip decision is made before any temporary directories are touched, so skipped JARs cost
     * only a file copy.
     */
    void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        final JarInfo jarInfo = JarUtils.getJarInfo(jarInput);
        try {
            File jarOutputFile = getOutputFile(outputProvider, jarInput);
            if (shouldSkipJarSwazzling(jarInfo)) {
                logger.debug(String.format("Clean copying JAR {dest=%s}.", jarOutputFile));
                cleanCopyJarFile(jarInput, jarOutputFile);
                return;
            }
            logger.debug(String.format("About to Swazzle JAR input {src=%s, dest=%s}.", jarInput.getFile(), jarOutputFile));

            // Both working directories are keyed by the normalized input name under the
            // transform's temporary directory.
            File extractDir = Paths.get(transformContext.getTemporaryDir().getPath(), FileUtils.normalizeFileName(jarInput.getName())).toFile();
            File swazzledDir = Paths.get(transformContext.getTemporaryDir().getPath(), SWAZZLED_DIRECTORY_PREFIX + FileUtils.normalizeFileName(jarInput.getName())).toFile();

            // Leftovers from an earlier run are removed so their files cannot leak into the
            // rebuilt JAR or mix with freshly extracted ones.
            if (extractDir.exists()) {
                logger.debug("Deleted extraction directory that already existed: " + extractDir.getPath());
                FileUtils.removeDirectory(extractDir);
            }

            if (swazzledDir.exists()) {
                logger.debug("Deleted swazzled directory that already existed: " + swazzledDir.getPath());
                FileUtils.removeDirectory(swazzledDir);
            }

            if (jarOutputFile.exists()) {
                logger.debug("Deleted output JAR file that already existed: " + jarOutputFile);
                Files.delete(Paths.get(jarOutputFile.getPath()));
            }

            // Ensures the output's parent exists before either JAR creation or the clean copy
            // writes to it.
            jarOutputFile.getParentFile().mkdirs();

            logger.debug(String.format("Swazzling directory {src=%s}.", swazzledDir));
            boolean isJarExtracted = extractJarInput(extractDir, jarInput);
            // Short-circuits: if extraction failed, no walk happens. If the walk changed no class,
            // the swazzled directory is discarded and the original JAR is copied as is.
            if (isJarExtracted && swazzleDirectory(jarInfo.getJarName(), extractDir, swazzledDir)) {
                logger.debug(String.format("Creating JAR file {src=%s, dest=%s}.", swazzledDir, jarOutputFile));
                JarUtils.createJarFileFromDirectory(jarOutputFile, swazzledDir, encodeExtractedFileNames);
            } else {
                logger.debug(String.format("Clean copying JAR since it did not require modification {src=%s, dest=%s}.", extractDir, jarOutputFile));
                cleanCopyJarFile(jarInput, jarOutputFile);
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format("An error occurred swazzling the JAR dependency {name:%s , file:%s}", jarInput.getName(), jarInput.getFile()), e);
        }
    }

    /**
     * Checks run in a fixed order: variant disabled, then smart swazzling, then the manual jar
     * skip list. The first match wins, and only the manual skip logs at info level.
     */
    private boolean shouldSkipJarSwazzling(JarInfo jarInfo) {
        String message = "Skipping jar {name:%s} Swazzle: %s";
        String jarName = jarInfo.getJarName();
        if (swazzlerExtension.isSwazzlingDisabled(transformContext.getVariantName())) {
            logger.debug(String.format(message, jarName, "Swazzling disabled."));
            return true;
        }

        if (smartSwazzlingManager.shouldSkipJar(jarName)) {
            logger.debug(String.format(message, jarName, "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        }

        if (jarSwazzleFilter.shouldSkip(jarName)) {
            logger.info(String.format(message, jarName, String.format("Manually specified jar %s to be skipped during swazzling.", jarName)));
            return true;
        }

        return false;
    }

    /**
     * Converts to paths and delegates; the result is true only if at least one class file was
     * modified.
     */
    boolean swazzleDirectory(String jar, File srcDir, File destDir) throws IOException {
        return swazzleDirectory(jar, Paths.get(srcDir.getPath()), Paths.get(destDir.getPath()));
    }

    boolean swazzleDirectory(String jar, final Path srcDir, final Path destDir) throws IOException {
        logger.debug(String.format("About to swazzle directory {src=%s, dest=%s}.", srcDir, destDir));
        // A fresh visitor per call keeps the modified flag scoped to this directory walk.
        EmbraceSimpleFileVisitor embraceSimpleFileVisitor = new EmbraceSimpleFileVisitor(jar, srcDir, destDir);
        Files.walkFileTree(srcDir, embraceSimpleFileVisitor);
        return embraceSimpleFileVisitor.modifiedJar;
    }

    /**
     * Same three-step order as the JAR check. clazz here is only the file's simple name such as
     * "Foo.class", without its package directories, so class skip rules match against that.
     */
    boolean shouldSkipClassSwazzling(String jar, String clazz) {
        String message = "Skipping class {%s} Swazzle: %s";

        if (swazzlerExtension.isSwazzlingDisabled(transformContext.getVariantName())) {
            logger.debug(String.format(message, clazz, "Swazzling disabled."));
            return true;
        }

        if (smartSwazzlingManager.shouldSkipClass(jar, clazz)) {
            logger.debug(String.format(message, clazz, "SmartSwazzling defines jar as unnecessary to swazzle."));
            return true;
        }

        if (classSwazzleFilter.shouldSkip(clazz)) {
            logger.info(String.format(message, clazz, "Manually specified class to be skipped during swazzling."));
            return true;
        }

        return false;
    }

    /**
     * Mirrors srcDir into destDir file by file and records whether any class was rewritten.
     */
    private class EmbraceSimpleFileVisitor extends SimpleFileVisitor<Path> {

        private final String jar;
        private final Path srcDir;
        private final Path destDir;
        /**
         * Only ever set to true, never reset, and read by swazzleDirectory after the walk ends.
         */
        public boolean modifiedJar = false;

        EmbraceSimpleFileVisitor(String jar, Path srcDir, Path destDir) {
            this.jar = jar;
            this.srcDir = srcDir;
            this.destDir = destDir;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            String fileName = path.toFile().getName();
            // Non-class files and skipped classes fall through to the plain copy below.
            if (FileUtils.isClassFile(fileName) && !shouldSkipClassSwazzling(jar, fileName)) {
                Path destinationFilePath = getDestinationFile(path);
                try {
                    logger.debug(String.format("About to swazzle class {src=%s, dest=%s}.", path, destinationFilePath));
                    // The executor receives the destination root rather than destinationFilePath,
                    // which is only used in log messages here.
                    if (swazzleExecutor.swazzleFile(path.toFile(), destDir.toFile(), jar)) {
                        modifiedJar = true;
                        logger.debug(String.format("Swazzled class {src=%s, dest=%s}.", path, destinationFilePath));
                    } else {
                        logger.debug(String.format("Nothing to swazzle in the class. Copying original. {src=%s, dest=%s}.", path, destinationFilePath));
                        cleanCopyOriginalFile(path);
                    }
                } catch (SwazzlerException e) {
                    String message = "An error occurred while swazzling file and will be ignored {src=%s, dest=%s}.";
                    logger.info(String.format(message, path, destinationFilePath), e);
                    cleanCopyOriginalFile(path);
                }
                return FileVisitResult.CONTINUE;
            }
            logger.debug(String.format("Clean copying file {src=%s}.", path));
            cleanCopyOriginalFile(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
            getDestinationFile(path).toFile().mkdirs();
            return FileVisitResult.CONTINUE;
        }

        void cleanCopyOriginalFile(Path path) throws IOException {
            // Overwrites a file the executor may already have written at the same destination.
            Files.copy(path, getDestinationFile(path), StandardCopyOption.REPLACE_EXISTING);
        }

        /**
         * Maps a source path to the same relative path under destDir, e.g. srcDir /tmp/x and file
         * /tmp/x/com/a/B.class give destDir/com/a/B.class.
         */
        Path getDestinationFile(Path srcFile) {
            return Paths.get(destDir.toString(), srcDir.relativize(srcFile).toString());
        }

    }

    /**
     * The output provider picks the location from the input's name, the transform's output types,
     * the input's scopes and the directory format.
     */
    File getOutputFile(TransformOutputProvider outputProvider, DirectoryInput dirInput) {
        return outputProvider.getContentLocation(dirInput.getName(), transform.getOutputTypes(), dirInput.getScopes(), Format.DIRECTORY);
    }

    /**
     * Same lookup as for directories but with the JAR format, so the result is a JAR file path
     * rather than a folder.
     */
    File getOutputFile(TransformOutputProvider outputProvider, JarInput jarInput) {
        return outputProvider.getContentLocation(jarInput.getName(), transform.getOutputTypes(), jarInput.getScopes(), Format.JAR);
    }

}
