package dev.j_a.ide.dap.api

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessTerminatedListener
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.util.concurrency.AppExecutorUtil
import dev.j_a.ide.dap.client.dapClientLogger
import dev.j_a.ide.lsp4j.RunSafely
import dev.j_a.ide.lsp4j.jsonrpc.LoggingMessageWrapper
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.nio.channels.SocketChannel
import java.util.concurrent.ExecutorService
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.debug.DebugLauncher

/**
 * A base class for running a debug adapter that exposes its DAP socket using a
 * server socket.
 */
abstract class ServerSocketDebugServerRunProfileState<T : IDebugProtocolServer>(
    serverSupport: DebugServerSupport,
    environment: ExecutionEnvironment,
    serverType: Class<out T>
) : DebugServerRunProfileState<T>(serverSupport, environment, serverType) {

    /**
     * The connection information of the launched debug adapter.
     *
     * @property processHandler The [ProcessHandler] of the debug adapter, if any.
     * @property shutdown A shutdown function that is called at debug session
     * termination.
     */
    protected data class ServerSocketConfiguration(
        val port: Deferred<Int>,
        val processHandler: ProcessHandler?,
        val shutdown: () -> Unit
    )

    /**
     * createServerLauncher casts to this type, so startDebugAdapter must return it.
     */
    private data class SocketAdapterConfiguration(
        val serverPort: Int,
        override val adapterProcessHandler: ProcessHandler?,
        override val debugAdapterShutdown: () -> Unit
    ) : DebugAdapterConfiguration

    /**
     * Starts the DAP server and returns immediately. The returned [ServerSocketConfiguration]
     * contains a reference to the DAP server socket port, which may become known later.
     */
    protected abstract fun launchDebugAdapter(): ServerSocketConfiguration

    override suspend fun startDebugAdapter(): DebugAdapterConfiguration? {
        val config = launchDebugAdapter()
        // Adapters without a process handler get no termination listener.
        if (config.processHandler != null) {
            ProcessTerminatedListener.attach(config.processHandler, environment.project)
        }
        // If the port is not known within 10 seconds, the adapter is shut down and
        // TimeoutCancellationException propagates out of this method.
        val port = try {
            withContext(Dispatchers.IO) {
                withTimeout(10.seconds) {
                    config.port.await()
                }
            }
        } catch (e: Throwable) {
            config.shutdown()
            throw e
        }
        return SocketAdapterConfiguration(port, config.processHandler, config.shutdown)
    }

    override fun createServerLauncher(
        adapterConfiguration: DebugAdapterConfiguration,
        debugClient: IDebugProtocolClient,
        childSession: Boolean
    ): ShutdownAwareLauncher<T> {
        // Accepts only configurations from startDebugAdapter; any other type throws
        // ClassCastException.
        adapterConfiguration as SocketAdapterConfiguration
        val channel = SocketChannel.open(StandardProtocolFamily.INET)
        // Connects over IPv4 loopback only, so the adapter must listen on 127.0.0.1.
        try {
            if (!channel.connect(InetSocketAddress("127.0.0.1", adapterConfiguration.serverPort))) {
                val finished = channel.finishConnect()
                assert(finished) { "Failed to connect to the debug adapter $adapterConfiguration" }
            }
        } catch (e: Throwable) {
            channel.close()
            throw e
        }

        // Each launcher gets its own executor, closed by the shutdown callback below.
        val executorService = createClientExecutor()
        val launcher = DebugLauncher.Builder<T>()
            .setClassLoader(javaClass.classLoader)
            .setLocalService(debugClient)
            .setRemoteInterface(serverType)
            .setInput(channel.socket().getInputStream())
            .setOutput(channel.socket().getOutputStream())
            .setExecutorService(executorService)
            .wrapMessages { LoggingMessageWrapper(it, dapClientLogger) }
            .create()

        // Each step runs inside runSafely, so a failing adapter shutdown still lets the executor
        // close.
        return ServerSocketLauncher(launcher) {
            // child sessions share the adapter of their parent session
            if (!childSession) {
                RunSafely.runSafely {
                    adapterConfiguration.debugAdapterShutdown()
                }
            }
            RunSafely.runSafely { executorService.close() }
            RunSafely.runSafely { channel.close() }
        }
    }

    /**
     * At most one task runs at a time on this executor.
     */
    protected open fun createClientExecutor(): ExecutorService =
        AppExecutorUtil.createBoundedApplicationPoolExecutor(
            "DAP executor for $serverSupport", 1
        )
}
