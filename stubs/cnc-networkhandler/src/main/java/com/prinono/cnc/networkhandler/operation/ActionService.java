// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation;

import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;

/**
 * Machine actions pushed to the CNC host; each returns the push result.
 */
public interface ActionService {

    void setPushService(PushHandler pushHandler);

    Boolean start(SocketBaseReq req, Long ncFileId);

    Boolean suspend(SocketBaseReq req);

    Boolean reset(SocketBaseReq req);

    Boolean makeZero(SocketBaseReq req);

    Boolean loose(SocketBaseReq req);

    Boolean sprayWater(SocketBaseReq req);

    Boolean resetKnife(SocketBaseReq req);

    Boolean disassembly(SocketBaseReq req);

    Boolean calibration(SocketBaseReq req);

    Boolean resetManipulator(SocketBaseReq req);

    /**
     * @param type clean mode, "u" (axis) or "n" (bottom)
     */
    Boolean clear(SocketBaseReq req, String type);
}
