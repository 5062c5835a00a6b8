/*
 * Mutable location record with coordinates and a Type defaulting to OFF_TRIP. Every field has a
 * default, so a no-argument instance is valid.
 */
package com.elnevel.app.model

data class Location (

    var ti: Long =0L,
    var lat :Double =0.0,
    var lon :Double =0.0,
    var sp :Int =0,
    var di: Float =0.0f,
    var co: Int=0,
    var type: Type= Type.OFF_TRIP,
    var returnBackKey: Long = -1L
) {



    override fun toString(): String {
        return "Location(ti=$ti, lat=$lat, lon=$lon, sp=$sp, di=$di, co=$co, type=$type, returnBackKey=$returnBackKey)"
    }


}
