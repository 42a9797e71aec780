package no.selteria.aifudis.communicator.mina.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class FixedLengthByteArrayDecoder extends CumulativeProtocolDecoder {

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        if (in.prefixedDataAvailable(4, Integer.MAX_VALUE)) {
            int length = in.getInt();
            byte[] msg = new byte[length];
            in.get(msg);
            out.write(msg);
            return true;
        }
        return false;
    }

}
