package dev.j_a.ide.dap.api

import java.io.PipedInputStream
import java.io.PipedOutputStream
import kotlinx.coroutines.CoroutineScope

/** Creates the pipe end for the adapter's output, connected to [inputPipe]. */
class StdioDebugServerRunProfileStateStartDebugAdapterProcessOutputPipeClosure(private val inputPipe: PipedInputStream) :
    suspend (CoroutineScope) -> PipedOutputStream {
    override suspend fun invoke(scope: CoroutineScope): PipedOutputStream = PipedOutputStream(inputPipe)
}
