/*
 * Supplies MINA with the length-prefixed byte-array encoder and decoder. One instance of each is
 * created with the factory and handed out for every session, so any per-session decoding state has
 * to live outside these objects.
 */
package no.selteria.aifudis.communicator.mina.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Byte arrays framed by a 4-byte length header, in both directions.
 */
public class FixedLengthByteArrayCodecFactory implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder = new FixedLengthByteArrayEncoder();
    private final ProtocolDecoder decoder = new FixedLengthByteArrayDecoder();

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }

}
