// A stand-in for the home media server, for development and tests: starts it and prints how to pair.
package com.obbetia.filamama.homeserver

import com.obbetia.filamama.dmsp.safetyCode
import java.io.File
import java.security.SecureRandom

/**
 * `--data DIR --code CODE --quota BYTES --port N`, each also read from the system property
 * `homeserver.data`, `homeserver.code`, `homeserver.quota` or `homeserver.port`. Defaults: data in
 * target/home-server, a fresh six-digit code, no quota, port 5400.
 */
fun main(args: Array<String>) {
    val given = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrNull(1) }
    fun option(name: String): String? = given[name] ?: System.getProperty("homeserver.$name")
    val data = File(option("data") ?: "target/home-server").absoluteFile
    val code = option("code") ?: "%06d".format(SecureRandom().nextInt(1_000_000))
    val quota = option("quota")?.toLong()
    val server = HomeServer(data, code, quota, option("port")?.toInt() ?: DEFAULT_PORT)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println(
        """
        Home media server stand-in (for development and tests) at ${server.origin}
        Data: $data (APKs to serve: ${server.apps})
        Quota: ${quota?.let { "$it bytes" } ?: "none"}
        Pairing payload (QR text): ${server.payload}
        Address to type: ${server.origin.removePrefix("https://")}
        Code: $code
        Safety code: ${safetyCode(server.fingerprint)}
        """.trimIndent(),
    )
}
