package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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

import io.embrace.android.embracesdk.ViewSwazzledHooks;
import io.embrace.android.embracesdk.WebViewClientSwazzledHooks;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.config.Config;
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage;
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javassist.ClassPool;
import javassist.CtBehavior;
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
 * jars through minimal transform-API implementations, full and then incremental, and loads what
 * comes out.
 */
public class SwazzleTransformTest {

    private static final String SAMPLES = TransformSamples.class.getName() + "$";
    private static final String SUFFIX = new Config().getSwazzlerMethodSuffix() + "0";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;
    private SwazzlerExtension extension;
    private File out;
    private Content classes;
    private final List<JarInput> jars = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        project = ProjectBuilder.builder().withProjectDir(tmp.newFolder("project")).build();
        extension = new SwazzlerExtension(project);
        extension.getJarSkipList().set(Collections.singletonList("skipped\\.jar"));
        extension.getClassSkipList().set(Collections.singletonList("\\$Skipped"));
        extension.variantFilter(filter -> filter.setSwazzlingEnabled(!filter.getName().equals("release")));

        classes = new Content("classes", tmp.newFolder("classes"));
        for (String sample : new String[]{"Click", "Skipped", "Plain", "PageClient"}) {
            File file = new File(classes.file, path(sample));
            file.getParentFile().mkdirs();
            Files.copy(sampleFile(sample).toPath(), file.toPath());
        }
        Files.write(new File(classes.file, "res.txt").toPath(), "kept".getBytes());
        jar("samples", "LongClick", "Plain");
        jar("plain", "Plain");
        jar("skipped", "Click");
        jars.add(new Content("com.squareup.okhttp3:okhttp:4.10.0", location(OkHttpClient.class)));
        out = tmp.newFolder("out");
    }

    @Test
    public void swazzlesFullThenIncrementalAndKeepsTheRules() throws Exception {
        SmartSwazzlingManager manager = new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project));
        transform("debug", false, manager);

        File classesOut = new File(out, "classes");
        assertClickSwazzled(classesOut);
        Object page = allocate(load(classesOut, "PageClient"));
        int pageCalls = WebViewClientSwazzledHooks.CALLS.size();
        page.getClass().getMethod("onPageStarted", android.webkit.WebView.class, String.class, android.graphics.Bitmap.class)
                .invoke(page, null, "https://example.com", null);
        assertEquals(pageCalls + 1, WebViewClientSwazzledHooks.CALLS.size());
        assertEquals("https://example.com", page.getClass().getField("startedUrl").get(page));

        Object longClick = load(new File(out, "samples.jar"), "LongClick").getDeclaredConstructor().newInstance();
        int longCalls = ViewSwazzledHooks.OnLongClickListener.CALLS.size();
        assertEquals(true, longClick.getClass().getMethod("onLongClick", View.class).invoke(longClick, (View) null));
        assertEquals(longCalls + 1, ViewSwazzledHooks.OnLongClickListener.CALLS.size());

        // Skip lists: the listed class and jar come out as they went in.
        assertSameBytes(sampleFile("Skipped"), new File(classesOut, path("Skipped")));
        assertSameBytes(new File(tmp.getRoot(), "skipped.jar"), new File(out, "skipped.jar"));
        assertEquals("kept", new String(Files.readAllBytes(new File(classesOut, "res.txt").toPath())));

        // OkHttp's own jar: extracted with encoded names, swazzled and repacked under the original names.
        File okhttpOut = new File(out, "com.squareup.okhttp3_okhttp_4.10.0.jar");
        assertEquals(entries(location(OkHttpClient.class)), entries(okhttpOut));
        CtClass builder = classFromJar(okhttpOut, "okhttp3/OkHttpClient$Builder.class");
        assertEquals(Collections.singletonList("_preBuild"), hookCalls(builder.getDeclaredMethod("build")));
        assertTrue(calls(builder.getDeclaredMethod("build")).contains("build" + SUFFIX));
        assertEquals(Collections.singletonList("_constructorOnPostBody"),
                hookCalls(builder.getDeclaredConstructor(new CtClass[0])));

        // The rules name class files as the transformer asks for them.
        manager.generateRules();
        SmartSwazzlingManager next = new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project));
        assertTrue(next.shouldSkipJar("plain.jar"));
        assertFalse(next.shouldSkipJar("samples.jar"));
        assertTrue(next.shouldSkipClass("classes", "TransformSamples$Plain.class"));
        assertFalse(next.shouldSkipClass("classes", "TransformSamples$Click.class"));
        next.cleanRules();
        assertFalse(new File(project.getProjectDir(), SwazzlerRulesFileStorage.RULES_FILE_NAME).exists());

        // Incremental: only the changed files are processed, the skip list still holds.
        Files.write(new File(classesOut, path("Click")).toPath(), new byte[0]);
        Files.delete(new File(classesOut, path("Plain")).toPath());
        classes.changedFiles.put(new File(classes.file, path("Click")), Status.CHANGED);
        classes.changedFiles.put(new File(classes.file, path("Skipped")), Status.CHANGED);
        transform("debug", true, next);
        assertClickSwazzled(classesOut);
        assertSameBytes(sampleFile("Skipped"), new File(classesOut, path("Skipped")));
        assertFalse(new File(classesOut, path("Plain")).exists());
    }

    @Test
    public void variantTurnedOffComesOutUnchanged() throws Exception {
        transform("release", false, new SmartSwazzlingManager(new SwazzlerRulesFileStorage(project)));

        assertSameBytes(sampleFile("Click"), new File(out, "classes/" + path("Click")));
        assertSameBytes(new File(tmp.getRoot(), "samples.jar"), new File(out, "samples.jar"));
        assertSameBytes(location(OkHttpClient.class), new File(out, "com.squareup.okhttp3_okhttp_4.10.0.jar"));
    }

    private void assertClickSwazzled(File classesOut) throws Exception {
        Class<?> type = load(classesOut, "Click");
        type.getDeclaredMethod("onClick" + SUFFIX, View.class);
        Object click = type.getDeclaredConstructor().newInstance();
        int calls = ViewSwazzledHooks.OnClickListener.CALLS.size();
        type.getMethod("onClick", View.class).invoke(click, (View) null);
        assertEquals(calls + 1, ViewSwazzledHooks.OnClickListener.CALLS.size());
        assertSame(click, ViewSwazzledHooks.OnClickListener.CALLS.get(calls)[0]);
        assertEquals(1, type.getField("clicks").get(click));
    }

    private void transform(String variant, boolean incremental, SmartSwazzlingManager manager) throws Exception {
        new SwazzleTransform(androidExtension(), extension, SwazzleManifest.buildManifest(new Config()), manager,
                nothing(SentryLogger.class), nothing(BuildReporter.class), true)
                .transform(new Invocation(variant, incremental));
    }

    private void jar(String name, String... samples) throws Exception {
        File file = new File(tmp.getRoot(), name + ".jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            for (String sample : samples) {
                jar.putNextEntry(new JarEntry(path(sample)));
                jar.write(Files.readAllBytes(sampleFile(sample).toPath()));
                jar.closeEntry();
            }
        }
        jars.add(new Content(name, file));
    }

    private static String path(String sample) {
        return (SAMPLES + sample).replace('.', '/') + ".class";
    }

    private static File sampleFile(String sample) throws Exception {
        return new File(location(TransformSamples.class), path(sample));
    }

    private static File location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static void assertSameBytes(File expected, File actual) throws IOException {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static Set<String> entries(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            return file.stream().filter(e -> !e.isDirectory()).map(JarEntry::getName).collect(Collectors.toSet());
        }
    }

    private static CtClass classFromJar(File jar, String entry) throws IOException {
        try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry(entry))) {
            return new ClassPool(true).makeClass(in);
        }
    }

    private static List<String> calls(CtBehavior behavior) throws Exception {
        List<String> calls = new ArrayList<>();
        behavior.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall call) {
                calls.add(call.getMethodName());
            }
        });
        return calls;
    }

    private static List<String> hookCalls(CtBehavior behavior) throws Exception {
        return calls(behavior).stream().filter(name -> name.startsWith("_")).collect(Collectors.toList());
    }

    /**
     * Loads a sample from the transform's output folder or jar instead of the test classpath.
     */
    private static Class<?> load(File output, String sample) throws Exception {
        URLClassLoader finder = new URLClassLoader(new URL[]{output.toURI().toURL()}, null);
        return new ClassLoader(SwazzleTransformTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(SAMPLES)) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = finder.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        }.loadClass(SAMPLES + sample);
    }

    /**
     * The android.jar stubs throw from every constructor, and BaseExtension needs AGP's services:
     * both are allocated without running one.
     */
    private static Object allocate(Class<?> type) throws Exception {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    private static BaseExtension androidExtension() throws Exception {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(BaseExtension.class);
        factory.setFilter(method -> method.getName().equals("getBootClasspath"));
        Object android = allocate(factory.createClass());
        File androidJar = location(View.class);
        ((ProxyObject) android).setHandler((self, method, proceed, args) -> Collections.singletonList(androidJar));
        return (BaseExtension) android;
    }

    private static <T> T nothing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    private static final class Content implements DirectoryInput, JarInput {
        final String name;
        final File file;
        final java.util.Map<File, Status> changedFiles = new java.util.HashMap<>();

        Content(String name, File file) {
            this.name = name;
            this.file = file;
        }

        @Override public String getName() { return name; }
        @Override public File getFile() { return file; }
        @Override public Set<QualifiedContent.ContentType> getContentTypes() { return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES); }
        @Override public Set<? super QualifiedContent.Scope> getScopes() { return Collections.singleton(QualifiedContent.Scope.PROJECT); }
        @Override public java.util.Map<File, Status> getChangedFiles() { return changedFiles; }
        @Override public Status getStatus() { return Status.NOTCHANGED; }
    }

    private final class Invocation implements TransformInvocation, Context, TransformInput, TransformOutputProvider {
        final String variant;
        final boolean incremental;

        Invocation(String variant, boolean incremental) {
            this.variant = variant;
            this.incremental = incremental;
        }

        @Override public Context getContext() { return this; }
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
            return new File(out, name.replaceAll("[^A-Za-z0-9._-]", "_") + (format == Format.JAR ? ".jar" : ""));
        }

        @Override public LoggingManager getLogging() { return null; }
        @Override public File getTemporaryDir() { return new File(tmp.getRoot(), "tmp-" + variant); }
        @Override public String getPath() { return ":transformClassesWithSwazzleFor" + variant; }
        @Override public String getProjectName() { return project.getName(); }
        @Override public String getVariantName() { return variant; }
        @Override public WorkerExecutor getWorkerExecutor() { return null; }
    }
}
