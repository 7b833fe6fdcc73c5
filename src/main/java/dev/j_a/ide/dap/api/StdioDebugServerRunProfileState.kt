/*
 * Runs a debug adapter as a local process and speaks the debug protocol with it over the process's
 * standard streams. startDebugAdapter starts the process, copies its output into a pipe, and
 * returns a configuration holding the process, its stdin, the pipe's read end and a cleanup
 * callback. createServerLauncher then connects those streams to an lsp4j DebugLauncher, whose
 * shutdown runs that cleanup and closes the client executor. startDebugAdapter has to produce the
 * configuration first, because the launcher casts it to the private stdio type.
 */
package dev.j_a.ide.dap.api

import com.intellij.execution.KillableProcess
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.concurrency.AppExecutorUtil
import dev.j_a.ide.dap.client.dapClientLogger
import dev.j_a.ide.lsp.api.descriptor.CommandLineServerProcessHandler
import dev.j_a.ide.lsp.api.descriptor.ProcessLauncher
import dev.j_a.ide.lsp.api.descriptor.ServerOutputStreamProcessListener
import dev.j_a.ide.lsp4j.RunSafely.runSafely
import dev.j_a.ide.lsp4j.jsonrpc.LoggingMessageWrapper
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher

abstract class StdioDebugServerRunProfileState<T : IDebugProtocolServer>(
    serverSupport: DebugServerSupport,
    environment: ExecutionEnvironment,
    serverType: Class<out T>
) : DebugServerRunProfileState<T>(serverSupport, environment, serverType) {
    /**
     * Subclasses supply the command; the default createServerProcess wraps it in a handler.
     */
    abstract fun createCommandLine(): GeneralCommandLine
    open fun createServerProcess(): OSProcessHandler {
        return CommandLineServerProcessHandler(createCommandLine())
    }

    override suspend fun startDebugAdapter(): DebugAdapterConfiguration {
        val inputPipe = PipedInputStream()
        // The output stream is connected to inputPipe, so whatever the listener writes becomes
        // readable from inputPipe; it is built on the IO dispatcher.
        val outputPipe = withContext(Dispatchers.IO) { PipedOutputStream(inputPipe) }
        val process = createServerProcess()
        ProcessTerminatedListener.attach(process, environment.project)
        // Decodes process output with the handler's charset, falling back to UTF-8 when it reports
        // none, and writes it into the pipe.
        val serverOutputListener = ServerOutputStreamProcessListener(outputPipe, process.charset ?: StandardCharsets.UTF_8)
        process.addProcessListener(serverOutputListener)
        val processTerminationListener = ProcessTerminationListener(environment.project)
        process.addProcessListener(processTerminationListener)
        // Listeners are removed before the pipes close, so the output listener no longer gets
        // process output to write into a closed pipe.
        return StdioAdapterConfiguration(process, process.processInput, inputPipe) {
            runSafely { process.removeProcessListener(serverOutputListener) }
            runSafely { process.removeProcessListener(processTerminationListener) }
            runSafely { outputPipe.close() }
            runSafely { inputPipe.close() }
            // Give the process a chance to exit on its own before killing it
            if (!process.isProcessTerminated) {
                // Waits up to 5000 ms for a clean exit; a process still running is then killed if
                // it supports that, otherwise destroyed.
                process.waitFor(5.seconds.inWholeMilliseconds)
                if (!process.isProcessTerminated) {
                    runSafely {
                        if (process is KillableProcess && process.canKillProcess()) {
                            process.killProcess()
                        } else {
                            process.destroyProcess()
                        }
                    }
                }
            }
        }
    }

    override fun createServerLauncher(
        adapterConfiguration: DebugAdapterConfiguration,
        debugClient: IDebugProtocolClient,
        childSession: Boolean
    ): ShutdownAwareLauncher<T> {
        // Throws ClassCastException for any configuration not created by startDebugAdapter.
        val configuration = adapterConfiguration as StdioAdapterConfiguration
        val clientExecutor = createClientExecutor()
        // Directions are crossed: the launcher reads the process's output pipe and writes to the
        // process's stdin.
        val launcher = DebugLauncher.Builder<T>()
            .setClassLoader(javaClass.classLoader)
            .setLocalService(debugClient)
            .setRemoteInterface(serverType)
            .setInput(configuration.serverOutput)
            .setOutput(configuration.serverInput)
            .setExecutorService(clientExecutor)
            .wrapMessages { endpointFactory -> LoggingMessageWrapper(endpointFactory, dapClientLogger) }
            .create()
        return ProcessLauncher(configuration.adapterProcessHandler, launcher) {
            // A child session leaves the shared adapter process running; only a top-level session
            // runs its cleanup, while the executor is closed in both cases.
            if (!childSession) runSafely { configuration.debugAdapterShutdown() }
            runSafely { clientExecutor.close() }
        }
    }

    /**
     * Bounded to one thread, so client-side message handling runs one task at a time.
     */
    protected open fun createClientExecutor(): ExecutorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor("LSP command line client executor for $serverSupport", 1)

    /**
     * Stream names follow the server's view: serverInput feeds the process, serverOutput carries
     * what it prints.
     */
    private data class StdioAdapterConfiguration(
        override val adapterProcessHandler: ProcessHandler,
        val serverInput: OutputStream,
        val serverOutput: InputStream,
        override val debugAdapterShutdown: () -> Unit
    ) : DebugAdapterConfiguration
}
