// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

interface FileType {
    val name: String
}

class PlainTextFileType : FileType {
    override val name = "PLAIN_TEXT"

    companion object {
        val INSTANCE = PlainTextFileType()
    }
}

class PlainTextLanguage : Language("TEXT") {
    companion object {
        val INSTANCE = PlainTextLanguage()
    }
}
