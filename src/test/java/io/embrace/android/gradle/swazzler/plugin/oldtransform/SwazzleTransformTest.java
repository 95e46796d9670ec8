/*
 * Builds a throwaway project whose swazzler extension names one jar and one class to skip and
 * turns swazzling off for "release". It then runs SwazzleTransform over a class folder, three
 * hand-built jars and OkHttp's own jar. The first test does a full "debug" pass, checks the
 * injected hook calls, the untouched skipped inputs and the rules SmartSwazzlingManager writes,
 * then edits inputs and reruns incrementally with a manager built on the same storage. The second
 * test expects a disabled variant to copy every input byte for byte. Invocation acts at once as
 * context, sole input and output provider, mapping each content name to a path under out.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.SecondaryInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.instrumentation.InstrumentationSamples;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import okhttp3.OkHttpClient;

import org.gradle.api.Project;
import org.gradle.api.logging.LoggingManager;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Does AGP's part for the legacy Transform: hands SwazzleTransform a folder of compiled samples and
 * jars through minimal transform-API implementations, full and then incremental, and reads the
 * method calls of what comes out, as javap -c shows them.
 */
public class SwazzleTransformTest {

    /**
     * Binary-name prefix of InstrumentationSamples' nested classes, so "Click" stands for
     * InstrumentationSamples$Click.
     */
    private static final String SAMPLES = InstrumentationSamples.class.getName() + "$";
    /**
     * The renamed original is expected to be the method name plus the configured suffix plus "0",
     * e.g. onClick followed by that suffix and 0.
     */
    private static final String SUFFIX = new Config().getSwazzlerMethodSuffix() + "0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;
    private SwazzlerExtension extension;
    private File out;
    private Content classes;
    /**
     * Filled in setUp in the order samples, plain, skipped, OkHttp, and handed unchanged to the
     * transform by getJarInputs.
     */
    private final List<JarInput> jars = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("project")).build();
        extension = new SwazzlerExtension(project);
        // skipped.jar and the Skipped sample are later asserted to come out byte-identical, which
        // is how these two entries are checked.
        extension.getJarSkipList().set(Collections.singletonList("skipped\\.jar"));
        extension.getClassSkipList().set(Collections.singletonList("\\$Skipped"));
        // Only "release" is turned off; the full and incremental runs use "debug", and the second
        // test uses "release".
        extension.variantFilter(filter -> filter.setSwazzlingEnabled(!filter.getName().equals("release")));

        classes = new Content("classes", tmp.newFolder("classes"));
        // The samples are copied under their package paths, so the folder has the layout of
        // compiled output.
        for (String sample : new String[]{"Click", "Skipped", "Plain", "PageClient", "MessagingService"}) {
            File file = new File(classes.file, path(sample));
            file.getParentFile().mkdirs();
            Files.copy(sampleFile(sample).toPath(), file.toPath());
        }
        // A non-class file, expected to be copied through unchanged.
        Files.write(new File(classes.file, "res.txt").toPath(), "kept".getBytes());
        // samples.jar holds LongClick and Plain, while plain.jar holds only Plain; the rules are
        // later expected to mark plain.jar skippable and samples.jar not.
        jar("samples", "LongClick", "Plain");
        jar("plain", "Plain");
        // skipped.jar holds Click, which is swazzled wherever it appears outside the skipped jar.
        jar("skipped", "Click");
        // A coordinate-style name: getContentLocation turns each ':' into '_', so the output is
        // com.squareup.okhttp3_okhttp_4.10.0.jar.
        jars.add(new Content("com.squareup.okhttp3:okhttp:4.10.0", location(OkHttpClient.class)));
        out = tmp.newFolder("out");
    }

    @Test
    public void swazzlesFullThenIncrementalAndKeepsTheRules() throws Exception {
        // The manager records, during the transform, what the rules written later are built from.
        SmartSwazzlingManager manager = new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project));
        transform("debug", false, manager);

        // Each directive's method is swazzled: in the class folder, in a jar and in OkHttp's own jar.
        File classesOut = new File(out, "classes");
        assertSwazzled(classesOut, SAMPLES + "Click", "onClick", "_preOnClick");
        assertSwazzled(classesOut, SAMPLES + "PageClient", "onPageStarted", "_preOnPageStarted");
        assertSwazzled(classesOut, SAMPLES + "MessagingService", "onMessageReceived", "_onMessageReceived");
        assertSwazzled(new File(out, "samples.jar"), SAMPLES + "LongClick", "onLongClick", "_preOnLongClick");
        // OkHttp's own jar: extracted with encoded names, swazzled and repacked under the original names.
        File okhttpOut = new File(out, "com.squareup.okhttp3_okhttp_4.10.0.jar");
        // The repacked jar must hold the same file entries as OkHttp's jar; directories are
        // ignored by entries().
        assertEquals(entries(location(OkHttpClient.class)), entries(okhttpOut));
        assertSwazzled(okhttpOut, "okhttp3.OkHttpClient$Builder", "build", "_preBuild");
        // A null method selects the no-argument constructor, which is expected to call
        // _constructorOnPostBody.
        assertTrue(calls(okhttpOut, "okhttp3.OkHttpClient$Builder", null).contains("_constructorOnPostBody"));

        // Skip lists: the listed class and jar come out as they went in.
        assertSameBytes(sampleFile("Skipped"), new File(classesOut, path("Skipped")));
        // jar() wrote skipped.jar into the temp root, so this compares the input jar with its
        // output.
        assertSameBytes(new File(tmp.getRoot(), "skipped.jar"), new File(out, "skipped.jar"));
        assertEquals("kept", new String(Files.readAllBytes(new File(classesOut, "res.txt").toPath())));

        // The rules name class files as the transformer asks for them.
        manager.generateRules();
        SmartSwazzlingManager next = new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project));
        assertTrue(next.shouldSkipJar("plain.jar"));
        assertFalse(next.shouldSkipJar("samples.jar"));
        // Class rules are keyed by the input name "classes" and the class file name without its
        // package path.
        assertTrue(next.shouldSkipClass("classes", "InstrumentationSamples$Plain.class"));
        assertFalse(next.shouldSkipClass("classes", "InstrumentationSamples$Click.class"));
        next.cleanRules();
        // cleanRules is expected to delete the rules file from the project directory.
        assertFalse(new File(project.getProjectDir(), SwazzlerRulesFileStorage.RULES_FILE_NAME).exists());

        // Incremental: only the changed files are processed, the skip list still holds, and an
        // added file in a new folder is copied.
        Files.write(new File(classesOut, path("Click")).toPath(), new byte[0]);
        File added = new File(classes.file, "assets/added.txt");
        added.getParentFile().mkdirs();
        Files.write(added.toPath(), "added".getBytes());
        // A file added under a folder that does not yet exist in the output, which is expected to
        // be created for it.
        classes.changedFiles.put(added, Status.ADDED);
        // Plain's output is deleted but Plain is not listed as changed, so its still being absent
        // afterwards shows unchanged files are not reprocessed.
        Files.delete(new File(classesOut, path("Plain")).toPath());
        classes.changedFiles.put(new File(classes.file, path("Click")), Status.CHANGED);
        // Skipped is marked CHANGED yet must still come out as its original bytes, because the
        // skip list applies in incremental runs too.
        classes.changedFiles.put(new File(classes.file, path("Skipped")), Status.CHANGED);
        transform("debug", true, next);
        assertSwazzled(classesOut, SAMPLES + "Click", "onClick", "_preOnClick");
        assertSameBytes(sampleFile("Skipped"), new File(classesOut, path("Skipped")));
        assertFalse(new File(classesOut, path("Plain")).exists());
        assertEquals("added", new String(Files.readAllBytes(new File(classesOut, "assets/added.txt").toPath())));
    }

    @Test
    public void variantTurnedOffComesOutUnchanged() throws Exception {
        transform("release", false, new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project)));

        assertSameBytes(sampleFile("Click"), new File(out, "classes/" + path("Click")));
        assertSameBytes(new File(tmp.getRoot(), "samples.jar"), new File(out, "samples.jar"));
        // Even OkHttp's jar, which "debug" repacks, is copied untouched when the variant is off.
        assertSameBytes(location(OkHttpClient.class), new File(out, "com.squareup.okhttp3_okhttp_4.10.0.jar"));
    }

    /** The method ends by calling its hook, then the original method under its new name. */
    private static void assertSwazzled(File output, String className, String method, String hook) throws Exception {
        List<String> calls = calls(output, className, method);
        // Only the last two calls are compared, so the checked method may make any calls before
        // its hook.
        assertEquals(Arrays.asList(hook, method + SUFFIX), calls.subList(calls.size() - 2, calls.size()));
    }

    private void transform(String variant, boolean incremental, SmartSwazzlingManager manager) throws Exception {
        // SentryLogger and BuildReporter are proxies whose every method does nothing and returns
        // null.
        new SwazzleTransform(androidExtension(), extension, SwazzleManifest.buildManifest(new Config()), manager,
                nothing(SentryLogger.class), nothing(BuildReporter.class), true)
                .transform(new Invocation(variant, incremental));
    }

    private void jar(String name, String... samples) throws Exception {
        File file = new File(tmp.getRoot(), name + ".jar");
        // try-with-resources closes the stream, completing the jar before it is used as input.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            for (String sample : samples) {
                jar.putNextEntry(new JarEntry(path(sample)));
                jar.write(Files.readAllBytes(sampleFile(sample).toPath()));
                jar.closeEntry();
            }
        }
        // The content name is the jar's base name, so its output is out/<name>.jar.
        jars.add(new Content(name, file));
    }

    private static String path(String sample) {
        // Dots become slashes and '$' is kept, so "Click" gives
        // .../InstrumentationSamples$Click.class.
        return (SAMPLES + sample).replace('.', '/') + ".class";
    }

    private static File sampleFile(String sample) throws Exception {
        // Resolves against the folder the test classes were loaded from, so each sample's compiled
        // bytes are copied as they are.
        return new File(location(InstrumentationSamples.class), path(sample));
    }

    private static File location(Class<?> type) throws Exception {
        // The folder or jar the class was loaded from: OkHttp's jar for OkHttpClient, the Android
        // jar for View.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static Set<String> entries(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            // Directory entries are dropped, so only files are compared.
            return file.stream().filter(e -> !e.isDirectory()).map(JarEntry::getName).collect(Collectors.toSet());
        }
    }

    /**
     * The methods called by a method (or, for null, the no-argument constructor) of a class in the
     * transform's output folder or jar.
     */
    private static List<String> calls(File output, String className, String method) throws Exception {
        // insertClassPath puts the output ahead of the system path, so the transformed class is
        // read instead of the same-named class on the test classpath.
        ClassPool pool = new ClassPool(true);
        pool.insertClassPath(output.getPath());
        CtClass type = pool.get(className);
        List<String> calls = new ArrayList<>();
        (method == null ? type.getDeclaredConstructor(new CtClass[0]) : type.getDeclaredMethod(method))
                .instrument(new ExprEditor() {
                    @Override
                    public void edit(MethodCall call) {
                        calls.add(call.getMethodName());
                    }
                });
        return calls;
    }

    /**
     * BaseExtension needs AGP's services, so it is allocated without running a constructor.
     */
    private static Object allocate(Class<?> type) throws Exception {
        // Unsafe is reached by reflection; allocateInstance creates the object with default field
        // values and runs no constructor.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    private static BaseExtension androidExtension() throws Exception {
        // Javassist subclass of BaseExtension whose filter intercepts only getBootClasspath; every
        // other method runs BaseExtension's own code on the unconstructed instance.
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(BaseExtension.class);
        factory.setFilter(method -> method.getName().equals("getBootClasspath"));
        Object android = allocate(factory.createClass());
        // The Android jar on the test classpath becomes the sole boot classpath entry returned to
        // the transform.
        File androidJar = location(View.class);
        ((ProxyObject) android).setHandler((self, method, proceed, args) -> Collections.singletonList(androidJar));
        return (BaseExtension) android;
    }

    private static <T> T nothing(Class<T> type) {
        // Every call returns null, so the proxy only fits interfaces whose called methods return
        // void or objects; a primitive return would fail when unboxing null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    /**
     * One class serves both as the class folder and as each jar; only the folder's changedFiles is
     * filled in.
     */
    private static final class Content implements DirectoryInput, JarInput {
        final String name;
        final File file;
        final Map<File, Status> changedFiles = new HashMap<>();

        Content(String name, File file) {
            this.name = name;
            this.file = file;
        }

        @Override public String getName() { return name; }
        @Override public File getFile() { return file; }
        @Override public Set<QualifiedContent.ContentType> getContentTypes() { return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES); }
        @Override public Set<? super QualifiedContent.Scope> getScopes() { return Collections.singleton(QualifiedContent.Scope.PROJECT); }
        @Override public Map<File, Status> getChangedFiles() { return changedFiles; }
        /**
         * Every jar reports NOTCHANGED, so in the incremental run only the folder's changedFiles
         * carry changes.
         */
        @Override public Status getStatus() { return Status.NOTCHANGED; }
    }

    /**
     * A non-static inner class, so it reads the test's out, jars, classes, tmp and project.
     */
    private final class Invocation implements TransformInvocation, Context, TransformInput, TransformOutputProvider {
        final String variant;
        final boolean incremental;

        Invocation(String variant, boolean incremental) {
            this.variant = variant;
            this.incremental = incremental;
        }

        @Override public Context getContext() { return this; }
        /**
         * The invocation is its own single input, exposing every jar and the one class folder.
         */
        @Override public Collection<TransformInput> getInputs() { return Collections.singletonList(this); }
        @Override public Collection<TransformInput> getReferencedInputs() { return Collections.emptyList(); }
        @Override public Collection<SecondaryInput> getSecondaryInputs() { return Collections.emptyList(); }
        @Override public TransformOutputProvider getOutputProvider() { return this; }
        @Override public boolean isIncremental() { return incremental; }
        @Override public Collection<JarInput> getJarInputs() { return jars; }
        @Override public Collection<DirectoryInput> getDirectoryInputs() { return Collections.singletonList(classes); }

        /** Like AGP, empties the output folder but keeps it. */
        @Override
        public void deleteAll() throws IOException {
            for (File file : out.listFiles()) {
                FileUtils.removeDirectory(file);
            }
        }

        @Override
        public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                       Set<? super QualifiedContent.Scope> scopes, Format format) {
            // Any character other than letters, digits, '.', '_' or '-' becomes '_':
            // "com.squareup.okhttp3:okhttp:4.10.0" as a JAR maps to
            // out/com.squareup.okhttp3_okhttp_4.10.0.jar, and the "classes" folder maps to
            // out/classes.
            return new File(out, name.replaceAll("[^A-Za-z0-9._-]", "_") + (format == Format.JAR ? ".jar" : ""));
        }

        @Override public LoggingManager getLogging() { return null; }
        /**
         * A separate temp folder for each variant.
         */
        @Override public File getTemporaryDir() { return new File(tmp.getRoot(), "tmp-" + variant); }
        @Override public String getPath() { return ":transformClassesWithSwazzleFor" + variant; }
        @Override public String getProjectName() { return project.getName(); }
        @Override public String getVariantName() { return variant; }
        @Override public WorkerExecutor getWorkerExecutor() { return null; }
    }
}
