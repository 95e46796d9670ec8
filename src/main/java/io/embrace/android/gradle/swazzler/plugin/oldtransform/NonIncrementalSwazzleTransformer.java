/*
 * Rebuilds the whole transform output on a non-incremental run. After the base class's run, it
 * deletes everything under the output provider, then processes all directory inputs and then all
 * JAR inputs through the inherited per-input methods, without looking at any file or JAR status.
 * Unlike the incremental path, no JAR is filtered out before dedupeJarInput.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

@Deprecated
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {
    private static final Logger logger = Logger.newLogger(NonIncrementalSwazzleTransformer.class);

    NonIncrementalSwazzleTransformer(SwazzleTransform transform, ClassPool classPool, Swazzler swazzler, SwazzlerExtension swazzlerExtension, SmartSwazzlingManager smartSwazzlingManager, Boolean encodeExtractedFileNames) {
        super(transform, classPool, swazzler, swazzlerExtension, smartSwazzlingManager, encodeExtractedFileNames);
    }

    @Override
    void run(TransformInvocation invocation) throws Exception {
        super.run(invocation);

        // Clearing has to come before the writes below: done afterwards it would wipe the fresh
        // output, and skipped it would leave outputs of inputs that no longer exist.
        invocation.getOutputProvider().deleteAll();
        logger.info("Cleared transform output files.");

        logger.info("Swazzling all project input sources.");

        swazzleDirectoryInputs(invocation);

        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * swazzleDirectoryInput isn't overridden here, so the base version handles every directory
     * input in full.
     */
    void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
                .collect(Collectors.toList());

        for (DirectoryInput dirInput : dirInputs) {
            swazzleDirectoryInput(outputProvider, dirInput);
        }

        logger.info(String.format("Completed swazzling of all directory inputs in %dms.", System.currentTimeMillis() - startTime));
    }

    void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling all JAR inputs.");
        long startTime = System.currentTimeMillis();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Every JAR input of every TransformInput is collected, whatever its status, and the list
        // goes through dedupeJarInput before processing.
        List<JarInput> jarInputs = dedupeJarInput(invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream())
                .collect(Collectors.toList()));

        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed swazzling of all JAR inputs in %dms.",
                System.currentTimeMillis() - startTime));
    }
}
