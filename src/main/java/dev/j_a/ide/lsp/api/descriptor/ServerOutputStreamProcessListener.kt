/*
 * Each stdout chunk from the process handler is encoded with the given charset, written to the
 * stream and flushed before the next one arrives.
 */
package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.util.Key
import java.io.OutputStream
import java.nio.charset.Charset

/** Writes the server process's stdout to [output]; other output is left out. */
class ServerOutputStreamProcessListener(private val output: OutputStream, private val charset: Charset) : ProcessListener {
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        if (outputType != ProcessOutputTypes.STDOUT) return
        output.write(event.text.toByteArray(charset))
        // Flushing per chunk passes each message on at once, instead of leaving it in a buffer of
        // the stream.
        output.flush()
    }
}
