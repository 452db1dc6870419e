package com.tordetix.android;

public interface RolePositionProvider {
	int getRoleX();

	int getRoleY();
}
