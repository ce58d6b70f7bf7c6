package com.dalbelio.inappsystem;

import java.util.HashMap;

/**
 * Receives the results of one IInApp operation, keyed by name.
 */
public interface InAppCallback {
    void callback(HashMap<String, Object> args);
}
