/*
 * Plain unit tests of BackupFace, the rules that choose the Backup tab's main button and wording.
 * action is given LocalState and RunState; knownFailure and failureText word a failure code;
 * waitingBody and notReached pick strings from Settings. No Android runtime is needed, because
 * only resource ids are compared.
 */
package com.obbetia.filamama.backup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BackupFaceTest {

    /**
     * A LocalState whose last run ended with outcome at time 1.
     */
    private fun after(outcome: Outcome) = LocalState(lastRun = LastRun(1, outcome))

    @Test
    fun theOneButtonFollowsTheRunAndTheLastOutcome() {
        // A run that is going or waiting always offers STOP, paused or not; when idle, paused
        // offers RESUME.
        assertEquals(BackupFace.Action.STOP, BackupFace.action(LocalState(paused = true), RunState.RUNNING))
        assertEquals(BackupFace.Action.STOP, BackupFace.action(LocalState(), RunState.WAITING))
        assertEquals(BackupFace.Action.RESUME, BackupFace.action(LocalState(paused = true), RunState.IDLE))
        assertEquals(BackupFace.Action.BACK_UP, BackupFace.action(LocalState(), RunState.IDLE))
        // After DONE or NOT_HOME the button is the quiet one, after a failure or a stop it is the
        // full one, and after REMOVED there is none.
        assertEquals(BackupFace.Action.BACK_UP_QUIETLY, BackupFace.action(after(Outcome.DONE), RunState.IDLE))
        assertEquals(BackupFace.Action.BACK_UP_QUIETLY, BackupFace.action(after(Outcome.NOT_HOME), RunState.IDLE))
        assertEquals(BackupFace.Action.BACK_UP, BackupFace.action(after(Outcome.SOME_FAILED), RunState.IDLE))
        assertEquals(BackupFace.Action.BACK_UP, BackupFace.action(after(Outcome.STOPPED), RunState.IDLE))
        assertNull(BackupFace.action(after(Outcome.REMOVED), RunState.IDLE))
    }

    @Test
    fun aFailureIsWordedByItsCode() {
        assertEquals(R.string.failure_changed, BackupFace.knownFailure("digest-mismatch"))
        assertEquals(R.string.failure_full, BackupFace.knownFailure("quota-exceeded"))
        assertNull(BackupFace.knownFailure("teapot"))

        // The title is used when there is one, else the message, with the code in brackets; a code
        // alone or a message alone stands as it is.
        assertEquals("Photo changed (digest-mismatch)", BackupFace.failureText("Photo changed", "bytes differ", "digest-mismatch"))
        assertEquals("bytes differ (digest-mismatch)", BackupFace.failureText(null, "bytes differ", "digest-mismatch"))
        assertEquals("too-large", BackupFace.failureText(null, null, "too-large"))
        assertEquals("disk full", BackupFace.failureText(null, "disk full", null))
    }

    @Test
    fun waitingAndUnreachedAreWordedBySettings() {
        // Default settings wait for Wi-Fi, while PHOTOS on mobile data only waits to be online;
        // homeOnly words an unreached server as not home.
        assertEquals(R.string.hero_waiting_wifi, BackupFace.waitingBody(Settings()))
        assertEquals(R.string.hero_waiting_online, BackupFace.waitingBody(Settings().withMobileData(MobileData.PHOTOS)))
        assertEquals(R.string.hero_not_home to R.string.hero_not_home_body, BackupFace.notReached(Settings(homeOnly = true)))
        assertEquals(R.string.hero_no_answer to R.string.hero_no_answer_body, BackupFace.notReached(Settings()))
    }
}
