/*
 * Gradle task that compresses a single input file with a pluggable FileCompressor, zstd by
 * default. onRun reads the input property and passes it to compressFile. compressFile hands the
 * compressor the parent directory of the declared output file. A null result or any exception ends
 * the task with a TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.util.compression.FileCompressor;
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor;

import java.io.File;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputFile;

public class FileCompressionTask extends GradleTask {
    private static final Logger logger = Logger.newLogger(FileCompressionTask.class);
    /**
     * This is the default compressor; setFileCompressor can replace it, but only a call made
     * before onRun has any effect.
     */
    private FileCompressor fileCompressor = new ZstdFileCompressor(getSentryLogger(), getBuildReporter());
    private final RegularFileProperty originalFile = getObjects().fileProperty();
    private final RegularFileProperty compressedFile = getObjects().fileProperty();
    @Override
    public void onRun() {
        try {
            logger.info("Starting file compression task");
            compressFile(getOriginalFile().getAsFile().get());
        } catch (Exception e) {
            // Every failure is rethrown as a TaskException, so the build stops; the base task's run
            // reports it to the Sentry logger.
            throw new TaskException("Failed compressing artifact.", e);
        }

    }


    private void compressFile(File inputFile) {
        // Only the directory is passed on, so the compressor picks the output file name itself.
        String outputDir = getCompressedFile().getAsFile().get().getParent();
        File compressedFile = fileCompressor.compress(inputFile, outputDir);
        // A null return means compression failed; onRun catches this TaskException and wraps it
        // again.
        if(compressedFile == null) {
            throw new TaskException("Error while compressing file");
        }
        logger.info("File successfully compressed.");
    }

    public void setFileCompressor(FileCompressor fileCompressor) {
        this.fileCompressor = fileCompressor;
    }

    @InputFile
    public RegularFileProperty getOriginalFile() {
        return originalFile;
    }

    @OutputFile
    public RegularFileProperty getCompressedFile() {
        return compressedFile;
    }
}
