package com.utils;

/**
 * Receives the result of an asynchronous load on the UI thread (null when it failed).
 */
public interface NotifyView<T> {
	void excuteView(T t);
}
