package de.calrorix.customer.backend.events;

/**
 * Used to raise an event that the push channel was registered
 */
public class MessageChannelRegistered {
    private boolean success;

    public MessageChannelRegistered(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
