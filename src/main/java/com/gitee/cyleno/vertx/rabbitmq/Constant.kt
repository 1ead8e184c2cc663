/*
 * Builds RabbitMQ outbound messages and sends them through a RabbitMQSender. Every builder ends in
 * message(), which marks the message persistent and then lets an optional lambda adjust the
 * properties. Topic variants target amq.topic with the given routing key. Queue variants pass
 * AMQ_QUEUE as the exchange and the queue name as the routing key. A JsonNode body is turned into
 * bytes by MAPPER, while JsonObject, JsonArray and String bodies become bytes through a Vert.x
 * Buffer. The send extensions turn a single message, an Iterable or a Flow into a Publisher for
 * sender.send, and resolve the sender from Jguice when none is passed.
 */
package com.gitee.cyleno.vertx.rabbitmq

import com.fasterxml.jackson.databind.JsonNode
import com.gitee.cyleno.core.MAPPER
import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.vertx.rabbitmq.guice.RabbitMQSender
import com.google.inject.Key
import com.rabbitmq.client.AMQP
import io.vertx.core.buffer.Buffer
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.reactor.asFlux
import org.reactivestreams.Publisher
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import reactor.rabbitmq.OutboundMessage

const val AMQ_QUEUE = ""
const val AMQ_TOPIC = "amq.topic"
const val AMQ_DIRECT = "amq.direct"
const val AMQ_FANOUT = "amq.fanout"

/**
 * The single message is wrapped in a Mono so it takes the same Publisher path as batches, and the
 * default sender is looked up on each call that omits one.
 */
suspend fun OutboundMessage.send(sender: RabbitMQSender = Jguice.getInstance(object : Key<RabbitMQSender>() {})) {
    Mono.just(this).send(sender)
}

/**
 * Every other send overload ends here and returns whatever sender.send returns.
 */
suspend fun Publisher<OutboundMessage>.send(sender: RabbitMQSender = Jguice.getInstance(object : Key<RabbitMQSender>() {})) = sender.send(this)

suspend fun Iterable<OutboundMessage>.send(sender: RabbitMQSender = Jguice.getInstance(object : Key<RabbitMQSender>() {})) {
    Flux.fromIterable(this).send(sender)
}

/**
 * asFlux bridges the coroutine Flow to a Reactor Flux so the sender can consume it as a Publisher.
 */
suspend fun Flow<OutboundMessage>.send(sender: RabbitMQSender = Jguice.getInstance(object : Key<RabbitMQSender>() {})) {
    this.asFlux().send(sender)
}

fun message(
    exchange: String, routingKey: String, body: ByteArray,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // delivery mode 2 = persistent
    val builder = AMQP.BasicProperties.Builder().deliveryMode(2)
    // The block runs after deliveryMode(2) is set, so it can override persistence or add headers
    // before build().
    block?.let { builder.it() }
    return OutboundMessage(exchange, routingKey, builder.build(), body)
}

fun topicMessage(
    routingKey: String, body: ByteArray,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return message(AMQ_TOPIC, routingKey, body, block)
}

fun topicMessage(
    routingKey: String, body: JsonNode,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // A JsonNode is serialized by MAPPER straight to bytes rather than through a Buffer.
    return message(AMQ_TOPIC, routingKey, MAPPER.writeValueAsBytes(body), block)
}

fun topicMessage(
    routingKey: String, body: Buffer,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return topicMessage(routingKey, body.bytes, block)
}

fun topicMessage(
    routingKey: String, body: JsonObject,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // A JsonObject goes to a Buffer and then to bytes, for example {"a":1} becomes its JSON text
    // bytes.
    return topicMessage(routingKey, body.toBuffer(), block)
}

fun topicMessage(
    routingKey: String, body: JsonArray,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return topicMessage(routingKey, body.toBuffer(), block)
}

fun topicMessage(
    routingKey: String, body: String,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // Buffer.buffer encodes the string as UTF-8 before it reaches the ByteArray overload.
    return topicMessage(routingKey, Buffer.buffer(body), block)
}

fun queueMessage(
    queue: String, body: ByteArray,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // The queue name is carried as the routing key.
    return message(AMQ_QUEUE, queue, body, block)
}

fun queueMessage(
    routingKey: String, body: JsonNode,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return message(AMQ_QUEUE, routingKey, MAPPER.writeValueAsBytes(body), block)
}

fun queueMessage(
    queue: String, body: Buffer,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return queueMessage(queue, body.bytes, block)
}

fun queueMessage(
    queue: String, body: JsonObject,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return queueMessage(queue, body.toBuffer(), block)
}

fun queueMessage(
    queue: String, body: JsonArray,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    return queueMessage(queue, body.toBuffer(), block)
}

fun queueMessage(
    queue: String, body: String,
    block: (AMQP.BasicProperties.Builder.() -> Unit)? = null
): OutboundMessage {
    // The string is UTF-8 encoded into a Buffer, then passed down as bytes.
    return queueMessage(queue, Buffer.buffer(body), block)
}
