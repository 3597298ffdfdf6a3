/*
 * Tests the framework parts that run without commands or events. It covers scheduler timing and
 * shutdown through the Schedulers registry, the error logged for each enabled part whose package
 * is empty, and caching in CustomClassLoader. The registries are global objects, so the
 * empty-package test compares Schedulers.getAll() before and after instead of expecting it to be
 * empty.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.classes.CoroutineScheduler
import dev.valvovia.slashcommand.framework.handlers.Schedulers
import fixtures.loader.Plugin
import fixtures.loader.Working
import fixtures.scheduler.Ticker
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import net.dv8tion.jda.api.JDABuilder

class FrameworkTest {
    @Test
    fun `schedulers start after their delay, repeat every interval and stop`() {
        SlashCommandFramework.Builder(JDABuilder.createDefault("token")).enableCommands(false).enableEvents(false)
            .enableSchedulers(true).schedulerPackage("fixtures.scheduler").build()
        val ticker = Schedulers.get<Ticker>()
        // Zero right after build shows the first run waits for its delay.
        assertEquals(0, ticker.runs.get())
        Thread.sleep(750)
        // The wide range keeps the check stable under uneven timing.
        assertTrue(ticker.runs.get() in 2..7, "runs: ${ticker.runs.get()}")
        assertSame(ticker, Schedulers.getAll()[Ticker::class])
        // Only registered scheduler classes resolve, so asking for the base type throws.
        assertFailsWith<IllegalArgumentException> { Schedulers.get<CoroutineScheduler>() }

        Schedulers.shutdownAll()
        // After shutdownAll, the count must stay fixed over the following 300 ms.
        val stopped = ticker.runs.get()
        Thread.sleep(300)
        assertEquals(stopped, ticker.runs.get())
    }

    @Test
    fun `an enabled part with an empty package logs its error and starts nothing`() {
        // A snapshot, so the test can show that no scheduler was started.
        val schedulers = Schedulers.getAll()
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // Errors are captured from stderr, with autoflush so nothing is lost before the stream is
        // restored.
        System.setErr(PrintStream(log, true))
        try {
            SlashCommandFramework.Builder(JDABuilder.createDefault("token")).enableSchedulers(true).enableRestApi(true).build()
        } finally {
            System.setErr(stderr)
        }
        // Command and Event are reported too, though only Scheduler and Rest API were enabled
        // here, so those two parts are on unless turned off.
        for (part in listOf("Command", "Event", "Scheduler", "Rest API")) {
            assertContains(log.toString(), "$part package is empty")
        }
        assertEquals(schedulers, Schedulers.getAll())
    }

    @Test
    fun `class loader leaves out disabled and failing classes and rebuilds after invalidation`() {
        // Disabled and failing fixture classes are left out, leaving only Working.
        val first = CustomClassLoader.loadClasses<Plugin>("fixtures.loader").single()
        assertEquals(Working::class, first::class)
        // A repeat call returns the cached instance.
        assertSame(first, CustomClassLoader.loadClasses<Plugin>("fixtures.loader").single())

        // Invalidating the package makes the next load create new instances, and clearCache does
        // the same for every package.
        CustomClassLoader.invalidateCache("fixtures.loader")
        val second = CustomClassLoader.loadClasses<Plugin>("fixtures.loader").single()
        assertNotSame(first, second)

        CustomClassLoader.clearCache()
        assertNotSame(second, CustomClassLoader.loadClasses<Plugin>("fixtures.loader").single())
    }
}
