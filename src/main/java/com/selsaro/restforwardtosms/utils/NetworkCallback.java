/*
 * Receives the outcome of a NetworkTask. Exactly one of the two methods is called, on the main
 * thread.
 */
package com.selsaro.restforwardtosms.utils;

public interface NetworkCallback {
    void getResponse(String result);

    void getError(String error);
}
