/*
 * End-to-end tests that mostly share one release build made in @BeforeClass. They check its
 * console text, generated resource files and the requests the local server stored. That build
 * writes a release-only config, turns on testing checkpoints, and adds dependencies resolved from
 * a repo folder of POM-only modules inside the project. It then runs the resource, upload,
 * bundle-copy and dependency-report tasks in one invocation. The remaining tests build their own
 * copy with extra properties or files, plus a task that throws a chosen message. They run with
 * --continue, so the checks still see the later output.
 */
package io.embrace.android.gradle.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.github.luben.zstd.ZstdInputStream;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs run as users run them: real Gradle on copies of example/ with the stand-in server (see ExampleBuild).
 */
public class ExampleJobsTest {
    /**
     * Built once for the whole class; tests only read it.
     */
    private static ExampleBuild release;

    /** One build of both variants' plugin tasks, with a release-only embrace-config.json and the SDK's libraries. */
    @BeforeClass
    public static void buildRelease() throws Exception {
        release = new ExampleBuild("release")
            .write("src/release/embrace-config.json",
                "{\"app_id\": \"relid\", \"api_token\": \"0123456789abcdef0123456789abcdef\","
                    + " \"sdk_config\": {\"app\": {\"report_disk_usage\": false}}}")
            .append("gradle.properties", "embrace.testingCheckpoints=true\nandroid.useAndroidX=true")
            .append("build.gradle", "repositories { maven { url 'repo' } }\n"
                + "dependencies {\n"
                + "    implementation 'com.squareup.okhttp3:okhttp:4.10.0'\n"
                + "    implementation 'com.google.firebase:firebase-messaging:23.0.0'\n"
                + "    implementation 'androidx.compose.ui:ui:1.2.0'\n"
                + "}\n"
                + "tasks.register('lintExample') { doLast { println 'LINT RAN' } }");
        for (String module : new String[] {"com.squareup.okhttp3:okhttp:4.10.0",
            "com.google.firebase:firebase-messaging:23.0.0", "androidx.compose.ui:ui:1.2.0",
            "io.embrace:embrace-android-sdk:0.3.0", "io.embrace:embrace-android-okhttp3:0.3.0",
            "io.embrace:embrace-android-fcm:0.3.0", "io.embrace:embrace-android-compose:0.3.0"}) {
            // Each group:artifact:version coordinate becomes a Maven layout path. For example,
            // com.squareup.okhttp3:okhttp:4.10.0 gives
            // repo/com/squareup/okhttp3/okhttp/4.10.0/okhttp-4.10.0.pom, and packaging pom needs
            // no jar.
            String[] gav = module.split(":");
            release.write("repo/" + gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2] + "/" + gav[1] + "-" + gav[2]
                    + ".pom",
                "<project><modelVersion>4.0.0</modelVersion><groupId>" + gav[0] + "</groupId><artifactId>" + gav[1]
                    + "</artifactId><version>" + gav[2] + "</version><packaging>pom</packaging></project>");
        }
        // dependencies --configuration releaseRuntimeClasspath prints the tree that job12 matches.
        // lintExample is requested only so job16 can see whether its action runs.
        release.run("injectEmbraceResourcesRelease", "injectEmbraceResourcesDebug", "deobfuscationMappingUploadTaskRelease",
            "ndkUploadTaskRelease", "copyReleaseBundledJs", "lintExample",
            "dependencies", "--configuration", "releaseRuntimeClasspath");
        // The build output is the failure message, so a failed build shows its log.
        assertEquals(release.output, 0, release.exitCode);
    }

    @Test
    public void job1_configuresEachVariantOnceTheAndroidPluginIsApplied() {
        // Configuration is checked only through log lines and the debug resource task having run.
        assertTrue(release.output.contains("Successfully configured variant=debug"));
        assertTrue(release.output.contains("Successfully configured variant=release"));
        assertTrue(release.output.contains("> Task :injectEmbraceResourcesDebug"));
    }

    @Test
    public void job2_readsTheMostSpecificEmbraceConfigOfEachVariant() throws Exception {
        assertTrue(buildInfo("release").contains(">relid<"));
        // The release-only config must not reach debug, whose build info must carry abcde instead.
        assertTrue(buildInfo("debug").contains(">abcde<"));
    }

    @Test
    public void job2_failsWithoutEmbraceConfig() throws Exception {
        ExampleBuild build = new ExampleBuild("missing-config");
        // help runs no plugin task, so the expected failure has to come from configuring the
        // variants.
        java.nio.file.Files.delete(build.dir.resolve("src/main/embrace-config.json"));
        build.run("help");
        assertNotEquals(0, build.exitCode);
        assertTrue(build.output, build.output.contains("Unable to build VariantConfiguration for variant="));
    }

    @Test
    public void job3_oneBuildIdPerVariantUsedByResourcesAndUploads() throws Exception {
        // The same build id must reach the resources, the id field of both multipart uploads and
        // the static build data JSON. It must also differ between the two variants.
        String releaseId = resource(buildInfo("release"), "emb_build_id");
        assertNotEquals(releaseId, resource(buildInfo("debug"), "emb_build_id"));
        assertEquals(releaseId, field(release.requests("/proguard").get(0), "id"));
        assertEquals(releaseId, field(release.requests("/source-map").get(0), "id"));
        String staticData = release.requests("/static-build-data").get(0).get("body").getAsString();
        assertTrue(staticData.contains("\"name\":\"release\",\"appId\":\"relid\",\"buildId\":\"" + releaseId + "\""));
    }

    @Test
    public void job7_writesBuildInfoIntoTheRegisteredResourceFolder() throws Exception {
        String releaseInfo = buildInfo("release");
        assertEquals("release", resource(releaseInfo, "emb_build_type"));
        assertTrue(releaseInfo.contains("<bool name=\"emb_ndk_enabled\">true</bool>"));
        assertTrue(releaseInfo.contains("report_disk_usage"));
        assertFalse(buildInfo("debug").contains("emb_sdk_config"));
    }

    @Test
    public void job8_compressesAndUploadsTheMappingFileAfterR8() throws Exception {
        // R8 is skipped, yet the mapping upload must still happen once, with the app id and token
        // from the release config.
        assertTrue(release.output.contains("> Task :minifyReleaseWithR8 SKIPPED"));
        List<JsonObject> uploads = release.requests("/proguard");
        assertEquals(1, uploads.size());
        assertEquals("relid", field(uploads.get(0), "app"));
        assertEquals("0123456789abcdef0123456789abcdef", field(uploads.get(0), "token"));
        byte[] compressed = fileBytes(uploads.get(0), "mapping.txt");
        // The first byte is checked before the bytes are decompressed with zstd and compared with
        // mapping.txt at the project root.
        assertEquals(0x28, compressed[0]);
        assertEquals(release.read("mapping.txt"), new String(
            new ZstdInputStream(new ByteArrayInputStream(compressed)).readAllBytes(), "UTF-8"));
    }

    @Test
    public void job9_uploadsOnlyTheSymbolsTheServerAsksFor() throws Exception {
        JsonObject handshake = JsonParser.parseString(
            release.requests("/ndk-handshake").get(0).get("body").getAsString()).getAsJsonObject();
        // Two architectures in the handshake and two /ndk uploads.
        assertEquals(2, handshake.getAsJsonObject("archs").size());
        List<JsonObject> uploads = release.requests("/ndk");
        assertEquals(2, uploads.size());
        assertTrue(release.read("build/generated/embrace/res/release/values/emb_ndk_symbols.xml")
            .contains("emb_ndk_symbols"));

        // This fresh project keeps one store across both runs, so totals of two handshakes and two
        // uploads mean one of each per run, even with --rerun-tasks.
        ExampleBuild twice = new ExampleBuild("ndk-twice").run("ndkUploadTaskRelease");
        twice.run("ndkUploadTaskRelease", "--rerun-tasks");
        assertEquals(twice.output, 0, twice.exitCode);
        assertEquals(2, twice.requests("/ndk-handshake").size());
        assertEquals(2, twice.requests("/ndk").size());
    }

    @Test
    public void job11_joinsAndUploadsTheReactNativeSourceMapBeforeTheBundleCopy() throws Exception {
        // Task headers are printed in execution order, so comparing positions checks that the
        // source map task ran before the bundle copy.
        assertTrue(release.output.indexOf("> Task :embraceRNSourcemapGeneratorForRelease")
            < release.output.indexOf("> Task :copyReleaseBundledJs"));
        // The uploaded file must contain text from both the source and the mappings.
        String joined = new String(fileBytes(release.requests("/source-map").get(0), "sourcemap.json"), "UTF-8");
        assertTrue(joined.contains("Hello, "));
        assertTrue(joined.contains("AAAA,IAAIA"));
    }

    @Test
    public void job12_addsTheCoreSdkAndTheModulesBesideTheirLibraries() {
        String tree = release.output;
        assertTrue(tree, tree.contains("--- io.embrace:embrace-android-sdk:0.3.0"));
        // (?s) lets .* span lines. \R\W+ requires the module on the very next line of the tree,
        // indented only by tree characters, so it sits directly under its library.
        assertTrue(tree.matches("(?s).*com\\.squareup\\.okhttp3:okhttp:4\\.10\\.0\\R\\W+io\\.embrace:embrace-android-okhttp3:0\\.3\\.0.*"));
        assertTrue(tree.matches("(?s).*firebase-messaging:23\\.0\\.0\\R\\W+io\\.embrace:embrace-android-fcm:0\\.3\\.0.*"));
        assertTrue(tree.matches("(?s).*androidx\\.compose\\.ui:ui:1\\.2\\.0\\R\\W+io\\.embrace:embrace-android-compose:0\\.3\\.0.*"));
    }

    @Test
    public void job13_reportsStaticThenDynamicBuildDataWithThePluginTasks() throws Exception {
        List<JsonObject> all = release.requests(null);
        // The last two stored requests overall must be static and then dynamic build data, sharing
        // the same metadataRequestId.
        JsonObject dynamic = all.get(all.size() - 1);
        JsonObject staticData = all.get(all.size() - 2);
        assertEquals("/dynamic-build-data", dynamic.get("path").getAsString());
        assertEquals("/static-build-data", staticData.get("path").getAsString());
        JsonObject dynamicBody = JsonParser.parseString(dynamic.get("body").getAsString()).getAsJsonObject();
        assertEquals(JsonParser.parseString(staticData.get("body").getAsString()).getAsJsonObject().get("metadataRequestId"),
            dynamicBody.get("metadataRequestId"));
        assertTrue(dynamicBody.get("tasks").toString().contains("deobfuscationMappingUploadTask"));
        // copyReleaseBundledJs ran in this build but must not appear in the reported plugin tasks.
        assertFalse(dynamicBody.get("tasks").toString().contains("copyReleaseBundledJs"));
    }

    @Test
    public void job16_writesTestCheckpointsAndDisablesLint() throws Exception {
        String checkpoints = release.read("build/swazzler-test-checkpoints.txt");
        for (String event : new String[] {"started", "registered injectEmbraceResourcesRelease",
            "configured injectEmbraceResourcesRelease", "executed injectEmbraceResourcesRelease", "finished"}) {
            assertTrue(checkpoints, checkpoints.contains(event));
        }
        // lintExample was requested, yet its action must not have run.
        assertFalse(release.output.contains("LINT RAN"));
    }

    /** Jobs 4, 6, 13 and 15 on the Transform path: rules tasks run, nothing is reported, IronSource advice shows. */
    @Test
    public void job6_legacyTransformPathWithItsRulesTasks() throws Exception {
        // useAsmTransformApi=false selects the Transform path and disableCollectBuildData turns
        // off reporting. The failing task throws the case-conflict message that must produce the
        // advice checked below.
        ExampleBuild build = new ExampleBuild("transform")
            .append("gradle.properties", "embrace.useAsmTransformApi=false\nembrace.disableCollectBuildData=true")
            .append("build.gradle", "tasks.register('failing') { doLast { throw new GradleException("
                + "'Class com.ironsource.mediationsdk.A actually defines class com.ironsource.mediationsdk.a') } }");
        build.run("generateEmbraceSwazzlingRulesForRelease", "failing", "--continue");
        assertTrue(build.output.contains("> Task :transformClassesWithSwazzleForRelease"));
        assertTrue(build.output.contains("> Task :cleanEmbraceSwazzlingRulesForRelease"));
        assertTrue(java.nio.file.Files.exists(build.dir.resolve("embrace-swazzling-rules.json")));
        assertTrue(build.output.contains("defining classes with names that only differ in case"));
        // No build data request of either kind may be stored.
        assertEquals(0, build.requests("/static-build-data").size() + build.requests("/dynamic-build-data").size());
    }

    /** Jobs 4, 9, 10 and 15 on a Unity export: IL2CPP maps follow the NDK upload; a 500 only warns; Moshi advice. */
    @Test
    public void job10_uploadsIl2CppMappingFilesAfterTheNdkUpload() throws Exception {
        // The mapping files go below the Il2CppOutputProject Symbols folder, and the symbols go
        // under unityLibrary/symbols, the folder UnitySymbolFilesManager checks.
        String symbols = "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/";
        ExampleBuild build = new ExampleBuild("unity")
            .append("gradle.properties", "embrace.uploadIl2CppMappingFiles=true\nembrace.edmVersion=1.2.3")
            .write("unityLibrary/symbols/armeabi-v7a/libunity.sym.so", "unity symbols")
            .write(symbols + "LineNumberMappings.json", "{\"a.cpp\": {\"1\": 2}}")
            .write(symbols + "MethodMap.tsv", "A\tB\n")
            .append("build.gradle", "tasks.register('failing') { doLast { throw new GradleException("
                + "'Unsupported class file major version 61') } }");
        // Every upload gets a 500; the FAILED check below requires that none of the upload tasks
        // fails because of it.
        build.uploadStatus = "500";
        build.run("ndkUploadTaskRelease", "failing", "--continue");
        List<JsonObject> il2cpp = build.requests("/il2cpp");
        assertEquals(2, il2cpp.size());
        assertTrue(il2cpp.toString().contains("LineNumberMappings.json"));
        assertTrue(il2cpp.toString().contains("MethodMap.tsv"));
        // Finds the first UploadTaskRelease after the first task header starting with il2cpp, and
        // requires the NDK upload header to appear before it.
        assertTrue(build.output.indexOf("> Task :ndkUploadTaskRelease") < build.output.indexOf("UploadTaskRelease", build.output.indexOf("> Task :il2cpp")));
        assertTrue(build.requests("/ndk").toString().contains("libunity.sym.so"));
        assertFalse(build.output.contains("UploadTaskRelease FAILED"));
        // The class file version message thrown by failing must produce this advice.
        assertTrue(build.output.contains("AGP was unable to transform all jars correctly"));
        assertTrue(build.requests("/static-build-data").get(0).get("body").getAsString().contains("\"edmVersion\":\"1.2.3\""));
    }

    private static String buildInfo(String variant) throws Exception {
        // Always reads from the shared release build.
        return release.read("build/generated/embrace/res/" + variant + "/values/emb_build_info.xml");
    }

    private static String resource(String xml, String name) {
        // Captures the text of the first element with that name attribute. For <string
        // name="emb_build_type">release</string> it returns release.
        Matcher matcher = Pattern.compile("name=\"" + name + "\"[^>]*>([^<]*)<").matcher(xml);
        assertTrue(xml, matcher.find());
        return matcher.group(1);
    }

    private static String field(JsonObject request, String name) {
        // Form fields are parts with a name and a value. File parts carry a filename and base64
        // content instead; fileBytes reads those.
        for (JsonElement part : request.getAsJsonArray("parts")) {
            if (part.getAsJsonObject().get("name").getAsString().equals(name)) {
                return part.getAsJsonObject().get("value").getAsString();
            }
        }
        throw new AssertionError("no field " + name + " in " + request);
    }

    private static byte[] fileBytes(JsonObject request, String filename) {
        for (JsonElement part : request.getAsJsonArray("parts")) {
            JsonElement name = part.getAsJsonObject().get("filename");
            // Parts without a filename, or with a JSON null one, are skipped.
            if (name != null && !name.isJsonNull() && name.getAsString().equals(filename)) {
                return Base64.getDecoder().decode(part.getAsJsonObject().get("base64").getAsString());
            }
        }
        throw new AssertionError("no file " + filename + " in " + request);
    }
}
