/*
 * Single global holder of an ETA and ETA text, both null until their setters run.
 */
package com.elnevel.app.model

object InfoWindowEta {

    internal var eta: String? = null
    internal var etaTxt: String? = null

    fun getEta(): String? {
        return eta
    }

    fun setEta(eta: String) {
        this.eta = eta
    }

    fun getEtaTxt(): String? {
        return etaTxt
    }

    fun setEtaTxt(eta: String) {
        etaTxt = eta
    }
}
