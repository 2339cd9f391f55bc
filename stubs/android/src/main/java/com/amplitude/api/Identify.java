// Stand-in for Amplitude's Identify (com.amplitude.api): user properties to set; the stand-in sends none.
package com.amplitude.api;

public class Identify {
    public Identify set(String property, String value) {
        return this;
    }

    public Identify set(String property, int value) {
        return this;
    }
}
