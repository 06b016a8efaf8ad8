package com.obbetia.filamama.backup

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalStateTest {

    @Test
    fun aRepeatedEmptyRunReplacesTheLast() {
        val twice = LocalState()
            .recording(LastRun(1, Outcome.NOT_HOME))
            .recording(LastRun(2, Outcome.NOT_HOME))
        assertEquals(listOf(LastRun(2, Outcome.NOT_HOME)), twice.runs)
        assertEquals(LastRun(2, Outcome.NOT_HOME), twice.lastRun)

        // A run that sent something stacks even when it matches, and so does another outcome.
        val stacked = twice
            .recording(LastRun(3, Outcome.DONE, sent = 4))
            .recording(LastRun(4, Outcome.DONE, sent = 4))
            .recording(LastRun(5, Outcome.NOT_HOME))
        assertEquals(listOf(5L, 4L, 3L, 2L), stacked.runs.map { it.at })
    }

    @Test
    fun runsAndFailedItemsAreCapped() {
        var state = LocalState()
        for (at in 1L..60L) state = state.recording(LastRun(at, Outcome.DONE, sent = 1))
        // The newest fifty, newest first.
        assertEquals((60L downTo 11L).toList(), state.runs.map { it.at })

        val failed = List(130) { FailedItem("IMG_$it.jpg", "DCIM", "unreadable", "gone") }
        val short = LocalState().recording(LastRun(1, Outcome.SOME_FAILED, failed = 130), null, failed)
        assertEquals(failed.take(100), short.failedItems)
    }

    @Test
    fun aCleanRunClearsWhatWasShort() {
        val failed = listOf(FailedItem("IMG_1.jpg", "DCIM", "too-large", "too large"))
        val short = LocalState().recording(LastRun(1, Outcome.SOME_FAILED, failed = 1), Coverage(10, 9), failed)

        for (clean in listOf(Outcome.DONE, Outcome.UP_TO_DATE, Outcome.WAITING_FOR_WIFI)) {
            val after = short.recording(LastRun(2, clean), null, failed)
            assertEquals(emptyList<FailedItem>(), after.failedItems)
            // The coverage is not cleared: without a new count the old one stays.
            assertEquals(Coverage(10, 9), after.coverage)
        }
        // Any other outcome keeps the list when it brings none.
        assertEquals(failed, short.recording(LastRun(2, Outcome.CONNECTION_LOST), null, null).failedItems)
    }
}
