/*
 * Test harness that copies the example project into a folder named per instance, starts a local
 * HTTP server process from stubs/ on a free port, and launches Gradle in a child JVM pointed at
 * that server. Callers construct it, may edit files with write and append and set uploadStatus,
 * then call run. After that, output and exitCode hold the last child process's console text and
 * status, and requests reads back what was saved into store. Each run starts and stops its own
 * server, but store is never cleared, so one instance's requests build up across runs.
 */
package io.embrace.android.gradle.swazzler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs real Gradle 7.6.4 (laid out by scripts/gradle-dist.py) on a copy of example/, the way README's start command
 * does, with the stand-in server from stubs/ on 127.0.0.1 and embrace.baseUrl pointing at it.
 */
public final class ExampleBuild {
    private static final String GRADLE_VERSION = "7.6.4";
    /**
     * Comes from the buildDir system property and defaults to target below the working directory.
     * It holds the Gradle distribution, the Gradle user home and every example run, so all
     * instances share them.
     */
    private static final Path TARGET = Paths.get(System.getProperty("buildDir", "target")).toAbsolutePath();

    public final Path dir;
    public final Path store;
    public String output;
    public int exitCode;
    /** When set, the stand-in server answers every upload with this status. */
    public String uploadStatus;

    /** A fresh copy of example/ under target/example-runs/name. */
    public ExampleBuild(String name) throws Exception {
        // Any earlier run with the same name is removed first, so each instance starts from a
        // plain copy of example/.
        dir = TARGET.resolve("example-runs").resolve(name);
        store = dir.resolve("store");
        deleteRecursively(dir);
        try (Stream<Path> files = Files.walk(Paths.get("example"))) {
            for (Path source : files.collect(Collectors.toList())) {
                Path copy = dir.resolve(Paths.get("example").relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(copy);
                } else if (!source.toString().contains(File.separator + "build" + File.separator)) {
                    Files.copy(source, copy);
                }
            }
        }
        // exec puts the script's console text and status into output and exitCode, which the next
        // exec overwrites.
        exec(Paths.get("."), "sh", "scripts/lay-example-outputs.sh", dir.toString());
    }

    /** Writes a file of the project, relative to its folder. */
    public ExampleBuild write(String path, String content) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Appends to a file of the project (build.gradle, gradle.properties). */
    public ExampleBuild append(String path, String content) throws IOException {
        // Reads the whole file and rewrites it, so the path must already exist. The newline on
        // each side keeps the added text on lines of its own.
        return write(path, read(path) + "\n" + content + "\n");
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(path)), StandardCharsets.UTF_8);
    }

    /** Runs Gradle with the given arguments; the stand-in server runs for the duration of the build. */
    public ExampleBuild run(String... args) throws Exception {
        Path dist = TARGET.resolve("gradle-" + GRADLE_VERSION);
        // The distribution is laid out once and reused; the only check is whether its lib folder
        // exists.
        if (!Files.exists(dist.resolve("lib"))) {
            exec(Paths.get("."), "python3", "scripts/gradle-dist.py", GRADLE_VERSION, dist.toString());
        }
        int port;
        // Port 0 asks the OS for a free port. The socket is closed before the server binds the
        // number, so the port is only likely to still be free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> serverCommand = new ArrayList<>(Arrays.asList(
            "java", "stubs/SymbolStoreServer.java", String.valueOf(port), store.toString()));
        // The status is passed as an optional third argument, only when set.
        if (uploadStatus != null) {
            serverCommand.add(uploadStatus);
        }
        // Server output goes to server.log, so its pipe cannot fill up and stall the server.
        Process server = new ProcessBuilder(serverCommand).redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
        try {
            // Gradle starts only once the server accepts connections, so early requests find it
            // listening.
            awaitPort(port);
            List<String> command = new ArrayList<>(Arrays.asList(
                "java", "-Xmx2g", "-cp", dist.resolve("lib/gradle-launcher-" + GRADLE_VERSION + ".jar").toString(),
                "org.gradle.launcher.GradleMain", "--no-daemon", "--offline", "--stacktrace",
                "-g", TARGET.resolve("gradle-home").toString(),
                "-Pswazzler.target=" + TARGET, "-Pembrace.baseUrl=http://127.0.0.1:" + port));
            // --offline and a private -g home keep the build off the network and out of the user's
            // own Gradle cache. Caller arguments come after the fixed ones.
            command.addAll(Arrays.asList(args));
            exec(dir, command.toArray(new String[0]));
        } finally {
            // Runs even when awaitPort times out or Gradle fails, and waits up to 10 seconds for
            // the server to exit.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
        return this;
    }

    /** The requests the stand-in server stored for a path, in the order received. */
    public List<JsonObject> requests(String path) throws IOException {
        List<JsonObject> result = new ArrayList<>();
        // Without a store folder the result is an empty list.
        if (!Files.isDirectory(store)) {
            return result;
        }
        try (Stream<Path> files = Files.list(store)) {
            // The files' name order decides the order returned. Each file holds one JSON request
            // with a path member.
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                JsonObject request = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    .getAsJsonObject();
                // A null path returns every stored request.
                if (path == null || request.get("path").getAsString().equals(path)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    private void exec(Path workDir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        // Written for every exec, including the setup script; each later call replaces it.
        Files.write(dir.resolve("gradle.log"), output.getBytes(StandardCharsets.UTF_8));
    }

    private static void awaitPort(int port) throws InterruptedException {
        // 600 tries, 100 ms apart, give the server about a minute to start listening.
        for (int i = 0; i < 600; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start on port " + port);
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // when it is removed.
            for (Path file : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
    }
}
