package com.gitee.cyleno.guice

import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.Module
import kotlin.reflect.KProperty
import kotlin.reflect.javaType

object Jguice {
    // Set once by init, from the caller's modules.
    private lateinit var injector: Injector

    fun init(vararg modules: Module) {
        injector = Guice.createInjector(*modules)
    }

    fun <T> getInstance(key: Key<T>): T = injector.getInstance(key)

    // `val x: T by Jguice` looks T up in the injector on every access.
    @OptIn(ExperimentalStdlibApi::class)
    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T =
        getInstance(Key.get(property.returnType.javaType)) as T
}
