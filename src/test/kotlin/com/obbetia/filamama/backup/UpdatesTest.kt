/*
 * Checks the pure rules of updating. Updates.due allows a check only off a metered connection, and
 * then only when none was made yet, 20 hours have passed or the clock went back. fitsAsUpdate
 * takes only a higher version of our own package whose minSdk the phone meets. afterFetch offers a
 * download only when it is newer and placing it succeeded.
 */
package com.obbetia.filamama.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatesTest {

    /**
     * 20 × 3 600 000 ms.
     */
    private val hours20 = 72_000_000L

    @Test
    fun aCheckIsDueOffMeteredOnceTwentyHoursHavePassed() {
        assertFalse(Updates.due(null, 0, metered = true))
        assertTrue(Updates.due(null, 0, metered = false))
        assertTrue(Updates.due(1_000_000, 1_000_000 + hours20, metered = false))
        assertFalse(Updates.due(1_000_000, 1_000_000 + hours20 - 1, metered = false))
        // A clock set back counts as due.
        assertTrue(Updates.due(1_000_000, 999_999, metered = false))
    }

    @Test
    fun onlyANewerBuildOfThisPackageThatRunsHereFits() {
        assertTrue(fitsAsUpdate("app", 5, minSdk = 30, ours = "app", installed = 4, sdk = 30))
        assertFalse(fitsAsUpdate("other", 5, minSdk = 30, ours = "app", installed = 4, sdk = 30))
        assertFalse(fitsAsUpdate("app", 4, minSdk = 30, ours = "app", installed = 4, sdk = 30))
        assertFalse(fitsAsUpdate("app", 5, minSdk = 31, ours = "app", installed = 4, sdk = 30))
    }

    @Test
    fun aDownloadIsOfferedOnlyOncePutInPlace() {
        var placed = false
        // When the build is not newer, the place step is not run at all.
        assertEquals(Fetched.REFUSED, afterFetch(newer = false) { placed = true; true })
        assertFalse(placed)
        assertEquals(Fetched.OFFERED, afterFetch(newer = true) { true })
        // A newer build that could not be put in place is retried rather than offered.
        assertEquals(Fetched.RETRIED, afterFetch(newer = true) { false })
    }
}
