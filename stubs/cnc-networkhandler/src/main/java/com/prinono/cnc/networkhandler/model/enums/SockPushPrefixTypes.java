// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.model.enums;

/**
 * Key prefixes of the pushed websocket sessions.
 */
public enum SockPushPrefixTypes {

    CNC_EQUIPMENT("cnc-equipment");

    private final String prefix;

    SockPushPrefixTypes(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
