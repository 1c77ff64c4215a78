package com.linkedin.audiencenetwork.core

/** Names the module a dependency belongs to, such as "CORE_MODULE". */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
