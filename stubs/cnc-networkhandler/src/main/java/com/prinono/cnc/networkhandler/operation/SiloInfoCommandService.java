// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation;

import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;

/**
 * Silo commands pushed to the CNC host; each returns the push result.
 */
public interface SiloInfoCommandService {

    void setPushService(PushHandler pushHandler);

    Boolean clearMillingCode(SocketBaseReq req);

    Boolean refueling(SocketBaseReq req, Integer start, Integer end);
}
