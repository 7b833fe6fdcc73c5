package dev.j_a.ide.dap.client

import com.intellij.openapi.diagnostic.Logger

/** Logger of the DAP client. */
val dapClientLogger = Logger.getInstance("dev.j_a.ide.dap.client")
