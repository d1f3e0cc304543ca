package com.soltetix.messenger.run

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

/**
 * Stand-in for the Google Drive server (which can't be had here): a small Drive v3 endpoint on this
 * machine, with just the calls the backup makes, kept in memory. The app reaches it through the
 * "driveRootUrl" setting (BackupHelper builds its Drive client with that root URL).
 * - POST upload/drive/v3/files?uploadType=resumable (file metadata) opens an upload session, and PUT
 *   to the session's Location stores the bytes as a file with id, size and md5Checksum;
 * - GET drive/v3/files?spaces=appDataFolder lists the files in the app data folder;
 * - GET (download/)drive/v3/files/ID?alt=media returns a file's bytes.
 * Every call needs a bearer token, as on Drive.
 */
class LocalDrive : AutoCloseable {
    private class StoredFile(val meta: JsonObject, val data: ByteArray)

    private val gson = Gson()
    private val files = ConcurrentHashMap<String, StoredFile>()
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    private val ids = AtomicLong()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The root URL to hand to the Drive client, ending in "/". */
    val rootUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    /** While set, downloads arrive damaged (first byte changed), as over a bad connection. */
    @Volatile var damaged = false

    /** Names of the stored files, in upload order. */
    val fileNames: List<String> get() = files.values.sortedBy { it.meta["id"].asString }.map { it.meta["name"].asString }

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString().toByteArray(), "text/plain")
            }
        }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            return error(ex, 401, "Login Required")
        }
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val raw = ex.requestBody.readBytes()
        val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
        when {
            ex.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val session = ids.incrementAndGet().toString()
                sessions[session] = if (body.isEmpty()) JsonObject() else gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java)
                ex.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$session")
                reply(ex, 200, ByteArray(0), "text/plain")
            }
            ex.requestMethod == "PUT" && path == "/upload/drive/v3/files" && query["upload_id"] != null -> {
                val meta = sessions.remove(query["upload_id"]) ?: return error(ex, 404, "No such upload")
                val id = "f" + ids.incrementAndGet()
                meta.addProperty("kind", "drive#file")
                meta.addProperty("id", id)
                meta.addProperty("size", body.size.toString())
                meta.addProperty("md5Checksum", String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(body))))
                if (!meta.has("parents")) meta.add("parents", gson.toJsonTree(listOf("root")))
                files[id] = StoredFile(meta, body)
                reply(ex, 200, gson.toJson(meta).toByteArray(), "application/json")
            }
            ex.requestMethod == "GET" && path == "/drive/v3/files" -> {
                val space = query["spaces"] ?: "drive"
                val parent = if (space == "appDataFolder") "appDataFolder" else "root"
                val list = files.values.filter { f -> f.meta["parents"].asJsonArray.any { it.asString == parent } }.map { it.meta }
                val result = JsonObject()
                result.addProperty("kind", "drive#fileList")
                result.add("files", gson.toJsonTree(list))
                reply(ex, 200, gson.toJson(result).toByteArray(), "application/json")
            }
            ex.requestMethod == "GET" && (path.startsWith("/drive/v3/files/") || path.startsWith("/download/drive/v3/files/")) -> {
                val file = files[path.substringAfterLast('/')] ?: return error(ex, 404, "File not found")
                if (query["alt"] == "media") reply(ex, 200, if (damaged) file.data.copyOf().also { it[0] = (it[0] + 1).toByte() } else file.data, "application/octet-stream")
                else reply(ex, 200, gson.toJson(file.meta).toByteArray(), "application/json")
            }
            else -> error(ex, 400, "Unsupported call ${ex.requestMethod} $path")
        }
    }

    private fun error(ex: HttpExchange, code: Int, message: String) {
        val error = JsonObject()
        val inner = JsonObject()
        inner.addProperty("code", code)
        inner.addProperty("message", message)
        error.add("error", inner)
        reply(ex, code, gson.toJson(error).toByteArray(), "application/json")
    }

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    override fun close() = server.stop(0)
}
