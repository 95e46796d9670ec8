package io.embrace.android.gradle.swazzler.util

import com.android.build.api.transform.JarInput
import io.embrace.android.gradle.swazzler.plugin.oldtransform.JarInfo
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.stream.Collectors

/**
 * Jar helpers for the swazzle transform: naming a jar input, and unpacking and repacking it.
 */
@Suppress("DEPRECATION")
object JarUtils {

    /**
     * Inputs named by Maven coordinates ("group:artifact:version") keep that name, as before AGP
     * 4.2; any other input is named by its jar file, e.g. "okhttp-4.9.0.jar".
     */
    @JvmStatic
    fun getJarInfo(jarInput: JarInput): JarInfo =
        if (jarInput.name.contains(':')) {
            // The ':' of Maven coordinates is what marks an input as PRE_4_2.
            JarInfo(jarInput.name, JarInfo.JarType.PRE_4_2)
        } else {
            JarInfo(jarInput.file.name, JarInfo.JarType.POST_4_2)
        }

    /**
     * Extracts every entry of [jarFile] below [destDir]. With [encodeFileNames], class file names
     * are written in the form of [FileUtils.encodeFileName].
     */
    @JvmStatic
    @Throws(IOException::class)
    fun extractJarFileToDirectory(jarFile: File, destDir: File, encodeFileNames: Boolean) {
        JarFile(jarFile).use { jar ->
            for (entry in jar.entries()) {
                var target = File(destDir, entry.name)
                if (entry.isDirectory) {
                    // Directory entries only create folders; each file also makes its own parents
                    // below.
                    target.mkdirs()
                    continue
                }
                if (encodeFileNames) {
                    // Encoding keeps a/Foo.class and a/foo.class apart when extracted to a
                    // case-insensitive disk.
                    target = File(FileUtils.encodeFileName(target.path))
                }
                // target is always below destDir, so parentFile is not null here.
                target.parentFile.mkdirs()
                // REPLACE_EXISTING lets extraction over an earlier output succeed.
                jar.getInputStream(entry).use { input ->
                    Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    /**
     * Packs every file below [srcDir] into [jarFile], the manifest first. With [decodeFileNames],
     * encoded class file names get their original names back.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createJarFileFromDirectory(jarFile: File, srcDir: File, decodeFileNames: Boolean) {
        val root = srcDir.toPath()
        // Sorting keeps the entry order the same from run to run.
        val files: List<Path> = Files.walk(root).use { paths ->
            paths.filter { Files.isRegularFile(it) }.sorted().collect(Collectors.toList())
        }
        JarOutputStream(BufferedOutputStream(FileOutputStream(jarFile))).use { out ->
            for (file in files.sortedBy { entryName(root, it) != JarFile.MANIFEST_NAME }) {
                var name = entryName(root, file)
                if (decodeFileNames) {
                    // Entry names already use '/', so decoding splits on '/' on every host.
                    name = FileUtils.decodeFileName(name, '/')
                }
                out.putNextEntry(JarEntry(name))
                Files.copy(file, out)
                out.closeEntry()
            }
        }
    }

    /**
     * For example, "com\a\Foo.class" on Windows becomes "com/a/Foo.class".
     */
    private fun entryName(root: Path, file: Path): String =
        root.relativize(file).toString().replace(File.separatorChar, '/')
}
