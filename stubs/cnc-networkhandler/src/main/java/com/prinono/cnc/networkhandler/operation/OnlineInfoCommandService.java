// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation;

import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;

/**
 * Queue notices pushed to the CNC host; each returns the push result.
 */
public interface OnlineInfoCommandService {

    void setPushService(PushHandler pushHandler);

    /**
     * Tells the host that the machine's queue changed (it then pulls getProcessingQueue).
     */
    Boolean hasChanged(SocketBaseReq req);
}
