package dev.j_a.ide.dap.api

import com.intellij.lang.Language

/** Support of a debug server for a language. */
interface DebugServerSupport {
    /**
     * The editors provider lists these languages, each once even if registered twice.
     */
    val language: Language
}
