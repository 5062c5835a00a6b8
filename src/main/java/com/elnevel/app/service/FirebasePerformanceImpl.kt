package com.elnevel.app.service

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import java.util.UUID

object FirebasePerformanceImpl {
    private val traceMap = HashMap<String, Trace?>()
    private var firebasePerformance: FirebasePerformance? = FirebasePerformance.getInstance()

    fun getFirebasePerformance(): FirebasePerformance? {
        return firebasePerformance
    }

    fun setFirebasePerformance(value: FirebasePerformance?) {
        firebasePerformance = value
    }

    /**
     * Starts a trace with the given name and returns a key to be used later to stop the trace.
     *
     * @param name The name of the trace.
     * @return The key if the trace is started successfully, null otherwise.
     */
    fun startTrace(name: String): String? {
        return try {
            // The random suffix keeps traces with the same name apart, so two "sync" traces
            // started together get different keys, for example "sync_<uuid1>" and "sync_<uuid2>".
            val uniqueKey = "${name}_${UUID.randomUUID()}"
            val trace = firebasePerformance?.newTrace(name)

            // If firebasePerformance is null, a null trace is stored here and the key is still
            // returned. stopTrace() then does nothing for that key.
            traceMap[uniqueKey] = trace

            trace?.start()
            uniqueKey
        } catch (e: Exception) {
            // Any failure returns null. Passing null to stopTrace() has no effect.
            null
        }
    }

    /**
     * Stops a trace associated with the given key.
     *
     * @param key The key of the trace.
     */
    fun stopTrace(key: String?) {
        try {
            val trace = traceMap[key]
            if (trace != null) {
                trace.stop()
                // The entry is removed only after stop(), so a second stopTrace() with the same
                // key does nothing.
                traceMap.remove(key)
            }
        } catch (e: Exception) {
        }
    }

}
