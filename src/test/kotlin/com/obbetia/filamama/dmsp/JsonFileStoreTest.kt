/*
 * Checks the JSON file store on a temporary folder. With no file it reads the default ClientState,
 * and an update is read back by a fresh store on the same file. A write that throws
 * StateWriteException leaves both read() and state at the old value.
 */
package com.obbetia.filamama.dmsp

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonFileStoreTest {
    private fun store(file: File) = JsonFileStore(file, ClientState.serializer()) { ClientState() }

    @Test
    fun writesReadsBackAndKeepsTheOldValueWhenAWriteFails() {
        val dir = Files.createTempDirectory("store").toFile()
        val file = File(dir, "client.json")
        assertEquals(ClientState(), store(file).read())

        val first = store(file)
        assertEquals("ann", first.update { it.copy(username = "ann") }.username)
        assertEquals("ann", store(file).read().username)

        // With its folder removed, the store has nowhere to write, so the next update is expected
        // to throw.
        dir.deleteRecursively()
        assertThrows(StateWriteException::class.java) { first.update { it.copy(username = "bob") } }
        assertEquals("ann", first.read().username)
        assertEquals("ann", first.state.value.username)
    }
}
