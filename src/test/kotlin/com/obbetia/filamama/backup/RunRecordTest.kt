/*
 * Unit tests of run accounting: which phone items count as covered, when a quota refusal makes a
 * run FULL, and which outcomes count as caught up.
 */
package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.OnPhone
import com.obbetia.filamama.dmsp.SentItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RunRecordTest {

    @Test
    fun coverageCountsWhatWasSentUnchangedAndStaysOnThePhone() {
        val phone = mapOf(
            "v:1" to OnPhone("DCIM", false, 10, "t1"),
            "v:2" to OnPhone("DCIM", false, 20, "t2"),
            "v:3" to OnPhone("DCIM", false, 30, "t3"),
            "v:4" to OnPhone("DCIM", false, 40, "t4"),
            "v:5" to OnPhone("DCIM", false, 50, "t5"),
        )
        val record = mapOf(
            "v:1" to SentItem(size = 10, modifiedAt = "t1"),
            "v:2" to SentItem(size = 21, modifiedAt = "t2"),
            "v:3" to SentItem(size = 30, modifiedAt = "t3 later"),
            "v:4" to SentItem(size = 40, modifiedAt = "t4", offloaded = true),
        )
        // Of five phone items, only v:1 is counted. v:2 differs in size, v:3 in modification time,
        // v:4 is offloaded and v:5 was never sent. With no record, none are counted.
        assertEquals(Coverage(5, 1), coverage(phone, record))
        assertEquals(Coverage(5, 0), coverage(phone, null))
    }

    @Test
    fun aQuotaRefusalWithNothingCommittedIsFull() {
        assertEquals(Outcome.FULL, failedSome(quotaRefused = true, committed = 0))
        assertEquals(Outcome.SOME_FAILED, failedSome(quotaRefused = true, committed = 3))
        assertEquals(Outcome.SOME_FAILED, failedSome(quotaRefused = false, committed = 0))
    }

    @Test
    fun caughtUpWhenNothingFailed() {
        assertEquals(
            setOf(Outcome.DONE, Outcome.UP_TO_DATE, Outcome.WAITING_FOR_WIFI),
            Outcome.entries.filter { it.caughtUp }.toSet(),
        )
        val noRunYet: Outcome? = null
        // caughtUp also reads a null Outcome, as before any run, and gives false.
        assertFalse(noRunYet.caughtUp)
    }
}
