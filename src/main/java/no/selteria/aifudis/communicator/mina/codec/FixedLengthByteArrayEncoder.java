/*
 * Turns each outgoing byte array into one frame: a 4-byte big-endian length followed by the bytes.
 */
package no.selteria.aifudis.communicator.mina.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class FixedLengthByteArrayEncoder extends ProtocolEncoderAdapter {

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        byte[] msg = (byte[]) message;
        IoBuffer buffer = IoBuffer.allocate(4 + msg.length);
        buffer.putInt(msg.length);
        buffer.put(msg);
        // A 5-byte message fills a 9-byte buffer, and flip makes those 9 bytes readable before the
        // buffer is written.
        buffer.flip();
        out.write(buffer);
    }

}
