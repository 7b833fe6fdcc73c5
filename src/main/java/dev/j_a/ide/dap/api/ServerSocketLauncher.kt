package dev.j_a.ide.dap.api

import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.jsonrpc.Launcher

/** Launcher of a session over a socket; [shutdown] runs the callback. */
class ServerSocketLauncher<T>(launcher: Launcher<T>, private val shutdown: () -> Unit) :
    ShutdownAwareLauncher<T>, Launcher<T> by launcher {
    /**
     * Shutdown is only the callback; the delegated launcher itself is not stopped here.
     */
    override fun shutdown() = shutdown.invoke()
}
