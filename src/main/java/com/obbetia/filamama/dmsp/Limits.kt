/*
 * Serializable batch sizes, optional byte caps and an upload time-to-live; any field absent when
 * decoding takes its default.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class Limits(
    val inventoryBatch: Int = 500,
    val commitBatch: Int = 100,
    val maxAppendBytes: Long? = null,
    val maxResourceBytes: Long? = null,
    val changesBatch: Int = CHANGES_BATCH,
    val uploadTtlSeconds: Long = UPLOAD_TTL_SECONDS,
)
