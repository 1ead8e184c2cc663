/*
 * Integration tests against a live broker reached through ExampleGuice's settings. Each test
 * declares its own randomly named queues, deploys a TestVerticle for each queue it consumes, sends
 * messages with the send overloads and waits on the channel that the verticle fills. State shared
 * across tests includes one Vert.x instance, a ConnectionFactory taken from Jguice in init, and a
 * lazily opened AMQP channel that declares, binds and finally deletes queues.
 */
package com.gitee.cyleno.vertx.rabbitmq

import com.gitee.cyleno.guice.Jguice
import com.gitee.cyleno.vertx.rabbitmq.guice.RabbitMQGuice
import com.gitee.cyleno.vertx.rabbitmq.guice.RabbitMQSender
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.dlx
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.readJson
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.readJsonByGzip
import com.gitee.cyleno.vertx.rabbitmq.kotlinx.routingKey
import com.gitee.cyleno.vertx.rabbitmq.verticle.RabbitMQVerticle
import com.google.inject.Guice
import com.google.inject.Key
import com.rabbitmq.client.ConnectionFactory
import io.vertx.core.Vertx
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.rabbitmq.QueueOptions
import io.vertx.rabbitmq.RabbitMQMessage
import io.vertx.rabbitmq.RabbitMQOptions
import java.io.ByteArrayOutputStream
import java.util.BitSet
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import reactor.rabbitmq.RabbitFlux
import reactor.rabbitmq.ReceiverOptions

/**
 * Target type for readJson; data-class equality lets the tests compare decoded bodies directly.
 */
data class Point(val x: Int, val y: Int)

// Hands every message on, then acks it, or nacks it when nack is set.
class TestVerticle(
    private val queue: String, private val nack: Boolean, private val received: Channel<RabbitMQMessage>
) : RabbitMQVerticle() {
    /**
     * Consumes with manual ack, so each delivery is settled only by basicAck or basicNack; the
     * message goes to the channel after it is settled.
     */
    override suspend fun start() {
        super.start()
        client.basicConsumer(queue, QueueOptions().setAutoAck(false)).coAwait().handler { message ->
            launch {
                if (nack) basicNack(message, IllegalStateException("rejected")) else basicAck(message)
                received.send(message)
            }
        }
    }
}

/**
 * One instance serves all tests, so BeforeAll and AfterAll can be instance methods and the fields
 * below persist between tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RabbitMQTest {
    private val vertx = Vertx.vertx()
    private val queues = mutableListOf<String>()
    private lateinit var connectionFactory: ConnectionFactory
    /**
     * Opened on first use, which comes after init has set connectionFactory; this one channel
     * serves every test.
     */
    private val channel by lazy { connectionFactory.newConnection().createChannel() }

    @BeforeAll
    fun init() {
        Jguice.init(ExampleGuice())
        connectionFactory = Jguice.getInstance(Key.get(ConnectionFactory::class.java))
    }

    @AfterAll
    fun close() {
        // Deletes every queue that declare created, since those queues are neither exclusive nor
        // auto-deleted.
        queues.forEach { channel.queueDelete(it) }
        channel.connection.close()
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }

    /**
     * A fresh UUID name keeps tests from sharing queues; arguments become queue arguments, such as
     * a length limit or a dead-letter exchange.
     */
    private fun declare(arguments: Map<String, Any> = emptyMap()): String =
        channel.queueDeclare("test-${UUID.randomUUID()}", false, false, false, arguments).queue.also { queues += it }

    private suspend fun consume(queue: String, nack: Boolean = false): Channel<RabbitMQMessage> {
        val received = Channel<RabbitMQMessage>(Channel.UNLIMITED)
        vertx.deployVerticle(TestVerticle(queue, nack, received)).coAwait()
        return received
    }

    /**
     * Each receive gets its own 10-second timeout, and a timeout throws and fails the test.
     */
    private suspend fun Channel<RabbitMQMessage>.take(count: Int) = List(count) { withTimeout(10_000) { receive() } }

    @Test
    fun `send delivers each overload to a consuming verticle`() = runBlocking {
        val queue = declare()
        val received = consume(queue)
        queueMessage(queue, "one") { headers(mapOf("h" to "v")) }.send()
        listOf(queueMessage(queue, "two")).send()
        flowOf(queueMessage(queue, "three")).send()
        val messages = received.take(3)
        assertEquals(listOf("one", "two", "three"), messages.map { it.readJson<String>() })
        assertEquals(queue, messages[0].routingKey())
        // Delivery mode 2 and the header set in the block arrive unchanged through the broker.
        assertEquals(2, messages[0].properties().deliveryMode)
        assertEquals("v", "${messages[0].properties().headers["h"]}")
    }

    @Test
    fun `send fails when the broker nacks a message`() = runBlocking {
        // With room for one message and reject-publish overflow, the broker refuses the second
        // publish, and send turns that refusal into an IllegalStateException.
        val queue = declare(mapOf("x-max-length" to 1, "x-overflow" to "reject-publish"))
        val error = runCatching { listOf(queueMessage(queue, "kept"), queueMessage(queue, "rejected")).send() }
        assertTrue(error.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun `send publishes into the virtual host that prepare sets`() = runBlocking {
        // The virtual host "test" is made by .ci/run, as the README says.
        val connection = ConnectionFactory().apply { virtualHost = "test" }.newConnection()
        // queueDeclare with no arguments makes a server-named queue in the test virtual host.
        val queue = connection.createChannel().queueDeclare().queue
        val sender = Guice.createInjector(object : RabbitMQGuice() {
            override fun prepare(options: RabbitMQOptions) {
                options.virtualHost = "test"
            }
        }).getInstance(RabbitMQSender::class.java)
        queueMessage(queue, "in test").send(sender)
        // basicGet with auto-ack takes the message off the queue; if nothing arrived it returns
        // null and the comparison fails.
        assertEquals("in test", connection.createChannel().basicGet(queue, true)?.body?.decodeToString())
        connection.close()
    }

    @Test
    fun `basicNack dead-letters and dlx names where the message came from`() = runBlocking {
        val routingKey = "test.${UUID.randomUUID()}"
        // No dead-letter routing key is set, so a rejected message goes to AMQ_DIRECT under its
        // original key, which is why dead is bound with routingKey.
        val source = declare(mapOf("x-dead-letter-exchange" to AMQ_DIRECT))
        channel.queueBind(source, AMQ_TOPIC, routingKey)
        val dead = declare()
        channel.queueBind(dead, AMQ_DIRECT, routingKey)
        val nacked = consume(source, nack = true)
        topicMessage(routingKey, "dead").send()
        nacked.take(1)
        // Expected dlx result: one hop, from the topic exchange under the routing key that was
        // sent.
        val origin = listOf(AMQ_TOPIC to routingKey)
        // The receiver leaves the delivery unacknowledged, so closing it requeues the message.
        val receiver = RabbitFlux.createReceiver(ReceiverOptions().connectionFactory(connectionFactory))
        assertEquals(origin, receiver.consumeManualAck(dead).awaitFirst().dlx().toList())
        receiver.close()
        // The same message, requeued when the receiver closed, is read again through a
        // TestVerticle and must report the same origin.
        assertEquals(origin, consume(dead).take(1)[0].dlx().toList())
    }

    @Test
    fun `readJson reads each kind of body and rejects an empty one`() = runBlocking {
        val queue = declare()
        val received = consume(queue)
        // longArrayOf(5) sets bits 0 and 2, so toByteArray gives the single byte 5.
        val bits = BitSet.valueOf(longArrayOf(5))
        val gzipped = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write("""{"x":3,"y":4}""".toByteArray()) }
        }.toByteArray()
        listOf(
            queueMessage(queue, """{"x":1,"y":2}"""), queueMessage(queue, bits.toByteArray()),
            queueMessage(queue, "text"), queueMessage(queue, ""), queueMessage(queue, gzipped)
        ).send()
        val messages = received.take(5)
        assertEquals(Point(1, 2), messages[0].readJson<Point>())
        assertEquals(bits, messages[1].readJson<BitSet>())
        assertEquals("text", messages[2].readJson<String>())
        // The body sent as an empty string is rejected with IllegalArgumentException instead of
        // being read as an empty string.
        assertThrows<IllegalArgumentException> { messages[3].readJson<String>() }
        // The gzipped body is read with readJsonByGzip, which yields Point(3, 4) from the
        // compressed JSON.
        assertEquals(Point(3, 4), messages[4].readJsonByGzip<Point>())
    }
}
