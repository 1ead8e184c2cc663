/*
 * Gives coroutine verticles a shared tinylog Logger as their protected log.
 */
package com.gitee.cyleno.vertx.verticle

import io.vertx.kotlin.coroutines.CoroutineVerticle
import org.tinylog.kotlin.Logger

abstract class BaseCoroutineVerticle : CoroutineVerticle() {
    protected val log = Logger
}
