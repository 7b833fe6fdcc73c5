package dev.j_a.ide.lsp4j

import com.intellij.openapi.diagnostic.Logger

/** Runs steps that must not stop the steps after them. */
object RunSafely {
    private val logger = Logger.getInstance(RunSafely::class.java.name)

    fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            logger.warn("Ignored a failed step", e)
        }
    }
}
