package dev.valvovia.slashcommand.framework

import io.ktor.server.application.PipelineCall
import io.ktor.server.request.uri
import io.ktor.server.response.respondRedirect
import io.ktor.util.pipeline.PipelineContext

/**
 * Strips a trailing slash from the request URI and redirects permanently to the cleaned URI,
 * then finishes the pipeline.
 */
internal class TrailingSlashRedirect : suspend (PipelineContext<Unit, PipelineCall>, Unit) -> Unit {
    override suspend fun invoke(pipeline: PipelineContext<Unit, PipelineCall>, subject: Unit) {
        val uri = pipeline.context.request.uri
        if (uri != "/" && uri.endsWith("/")) {
            // Leading slashes and backslashes collapse to one, so "//x/" redirects to "/x" rather
            // than to a protocol-relative URL.
            val target = "/" + uri.removeSuffix("/").trimStart('/', '\\')
            pipeline.context.respondRedirect(url = target, permanent = true)
            pipeline.finish()
        }
    }
}
