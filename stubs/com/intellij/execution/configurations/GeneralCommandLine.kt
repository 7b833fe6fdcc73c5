// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.execution.configurations

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

class GeneralCommandLine(private vararg val command: String) {
    val charset: Charset = StandardCharsets.UTF_8

    fun createProcess(): Process = ProcessBuilder(*command).start()
}
