package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BuildIdProviderTest {

    @Test
    fun oneStableIdPerVariantForTheWholeBuild() {
        val root = ProjectBuilder.builder().build()
        val app = ProjectBuilder.builder().withParent(root).build()

        val release = root.buildBuildIdProvider().get().getBuildIdFor("release")
        val fromOtherProject = app.buildBuildIdProvider().get()

        assertEquals(release, fromOtherProject.getBuildIdFor("release"))
        assertNotEquals(release, fromOtherProject.getBuildIdFor("debug"))
        assertTrue(release.matches(Regex("[0-9A-F]{32}")))
        assertEquals(setOf("release", "debug"), fromOtherProject.getAllBuildIds().keys)
    }
}
