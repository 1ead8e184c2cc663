/*
 * Gives coroutines a way to publish through the injected reactor Sender. Each send uses publisher
 * confirms, tracks returned messages and retries on send errors. Unacknowledged results are
 * collected and passed to Jassert.isEmpty.
 */
package com.gitee.cyleno.vertx.rabbitmq.guice

import com.gitee.cyleno.core.Jassert
import com.google.inject.Singleton
import jakarta.inject.Inject
import java.time.Duration
import kotlinx.coroutines.reactor.awaitSingle
import org.reactivestreams.Publisher
import reactor.rabbitmq.ExceptionHandlers
import reactor.rabbitmq.OutboundMessage
import reactor.rabbitmq.SendOptions
import reactor.rabbitmq.Sender
import reactor.util.retry.Retry

@Singleton
class RabbitMQSender @Inject constructor(private val sender: Sender) {
    /**
     * Only failures matching the connection-recovery predicate are retried, every 5 minutes for up
     * to 1 hour in total.
     */
    private val options = SendOptions().trackReturned(true)
        .exceptionHandler(
            ExceptionHandlers.RetrySendingExceptionHandler(
                Duration.ofHours(1),
                Duration.ofMinutes(5),
                ExceptionHandlers.CONNECTION_RECOVERY_PREDICATE
            )
        )

    // Fails when any published message was not acknowledged by the broker.
    suspend fun send(message: Publisher<OutboundMessage>) {
        // The whole confirm stream is resubscribed up to 3 times with exponential backoff starting
        // at 3 seconds.
        sender.sendWithPublishConfirms(message, options)
            .retryWhen(Retry.backoff(3, Duration.ofSeconds(3)))
            .filter { !it.isAck }
            .collectList()
            .awaitSingle()
            .let { Jassert.isEmpty(it) }
    }
}
