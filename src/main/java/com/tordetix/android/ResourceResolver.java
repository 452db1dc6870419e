package com.tordetix.android;

public interface ResourceResolver {
	byte[] findResource(String name);

	int getResourceId(String name);
}
