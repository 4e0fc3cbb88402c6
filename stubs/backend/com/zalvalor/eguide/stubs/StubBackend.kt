package com.zalvalor.eguide.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the eGuide REST backend, which can't be had here: a small HTTP server on a free
 * localhost port that serves the users, eGuides, contents, messages and images in [dataDir]
 * (data.json and media/), and records the analytics posts it is sent.
 */
class StubBackend(val dataDir: File = File("stubs/backend/data")) {
    val data: JsonObject = JsonParser.parseString(File(dataDir, "data.json").readText()).asJsonObject
    val analyticsPosts = CopyOnWriteArrayList<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, "{}")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun eGuide(slug: String): JsonObject? = data.getAsJsonArray("eguides").map { it.asJsonObject }
            .firstOrNull { it.getAsJsonObject("eguide")["slug"].asString == slug }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")
        val user = data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["token"].asString == token }
        if (path[0] == "media") {
            val file = File(dataDir, path.joinToString("/"))
            return if (file.isFile) send(exchange, 200, file.readBytes()) else send(exchange, 404, "{}")
        }
        when (path.getOrNull(1)) {
            "login" -> {
                val body = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                val login = data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull {
                    it["username"] == body["username"] && it["password"] == body["password"]
                } ?: return send(exchange, 401, "{\"detail\": \"Invalid username or password\"}")
                send(exchange, 200, JsonObject().apply {
                    add("token", login["token"])
                    add("eguideSlugs", login["eguideSlugs"])
                })
            }
            "analytics" -> {
                val post = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                println("Stub backend: analytics $post")
                analyticsPosts.add(post)
                send(exchange, 201, "{}")
            }
            "eguides" -> if (path.size == 2) {
                val filters = exchange.requestURI.rawQuery?.split('&')?.map { it.split('=').map { URLDecoder.decode(it, "UTF-8") } }
                        ?: emptyList()
                send(exchange, 200, objects(data.getAsJsonArray("eguides").map { it.asJsonObject["eguide"] }.filter { eGuide ->
                    filters.all { eGuide.asJsonObject[it[0]]?.asString == it.getOrNull(1) }
                }))
            } else {
                val eGuide = eGuide(path[2]) ?: return send(exchange, 404, "{}")
                val version = eGuide["version"].asInt
                when (path.getOrNull(3)) {
                    "current-version" -> send(exchange, 200, JsonObject().apply {
                        addProperty("url", "${url}api/eguides/${path[2]}/content/$version/")
                        addProperty("versionNumber", version)
                        addProperty("userLevel", user?.get("level")?.asInt ?: 0)
                        add("changelog", eGuide["changelog"])
                    })
                    "content" -> if (path.getOrNull(4) == "$version") send(exchange, 200, eGuide["content"])
                                 else send(exchange, 404, "{}")
                    "draft" -> if (user == null) send(exchange, 401, "{}")
                               else send(exchange, 200, eGuide["draft"] ?: eGuide["content"])
                    "messages" -> send(exchange, 200, objects(eGuide.getAsJsonArray("messages")))
                    else -> send(exchange, 404, "{}")
                }
            }
            else -> send(exchange, 404, "{}")
        }
    }

    private fun objects(list: Iterable<JsonElement>) = JsonObject().apply {
        add("objects", com.google.gson.JsonArray().apply { list.forEach { add(it) } })
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
