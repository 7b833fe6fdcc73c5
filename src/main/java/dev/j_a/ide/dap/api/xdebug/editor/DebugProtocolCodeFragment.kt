/*
 * Holds an expression's text with the file type and language it is edited in, and the element it
 * was typed against, if any. The companion's of passes its arguments to the constructor unchanged.
 */
package dev.j_a.ide.dap.api.xdebug.editor

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** The code fragment of an expression typed into a debugger editor. */
class DebugProtocolCodeFragment(
    val project: Project,
    override val fileType: FileType,
    override val language: Language,
    val text: String,
    val context: PsiElement?,
    val isPhysical: Boolean
) : PsiFile {
    /**
     * Being its own containing file lets one fragment serve as the context of another, as the
     * editors test does.
     */
    override val containingFile: PsiFile get() = this

    companion object {
        fun of(project: Project, fileType: FileType, language: Language, text: String, context: PsiElement?, isPhysical: Boolean) =
            DebugProtocolCodeFragment(project, fileType, language, text, context, isPhysical)
    }
}
