// Stand-in for Firebase Performance Monitoring's Trace: records when it was started and stopped.
package com.google.firebase.perf.metrics

class Trace internal constructor(val name: String) {
    var startTime = 0L
        private set
    var stopTime = 0L
        private set

    fun start() {
        startTime = System.currentTimeMillis()
    }

    fun stop() {
        stopTime = System.currentTimeMillis()
    }
}
