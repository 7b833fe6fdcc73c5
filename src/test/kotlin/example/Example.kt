/*
 * Python support for the tests and a runnable demo. Two run profile states start debugpy as the
 * adapter: one talks over stdio, the other sits behind a socket whose port is read from its stderr
 * log. runSession drives one full launch through the debug protocol, with ExampleClient gathering
 * the events. main runs a given program under both states, then queries the default editors
 * provider. The project is an empty anonymous object, and it and the environment are created once
 * and shared by every state.
 */
package example

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import dev.j_a.ide.dap.api.DebugAdapterConfiguration
import dev.j_a.ide.dap.api.DebugServerRunProfileState
import dev.j_a.ide.dap.api.DebugServerSupport
import dev.j_a.ide.dap.api.DebugServerSupportRegistry
import dev.j_a.ide.dap.api.ServerSocketDebugServerRunProfileState
import dev.j_a.ide.dap.api.StdioDebugServerRunProfileState
import dev.j_a.ide.dap.api.xdebug.editor.DebugServerDefaultEditorsProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/** Debian's Python, which has debugpy. */
const val PYTHON = "/usr/bin/python3"

val project = object : Project {}
val environment = ExecutionEnvironment(project)

/** The example's support for Python. */
object PythonSupport : DebugServerSupport {
    override val language = Language("Python")
}

/** Runs debugpy over stdio. */
class DebugpyStdioState :
    StdioDebugServerRunProfileState<IDebugProtocolServer>(PythonSupport, environment, IDebugProtocolServer::class.java) {
    override fun createCommandLine() = GeneralCommandLine(PYTHON, "-m", "debugpy.adapter")
}

/** Runs debugpy behind a server socket whose port it prints on stderr. */
class DebugpySocketState :
    ServerSocketDebugServerRunProfileState<IDebugProtocolServer>(PythonSupport, environment, IDebugProtocolServer::class.java) {
    override fun launchDebugAdapter(): ServerSocketConfiguration {
        // Completed by the stderr listener once the adapter logs its listening address.
        val port = CompletableDeferred<Int>()
        // --port 0 lets the system choose a free port, so the port has to be parsed from the log
        // that --log-stderr writes.
        val handler = OSProcessHandler(GeneralCommandLine(PYTHON, "-m", "debugpy.adapter", "--port", "0", "--log-stderr"))
        // Text accumulates across chunks, so the pattern is matched against all stderr seen so
        // far.
        val stderr = StringBuilder()
        handler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                // Once the port is known, further stderr is ignored and the buffer stops growing.
                if (outputType != ProcessOutputTypes.STDERR || port.isCompleted) return
                stderr.append(event.text)
                Regex("Client connections on 127.0.0.1:(\\d+)").find(stderr)?.let { port.complete(it.groupValues[1].toInt()) }
            }
        })
        // Starts the output readers. Without this the listener sees no stderr and the port stays
        // unknown.
        handler.startNotify()
        // The handler becomes the adapter's process, and shutdown destroys it.
        return ServerSocketConfiguration(port, handler) { handler.destroyProcess() }
    }
}

/** Collects the program's output and exit code. */
class ExampleClient : IDebugProtocolClient {
    /**
     * Completed by the adapter's initialized event. runSession waits for it before sending
     * configurationDone.
     */
    val initialized = CompletableFuture<Unit>()
    val exitCode = CompletableFuture<Int>()
    /**
     * A StringBuffer, which is synchronized, because events arrive on the launcher's thread while
     * callers read from their own.
     */
    val output = StringBuffer()

    override fun initialized() {
        initialized.complete(Unit)
    }

    override fun output(args: OutputEventArguments) {
        // Only the stdout category is kept, so output holds what the program printed and not
        // stderr or console messages.
        if (args.category == "stdout") output.append(args.output)
    }

    override fun exited(args: ExitedEventArguments) {
        exitCode.complete(args.exitCode)
    }
}

/** Runs a Python file with its arguments under the adapter of [state], then shuts down. */
fun runSession(state: DebugServerRunProfileState<IDebugProtocolServer>, vararg program: String): Pair<ExampleClient, DebugAdapterConfiguration> {
    val adapter = runBlocking { state.startDebugAdapter() }!!
    val client = ExampleClient()
    val launcher = state.createServerLauncher(adapter, client, false)
    launcher.startListening()
    val server = launcher.remoteProxy
    // The tests bound each wait at 30 seconds; a longer wait throws TimeoutException.
    server.initialize(InitializeRequestArguments().apply { adapterID = "debugpy" }).get(30, SECONDS)
    // The first vararg is the program and the rest are its arguments. For example, ("/tmp/p.py",
    // "an argument") gives program "/tmp/p.py" and args ["an argument"]. The launch response is
    // not awaited.
    server.launch(mapOf("program" to program[0], "args" to program.drop(1), "console" to "internalConsole"))
    // Under the debug protocol, configurationDone follows the initialized event, so this wait
    // orders the two.
    client.initialized.get(30, SECONDS)
    server.configurationDone(ConfigurationDoneArguments())
    // Blocks until the exited event reports the program's exit code.
    client.exitCode.get(30, SECONDS)
    launcher.shutdown()
    // The adapter is returned so callers can check its process after shutdown.
    return client to adapter
}

/** Runs the given Python file over stdio and over a socket, then asks the editors provider. */
fun main(args: Array<String>) {
    // Registered first, so the provider's language list includes Python.
    DebugServerSupportRegistry.getInstance().register(PythonSupport)
    for (state in listOf(DebugpyStdioState(), DebugpySocketState())) {
        val client = runSession(state, *args).first
        print(client.output)
        // The exit code is already complete here, because runSession waited for it.
        println("${state.javaClass.simpleName}: exit code ${client.exitCode.get()}")
    }
    val provider = DebugServerDefaultEditorsProvider()
    println("languages: " + provider.getSupportedLanguages(project, null).joinToString { it.id })
    // With no context, the tests expect a plain-text fragment.
    val fragment = provider.createExpressionCodeFragment(project, "1 + 2", null, false)
    println("fragment: ${fragment.fileType.name}, ${fragment.language.id}")
}
