package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.JsonFileStore
import com.obbetia.filamama.dmsp.OnPhone
import com.obbetia.filamama.dmsp.SentItem

import java.io.File

/** The persisted record of what was sent, kept in [file]. */
internal fun recordStore(file: File) = JsonFileStore(file, SentRecord.serializer()) { SentRecord() }

/** Counts the phone's items that were sent unchanged and are not offloaded. */
fun coverage(phone: Map<String, OnPhone>, record: Map<String, SentItem>?): Coverage {
    // An item counts only when its record is not offloaded and matches both size and modifiedAt
    // exactly. A null record counts nothing.
    val covered = phone.count { (key, onPhone) ->
        record?.get(key)?.let {
            !it.offloaded && it.size == onPhone.size && it.modifiedAt == onPhone.modifiedAt
        } == true
    }
    // All phone items come first, then the covered ones: 10 items with 7 matching gives
    // Coverage(10, 7).
    return Coverage(phone.size, covered)
}
