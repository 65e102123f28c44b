package gr.dorbeno.sfa.data.api

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

// Values in milliseconds; -2 keeps the client's timeout, -1 on read uses the configured read timeout.
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Timeout(
    val connect: Int = -2,
    val read: Int = -2,
    val write: Int = -2
)
