// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.execution.configurations

class GeneralCommandLine(private vararg val command: String) {
    /**
     * Always UTF-8 in this stub; IntelliJ's defaults to the platform charset and can be set.
     */
    val charset = Charsets.UTF_8

    fun createProcess(): Process = ProcessBuilder(*command).start()
}
