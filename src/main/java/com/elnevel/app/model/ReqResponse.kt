/*
 * Single global holder for one nullable key and one JSON string.
 */
package com.elnevel.app.model

object ReqResponse {
    var key: String? = null
    var json: String? = null
}
