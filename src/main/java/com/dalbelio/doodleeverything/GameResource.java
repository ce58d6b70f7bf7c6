package com.dalbelio.doodleeverything;

import java.util.HashMap;

/**
 * The game's settings by name, handed to the ads manager and read by the activities.
 */
public class GameResource extends HashMap<String, String> {

    /**
     * Returns the setting as an integer, or def when it is absent.
     */
    public int getInteger(String name, int def) {
        String value = get(name);
        return value == null ? def : Integer.parseInt(value);
    }
}
