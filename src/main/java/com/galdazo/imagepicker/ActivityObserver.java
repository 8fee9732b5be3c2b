/*
 * Receives activity lifecycle events as the integer codes below through onStateChanged, and offers
 * destroy for teardown.
 */
package com.galdazo.imagepicker;

public interface ActivityObserver {
    static final int CREATE = 1;
    static final int START = 2;
    static final int RESUME = 3;
    static final int PAUSE = 4;
    static final int STOP = 5;
    static final int RESTART = 6;
    static final int DESTROY = 7;

    public void onStateChanged(int event);
    public void destroy();
}
