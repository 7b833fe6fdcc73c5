package dev.j_a.ide.dap.api

import java.util.concurrent.CopyOnWriteArrayList

/** The debug server supports of the application, in the order they were registered. */
class DebugServerSupportRegistry private constructor() {
    private val registered = CopyOnWriteArrayList<DebugServerSupport>()

    fun register(support: DebugServerSupport) {
        // A support registered twice is kept twice.
        registered += support
    }

    /**
     * This is the live list, so later registrations show up in it.
     */
    fun getRegistered(): List<DebugServerSupport> = registered

    companion object {
        private val instance = DebugServerSupportRegistry()

        fun getInstance() = instance
    }
}
