// Stand-in for the IntelliJ Platform API (no registry serves it).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    fun createBoundedApplicationPoolExecutor(name: String, maxThreads: Int): ExecutorService =
        Executors.newFixedThreadPool(maxThreads) { Thread(it, name).apply { isDaemon = true } }
}
