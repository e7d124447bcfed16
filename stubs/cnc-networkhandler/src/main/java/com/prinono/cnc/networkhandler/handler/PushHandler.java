// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

/**
 * Sends one message to the websocket session of a CNC host (sid = cncMark), implemented by the server.
 */
public interface PushHandler {

    Boolean push(String sid, Object data);
}
