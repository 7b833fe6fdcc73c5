package dev.j_a.ide.dap.api

import com.intellij.execution.process.ProcessHandler

/** A started debug adapter: its process, if any, and how to shut it down. */
interface DebugAdapterConfiguration {
    /**
     * May be null, so code that waits on the adapter process must check it first.
     */
    val adapterProcessHandler: ProcessHandler?
    val debugAdapterShutdown: () -> Unit
}
