/*
 * Starts the REST part once, on a free local port with fixtures.rest, and checks answers through
 * java.net.http. The tests cover status codes with {"message":…} bodies, authorization, exception
 * mapping, the trailing-slash redirect and rate-limit headers. RestApi.start does not wait for the
 * server, so BeforeAll polls until /hello answers. All tests share that server.
 */
package dev.valvovia.slashcommand.framework

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import net.dv8tion.jda.api.JDABuilder
import org.junit.jupiter.api.BeforeAll

class RestApiTest {
    companion object {
        private val port = freePort()
        private val client = HttpClient.newHttpClient()

        @JvmStatic
        @BeforeAll
        fun start() {
            SlashCommandFramework.Builder(JDABuilder.createDefault("token")).enableCommands(false).enableEvents(false)
                .enableRestApi(true).restApiPackage("fixtures.rest").restApiBindHost("127.0.0.1:$port").build()
            // Requests fail with an exception until the server accepts connections, so success is
            // the readiness signal.
            eventually { runCatching { request("/hello") }.isSuccess }
        }

        /**
         * headers are name and value pairs in turn. A body makes the request a POST, and otherwise
         * it stays GET.
         */
        private fun request(path: String, vararg headers: String, body: String? = null): HttpResponse<String> {
            val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            if (headers.isNotEmpty()) builder.headers(*headers)
            if (body != null) builder.POST(HttpRequest.BodyPublishers.ofString(body))
            return client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        }
    }

    private fun assertAnswer(status: Int, message: String, response: HttpResponse<String>) {
        assertEquals(status, response.statusCode())
        assertEquals("""{"message":"$message"}""", response.body())
    }

    @Test
    fun `routes answer what their handlers respond`() {
        assertAnswer(200, "hello", request("/hello"))
        assertAnswer(200, "ping", request("/echo", body = "ping"))
    }

    @Test
    fun `authorization runs first and hands its value to the handler`() {
        // With no Authorization header, the authorization rejects the request before the handler
        // runs. With "abc", its value reaches the handler.
        assertAnswer(401, "Missing token", request("/secure"))
        assertAnswer(200, "user-of-abc", request("/secure", "Authorization", "abc"))
        // A route whose required authorization class was not loaded answers 500.
        assertAnswer(500, "Authorization handler not found", request("/unloaded"))
    }

    @Test
    fun `handler exceptions map to status codes, hiding an internal error's message`() {
        assertAnswer(400, "bad input", request("/fail/bad"))
        assertAnswer(404, "no such thing", request("/fail/missing"))
        // Exceptions other than the mapped kinds hide their own message.
        assertAnswer(500, "Internal Server Error", request("/fail/other"))
    }

    @Test
    fun `a trailing slash redirects`() {
        val response = request("/hello/")
        assertEquals(301, response.statusCode())
        // The redirect target drops only the trailing slash.
        assertEquals("/hello", response.headers().firstValue("Location").get())
    }

    @Test
    fun `rate limits count per client and route and lift after the block`() {
        // CF-Connecting-IP identifies the client. The limit is 2, so remaining counts down 1, then
        // 0.
        val first = request("/limited", "CF-Connecting-IP", "a")
        assertEquals("2", first.headers().firstValue("X-Ratelimit-Limit").get())
        assertEquals("1", first.headers().firstValue("X-Ratelimit-Remaining").get())
        assertEquals("0", request("/limited", "CF-Connecting-IP", "a").headers().firstValue("X-Ratelimit-Remaining").get())

        // The third request within the period is refused with a Retry-After header.
        val denied = request("/limited", "CF-Connecting-IP", "a")
        assertAnswer(429, "Rate limit exceeded. Try again later.", denied)
        assertEquals(true, denied.headers().firstValue("Retry-After").isPresent)
        // Counters are kept per client and per route, so another client or another route is
        // unaffected.
        assertEquals(200, request("/limited", "CF-Connecting-IP", "b").statusCode())
        assertEquals(200, request("/limited2", "CF-Connecting-IP", "a").statusCode())

        // Waits just over a second, which lets the block on client a end.
        Thread.sleep(1_100)
        assertEquals(200, request("/limited", "CF-Connecting-IP", "a").statusCode())
    }
}
