// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.handler;

import com.prinono.cnc.networkhandler.model.request.KnivesReq;

/**
 * Tool reports, implemented by the server.
 */
public interface KnivesHandler {

    Boolean knives(KnivesReq knivesReq);
}
