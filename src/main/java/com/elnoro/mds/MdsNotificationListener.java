/*
 * Every call is posted to the main thread, so calls to one listener never overlap.
 */
package com.elnoro.mds;

/**
 * Gets, on the main thread, each packet of a subscription as JSON text, or the error that ends it.
 */
public interface MdsNotificationListener {

    void onNotification(String data);

    void onError(MdsException error);
}
