package dev.j_a.dap

/**
 * Build information of the debug server library. VERSION = "<major>.<minor>.<micro>.<baseline>".
 */
object DebugServerBuildConfig {
    const val VERSION = "0.2.0.243"
    /**
     * Must equal the last component of VERSION.
     */
    const val IDE_BASELINE = 243
}
