package no.selteria.aifudis.communicator.mina.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FixedLengthByteArrayDecoder extends CumulativeProtocolDecoder {

    /**
     * A longer frame is refused at its length prefix, so a peer cannot make a session buffer it.
     */
    public static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // True only once the 4-byte length and full body are buffered: length 5 needs 9 bytes.
        if (in.prefixedDataAvailable(4, MAX_MESSAGE_SIZE)) {
            int length = in.getInt();
            byte[] msg = new byte[length];
            in.get(msg);
            out.write(msg);
            // True asks for another pass over any leftover bytes.
            return true;
        }
        return false;
    }

}
