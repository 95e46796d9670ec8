package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.gradle.api.provider.Property

/**
 * Compresses files using the Zstd algorithm.
 */
class ZstdFileCompressor(
    private val sentryLoggerProperty: Property<SentryLogger>,
    private val buildReporterProperty: Property<BuildReporter>,
) : FileCompressor {
    private val logger = Logger.newLogger(ZstdFileCompressor::class.java)

    /**
     * Using the zstd-jni library, compress the provided file into an output directory
     *
     *
     * This is done using [ZstdOutputStream] and iterating with the provided input file as a [FileInputStream].
     *
     * @param inputFile the input file that will be compressed
     * @param outputDirPath the name of dir where the file will be stored
     * @return the [File] of the resulting compressed archive or `null` if an issue occurred in the execution
     */
    override fun compress(inputFile: File, outputDirPath: String): File? {
        logger.debug("About to compress file=${inputFile.path} into=$outputDirPath")
        val outputDir = createOutputDir(outputDirPath)
        // The output keeps the input's file name with no added extension, and an existing file of
        // that name is overwritten.
        val outputFile = File(outputDir, inputFile.name)

        // Any IOException from opening, reading or writing either stream is reported to the
        // logger, Sentry and the build reporter, and then null is returned instead of a file.
        return try {
            // The outer use closes the Zstd stream, which finishes the frame, before outputFile is
            // returned, so the caller never gets a file whose frame is incomplete.
            ZstdOutputStream(FileOutputStream(outputFile)).use { outStream ->
                FileInputStream(inputFile).use { fis ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var n: Int
                    // read returns -1 only at end of file, so the loop also copies partial final
                    // chunks; n is the count actually filled.
                    while (fis.read(buffer).also { n = it } > -1) {
                        outStream.write(buffer, 0, n)
                    }
                    logger.debug("File successfully compressed into: $outputDirPath.")
                }
            }
            outputFile
        } catch (e: IOException) {
            logger.error("File Compression Error.", e)
            sentryLoggerProperty.get().sendException(e)
            buildReporterProperty.get().onException(e)
            null
        }
    }

    private fun createOutputDir(outputDirPath: String): File {
        val outputDir = File(outputDirPath)
        if (!outputDir.exists()) {
            logger.debug("Output directory with path=${outputDir.path} does not exist, will make dirs.")
            // The result of mkdirs is ignored; if creation fails, the FileOutputStream opened
            // later throws and compress returns null.
            outputDir.mkdirs()
        } else {
            logger.debug("Output directory with path=${outputDir.path} already exists.")
        }
        return outputDir
    }
}

/**
 * Bytes per read: 16 * 1024 = 16384.
 */
private const val BUFFER_SIZE = 16 * 1024
