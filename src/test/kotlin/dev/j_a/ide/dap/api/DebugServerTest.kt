/*
 * Tests the debug adapter API end to end against real processes: debugpy over stdio and over a
 * socket, and shell and sleep commands for exit codes and shutdown timing. It also tests the
 * support registry and the debugger editors provider. Sessions run through the example's
 * runSession, or through listening, which starts an adapter and a listening launcher but sends no
 * requests. The registry is one instance for the whole process, so supports registered by earlier
 * tests stay registered.
 */
package dev.j_a.ide.dap.api

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import dev.j_a.dap.DebugServerBuildConfig
import dev.j_a.ide.dap.api.xdebug.editor.DebugProtocolCodeFragment
import dev.j_a.ide.dap.api.xdebug.editor.DebugServerDefaultEditorsProvider
import example.DebugpySocketState
import example.DebugpyStdioState
import example.ExampleClient
import example.PythonSupport
import example.environment
import example.project
import example.runSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.system.measureTimeMillis
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * Runs a program that prints its arguments and exits with 3. It checks that the client saw both,
 * and that the adapter process ended within five seconds of runSession's shutdown.
 */
private fun assertSession(state: DebugServerRunProfileState<IDebugProtocolServer>) {
    val program = File.createTempFile("program", ".py").apply { writeText("import sys\nprint(*sys.argv)\nsys.exit(3)\n") }
    val (client, adapter) = runSession(state, program.path, "an argument")
    // print(*sys.argv) joins the script path and the argument with a space, for example
    // "/tmp/program123.py an argument" followed by a newline.
    assertEquals("${program.path} an argument\n", client.output.toString())
    assertEquals(3, client.exitCode.get())
    // waitFor returns true only if termination was reported within 5000 ms.
    assertTrue(adapter.adapterProcessHandler!!.waitFor(5000))
}

class DebugServerTest {
    /**
     * Builds a stdio state for any command, starts its adapter, and opens a non-child launcher
     * that is already listening. Returns that launcher paired with the adapter's process handler.
     */
    private fun listening(vararg command: String) = object : StdioDebugServerRunProfileState<IDebugProtocolServer>(PythonSupport, environment, IDebugProtocolServer::class.java) {
        override fun createCommandLine() = GeneralCommandLine(*command)
    }.let { state ->
        val adapter = runBlocking { state.startDebugAdapter() }
        state.createServerLauncher(adapter, ExampleClient(), false).apply { startListening() } to adapter.adapterProcessHandler!!
    }

    @Test
    fun `a stdio session runs the program and its adapter ends at shutdown`() = assertSession(DebugpyStdioState())

    @Test
    fun `a stdio adapter that exits with a non-zero code gives a warning with that code`() {
        // The Notification stub prints to System.err, so capturing stderr lets the test read the
        // warning.
        val stderr = ByteArrayOutputStream()
        val systemErr = System.err
        // Autoflush makes each println land in the buffer at once.
        System.setErr(PrintStream(stderr, true))
        // "exit 7" ends the shell right away. A true waitFor means termination, and with it the
        // listeners' processTerminated calls, has already been reported.
        assertTrue(listening("/bin/sh", "-c", "exit 7").second.waitFor(5000))
        System.setErr(systemErr)
        // This is the stub Notification's format for ProcessTerminationListener's warning with
        // code 7.
        assertContains(stderr.toString(), "[WARNING] Debug Server: Debug adapter: Exited with code 7")
    }

    @Test
    fun `a stdio adapter that outlives its closed pipes is destroyed after the grace period`() {
        // sleep reads no input, so closing its pipes does not end it.
        val (launcher, process) = listening("sleep", "60")
        // The test expects shutdown to block for about five seconds before the adapter is
        // destroyed. The 4900 ms bound leaves room for timer slack.
        assertTrue(measureTimeMillis { launcher.shutdown() } >= 4900)
        // After the grace period the process must have ended within two more seconds.
        assertTrue(process.waitFor(2000))
    }

    @Test
    fun `a socket session runs the program and its adapter ends at shutdown`() = assertSession(DebugpySocketState())

    @Test
    fun `a child socket session's shutdown leaves the adapter running`() {
        // The parent and the child launcher share one adapter configuration.
        val state = DebugpySocketState()
        val adapter = runBlocking { state.startDebugAdapter() }!!
        val parent = state.createServerLauncher(adapter, ExampleClient(), false)
        state.createServerLauncher(adapter, ExampleClient(), true).shutdown()
        // The child's shutdown must leave the adapter alive, so waitFor returning false after one
        // second is the passing case.
        assertFalse(adapter.adapterProcessHandler!!.waitFor(1000))
        parent.shutdown()
    }

    @Test
    fun `a socket port that never becomes known times out and shuts the adapter down`() {
        // Set by the configuration's shutdown callback.
        var shutdown = false
        val state = object : ServerSocketDebugServerRunProfileState<IDebugProtocolServer>(PythonSupport, environment, IDebugProtocolServer::class.java) {
            // The port deferred is never completed, and there is no process handler.
            override fun launchDebugAdapter() = ServerSocketConfiguration(CompletableDeferred(), null) { shutdown = true }
        }
        // startDebugAdapter is expected to give up with a coroutine timeout and still run the
        // shutdown callback.
        assertFailsWith<TimeoutCancellationException> { runBlocking { state.startDebugAdapter() } }
        assertTrue(shutdown)
    }

    @Test
    fun `supported languages are those of the registered supports, each once`() {
        // Two distinct support objects with the same language. If nothing else were registered,
        // the registry's languages would be [Python, Python] and the provider must list [Python].
        repeat(2) { DebugServerSupportRegistry.getInstance().register(object : DebugServerSupport { override val language = PythonSupport.language }) }
        val registered = DebugServerSupportRegistry.getInstance().getRegistered().map { it.language }
        assertEquals(registered.distinct(), DebugServerDefaultEditorsProvider().getSupportedLanguages(project, null).toList())
    }

    @Test
    fun `a fragment takes its context file's type and language, and plain text without a context`() {
        // A context file with empty text, a Python file type and the support's language, and no
        // context of its own.
        val file = DebugProtocolCodeFragment.of(project, object : FileType { override val name = "Python" }, PythonSupport.language, "", null, false)
        val provider = DebugServerDefaultEditorsProvider()
        // The cast is needed because the provider returns PsiFile. The fragment must copy its file
        // type and language from the context file.
        val fragment = provider.createExpressionCodeFragment(project, "x + 1", file, false) as DebugProtocolCodeFragment
        assertEquals(listOf(file.fileType, file.language, "x + 1"), listOf(fragment.fileType, fragment.language, fragment.text))
        // Without a context the fragment falls back to plain text.
        val plain = provider.createExpressionCodeFragment(project, "x", null, false)
        assertEquals(listOf(PlainTextFileType.INSTANCE, PlainTextLanguage.INSTANCE), listOf(plain.fileType, plain.language))
    }

    /**
     * For example, a version ending in ".5" must pair with baseline 5. A last component that is
     * not a number makes toInt throw, which fails the test.
     */
    @Test
    fun `the baseline is the last component of the version`() =
        assertEquals(DebugServerBuildConfig.VERSION.substringAfterLast('.').toInt(), DebugServerBuildConfig.IDE_BASELINE)
}
