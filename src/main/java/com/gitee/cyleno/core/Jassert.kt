package com.gitee.cyleno.core

object Jassert {
    // Throws when the collection holds anything, naming what it holds.
    fun isEmpty(collection: Collection<*>) {
        check(collection.isEmpty()) { "Expected empty but was $collection" }
    }
}
