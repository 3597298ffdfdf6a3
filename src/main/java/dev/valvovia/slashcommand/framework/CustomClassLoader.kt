/*
 * Finds the classes under a package that implement or extend a requested type, and creates at most
 * one instance per class name. It keeps three caches: scan results, instance lists and instances.
 * loadClasses returns a cached list for the package and type unless the entry is missing, expired
 * or a rescan is forced. Otherwise scanAndCacheClasses takes a ClassGraph result from
 * getScanResultForPackage and builds each instance through instantiateClass. clearCache and
 * invalidateCache close the held ScanResults before dropping entries.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.Disabled
import io.github.classgraph.ClassGraph
import io.github.classgraph.ClassInfo
import io.github.classgraph.ScanResult
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object CustomClassLoader {

    val logger: Logger = LoggerFactory.getLogger(CustomClassLoader::class.java)
    val packageScanCache = ConcurrentHashMap<String, ScanResult>()
    val classCache = ConcurrentHashMap<CacheKey, CacheEntry<*>>()
    /**
     * Keyed by fully qualified class name, so instances are shared across target types and
     * invalidateCache can drop a package by prefix.
     */
    val instanceCache = ConcurrentHashMap<String, Any?>()
    private const val CACHE_DURATION = 300_000 // 5분

    data class CacheKey(
        val packagePath: String,
        val targetType: Class<*>,
    )

    data class CacheEntry<T>(
        val instances: List<T>,
        val lastScanTime: Long = System.currentTimeMillis(),
    )

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> loadClasses(
        packagePath: String,
        forceRescan: Boolean = false,
    ): List<T> {
        /**
         * Pairing package with target type keeps the lists for different requested types under one
         * package apart.
         */
        val cacheKey = CacheKey(packagePath, T::class.java)
        val cachedEntry = classCache[cacheKey]

        /**
         * An entry stays fresh until more than CACHE_DURATION ms have passed; one scanned 300,001
         * ms ago is rescanned.
         */
        if (!forceRescan && cachedEntry != null && !isCacheExpired(cachedEntry.lastScanTime)) {
            return cachedEntry.instances as List<T>
        }

        return scanAndCacheClasses(packagePath, T::class)
    }

    inline fun <reified T : Any> scanAndCacheClasses(
        packagePath: String,
        targetType: KClass<T>,
    ): List<T> {
        val scanResult = getScanResultForPackage(packagePath)
        val cacheKey = CacheKey(packagePath, targetType.java)

        // Interfaces are matched by implementation, other types by subclassing.
        val classes =
            if (targetType.java.isInterface) {
                scanResult.getClassesImplementing(targetType.java)
            } else {
                scanResult.getSubclasses(targetType.java)
            }

        val instances =
            classes
                .filterNot { it.hasAnnotation(Disabled::class.java.name) }
                .mapNotNull { classInfo ->
                    instantiateClass<T>(classInfo)
                }

        classCache[cacheKey] = CacheEntry(instances)
        return instances
    }

    /**
     * compute runs atomically per package key, so concurrent callers for one package trigger one
     * scan; the lambda never yields null, which the trailing !! relies on.
     */
    fun getScanResultForPackage(packagePath: String): ScanResult =
        packageScanCache.compute(packagePath) { _, existingResult ->
            when {
                existingResult != null && !isCacheExpired(System.currentTimeMillis()) -> existingResult

                else -> {
                    // 기존 ScanResult가 있다면 명시적으로 닫음
                    existingResult?.let {
                        try {
                            it.close()
                        } catch (e: Exception) {
                            logger.warn("Error closing existing ScanResult: ${e.message}")
                        }
                    }

                    // 새로운 스캔 수행
                    try {
                        logger.info("Scanning package: $packagePath")
                        ClassGraph()
                            .enableAllInfo()
                            .acceptPackages(packagePath)
                            .scan()
                    } catch (e: Exception) {
                        logger.error("Error scanning package $packagePath: ${e.message}", e)
                        throw e
                    }
                }
            }
        }!!

    /**
     * Kotlin objects yield their singleton, other classes need a no-argument constructor; since
     * computeIfAbsent stores nothing for a null result, a failed class is tried again on the next
     * scan.
     */
    inline fun <reified T> instantiateClass(classInfo: ClassInfo): T? =
        instanceCache.computeIfAbsent(classInfo.name) {
            try {
                val loadedClass = classInfo.loadClass()
                loadedClass.kotlin.objectInstance ?: loadedClass.getDeclaredConstructor().newInstance()
            } catch (e: Exception) {
                logger.error("Failed to instantiate ${classInfo.simpleName}: ${e.message}")
                null
            }
        } as T?

    fun isCacheExpired(timestamp: Long): Boolean =
        System.currentTimeMillis() - timestamp > CACHE_DURATION

    fun clearCache() {
        // ScanResults hold resources that emptying the map alone would not release.
        packageScanCache.values.forEach { scanResult ->
            try {
                scanResult.close()
            } catch (e: Exception) {
                logger.warn("Error closing ScanResult: ${e.message}")
            }
        }
        packageScanCache.clear()
        classCache.clear()
        instanceCache.clear()
        logger.info("CustomClassLoader cache cleared")
    }

    fun invalidateCache(packagePath: String) {
        packageScanCache[packagePath]?.close()
        packageScanCache.remove(packagePath)
        classCache.entries.removeIf { it.key.packagePath == packagePath }
        // The trailing dot keeps a sibling package such as a.bc from matching a.b.
        instanceCache.keys.removeIf { it.startsWith("$packagePath.") }
        logger.info("Cache invalidated for package: $packagePath")
    }

    fun close() {
        clearCache()
    }
}
