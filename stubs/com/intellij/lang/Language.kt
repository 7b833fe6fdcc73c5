// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.lang

/**
 * Open and directly constructible in this stub; IntelliJ's Language is abstract with a protected
 * constructor.
 */
open class Language(val id: String)
