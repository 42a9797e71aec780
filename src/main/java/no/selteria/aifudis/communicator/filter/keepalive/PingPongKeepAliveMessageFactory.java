/*
 * Supplies a keep-alive filter with fixed byte-array messages: it sends "ping" bytes, answers any
 * request with "pong" bytes, and recognises incoming messages by comparing their contents.
 */
package no.selteria.aifudis.communicator.filter.keepalive;

import java.util.Arrays;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class PingPongKeepAliveMessageFactory implements KeepAliveMessageFactory {

    private static final byte[] KEEPALIVE_MESSAGE = "ping".getBytes();
    private static final byte[] KEEPALIVE_RESPONSE_MESSAGE = "pong".getBytes();

    @Override
    public Object getRequest(IoSession session) {
        return KEEPALIVE_MESSAGE;
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        // The request is not inspected, so every ping gets the same reply.
        return KEEPALIVE_RESPONSE_MESSAGE;
    }

    @Override
    public boolean isRequest(IoSession session, Object message) {
        // Arrays.equals compares contents rather than identity; null and non-array messages fail
        // the instanceof test.
        return (message instanceof byte[] && Arrays.equals(KEEPALIVE_MESSAGE, (byte[]) message));
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        return (message instanceof byte[] && Arrays.equals(KEEPALIVE_RESPONSE_MESSAGE, (byte[]) message));
    }

}
