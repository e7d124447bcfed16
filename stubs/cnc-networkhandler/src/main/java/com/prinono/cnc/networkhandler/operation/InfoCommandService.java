// Part of a small stand-in for the maker's CNC library (own code written from the station's callers).
package com.prinono.cnc.networkhandler.operation;

import com.prinono.cnc.networkhandler.handler.PushHandler;
import com.prinono.cnc.networkhandler.model.request.KnivesReq;
import com.prinono.cnc.networkhandler.model.request.SocketBaseReq;

/**
 * Information requests and settings pushed to the CNC host; each returns the push result.
 */
public interface InfoCommandService {

    void setPushService(PushHandler pushHandler);

    /**
     * Asks the host to report the download state of an NC file (it answers through ncDownloadStatus).
     */
    Boolean ncDownloadStatus(SocketBaseReq req, Long ncFileId);

    Boolean knives(KnivesReq knivesReq);
}
