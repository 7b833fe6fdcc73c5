// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.xdebugger

interface XSourcePosition
