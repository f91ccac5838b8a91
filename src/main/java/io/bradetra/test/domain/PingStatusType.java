/*
 * Lists the ping statuses a PingEvent can record.
 */
package io.bradetra.test.domain;

public enum PingStatusType {INACTIVE, ACTIVE, RUNNING}
