// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.openapi.project

interface Project
