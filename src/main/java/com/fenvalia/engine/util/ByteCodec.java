package com.fenvalia.engine.util;

/**
 * Would rebuild bytes that the code keeps hidden from a reader. No decoder is written for them:
 * decode always refuses, so what is built from its result stays empty.
 */
public final class ByteCodec {

	public static byte[] decode(String encoded) throws EngineException {
		throw new EngineException("ByteCodec: no decoder for hidden data");
	}

}
