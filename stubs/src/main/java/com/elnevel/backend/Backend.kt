// Stands in for the NeoTrack server at https://api.example/api/v2/ (and its device server): an HTTPS server on
// 127.0.0.1:443 that answers from the state loaded from backend/seed.json and changed by the requests it gets.
package com.elnevel.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Answer(val code: Int, val json: JsonElement?, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

object Backend {
    private val password = "neotrack".toCharArray()
    private val random = SecureRandom()
    internal val gson = Gson()
    private var server: HttpsServer? = null
    private var log: PrintWriter? = null

    internal lateinit var seed: Seed
    /** The moment the seed was loaded: trip times in the seed count from here. */
    internal var base = 0L
    internal val tokens = HashMap<String, String>()
    private val sentOtp = HashMap<String, String>()
    internal val pendingOtp = HashMap<String, String>()
    internal val paid = HashSet<String>()
    internal val recorded = HashMap<String, MutableList<JsonObject>>()

    val dir: File get() = File(System.getProperty("neotrack.backend.dir") ?: "stubs/target/backend")
    val logFile: File get() = File(dir, "backend.log")

    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        dir.mkdirs()
        log = PrintWriter(FileWriter(logFile, true), true)
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        log("started on 127.0.0.1:443")
    }

    /** Reloads the seed and drops tokens, OTPs, payments and recorded commands; trip times count from now again. */
    @Synchronized
    fun reset() {
        seed = Backend::class.java.getResourceAsStream("/backend/seed.json")!!.reader().use { gson.fromJson(it, Seed::class.java) }
        base = System.currentTimeMillis()
        tokens.clear()
        sentOtp.clear()
        pendingOtp.clear()
        paid.clear()
        recorded.clear()
    }

    @Synchronized
    fun lastOtp(mobile: String): String? = account(mobile)?.let { sentOtp[it.userid] }

    @Synchronized
    fun markPaid(mobile: String) {
        paid += account(mobile)!!.userid
    }

    /** The account with this mobile number, given with its dialling code ("919876543210") or without. */
    @Synchronized
    fun account(mobile: String) = seed.accounts.find { it.mobile == mobile || it.phone == mobile }

    @Synchronized
    fun user(userid: String) = seed.accounts.find { it.userid == userid }

    @Synchronized
    fun child(userid: String) = seed.children.find { it.userid == userid }

    @Synchronized
    fun school(userid: String) = seed.schools.find { it.userid == userid }

    /** A vehicle or watch with its device settings; "r1_c101" (route id with the user id the app appends) finds "r1". */
    @Synchronized
    fun route(id: String) = seed.routes.find { it.id == id.substringBefore('_') }

    /** Commands recorded for a watch or vehicle: each is the request body plus "command" and "recordedAt" (epoch ms). */
    @Synchronized
    fun commands(watchId: String): List<JsonObject> = recorded[watchId.substringBefore('_')]?.toList() ?: listOf()

    internal fun sendOtp(a: Account): String {
        val code = "%04d".format(random.nextInt(10_000))
        sentOtp[a.userid] = code
        pendingOtp[a.userid] = code
        log("OTP $code for ${a.mobile}")
        return code
    }

    internal fun newToken(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a.userid }

    internal fun log(line: String) {
        log?.println("${Date()} $line")
    }

    private fun serve(ex: HttpExchange) {
        val answer = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            synchronized(this) {
                Api.answer(ex.requestMethod, ex.requestURI.path.removePrefix("/api/v2/"), query,
                    ex.requestHeaders.getFirst("Authorization"), body)
            }
        } catch (e: Exception) {
            Answer(400, Api.fail("Bad request: ${e.message}"))
        }
        log("${ex.requestMethod} ${ex.requestURI} -> ${answer.code}")
        val bytes = answer.bytes ?: answer.json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", answer.type)
        ex.sendResponseHeaders(answer.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    Backend.start()
    println("NeoTrack backend listening on https://127.0.0.1:443/api/v2/ (as api.example); log: ${Backend.logFile.absolutePath}")
    Thread.currentThread().join()
}
