// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ProcessEvent(val text: String = "", val exitCode: Int = 0)

/**
 * The platform's ProcessListener also declares startNotified and processWillTerminate. This stub
 * has only these two callbacks.
 */
interface ProcessListener {
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
    fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
    val STDOUT = Key<Any>("stdout")
    val STDERR = Key<Any>("stderr")
    val SYSTEM = Key<Any>("system")
}

abstract class ProcessHandler {
    private val listeners = CopyOnWriteArrayList<ProcessListener>()
    private val terminated = CountDownLatch(1)
    val isProcessTerminated get() = terminated.count == 0L

    abstract fun startNotify()

    fun addProcessListener(listener: ProcessListener) = listeners.add(listener)

    fun removeProcessListener(listener: ProcessListener) = listeners.remove(listener)

    fun waitFor(timeoutInMilliseconds: Long) = terminated.await(timeoutInMilliseconds, TimeUnit.MILLISECONDS)

    fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(text), outputType) }

    protected fun notifyProcessTerminated(exitCode: Int) {
        listeners.forEach { it.processTerminated(ProcessEvent(exitCode = exitCode)) }
        terminated.countDown()
    }
}

open class OSProcessHandler(private val commandLine: GeneralCommandLine) : ProcessHandler() {
    private val process = commandLine.createProcess()
    val charset: Charset? get() = commandLine.charset
    val processInput = process.outputStream!!

    override fun startNotify() {
        val readers = listOf(read(process.inputStream, ProcessOutputTypes.STDOUT), read(process.errorStream, ProcessOutputTypes.STDERR))
        thread(isDaemon = true) {
            readers.forEach { it.join() }
            notifyProcessTerminated(process.waitFor())
        }
    }

    /**
     * Destroys the process directly, without the processWillTerminate notice that the platform's
     * destroyProcess first sends to listeners.
     */
    fun destroyProcess() = process.destroy()

    private fun read(stream: InputStream, outputType: Key<*>) = thread(isDaemon = true) {
        val reader = stream.reader(commandLine.charset)
        val buffer = CharArray(8192)
        try {
            generateSequence { reader.read(buffer).takeIf { it >= 0 } }.forEach { notifyTextAvailable(String(buffer, 0, it), outputType) }
        } catch (_: IOException) {
            // closed with the process
        }
    }
}

object ProcessTerminatedListener {
    fun attach(handler: ProcessHandler, project: Project?) = handler.addProcessListener(object : ProcessListener {
        override fun processTerminated(event: ProcessEvent) =
            handler.notifyTextAvailable("Process finished with exit code ${event.exitCode}\n", ProcessOutputTypes.SYSTEM)
    })
}
