package com.melvinia.beacon

/**
 * Thrown by the public API when Beacon is used before it is initialised or with missing values.
 */
class SDKInitException(message: String) : RuntimeException(message)
