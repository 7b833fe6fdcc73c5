package dev.j_a.ide.dap.api

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** Warns the project's user when the adapter process exits with a non-zero code. */
class ProcessTerminationListener(private val project: Project) : ProcessListener {
    override fun processTerminated(event: ProcessEvent) {
        // Exit code 0 is silent; any other value gives one warning naming it, as in "Exited with
        // code 7".
        if (event.exitCode != 0) {
            Notification("Debug Server", "Debug adapter", "Exited with code ${event.exitCode}", NotificationType.WARNING).notify(project)
        }
    }
}
