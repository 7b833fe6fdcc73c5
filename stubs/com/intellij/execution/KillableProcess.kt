// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.execution

interface KillableProcess {
    fun canKillProcess(): Boolean
    fun killProcess()
}
