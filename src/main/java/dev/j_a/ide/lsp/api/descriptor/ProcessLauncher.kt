/*
 * Wraps a JSON-RPC launcher bound to a server process and delegates to it all calls but two.
 * Listening also starts the handler's process notifications, and shutdown runs the constructor's
 * callback.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.process.ProcessHandler
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.util.concurrent.Future
import org.eclipse.lsp4j.jsonrpc.Launcher

/** Launcher of a session with a server process; [shutdown] runs the callback. */
class ProcessLauncher<T>(
    private val processHandler: ProcessHandler,
    private val launcher: Launcher<T>,
    private val shutdown: () -> Unit
) : ShutdownAwareLauncher<T>, Launcher<T> by launcher {
    /**
     * Returns the launcher's own future; startNotify is called once the launcher's listening has
     * begun.
     */
    override fun startListening(): Future<Void> = launcher.startListening().also { processHandler.startNotify() }

    override fun shutdown() = shutdown.invoke()
}
