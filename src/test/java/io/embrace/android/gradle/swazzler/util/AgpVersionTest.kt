/*
 * A beta preview sorts below its release, and version parts compare as numbers, so 7.10.0 is above
 * 7.2.0.
 */
package io.embrace.android.gradle.swazzler.util

import org.junit.Assert.assertTrue
import org.junit.Test

class AgpVersionTest {

    @Test
    fun previewIsBelowItsReleaseAndNumbersCompareNumerically() {
        assertTrue(AgpVersion("8.0.0-beta01") < AgpVersion.AGP_8_0_0)
        assertTrue(AgpVersion("7.10.0") > AgpVersion.AGP_7_2_0)
        assertTrue(AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2) && !AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0))
    }
}
