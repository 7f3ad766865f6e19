package com.elnoro.mds;

/**
 * A running subscription, made by Mds.subscribe().
 */
public interface MdsSubscription {

    /** Ends the subscription: no more notifications reach its listener. */
    void unsubscribe();
}
