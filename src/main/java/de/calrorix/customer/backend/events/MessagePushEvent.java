package de.calrorix.customer.backend.events;

/**
 * Used to raise an event that it was a message push
 */
public class MessagePushEvent {
}
