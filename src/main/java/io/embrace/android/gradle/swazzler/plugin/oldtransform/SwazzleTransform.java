/*
 * A legacy Android Gradle Transform that rewrites the compiled classes of the project, subprojects
 * and external libraries through a javassist-backed Swazzler. The constructor validates its
 * collaborators and builds one ClassPool shared with the Swazzler and with every transformer it
 * creates. On each transform call it first appends the boot classpath, every input and every
 * referenced input to that pool so classes can be resolved while being rewritten. It then picks
 * the incremental or non-incremental transformer from what the invocation reports and runs it. Any
 * failure is wrapped, sent to the Sentry logger and the build reporter, then rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

@Deprecated
@SuppressWarnings("all")
public class SwazzleTransform extends Transform {
    public static final String NAME = "swazzle";
    /**
     * These sets declare that only class files come in and go out, taken from the project,
     * subprojects and external libraries; being unmodifiable, the shared static sets can't be
     * changed through a getter.
     */
    static final Set<QualifiedContent.ContentType> INPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));
    static final Set<QualifiedContent.ContentType> OUTPUT_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Collections.singleton(QualifiedContent.DefaultContentType.CLASSES)));
    static final Set<QualifiedContent.Scope> SCOPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.SUB_PROJECTS, QualifiedContent.Scope.EXTERNAL_LIBRARIES)));

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);
    final BaseExtension androidExtension;
    final ClassPool classPool;
    final Swazzler swazzler;
    final SwazzlerExtension swazzlerExtension;
    final SmartSwazzlingManager smartSwazzlingManager;
    final Boolean encodeExtractedFileNames;
    final SentryLogger sentryLogger;
    final BuildReporter buildReporter;

    public SwazzleTransform(BaseExtension androidExtension,
                            SwazzlerExtension swazzlerExtension,
                            SwazzleManifest swazzleManifest,
                            SmartSwazzlingManager smartSwazzlingManager,
                            SentryLogger sentryLogger,
                            BuildReporter buildReporter,
                            Boolean encodeExtractedFileNames) throws SwazzleTransformException {
        // These four arguments are required: a null one throws NullPointerException with its
        // message before anything is built.
        Validate.notNull(androidExtension, "Android Extension instance is null.");
        Validate.notNull(swazzlerExtension, "SwazzlerExtension instance is null.");
        Validate.notNull(smartSwazzlingManager, "Smart swazzling manager instance is null.");
        Validate.notNull(encodeExtractedFileNames, "Encode extracted file names setting is null.");

        try {
            this.androidExtension = androidExtension;
            // ClassPool(true) also appends the system class path. This one pool goes to the
            // Swazzler and to every transformer, so paths registered in transform are visible to
            // all of them and stay for the life of this instance.
            classPool = new ClassPool(true);
            swazzler = new Swazzler(classPool, swazzleManifest);
            this.swazzlerExtension = swazzlerExtension;
            this.smartSwazzlingManager = smartSwazzlingManager;
            this.sentryLogger = sentryLogger;
            this.buildReporter = buildReporter;
            this.encodeExtractedFileNames = encodeExtractedFileNames;
        } catch (Exception e) {
            // Any exception while building the pool or the Swazzler surfaces as
            // SwazzleTransformException.
            throw new SwazzleTransformException(
                    "An exception was thrown while initializing the SwazzleTransform instance.",
                    e
            );
        }
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return INPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return OUTPUT_TYPES;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        return SCOPES;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final void transform(TransformInvocation invocation) {
        String variantName = invocation.getContext().getVariantName();

        // A disabled variant still runs the transformer, whose skip checks copy every input
        // unchanged: the consumed inputs must all reach the output.
        if (swazzlerExtension.isSwazzlingDisabled(variantName)) {
            logger.info(String.format("Will skip swazzling. Swazzling is disabled for variant %s.", variantName));
        }

        try {
            try {
                long startTime = System.currentTimeMillis();

                logger.info("Populating class pool from input dependencies.");

                // Register the paths of the android jars.
                registerPathsWithClassPool(androidExtension.getBootClasspath().stream()
                        .map(File::toString)
                        .collect(Collectors.toList()));

                registerInputsWithClassPool(invocation.getInputs());

                // Referenced inputs are only made resolvable for lookups; they aren't transformed
                // or written.
                registerInputsWithClassPool(invocation.getReferencedInputs());

                logger.info(String.format("All input dependencies successfully added to the class pool in %dms.", System.currentTimeMillis() - startTime));
            } catch (NotFoundException e) {
                throw new SwazzleTransformException(
                        "An exception was thrown while attempting to register dependencies with the class pool.",
                        e
                );
            }

            // Prepare transformer
            SwazzleTransformer transformer;

            // When the invocation isn't incremental, the transformer that clears all output first
            // is used.
            if (invocation.isIncremental()) {
                logger.info("Executing swazzle transformer: INCREMENTAL");
                transformer = new IncrementalSwazzleTransformer(
                        this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encodeExtractedFileNames
                );
            } else {
                logger.info("Executing swazzle transformer: NON-INCREMENTAL");
                transformer = new NonIncrementalSwazzleTransformer(
                        this,
                        classPool,
                        swazzler,
                        swazzlerExtension,
                        smartSwazzlingManager,
                        encodeExtractedFileNames
                );
            }

            // run is entered only once the pool holds every path registered above.
            transformer.run(invocation);
        } catch (Exception e) {
            // Every failure, wrapped registration errors included, gains the project-clean advice,
            // is reported to the Sentry logger and the build reporter, then rethrown.
            SwazzleTransformException exception = new SwazzleTransformException(
                    "An exception was thrown while attempting a swazzle transformation. " + PluginErrorMessages.getProjectCleanNeeded(), e);

            sentryLogger.sendException(exception);

            buildReporter.onException(exception);

            throw exception;
        }
    }

    /**
     * Collects, per TransformInput, its JAR files and then its directories as path strings; inputs
     * [A, B] give A's JARs, A's directories, B's JARs, B's directories, all appended in that
     * order.
     */
    void registerInputsWithClassPool(Collection<TransformInput> inputs) throws NotFoundException {
        registerPathsWithClassPool(inputs.stream()
                .map(input -> Arrays.asList(input.getJarInputs(), input.getDirectoryInputs()))
                .flatMap(Collection::stream)
                .flatMap(Collection::stream)
                .map(input -> input.getFile().toString())
                .collect(Collectors.toList()));
    }

    /**
     * appendClassPath throws NotFoundException for a path it can't open; paths appended before the
     * failing one stay in the pool.
     */
    void registerPathsWithClassPool(final Collection<String> paths) throws NotFoundException {
        for (String path : paths) {
            classPool.appendClassPath(path);
        }
    }
}
