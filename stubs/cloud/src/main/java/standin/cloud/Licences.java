/*
 * Stands in for the maker's cloud: licences and activation (the station's RpcOnlineAuthService), own code written
 * from the station's Forest interfaces. It grants nothing: no product function, no trial, no key, no device
 * activation or status. The station's own checks are left to decide with that.
 */
package standin.cloud;

import java.util.List;

import static standin.cloud.CloudStandIn.Refused;
import static standin.cloud.CloudStandIn.Router;
import static standin.cloud.CloudStandIn.none;
import static standin.cloud.CloudStandIn.ok;

final class Licences {

    /** Not 3044 and not a token code, so the station reports it as the refusal it is. */
    static final int REFUSED = 403;
    private static final String WHY = "licences are not granted by this stand-in";

    private final Accounts accounts;

    Licences(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Router r) {
        r.post("/companySaas/up3dProductUse/up3dProductUse", c -> {
            throw new Refused(REFUSED, "product use refused: " + WHY);
        });
        // No function is held: "no data", which the station takes as no licence (nothing cached, nothing unlocked).
        r.post("/companySaas/companyUp3dProductFunction/getCompanyUp3dProductFunctionJson", c -> {
            accounts.user(c);
            return none("no product functions: " + WHY);
        });
        r.post("/companySaas/up3dProductUse/applyForTrial", c -> {
            accounts.user(c);
            throw new Refused(REFUSED, "trial refused: " + WHY);
        });
        r.post("/house/auth/exchangeFunction", c -> {
            accounts.user(c);
            throw new Refused(REFUSED, "key refused: " + WHY);
        });
        r.post("/open/api/device/permission/exchangeFunctionBySn", c -> {
            accounts.user(c);
            throw new Refused(REFUSED, "serial number refused: " + WHY);
        });
        // No device has been activated here.
        r.get("/softOauth/business/device/getDeviceList", c -> {
            accounts.user(c);
            return ok(List.of());
        });
        r.post("/open/api/device/permission/deviceActiveAndFunction", c -> {
            accounts.user(c);
            throw new Refused(REFUSED, "device activation refused: " + WHY);
        });
        r.post("/softOauth/soft/oauth/status", c -> {
            throw new Refused(REFUSED, "device status refused: " + WHY);
        });
        r.post("/softOauth/soft/oauth/apply", c -> {
            throw new Refused(REFUSED, "device licence application refused: " + WHY);
        });
    }
}
