package dev.j_a.ide.dap.api.xdebug.editor

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProviderBase
import dev.j_a.ide.dap.api.DebugServerSupport
import dev.j_a.ide.dap.api.DebugServerSupportRegistry

/**
 * Default editors provider for debug servers. Creates expression fragments using the file type and
 * language of the context element, falling back to plain text.
 */
class DebugServerDefaultEditorsProvider : XDebuggerEditorsProviderBase() {

    /** Plain-text file type, used when no context element provides one. */
    override fun getFileType(): FileType = PlainTextFileType.INSTANCE

    /**
     * Languages offered in expression editors, collected from the registered [DebugServerSupport] entries.
     */
    override fun getSupportedLanguages(project: Project, sourcePosition: XSourcePosition?): Collection<Language> =
        DebugServerSupportRegistry.getInstance().getRegistered().map { support -> support.language }.toSet()

    /**
     * Build the expression fragment. Takes file type and language from the containing file of the context
     * element; without a context falls back to the plain-text defaults.
     */
    override fun createExpressionCodeFragment(
        project: Project,
        text: String,
        context: PsiElement?,
        isPhysical: Boolean
    ): PsiFile {
        // A context whose containingFile is null takes the same plain-text default as no context
        // at all.
        val fileType = context?.containingFile?.fileType ?: getFileType()
        // The language comes from the context's file as is, and is not checked against the
        // registered languages from getSupportedLanguages. Each fallback pairs with the other, so
        // a missing context yields plain-text type and plain-text language together, never a mix.
        val language = context?.containingFile?.language ?: PlainTextLanguage.INSTANCE
        return DebugProtocolCodeFragment.of(project, fileType, language, text, context, isPhysical)
    }
}
