/*
 * Starts an embedded Netty HTTP server that serves handler methods of the IRoute controllers that
 * CustomClassLoader finds in one package. start first loads the IAuthorization implementations
 * into authHandlers, then the controllers. It parses the bind address, installs JSON content
 * negotiation and a trailing-slash interceptor, and registers each qualifying method under its
 * controller's path and HTTP method. Each method is wrapped in a RouteHandler together with its
 * Ratelimit and RequiredAuth annotations. The server is started without blocking the caller.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.Ratelimit
import dev.valvovia.slashcommand.framework.annotations.RequiredAuth
import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import dev.valvovia.slashcommand.framework.handlers.RatelimitHandler
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import dev.valvovia.slashcommand.framework.interfaces.IRoute
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.head
import io.ktor.server.routing.options
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.findAnnotation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Serves the IRoute controllers of a package, guarded by its IAuthorization implementations.
 */
object RestApi {
    /**
     * Used for unsupported route methods and for the startup message.
     */
    val logger: Logger = LoggerFactory.getLogger(RestApi::class.java)
    /**
     * Created once with the object, so any state it keeps lasts as long as the process.
     */
    val rateLimitHandler = RatelimitHandler()
    /**
     * Empty until start runs, and only start can replace it, so looking up an authorization before
     * that finds nothing.
     */
    var authHandlers: List<IAuthorization<*>> = emptyList()
        private set

    fun start(bindHost: String, packagePath: String) {
        // Authorizations are loaded before the server is built, so they are in place before any
        // request arrives.
        authHandlers = CustomClassLoader.loadClasses<IAuthorization<*>>(packagePath)
        val controllers = CustomClassLoader.loadClasses<IRoute>(packagePath)
        val (host, port) = bindHost.split(":")

        embeddedServer(Netty, port = port.toInt(), host = host) {
            install(ContentNegotiation) { json() }
            // Runs in the Plugins phase, ahead of routing, which is how "/hello/" is answered with
            // a redirect before any route matches.
            intercept(ApplicationCallPipeline.Plugins, TrailingSlashRedirect())
            routing {
                for (controller in controllers) {
                    // A controller supplies one path and one HTTP method, and all of its
                    // qualifying methods are registered with both.
                    val path = controller.getPath()
                    // Only methods declared on the controller's own class qualify, and they must
                    // take exactly one argument of type ApplicationCall. parameters[0] is the
                    // instance, so fun handle(call: ApplicationCall) has two parameters.
                    val functions = controller::class.declaredMemberFunctions
                        .filter { it.parameters.size == 2 && it.parameters[1].type.classifier == ApplicationCall::class }
                    for (function in functions) {
                        // Either annotation is null when the method does not carry it.
                        val handler = RouteHandler(
                            function.findAnnotation<Ratelimit>(),
                            path,
                            function.findAnnotation<RequiredAuth>(),
                            function,
                            controller,
                        )
                        when (controller.getMethod()) {
                            RouteMethod.GET -> get(path, GetRouteBody(handler))
                            RouteMethod.HEAD -> head(path, HeadRouteBody(handler))
                            RouteMethod.POST -> post(path, PostRouteBody(handler))
                            RouteMethod.PUT -> put(path, PutRouteBody(handler))
                            RouteMethod.DELETE -> delete(path, DeleteRouteBody(handler))
                            RouteMethod.OPTIONS -> options(path, OptionsRouteBody(handler))
                            RouteMethod.PATCH -> patch(path, PatchRouteBody(handler))
                            else -> logger.error("${controller.getMethod()} is not supported: $path")
                        }
                    }
                }
            }
        }.start(wait = false)
        // Logged right after start returns, because wait = false does not block here.
        logger.info("Rest API listening on $bindHost")
    }
}

/**
 * The loaded implementation of [auth], or null if that class was not loaded.
 */
fun List<IAuthorization<*>>.getAuthImplementation(auth: KClass<out IAuthorization<*>>): IAuthorization<*>? =
    firstOrNull { it::class == auth }
