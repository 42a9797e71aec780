/*
 * Drives the length-prefixed codec through MINA's ProtocolCodecSession, a test session whose
 * encoder and decoder outputs collect into queues instead of a network. One test encodes a message
 * and feeds the frame to the decoder in two pieces. It checks that nothing is emitted until the
 * frame is complete. The other test supplies only a header announcing MAX_MESSAGE_SIZE + 1 bytes
 * and expects the decoder to throw BufferDataException at once without emitting anything.
 */
package no.selteria.aifudis.communicator.mina.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.junit.Test;

public class FixedLengthByteArrayCodecTest {

    @Test
    public void frameArrivingInTwoPiecesIsDecodedWhole() throws Exception {
        FixedLengthByteArrayCodecFactory factory = new FixedLengthByteArrayCodecFactory();
        ProtocolCodecSession session = new ProtocolCodecSession();
        // Like a TCP socket, the session may split a frame; the dummy session's default may not.
        session.setTransportMetadata(new DefaultTransportMetadata("nio", "socket", false, true,
                InetSocketAddress.class, SocketSessionConfig.class, Object.class));
        byte[] message = "hello, framed world".getBytes("UTF-8");

        factory.getEncoder(session).encode(session, message, session.getEncoderOutput());
        IoBuffer frame = (IoBuffer) session.getEncoderOutputQueue().poll();
        // The 19-byte message plus its 4-byte header makes 23 bytes.
        assertEquals(4 + message.length, frame.remaining());

        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        // The first 6 bytes hold the whole header but only 2 body bytes, so the decoder must keep
        // them and emit nothing yet.
        factory.getDecoder(session).decode(session, IoBuffer.wrap(bytes, 0, 6), session.getDecoderOutput());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        // The remaining 17 bytes complete the frame, which must come out as a single array equal
        // to the original.
        factory.getDecoder(session).decode(session, IoBuffer.wrap(bytes, 6, bytes.length - 6), session.getDecoderOutput());
        assertArrayEquals(message, (byte[]) session.getDecoderOutputQueue().poll());
        assertTrue(session.getDecoderOutputQueue().isEmpty());
    }

    @Test
    public void frameLongerThanTheLimitIsRefusedAtItsHeader() throws Exception {
        ProtocolCodecSession session = new ProtocolCodecSession();
        // Only a header is supplied, so the decoder has to refuse on the length alone rather than
        // wait for the body.
        IoBuffer header = IoBuffer.allocate(4).putInt(FixedLengthByteArrayDecoder.MAX_MESSAGE_SIZE + 1).flip();
        try {
            new FixedLengthByteArrayDecoder().decode(session, header, session.getDecoderOutput());
            fail("A frame over the limit was waited for");
        } catch (BufferDataException e) {
            assertTrue(session.getDecoderOutputQueue().isEmpty());
        }
    }
}
