/*
 * Checks the station's licence, activation and online-auth routes against a cloud that grants
 * nothing. Tests sign in with cloudLogin, or stay out, and call ActivationCheckSchedule.check
 * directly so the station re-evaluates its state before the routes are read through MockMvc. The
 * PLATFORM OnlineAuthRecord is the shared state: save writes one with a chosen server time and
 * function end time, withCached reads a route while that record is present, and the schedule's
 * query to the cloud removes it. signOut runs after every test so sign-in state does not carry
 * over.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OnlineAuthRecord;
import com.prinono.dentalstation.frame.schedule.ActivationCheckSchedule;
import com.prinono.dentalstation.repository.OnlineAuthRecordRepository;
import com.prinono.dentalstation.util.DateUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Licence, activation and online auth: the cloud stand-in grants nothing, and the station's own checks say so. */
class LicenceTest extends StationTest {

    @Autowired
    ActivationCheckSchedule schedule;

    @Autowired
    OnlineAuthRecordRepository records;

    /** Leaves the shared station signed out of the cloud. */
    @AfterEach
    void signOut() throws Exception {
        body(post("/up3d/logout"));
    }

    @Test
    void signedInStationIsNotActivatedAndEveryGrantIsRefused() throws Exception {
        // The returned token is reused below as the body of the live getCamAuth call.
        String cloudToken = cloudLogin("lic" + System.nanoTime() + "@example.com", "pw");
        // Running the check now, instead of waiting for the 5-second run, makes the activation
        // info reflect this sign-in.
        schedule.check();
        JSONObject info = body(get("/server/getActivationInfo")).getJSONObject("data");
        assertThat(info.getBoolean("isAvailable")).isFalse();
        assertThat(info.getInteger("onlineAuthState")).isEqualTo(-1);
        JSONObject all = body(get("/server/getAllActivationInfo")).getJSONObject("data");
        // .as(product) names the product in a failure message; each of the five must report
        // onlineAuthState -1.
        for (String product : new String[]{"dentalStation2025", "upcad", "upcam", "modelEditor", "dentureCad"}) {
            assertThat(all.getJSONObject(product).getInteger("onlineAuthState")).as(product).isEqualTo(-1);
        }

        // Every grant route answers 403, while the device list comes back as an empty array rather
        // than an error.
        assertThat(code(get("/server/applyTrial"))).isEqualTo(403);
        assertThat(code(get("/server/applyTrialById").param("productId", "3"))).isEqualTo(403);
        assertThat(code(get("/server/exchangeFunction").param("key", "ABCD-EFGH-1234"))).isEqualTo(403);
        assertThat(code(json("/server/exchangeFunctionBySn", "{\"sn\":\"SN-0001\"}"))).isEqualTo(403);
        assertThat(code(post("/server/deviceActiveAndFunction").param("sn", "SN-0001"))).isEqualTo(403);
        assertThat(body(get("/server/getDeviceList")).getJSONArray("data")).isEmpty();

        // Cache routes and the live getCamAuth call succeed with code 200 but carry null data.
        JSONObject cam = body(get("/onlineAuth/getCamAuthCache"));
        assertThat(cam.getInteger("code")).isEqualTo(200);
        assertThat(cam.get("data")).isNull();
        assertThat(body(get("/onlineAuth/getDentureCADAuthCache")).get("data")).isNull();
        JSONObject live = body(postAs(adminToken(), "/onlineAuth/getCamAuth", "{\"token\":\"" + cloudToken + "\"}"));
        assertThat(live.getInteger("code")).isEqualTo(200);
        assertThat(live.get("data")).isNull();
        for (String auth : new String[]{"aiCrownAuth", "autoCamAuth", "genBaseAuth", "teethFindAuth"}) {
            assertThat(body(get("/up3d/" + auth)).getBoolean("data")).as(auth).isFalse();
        }
        // None of the refused grants wrote an auth record, and the state is still -1 after all the
        // calls.
        assertThat(records.list()).isEmpty();
        assertThat(body(get("/server/getActivationInfo")).getJSONObject("data").getInteger("onlineAuthState")).isEqualTo(-1);
    }

    @Test
    void cachedAuthIsCheckedAndDroppedWhenTheCloudRefuses() throws Exception {
        cloudLogin("cache" + System.nanoTime() + "@example.com", "pw");
        // now becomes the record's serverTime; an endTime of now - 10 puts the aiCrown function's
        // end just behind it.
        long now = DateUtil.nowByStamp();
        // an expired function unlocks nothing
        JSONObject expired = withCached(now, now - 10, get("/up3d/aiCrownAuth"));
        // An expired function leaves aiCrownAuth false and the function list empty.
        assertThat(expired.getBoolean("data")).isFalse();
        assertThat(withCached(now, now - 10, get("/server/getActivationInfo")).getJSONObject("data").getJSONArray("functionList")).isEmpty();
        // a server time ahead of this clock by more than an hour: the clock was set back
        assertThat(withCached(now + 7200, now + 86400, get("/server/getActivationInfo")).getInteger("code")).isEqualTo(2011);
        // A serverTime 7200 ahead of now exceeds the one-hour bound, so both the activation route
        // and aiCrownAuth answer 2011.
        assertThat(withCached(now + 7200, now + 86400, get("/up3d/aiCrownAuth")).getInteger("code")).isEqualTo(2011);

        // the 5-second schedule asks the cloud again, which grants nothing: the cache is dropped
        save(now, now - 10);
        // Polls up to 80 times 100 ms, 8 seconds, longer than one 5-second period, so at least one
        // run falls inside the wait.
        for (int i = 0; i < 80 && !records.list().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(records.list()).isEmpty();
    }

    @Test
    void signedOutStationHasNoLicenceAndLicenceRoutesAreLocalOnly() throws Exception {
        body(post("/up3d/logout"));
        save(DateUtil.nowByStamp(), DateUtil.nowByStamp() - 10);
        // Signed out, the check also removes the saved record.
        schedule.check();
        assertThat(records.list()).isEmpty();
        assertThat(body(get("/server/getActivationInfo")).getJSONObject("data").getBoolean("isAvailable")).isFalse();
        assertThat(code(get("/up3d/aiCrownAuth"))).isEqualTo(1033);
        assertThat(code(get("/onlineAuth/getCamAuthCache"))).isEqualTo(1033);
        assertThat(code(get("/server/exchangeFunction").param("key", "ABCD"))).isEqualTo(1033);
        assertThat(code(get("/server/applyTrial"))).isEqualTo(1033);
        // getCamAuth with a JSON token answers 1001 rather than 1033.
        assertThat(code(json("/onlineAuth/getCamAuth", "{\"token\":\"x\"}"))).isEqualTo(1001);

        for (MockHttpServletRequestBuilder r : new MockHttpServletRequestBuilder[]{get("/server/getActivationInfo"), get("/server/getAllActivationInfo"),
                get("/server/applyTrial"), get("/server/exchangeFunction").param("key", "A"), get("/server/getDeviceList"),
                get("/onlineAuth/getCamAuthCache"), get("/onlineAuth/getDentureCADAuthCache"), get("/up3d/teethFindAuth")}) {
            assertThat(code(r.with(q -> {
                q.setRemoteAddr("192.168.0.7");
                return q;
            }))).isEqualTo(1052);
        }
    }

    /** Caches a PLATFORM record and calls; again if the 5-second schedule dropped the record meanwhile. */
    private JSONObject withCached(long serverTime, long endTime, RequestBuilder request) throws Exception {
        // Up to six tries, i from 0 to 5: a response is kept once the record survived the call, so
        // it was judged against the cached data; after the sixth try it is returned anyway.
        for (int i = 0; ; i++) {
            save(serverTime, endTime);
            JSONObject r = body(request);
            if (records.getByProduct("platform") != null || i == 5) {
                return r;
            }
        }
    }

    private void save(long serverTime, long endTime) {
        // Deleting first keeps exactly one platform record, so getByProduct finds the one just
        // written.
        records.deleteByProduct("platform");
        OnlineAuthRecord record = new OnlineAuthRecord();
        record.setProduct("platform");
        // For serverTime 1000 and endTime 990 this stores
        // {"serverTime":1000,"functionMap":{"platform.aiCrown":990}}.
        record.setJson("{\"serverTime\":" + serverTime + ",\"functionMap\":{\"platform.aiCrown\":" + endTime + "}}");
        records.save(record);
    }

    private int code(RequestBuilder request) throws Exception {
        // getInteger yields an Integer, so a body without code makes the unboxing throw a
        // NullPointerException.
        return body(request).getInteger("code");
    }

    /**
     * For routes that read a JSON body instead of request parameters.
     */
    private static MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }
}
