// Host stand-in: com.e1c.g5.i18n (localizable message lists).
package com.e1c.g5.i18n

import java.lang.reflect.Proxy

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Localizable

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuString(val value: String)

object LocalizableFactory {
    /** A proxy whose methods return their @RuString text with {0}, {1}... filled from the arguments. */
    @JvmStatic
    fun <T> create(type: Class<T>): T =
        type.cast(
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                val text = method.getAnnotation(RuString::class.java)?.value ?: method.name
                args.orEmpty().foldIndexed(text) { i, acc, arg -> acc.replace("{$i}", arg.toString()) }
            },
        )
}
