/*
 * Callback with no arguments or result, run by calling execute.
 */
package com.evdevan.xunsmart.callback;

public interface Action {
    void execute();
}
