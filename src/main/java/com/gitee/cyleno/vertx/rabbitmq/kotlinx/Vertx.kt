/*
 * Adds extension helpers for RabbitMQ messages: reading the routing key, decoding the body as
 * JSON, typed values or gzipped JSON, and listing dead-letter origins from the x-death header.
 */
package com.gitee.cyleno.vertx.rabbitmq.kotlinx

import com.fasterxml.jackson.module.kotlin.readValue
import com.gitee.cyleno.core.MAPPER
import com.gitee.cyleno.vertx.kotlinx.unGzip
import io.netty.buffer.ByteBufInputStream
import io.vertx.core.buffer.Buffer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.rabbitmq.RabbitMQMessage
import java.nio.charset.StandardCharsets
import java.util.BitSet
import reactor.rabbitmq.AcknowledgableDelivery

fun RabbitMQMessage.routingKey(): String = envelope().routingKey

fun RabbitMQMessage.jsonObject(): JsonObject = this.body().toJsonObject()

fun RabbitMQMessage.jsonArray(): JsonArray = this.body().toJsonArray()

// Known types are read directly from the buffer; anything else is deserialized with Jackson.
inline fun <reified T : Any> RabbitMQMessage.readJson(): T = body()!!.run {
    (if (length() <= 0) {
        // An empty body maps to null, which then ends in the IllegalArgumentException below.
        null
    } else when (T::class) {
        // A Buffer request returns the message body itself.
        Buffer::class -> this
        JsonObject::class -> this.toJsonObject()
        JsonArray::class -> this.toJsonArray()
        String::class -> this.toString(StandardCharsets.UTF_8)
        ByteArray::class -> this.bytes
        // BitSet.valueOf reads the bytes little-endian, so bit 0 is the lowest bit of the first
        // byte.
        BitSet::class -> BitSet.valueOf(this.byteBuf.nioBuffer())
        else -> ByteBufInputStream(this.byteBuf).use { MAPPER.readValue<T?>(it) }
    } as T?) ?: throw IllegalArgumentException("Buffer.readValue<[${T::class.java}]>()")
}

inline fun <reified T : Any> RabbitMQMessage.readJsonByGzip(): T = body()!!.run {
    // The body goes through unGzip before Jackson parses it into T.
    MAPPER.readValue<T>(this.unGzip())
}

/**
 * Each x-death entry expands to one (exchange, routing key) pair per routing key, so exchange "ex"
 * with keys [a, b] yields ("ex", "a") and ("ex", "b"). A missing header or missing routing-keys
 * entry makes the cast throw.
 */
fun RabbitMQMessage.dlx(): Sequence<Pair<String, String>> =
    (this.properties().headers["x-death"] as List<*>).asSequence()
        .map { it as Map<*, *> }
        .flatMap { xDeath -> (xDeath["routing-keys"] as List<*>).map { "${xDeath["exchange"]}" to "$it" } }

/**
 * Same expansion as the message variant, but read from a reactor delivery's properties.
 */
fun AcknowledgableDelivery.dlx(): Sequence<Pair<String, String>> =
    (this.properties.headers["x-death"] as List<*>).asSequence()
        .map { it as Map<*, *> }
        .flatMap { xDeath -> (xDeath["routing-keys"] as List<*>).map { "${xDeath["exchange"]}" to "$it" } }
