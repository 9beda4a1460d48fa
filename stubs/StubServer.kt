// Stand-in for the app's server, for local runs and tests: an in-memory HTTP server on
// 127.0.0.1 that serves the /api/v1 endpoints the app calls, plus generated and uploaded audio.
package com.beltara.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** What GET version answers; [apk] is served at the download URL when set. */
data class VersionInfo(
    val versionCode: Int = 39,
    val versionName: String = "0.31.2",
    val notes: String = "",
    val forceUpdate: Boolean = false,
    val apk: ByteArray? = null,
)

class StubServer {
    /** Version answer; a test may set a newer one to offer an update. */
    @Volatile var version = VersionInfo()

    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var api: Api? = null

    val port: Int get() = http?.address?.port ?: error("server not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1:[port] (0 = any free port); every start begins from freshly seeded state. */
    fun start(port: Int = 0): StubServer {
        check(http == null) { "already started" }
        api = Api(this)
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        http = s; pool = p
        return this
    }

    /** Stops serving and drops the state, uploads included. */
    fun stop() {
        http?.stop(0); pool?.shutdownNow(); api?.close()
        http = null; pool = null; api = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val api = api ?: return
            val path = ex.requestURI.rawPath
            when {
                path.startsWith("/media/") -> serveMedia(ex, api.media(path.removePrefix("/media/")), path)
                path.startsWith("/api/v1/") -> {
                    val bytes = ex.requestBody.readBytes()
                    val call = Call(
                        method = ex.requestMethod.uppercase(),
                        segments = path.removePrefix("/api/v1/").trim('/').split('/').map(::decodeSegment),
                        query = parseQuery(ex.requestURI.rawQuery),
                        body = bytes,
                        contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty(),
                        token = ex.requestHeaders.getFirst("Authorization")?.trim()
                            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim(),
                        origin = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl,
                    )
                    val (code, body) = api.dispatch(call)
                    send(ex, code, "application/json; charset=utf-8", body.toString().toByteArray())
                }
                else -> send(ex, 404, "application/json; charset=utf-8", err("接口不存在"))
            }
        } catch (e: Throwable) {
            runCatching { send(ex, 500, "application/json; charset=utf-8", err(e.message ?: "服务器内部错误")) }
        } finally {
            ex.close()
        }
    }

    /** Serves audio (and the update package) with Content-Length and single-range support. */
    private fun serveMedia(ex: HttpExchange, bytes: ByteArray?, name: String) {
        if (bytes == null) { send(ex, 404, "application/json; charset=utf-8", err("文件不存在")); return }
        val type = when (name.substringAfterLast('.').lowercase()) {
            "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"; "m4a", "aac" -> "audio/mp4"; "ogg" -> "audio/ogg"
            "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
        }
        val total = bytes.size
        var start = 0; var end = total - 1; var code = 200
        val range = ex.requestHeaders.getFirst("Range")?.trim()
        val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) }
        if (m != null) {
            val (a, b) = m.destructured
            if (a.isEmpty() && b.isNotEmpty()) start = maxOf(0, total - (b.toLongOrNull() ?: 0L).toInt().coerceAtLeast(0))
            else if (a.isNotEmpty()) {
                start = a.toLongOrNull()?.coerceAtMost(Int.MAX_VALUE.toLong())?.toInt() ?: Int.MAX_VALUE
                if (b.isNotEmpty()) end = minOf(b.toLongOrNull() ?: Long.MAX_VALUE, (total - 1).toLong()).toInt()
            }
            if (start >= total || start > end || (a.isEmpty() && b.isEmpty())) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                send(ex, 416, "application/json; charset=utf-8", err("请求范围无效"))
                return
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        send(ex, code, type, bytes.copyOfRange(start, end + 1))
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod.equals("HEAD", true)) {
            ex.responseHeaders.set("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        }
    }

    private fun err(msg: String) = obj("error" to msg).toString().toByteArray()

    private fun decodeSegment(s: String) = runCatching { URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8) }.getOrDefault(s)

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('='); val v = it.substringAfter('=', "")
        fun d(x: String) = runCatching { URLDecoder.decode(x, Charsets.UTF_8) }.getOrDefault(x)
        d(k) to d(v)
    }
}

/** Starts the stand-in on the port given as first argument (default 8787) and blocks. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("stub server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}

/** An API error answered as {"error": message} with [status]. */
internal class ApiError(val status: Int, message: String) : RuntimeException(message)

/** One parsed API request. */
internal class Call(
    val method: String,
    val segments: List<String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val contentType: String,
    val token: String?,
    val origin: String,
) {
    var params: Map<String, String> = emptyMap()
    var user: User? = null
    val me: User get() = user ?: throw ApiError(401, "请先登录")

    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject(emptyMap())
        else runCatching { kotlinx.serialization.json.Json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonObject }
            .getOrElse { throw ApiError(400, "请求体不是有效的 JSON 对象") }
    }
    val form: Multipart by lazy { Multipart.parse(contentType, body) }
    val isMultipart get() = contentType.startsWith("multipart/form-data", ignoreCase = true)

    fun str(k: String): String? = (json[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
    fun long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
    fun bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
    fun q(k: String): String? = query[k]?.takeIf { it.isNotBlank() }
    fun qi(k: String, def: Int, max: Int = 200): Int = (q(k)?.toIntOrNull() ?: def).coerceIn(1, max)
    fun id(k: String): Long = params[k]?.toLongOrNull() ?: throw ApiError(404, "内容不存在")
    fun need(k: String, msg: String): String = str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, msg)
}

/** Minimal multipart/form-data reader: text fields plus file parts (name, filename, bytes). */
internal class Multipart(val fields: Map<String, String>, val files: Map<String, Pair<String, ByteArray>>) {
    /** The file part [name], else the first file part of any name. */
    fun file(name: String): Pair<String, ByteArray>? = files[name] ?: files.values.firstOrNull()

    companion object {
        fun parse(contentType: String, body: ByteArray): Multipart {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
                ?: throw ApiError(400, "需要 multipart/form-data 请求")
            val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
            val fields = LinkedHashMap<String, String>(); val files = LinkedHashMap<String, Pair<String, ByteArray>>()
            var pos = indexOf(body, delim, 0)
            while (pos >= 0) {
                var start = pos + delim.size
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
                val next = indexOf(body, delim, start)
                if (next < 0) break
                val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
                if (headEnd in 0 until next) {
                    val headers = String(body, start, headEnd - start, Charsets.UTF_8)
                    var dataEnd = next
                    if (dataEnd - 2 >= headEnd + 4 && body[dataEnd - 2] == '\r'.code.toByte()) dataEnd -= 2
                    val data = body.copyOfRange(headEnd + 4, dataEnd)
                    val disp = headers.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                    val name = Regex("[; ]name=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                    val filename = Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
                    if (name != null) {
                        if (filename != null) files[name] = filename to data else fields[name] = String(data, Charsets.UTF_8)
                    }
                }
                pos = next
            }
            return Multipart(fields, files)
        }

        private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** JSON builders; null values are left out so no non-null field is ever sent as null. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.filterNotNull().map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })

internal val OK = obj("ok" to true)
