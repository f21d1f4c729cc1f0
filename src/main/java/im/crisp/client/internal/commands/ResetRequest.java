package im.crisp.client.internal.commands;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * Asks the server for a new session in place of the loaded one.
 */
public final class ResetRequest extends OutboundEvent {

    /**
     * Holds no annotated fields, so its data is written as an empty object.
     */
    public ResetRequest() {
        super("session:reset");
    }
}
