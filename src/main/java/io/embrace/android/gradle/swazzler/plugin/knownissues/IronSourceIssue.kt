/*
 * Recognizes a build failure that mentions the mediation SDK package or a class-name case clash,
 * and stops the build with remediation steps. Matching is a substring check on the failure text.
 * The thrown message appends originalStacktrace, so that value must be set before performAction
 * runs.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * KnownIssue listener/handler for the IronSource Mediation SDK.
 */
class IronSourceIssue: KnownIssueListener() {
    override val name: String
        get() = "IronSource Mediation SDK Issue"

    /**
     * The check is case-insensitive, so either the SDK package name or the JVM's "actually defines
     * class" loading error counts as a match. Any other failure text returns false.
     */
    override fun isKnownIssue(failure: String): Boolean =
        failure.contains("com.ironsource.mediationsdk", ignoreCase = true) ||
        failure.contains("actually defines class", ignoreCase = true)

    override fun performAction() {
        // This always throws and never returns normally. Callers assign originalStacktrace from
        // the matched failure text just before calling it, so the trace lands at the end of the
        // message.
        throw SwazzlerException(
            "Unable to transform all jars correctly. " +
                "This can be caused by a library defining classes with names that only differ in case " +
                "(e.g. m.class and M.class). Because of this, the build fails because of duplicated classes.\n" +
                "Please follow any of these suggestions:\n" +
                "\t- set ASM as your default transform api by upgrading sdkvendor plugin to version 5.3.0 or greater (Recommended)\n" +
                "\t\tIf you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:\n" +
                "\t\t\tembrace.useAsmTransformApi=false\n"+
                "\t- or add the following configuration to your build.gradle file: (https://docs.sdkvendor.example/android/features/build-options/#encodeextractedfilenames-bool)\n" +
                "\t\tswazzler {\n" +
                "\t\t\tencodeExtractedFileNames = true\n" +
                "\t\t}" +
                "\nStacktrace:\n" +
                originalStacktrace
        )
    }

}
