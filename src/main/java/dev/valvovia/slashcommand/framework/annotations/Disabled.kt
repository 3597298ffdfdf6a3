package dev.valvovia.slashcommand.framework.annotations

/**
 * Classes carrying this annotation are left out by CustomClassLoader.
 */
@Target(AnnotationTarget.CLASS)
annotation class Disabled
