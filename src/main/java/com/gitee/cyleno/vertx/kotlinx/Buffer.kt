package com.gitee.cyleno.vertx.kotlinx

import io.vertx.core.buffer.Buffer
import java.util.zip.GZIPInputStream

// The gunzipped bytes of the buffer.
fun Buffer.unGzip(): ByteArray = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }
