// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.execution.runners

import com.intellij.openapi.project.Project

class ExecutionEnvironment(val project: Project)
