/*
 * Sets up Guice wiring for RabbitMQ clients: configure binds RabbitMQOptions to a provider that
 * turns on automatic recovery and then hands the options to the subclass's prepare hook. The
 * ConnectionFactory provider copies host, port, virtual host, user and password from those options
 * and switches the client to NIO. The Sender provider builds a reactor-rabbitmq sender on that
 * factory, sharing one cached connection between the sender and its channel pool.
 */
package com.gitee.cyleno.vertx.rabbitmq.guice

import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.rabbitmq.client.Address
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.impl.nio.NioParams
import io.vertx.rabbitmq.RabbitMQOptions
import reactor.core.scheduler.Schedulers
import reactor.rabbitmq.ChannelPoolFactory
import reactor.rabbitmq.ChannelPoolOptions
import reactor.rabbitmq.RabbitFlux
import reactor.rabbitmq.Sender
import reactor.rabbitmq.SenderOptions
import reactor.rabbitmq.Utils

abstract class RabbitMQGuice : AbstractModule() {
    override fun configure() {
        // Without a scope, Guice calls this provider again for each injection, so every consumer
        // gets a fresh options object.
        bind(RabbitMQOptions::class.java).toProvider {
            val options = RabbitMQOptions()
            options.isAutomaticRecoveryEnabled = true
            // prepare runs after recovery is enabled, so a subclass may still switch recovery off.
            prepare(options)
            options
        }
    }

    protected abstract fun prepare(options: RabbitMQOptions)

    @Provides
    private fun ConnectionFactory(options: RabbitMQOptions): ConnectionFactory {
        return ConnectionFactory().apply {
            useNio()
            // The NIO write queue holds up to 10000000 entries, and enqueuing waits at most 60000
            // ms (60 s).
            nioParams = NioParams()
                .setWriteQueueCapacity(10000000)
                .setWriteEnqueuingTimeoutInMs(60000)
            // Host, port, virtual host, user and password come from the options.
            host = options.host
            port = options.port
            virtualHost = options.virtualHost
            username = options.user
            password = options.password
        }
    }

    @Provides
    private fun Sender(connectionFactory: ConnectionFactory): Sender {
        // The connection is opened on first subscription and then cached, and it only ever targets
        // the factory's single host and port.
        val connectionMono = Utils.singleConnectionMono {
            connectionFactory.newConnection(arrayOf(Address(connectionFactory.host, connectionFactory.port)))
        }
        // The channel pool caches at most 10 channels on the shared connection.
        val channelPoolOptions = ChannelPoolOptions().maxCacheSize(10)
        val senderOptions = SenderOptions()
            .connectionFactory(connectionFactory)
            .connectionMono(connectionMono)
            .resourceManagementScheduler(Schedulers.boundedElastic())
            .channelPool(ChannelPoolFactory.createChannelPool(connectionMono, channelPoolOptions))
        return RabbitFlux.createSender(senderOptions)
    }
}
