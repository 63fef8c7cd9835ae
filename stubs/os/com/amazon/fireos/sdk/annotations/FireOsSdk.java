/*
 * Stand-in for the device OS's SDK annotation, which no registry serves. It marks the members of
 * the rdmframework API that the SDK publishes to other apps; it has no behaviour.
 */
package com.amazon.fireos.sdk.annotations;

/**
 * Marks a member as part of the published SDK.
 */
public @interface FireOsSdk {
}
