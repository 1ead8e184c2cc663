package com.gitee.cyleno.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

// The one ObjectMapper, with the Kotlin module so data classes can be read.
val MAPPER: ObjectMapper = jacksonObjectMapper()
