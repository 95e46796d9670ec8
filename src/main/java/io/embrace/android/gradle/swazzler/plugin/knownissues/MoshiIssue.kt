/*
 * Recognizes class-file-version and record-support failures during bytecode transformation and
 * stops the build with advice about multi-release jars. Matching is a case-insensitive substring
 * search. The thrown message appends originalStacktrace, which must be set before performAction
 * runs.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * KnownIssue listener/handler for the Moshi library.
 */
class MoshiIssue: KnownIssueListener() {
    override val name: String
        get() = "Moshi MultiRelease-jar Issue"

    override fun isKnownIssue(failure: String): Boolean =
        failure.contains("Unsupported class file major version", ignoreCase = true) || failure.contains("Record requires ASM", ignoreCase = true)


    /**
     * This never returns normally; the exception is how the build reports the issue. The advice
     * text stays the same whichever substring matched.
     */
    override fun performAction() {
        throw SwazzlerException(
            "AGP was unable to transform all jars correctly. " +
                "This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.\n" +
                "Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905\n" +
                "Please follow any of these suggestions:\n" +
                "\t- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes\n" +
                "\t- find any library that usees multi-release JARs and downgrade it to an older version if possible" +
                "\nStacktrace:\n" +
                originalStacktrace
        )
    }


}
