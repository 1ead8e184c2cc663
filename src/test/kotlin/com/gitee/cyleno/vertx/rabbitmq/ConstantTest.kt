/*
 * Checks the message builders without a broker: message sets delivery mode 2 unless its block
 * overrides it, topicMessage targets AMQ_TOPIC and encodes a JsonNode through MAPPER and a String
 * as UTF-8, and queueMessage targets AMQ_QUEUE with the queue name as routing key.
 */
package com.gitee.cyleno.vertx.rabbitmq

import com.gitee.cyleno.core.MAPPER
import io.vertx.core.json.JsonArray
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConstantTest {
    @Test
    fun `message is persistent unless the block overrides it`() {
        assertEquals(2, message("x", "k", byteArrayOf()).properties.deliveryMode)
        val properties = message("x", "k", byteArrayOf()) { deliveryMode(1); contentType("text/plain") }.properties
        assertEquals(1, properties.deliveryMode)
        assertEquals("text/plain", properties.contentType)
    }

    @Test
    fun `topicMessage goes to amq topic with JsonNode through MAPPER and String as UTF-8`() {
        val node = MAPPER.createObjectNode().put("a", 1)
        val json = topicMessage("k", node)
        assertEquals(AMQ_TOPIC to "k", json.exchange to json.routingKey)
        assertArrayEquals(MAPPER.writeValueAsBytes(node), json.body)
        // The two-byte UTF-8 form of é shows the String is encoded as UTF-8 and not in a one-byte
        // charset.
        assertArrayEquals("é".toByteArray(Charsets.UTF_8), topicMessage("k", "é").body)
    }

    @Test
    fun `queueMessage goes to the default exchange with the queue as routing key`() {
        val message = queueMessage("q", JsonArray().add(1))
        assertEquals(AMQ_QUEUE to "q", message.exchange to message.routingKey)
        // A JsonArray body is its compact JSON text, here [1].
        assertArrayEquals("[1]".toByteArray(), message.body)
    }
}
