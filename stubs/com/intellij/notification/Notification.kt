// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { WARNING }

class Notification(private val groupId: String, private val title: String, private val content: String, private val type: NotificationType) {
    /**
     * Prints to stderr in this stub; IntelliJ posts it to the notification bus.
     */
    fun notify(project: Project?) = System.err.println("[$type] $groupId: $title: $content")
}
