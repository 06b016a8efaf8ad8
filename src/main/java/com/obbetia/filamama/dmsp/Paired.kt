package com.obbetia.filamama.dmsp

/**
 * Everything [Pairing.pair] and [Pairing.register] learned: the identity as
 * the server confirmed it, the keys, and the account it paired with.
 */
data class Paired(
    val identity: ServerIdentity,
    val device: DeviceCredentials,
    /** The account's display name. */
    val username: String,
    /** What the server reported about this client, if anything. */
    val client: ClientInfo? = null,
)
