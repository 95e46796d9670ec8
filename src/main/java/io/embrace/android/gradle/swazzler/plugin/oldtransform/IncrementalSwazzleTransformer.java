/*
 * Reprocesses only what an incremental transform invocation reports as changed, on top of the
 * shared logic in SwazzleTransformer. run lets the base class run first, then handles every
 * directory input and after that every JAR input, gathering each kind from all TransformInputs of
 * the invocation. Directory inputs are handled one changed entry at a time: added or changed class
 * files are swazzled into the output folder, other entries are copied, and removed entries are
 * deleted from the output. JAR inputs follow their own status: added or changed JARs go through
 * the base swazzling, removed ones have their output deleted, and unchanged ones are copied only
 * when an incremental overwrite is forced.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

@Deprecated
class IncrementalSwazzleTransformer extends SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(IncrementalSwazzleTransformer.class);

    IncrementalSwazzleTransformer(SwazzleTransform transform, ClassPool classPool, Swazzler swazzler, SwazzlerExtension swazzlerExtension, SmartSwazzlingManager smartSwazzlingManager, Boolean encodeExtractedFileNames) {
        super(transform, classPool, swazzler, swazzlerExtension, smartSwazzlingManager, encodeExtractedFileNames);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        // The base run goes first. Directories are then processed before JARs, and an exception
        // from either step leaves this method uncaught.
        super.run(invocation);

        logger.info("Swazzling all project input sources.");

        swazzleDirectoryInputs(invocation);

        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Works only from getChangedFiles, so any file the invocation doesn't list keeps whatever
     * output an earlier run left. Each entry's destination mirrors its position under the input
     * root: with root /in and entry /in/com/a/B.class, destFile is <destDir>/com/a/B.class. A
     * SwazzlerException on one file falls back to copying it, while an IOException stops the loop
     * and is rethrown as SwazzleTransformException.
     */
    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput) throws SwazzleTransformException{
        // The output location is resolved once per directory input and shared by every changed
        // entry below.
        File destDir = Paths.get(getOutputFile(outputProvider, dirInput).getPath()).toFile();

        for(Map.Entry<File, Status> entry : dirInput.getChangedFiles().entrySet()) {
            boolean shouldCopyFile = false;
            File srcFile = entry.getKey();
            File destFile = Paths.get(
                    destDir.getPath(),
                    Paths.get(dirInput.getFile().getPath()).relativize(Paths.get(srcFile.getPath()))
                            .toString()
            ).toFile();

            Status status = entry.getValue();

            try {
                switch (status) {
                    case ADDED:
                    case CHANGED:
                        // Swazzling is tried only for a regular file whose name passes
                        // FileUtils.isClassFile and which shouldSkipClassSwazzling, given the
                        // input folder's name and the file name, does not exclude.
                        if (srcFile.isFile() && FileUtils.isClassFile(srcFile.getName()) && !shouldSkipClassSwazzling(dirInput.getFile().getName(), srcFile.getName())) {
                            try {
                                logger.debug(String.format(
                                        "Swazzling file from directory input {reason=%s, src=%s, dest=%s}.",
                                        status, srcFile, destFile)
                                );

                                // swazzleFile writes into destDir; a false result sends the file
                                // down the copy path below instead.
                                shouldCopyFile = !swazzleExecutor.swazzleFile(srcFile, destDir);
                            } catch (SwazzlerException e) {
                                logger.debug(
                                        String.format(
                                                "An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}",
                                                srcFile,
                                                destFile
                                        ),
                                        e
                                );

                                // If swazzling the file failed, fall back to copy logic.
                                shouldCopyFile = true;
                            }
                        } else {
                            // Non-class files, skipped classes and directory entries are copied unmodified.
                            shouldCopyFile = true;
                        }

                        // On a regular file, walkFileTree visits only that file. The relative path
                        // is then empty, so the copy lands on destFile itself, whose parent folder
                        // is made first. A directory is mirrored under destFile.
                        if (shouldCopyFile) {
                            Path srcDir = Paths.get(srcFile.getPath());
                            destFile.getParentFile().mkdirs();

                            // Replace all the files in the directory.
                            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                                @Override
                                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                                    // REPLACE_EXISTING lets a changed file overwrite the output of
                                    // an earlier run; without it the copy would fail with
                                    // FileAlreadyExistsException.
                                    Files.copy(
                                            path,
                                            Paths.get(destFile.getPath(), srcDir.relativize(path).toString()),
                                            StandardCopyOption.REPLACE_EXISTING
                                    );

                                    return FileVisitResult.CONTINUE;
                                }

                                @Override
                                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                                    // Files.copy doesn't create parent folders, so each mirrored
                                    // folder is made here before the files inside it are visited.
                                    Paths.get(
                                        destFile.getPath(),
                                        srcDir.relativize(path).toString()
                                    ).toFile().mkdirs();

                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }

                        break;
                    case REMOVED:
                        logger.debug(String.format("Removing file from directory input {reason=%s, file=%s}.",
                                status, destFile.getPath()));

                        // destFile may be a single class file or a whole folder, and
                        // deleteDirectoryRecursion handles either.
                        deleteDirectoryRecursion(Paths.get(destFile.getPath()));
                        break;
                }

            } catch (IOException e) {
                // An I/O failure on any entry aborts the remaining entries of this directory
                // input.
                throw new SwazzleTransformException(
                        String.format(
                                "An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.",
                                srcFile, destDir
                        ),
                        e
                );
            }
        }
    }

    /**
     * Deletes children before their parent, since Files.delete refuses a non-empty directory.
     * NOFOLLOW_LINKS makes a symbolic link to a directory count as a plain entry, so the link
     * itself is removed and its target is left alone. A path that doesn't exist makes Files.delete
     * throw NoSuchFileException.
     */
    private void deleteDirectoryRecursion(Path path) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteDirectoryRecursion(entry);
                }
            }
        }
        Files.delete(path);
    }

    /**
     * Chooses by the JAR's own status: ADDED and CHANGED go through the base swazzleJarInput,
     * REMOVED deletes the earlier output, and NOTCHANGED copies the original JAR over the output
     * without swazzling. NOTCHANGED only reaches this method when swazzleJarInputs keeps unchanged
     * JARs because a forced overwrite is enabled.
     */
    @Override
    public void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput) throws SwazzleTransformException {
        File jarFile = jarInput.getFile();
        Status status = jarInput.getStatus();
        // Resolved before the switch, so REMOVED deletes and NOTCHANGED overwrites this same
        // output path.
        Path destFile = Paths.get(getOutputFile(outputProvider, jarInput).getPath());

        try {
            switch (status) {
                case ADDED:
                case CHANGED:
                    logger.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.",
                            status, jarFile));

                    super.swazzleJarInput(outputProvider, jarInput);
                    break;
                case REMOVED:
                    logger.debug(String.format("Removing JAR input {reason=%s, file=%s}.",
                            status, jarFile));

                    // Simply delete the file that corresponds to the destination file.
                    Files.delete(destFile);
                    break;
                case NOTCHANGED:
                    logger.debug(
                            String.format(
                                    "Copying/Replacing same JAR input {reason=%s, src=%s, dest=%s}.",
                                    status, jarFile, destFile
                            )
                    );

                    Files.copy(
                            Paths.get(jarFile.getPath()),
                            destFile,
                            StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(
                    "An exception was thrown while swazzling the JAR dependency: " + jarFile, e
            );
        }
    }

    private void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Directory inputs of every TransformInput are flattened into one list and handled in that
        // order.
        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());

        for (DirectoryInput dirInput : dirInputs) {
            swazzleDirectoryInput(outputProvider, dirInput);
        }

        logger.info(String.format("Completed swazzling of all directory inputs in %dms.", System.currentTimeMillis() - startTime));
    }

    private void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling JAR inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Kept as a Stream so the status filter below can be added conditionally before
        // collecting.
        Stream<JarInput> inputStream = invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream());

        // Skip unchanged JARs unless an incremental overwrite is forced.
        if (swazzlerExtension.getForceIncrementalOverwrite().get().disabled()) {
            inputStream = inputStream.filter(input -> input.getStatus() != Status.NOTCHANGED);
        }

        // The status-filtered list goes through the base class's dedupeJarInput before anything is
        // processed.
        List<JarInput> jarInputs = dedupeJarInput(inputStream.collect(Collectors.toList()));

        logger.info(String.format("About to swazzle {%s} JARs.", jarInputs.size()));

        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed Swazzling {%s} JARs in %dms.",
                jarInputs.size(),
                System.currentTimeMillis() - startTime));

        // Uses the same filtered list, so with no JAR needing work the listing is skipped.
        logJarsInDestinationFolder(jarInputs, outputProvider);
    }

    /**
     * Lists only the folder that holds the first JAR's output; JARs written to any other folder
     * aren't counted.
     */
    private void logJarsInDestinationFolder(final List<JarInput> jarInputs, final TransformOutputProvider outputProvider) {
        if (jarInputs.isEmpty()) {
            logger.debug("Empty JAR input list.");
            return;
        }

        JarInput firstJar = jarInputs.get(0);

        File[] jarList = new File(Paths.get(getOutputFile(outputProvider, firstJar).getPath()).getParent().toUri())
                .listFiles((dir, name) -> name.endsWith(".jar"));
        
        // listFiles returns null when that path isn't a directory that can be read.
        if (jarList == null) {
            logger.debug("Couldn't retrieve destination folder JAR list."); 
            return;
        }

        // Files are sorted by path, then reduced to names, giving for example "{2} JARs in dest
        // directory: a.jar, b.jar".
        logger.debug(String.format("{%d} JARs in dest directory: %s", jarList.length, Arrays.stream(jarList)
                .sorted()
                .map(File::getName)
                .collect(Collectors.joining(", "))));
    }
}
