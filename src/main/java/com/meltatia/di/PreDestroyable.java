package com.meltatia.di;

/**
 * Releases what a bean holds before the context is destroyed.
 */
public interface PreDestroyable {
	void preDestroy();
}
