package com.linkedin.audiencenetwork.core

/** Names the coroutine context a dependency is, such as "IO_COROUTINE_CONTEXT". */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
