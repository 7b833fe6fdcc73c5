// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

interface PsiElement {
    val containingFile: PsiFile?
}

interface PsiFile : PsiElement {
    val fileType: FileType
    val language: Language
}
