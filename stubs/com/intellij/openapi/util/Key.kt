// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.openapi.util

class Key<T>(val name: String)
