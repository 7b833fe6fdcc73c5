/*
 * Subclasses start one adapter per run with startDebugAdapter, then pass its configuration to
 * createServerLauncher for each debug session. The same configuration can serve a parent session
 * and child sessions.
 */
package dev.j_a.ide.dap.api

import com.intellij.execution.runners.ExecutionEnvironment
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/** Starts a debug adapter, then creates the launcher of each debug session with it. */
abstract class DebugServerRunProfileState<T : IDebugProtocolServer>(
    val serverSupport: DebugServerSupport,
    val environment: ExecutionEnvironment,
    val serverType: Class<out T>
) {
    /**
     * A suspend function, so the tests call it inside runBlocking. They treat a null result as a
     * failure.
     */
    abstract suspend fun startDebugAdapter(): DebugAdapterConfiguration?

    abstract fun createServerLauncher(
        adapterConfiguration: DebugAdapterConfiguration,
        debugClient: IDebugProtocolClient,
        childSession: Boolean
    ): ShutdownAwareLauncher<T>
}
