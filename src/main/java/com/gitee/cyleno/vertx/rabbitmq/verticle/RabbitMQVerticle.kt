/*
 * Base for verticles that consume from RabbitMQ through a lazily built client. The client is
 * created once, from injected options after the prepare hook edits them. Start registers a
 * connection hook before starting the client, so QoS is applied on each established connection.
 * The ack and nack helpers address messages by their envelope delivery tag.
 */
package com.gitee.cyleno.vertx.rabbitmq.verticle

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.vertx.verticle.BaseCoroutineVerticle
import io.vertx.core.Future
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.rabbitmq.RabbitMQClient
import io.vertx.rabbitmq.RabbitMQMessage
import io.vertx.rabbitmq.RabbitMQOptions
import kotlinx.coroutines.isActive
import java.util.concurrent.CancellationException

abstract class RabbitMQVerticle : BaseCoroutineVerticle() {
    // Looked up from the injector on every access
    private val options: RabbitMQOptions by Jguice
    protected val client: RabbitMQClient by lazy {
        options.apply(::prepare).let { RabbitMQClient.create(vertx, it) }
    }
    /**
     * With 1, the broker hands over at most one unacknowledged message at a time.
     */
    protected open val prefetchCount = 1

    protected open fun prepareClient(): Future<Void> {
        return client.basicQos(prefetchCount)
    }

    override suspend fun start() {
        super.start()
        // The promise completes with the QoS result, so a failed basicQos fails the connection
        // setup.
        client.addConnectionEstablishedCallback { promise -> prepareClient().onComplete(promise) }
        client.start().coAwait()
    }

    override suspend fun stop() {
        client.stop().coAwait()
        super.stop()
    }

    protected open fun prepare(options: RabbitMQOptions) {
        options.apply {
            connectionName = this@RabbitMQVerticle.javaClass.name
        }
    }

    protected suspend fun basicAck(message: RabbitMQMessage, multiple: Boolean = false) {
        client.basicAck(message.envelope().deliveryTag, multiple).coAwait()
    }

    protected suspend fun basicNack(
        message: RabbitMQMessage,
        t: Throwable,
        multiple: Boolean = false,
        requeue: Boolean = false
    ) {
        // When the coroutine is cancelled, no nack is sent and nothing is logged.
        if (!isActive || t is CancellationException) return
        log.error(t, message.envelope().toString())
        client.basicNack(message.envelope().deliveryTag, multiple, requeue).coAwait()
    }
}
