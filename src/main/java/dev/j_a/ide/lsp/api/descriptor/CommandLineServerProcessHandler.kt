package dev.j_a.ide.lsp.api.descriptor

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler

/** Runs a server's command line. */
open class CommandLineServerProcessHandler(commandLine: GeneralCommandLine) : OSProcessHandler(commandLine)
