package com.elnevel.app.model.helper

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

object HttpHandlerGET {
    fun makeServiceCall(reqUrl: String, header: HashMap<String, String>?): String? {
        try {
            val url = URL(reqUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if(header !=null && header.containsKey("Authorization")){
                conn.setRequestProperty("Authorization", header["Authorization"])
            }

            if (conn.responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                return "Service Unavailable"
            }
            val inputStream = if (conn.responseCode in 200..399) {
                conn.inputStream
            } else {
                conn.errorStream
            }
            return inputStream.bufferedReader().use { it.readText() }
        } catch (e: SocketTimeoutException) {
            return "Request Timeout"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
