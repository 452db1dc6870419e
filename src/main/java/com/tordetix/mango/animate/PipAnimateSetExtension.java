package com.tordetix.mango.animate;

public interface PipAnimateSetExtension {
	String getTypeID();

	void fromByteArray(byte[] data) throws Exception;
}
