// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.packet.exception;

/**
 * No UDP reply came before the timeout.
 */
public class NoUDPResponseException extends Exception {

    public NoUDPResponseException(String message) {
        super(message);
    }
}
