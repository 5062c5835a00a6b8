/*
 * Sends an HTTP request with a JSON content type and an optional body, then returns the response
 * text, or an empty string if any step throws.
 */
package com.elnevel.app.model.helper

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object HttpHandlerPOST {
    fun makeServiceCall(reqUrl: String, body: String?, header: HashMap<String, String>?, type: String): String {
        try {
            val url = URL(reqUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = type
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.setRequestProperty("Content-Type", "application/json")
            // Of the given header map, only the Authorization entry is copied onto the request.
            if(header !=null && header.containsKey("Authorization")){
                conn.setRequestProperty("Authorization", header["Authorization"])
            }

            conn.connect()
            val os: OutputStream = conn.outputStream
            os.write(body?.toByteArray(Charset.forName("UTF-8")))
            os.close()

            // Statuses 200 to 399 read the normal stream, and any other status reads the error
            // stream, so error bodies still come back as text.
            val inputStream = if (conn.responseCode in 200..399) {
                conn.inputStream
            } else {
                conn.errorStream
            }
            return inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
