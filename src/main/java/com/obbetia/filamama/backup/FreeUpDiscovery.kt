package com.obbetia.filamama.backup

/** Executa a descoberta na rede local com o tempo padrão. */
internal class FreeUpDiscovery(private val viewModel: AppViewModel) {
    /**
     * Passes no timeout or filter; the result is exactly Discovery.find's.
     */
    suspend operator fun invoke(): List<String> =
        Discovery.find(viewModel.app)
}
