// Host stand-in: com.e1c.g5rt.appengine.core.commons.di (the host's DI scopes and bindings).
package com.e1c.g5rt.appengine.core.commons.di

@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationScope

@Retention(AnnotationRetention.RUNTIME)
annotation class ApplicationScoped

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class DiBinding
