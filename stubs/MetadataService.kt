/*
 * Stand-in for the Cloud-Inject metadata service (CloudInjectSite.METADATA), which can't be reached
 * from here: a small HTTP server on 127.0.0.1, written from the plugin's calls, that keeps each
 * upload under a folder and prints one line per request. Arguments: port, folder.
 */
package io.ellarix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ellarix.gradle.compression.Compression
import io.ellarix.gradle.index.Indexer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

fun main(args: Array<String>) {
    val folder = File(args[1])
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", args[0].toInt()), 0)
    server.createContext("/") { answer(it, folder) }
    server.start()
    println("Metadata service stand-in on http://127.0.0.1:${args[0]}/, keeping uploads in $folder")
}

private fun answer(exchange: HttpExchange, folder: File) {
    val uri = exchange.requestURI
    val version = uri.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
        .firstOrNull { it[0] == "version" && it.size == 2 }?.let { URLDecoder.decode(it[1], Charsets.UTF_8) }
    var kept = ""
    val status = when {
        exchange.requestMethod != "POST" || uri.path !in setOf("/mapping/file", "/mapping/index") -> 404
        exchange.requestHeaders.getFirst("X-API-KEY").isNullOrEmpty() -> 401
        version.isNullOrEmpty() -> 400
        else -> {
            kept = keep(uri.path, filePart(exchange), File(folder, version).apply { mkdirs() })
            200
        }
    }
    println("${exchange.requestMethod} $uri: $status $kept")
    exchange.sendResponseHeaders(status, -1)
    exchange.close()
}

private fun keep(path: String, gz: ByteArray, versionFolder: File): String {
    val mapping = File(versionFolder, "mapping.txt")
    if (path == "/mapping/file") {
        Compression.unGzipToFile(gz.inputStream(), mapping)
        return "kept $mapping"
    }
    val index = Compression.unGzipToText(gz)
    File("$mapping.index").writeText(index)
    return "kept $mapping.index, ${Indexer.extractMappingIndex(index).size} classes"
}

/** The content of the request's multipart file part. */
private fun filePart(exchange: HttpExchange): ByteArray {
    val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
    val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
    return body.substringAfter(boundary).substringAfter("\r\n\r\n").substringBefore("\r\n$boundary")
        .toByteArray(Charsets.ISO_8859_1)
}
