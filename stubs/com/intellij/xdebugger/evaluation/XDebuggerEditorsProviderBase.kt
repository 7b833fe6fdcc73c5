// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.xdebugger.evaluation

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XSourcePosition

abstract class XDebuggerEditorsProviderBase {
    abstract fun getFileType(): FileType

    abstract fun getSupportedLanguages(project: Project, sourcePosition: XSourcePosition?): Collection<Language>

    /**
     * Public here; the platform declares it protected.
     */
    abstract fun createExpressionCodeFragment(project: Project, text: String, context: PsiElement?, isPhysical: Boolean): PsiFile
}
