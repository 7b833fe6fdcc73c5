package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/** A launcher that also shuts down what it talks to. */
interface ShutdownAwareLauncher<T> : Launcher<T> {
    /**
     * In the tests, a non-child session's shutdown also ends the adapter process.
     */
    fun shutdown()
}
