/*
 * Runs a standalone round trip against a broker on localhost with guest credentials. main sets up
 * Jguice with ExampleGuice before anything sends, deploys ExampleVerticle, then sends one queue
 * message and two topic messages. The verticle reports each read or nack through an unlimited
 * channel. main prints three such events and exits with 1 if they do not all arrive within ten
 * seconds.
 */
package com.gitee.cyleno.vertx.rabbitmq

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.vertx.rabbitmq.guice.RabbitMQGuice
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.readJson
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.routingKey
import com.gitee.cyleno.vertx.rabbitmq.verticle.RabbitMQVerticle
import io.vertx.core.Vertx
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.rabbitmq.QueueOptions
import io.vertx.rabbitmq.RabbitMQOptions
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.system.exitProcess

const val EXAMPLE_QUEUE = "example"

// Points the library at the local broker.
class ExampleGuice : RabbitMQGuice() {
    override fun prepare(options: RabbitMQOptions) {
        options.host = "localhost"
        options.user = "guest"
        options.password = "guest"
    }
}

// Reads each message as a String, acks it, and nacks a body that readJson rejects.
class ExampleVerticle(private val events: Channel<String>) : RabbitMQVerticle() {
    override suspend fun start() {
        super.start()
        // Not durable, not exclusive and auto-deleted, so the queue is removed once its last
        // consumer goes away.
        client.queueDeclare(EXAMPLE_QUEUE, false, false, true).coAwait()
        // The pattern example.# matches both topic routing keys that main sends.
        client.queueBind(EXAMPLE_QUEUE, AMQ_TOPIC, "example.#").coAwait()
        val consumer = client.basicConsumer(EXAMPLE_QUEUE, QueueOptions().setAutoAck(false)).coAwait()
        consumer.handler { message ->
            launch {
                try {
                    val body = message.readJson<String>()
                    basicAck(message)
                    events.send("read ${message.routingKey()}: $body")
                } catch (e: IllegalArgumentException) {
                    basicNack(message, e)
                    events.send("nacked ${message.routingKey()}: $e")
                }
            }
        }
    }
}

fun main() {
    Jguice.init(ExampleGuice())
    val vertx = Vertx.vertx()
    val events = Channel<String>(Channel.UNLIMITED)
    val received = runBlocking {
        vertx.deployVerticle(ExampleVerticle(events)).coAwait()
        queueMessage(EXAMPLE_QUEUE, JsonObject().put("hello", "queue")).send()
        listOf(topicMessage("example.text", "hello topic"), topicMessage("example.empty", "")).send()
        // withTimeoutOrNull yields null if three events have not arrived within 10 seconds, and
        // main turns that null into exit code 1.
        withTimeoutOrNull(10_000) { repeat(3) { println(events.receive()) } }
    }
    // Waits for Vert.x to finish closing before exitProcess ends the JVM.
    vertx.close().toCompletionStage().toCompletableFuture().get()
    exitProcess(if (received == null) 1 else 0)
}
