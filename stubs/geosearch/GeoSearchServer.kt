// Stand-in for the geo-search server that LocationPickerActivity's place search asks: it answers
// GET ...?q=<text> with a JSON array of the places in a gazetteer file (name, type, lat and lon,
// tab-separated) whose names contain the text, ignoring case.
package geosearch

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

fun startGeoSearchServer(port: Int, gazetteer: File): HttpServer {
    val places = gazetteer.readLines().filter { it.isNotBlank() }.map { it.split("\t") }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/") { exchange ->
        val q = exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("q=") }.orEmpty().removePrefix("q=")
        val text = URLDecoder.decode(q, "UTF-8")
        val body = places.filter { it[0].contains(text, true) }.joinToString(",", "[", "]") { (name, type, lat, lon) ->
            "{\"display_name\":${quote(name)},\"type\":${quote(type)},\"lat\":$lat,\"lon\":$lon}"
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

/** Arguments: the port (8080) and the gazetteer (stubs/geosearch/gazetteer.tsv). */
fun main(args: Array<String>) {
    startGeoSearchServer(args.getOrElse(0) { "8080" }.toInt(), File(args.getOrElse(1) { "stubs/geosearch/gazetteer.tsv" }))
}
