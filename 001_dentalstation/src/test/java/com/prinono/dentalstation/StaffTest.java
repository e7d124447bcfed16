/*
 * Runs against a real server port, since presence and messaging go over websocket connections,
 * while staff administration goes through MockMvc with admin or staff tokens. New staff get a job
 * number built from System.nanoTime, so each run uses fresh numbers, and sign in with the default
 * password through login(). connect() opens a websocket for a staff id. Its Client queues every
 * incoming message as JSON, and next(type) waits for the first message of that type.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.service.StaffMessageTopicService;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Staff administration, own profile, and staff messaging and presence over the websocket. */
class StaffTest extends StationTest {

    /**
     * The real port of the running server, needed for the websocket URL; MockMvc requests do not
     * use it.
     */
    @LocalServerPort
    int port;

    /**
     * Read directly to see which staff ids a topic holds after subscribe and unsubscribe.
     */
    @Autowired
    StaffMessageTopicService topicService;

    @Test
    void adminManagesStaffAndStaffKeepsOwnProfile() throws Exception {
        String admin = adminToken();
        String no = "S" + System.nanoTime();
        String id = body(postAs(admin, "/staff/save", "{\"staffName\":\"Li Wei\",\"jobNumber\":\"" + no + "\"}")).getString("data");
        // existsStaff needs no token and matches the whole job number: the same number with an x
        // appended is not found.
        assertThat(body(get("/staff/existsStaff/{n}", no)).getBoolean("data")).isTrue();
        assertThat(body(get("/staff/existsStaff/{n}", no + "x")).getBoolean("data")).isFalse();
        assertThat(body(get("/staff/getShowInit")).getBoolean("data")).isFalse();
        JSONObject one = body(getAs(admin, "/staff/{id}", id)).getJSONObject("data");
        assertThat(one.getString("jobNumber")).isEqualTo(no);
        // The password is left out of the single-staff view here and out of the own-profile view
        // below.
        assertThat(one.get("password")).isNull();
        assertThat(body(getAs(admin, "/staff/list")).getJSONArray("data").toString()).contains(no);
        // A page size of 1 returns one row while total counts all staff, which is more than one
        // since the administrator and the new member both exist.
        JSONObject page = body(postAs(admin, "/staff/page", "{\"current\":1,\"size\":1}"));
        assertThat(page.getJSONArray("data")).hasSize(1);
        assertThat(page.getLong("total")).isGreaterThan(1);
        assertThat(body(postAs(admin, "/staff/update", "{\"id\":\"" + id + "\",\"staffName\":\"Li Wei 2\"}")).getInteger("code")).isEqualTo(200);

        // the new staff member signs in with the default password and edits the own profile
        String own = login(no, "123456");
        assertThat(body(getAs(own, "/staff/my")).getJSONObject("data").getString("staffName")).isEqualTo("Li Wei 2");
        assertThat(body(getAs(own, "/staff/my")).getJSONObject("data").get("password")).isNull();
        body(postAs(own, "/staff/updateMyInfo", "{\"staffName\":\"Wei Li\",\"logo\":\"a.png\"}"));
        assertThat(body(getAs(own, "/staff/my")).getJSONObject("data").getString("staffName")).isEqualTo("Wei Li");
        // A wrong old password is refused with 1008; the next call, with the right old password,
        // changes it.
        assertThat(body(postAs(own, "/staff/updateMyPassword", "{\"oldPassword\":\"nope\",\"password\":\"secret\"}")).getInteger("code")).isEqualTo(1008);
        body(postAs(own, "/staff/updateMyPassword", "{\"oldPassword\":\"123456\",\"password\":\"secret\"}"));
        assertThat(login(no, "secret")).isNotBlank();

        body(delete("/staff/delete").param("id", id).header("token", admin));
        // After deletion the staff's existing token fails with 1007, and its job number no longer
        // exists.
        assertThat(body(getAs(own, "/staff/my")).getInteger("code")).isEqualTo(1007);
        assertThat(body(get("/staff/existsStaff/{n}", no)).getBoolean("data")).isFalse();
    }

    @Test
    void jobNumbersStayUniqueAndTokensAreChecked() throws Exception {
        String admin = adminToken();
        String no = "U" + System.nanoTime();
        String id = body(postAs(admin, "/staff/save", "{\"staffName\":\"Ana\",\"jobNumber\":\"" + no + "\"}")).getString("data");
        // A second staff with the same job number is refused with 1003, as is moving this staff to
        // job number 001.
        assertThat(body(postAs(admin, "/staff/save", "{\"staffName\":\"Ana 2\",\"jobNumber\":\"" + no + "\"}")).getInteger("code")).isEqualTo(1003);
        assertThat(body(postAs(admin, "/staff/update", "{\"id\":\"" + id + "\",\"jobNumber\":\"001\"}")).getInteger("code")).isEqualTo(1003);
        // Sending the staff's own job number back with an update is accepted, since it clashes
        // only with itself.
        assertThat(body(postAs(admin, "/staff/update", "{\"id\":\"" + id + "\",\"jobNumber\":\"" + no + "\",\"staffName\":\"Ana B\"}")).getInteger("code")).isEqualTo(200);
        // No token gives 1001, and a token that cannot be read gives 1000.
        assertThat(body(get("/staff/list")).getInteger("code")).isEqualTo(1001);
        assertThat(body(getAs("not-a-token", "/staff/list")).getInteger("code")).isEqualTo(1000);
    }

    @Test
    void theLastAdministratorIsKept() throws Exception {
        String admin = adminToken();
        String id = body(postAs(admin, "/staff/save", "{\"staffName\":\"Boss\",\"jobNumber\":\"A" + System.nanoTime() + "\"}")).getString("data");
        body(getAs(admin, "/staff/setAdmin/{id}", id));
        JSONArray all = body(getAs(admin, "/staff/list")).getJSONArray("data");
        // Every other administrator, id 1 included, is demoted so the new staff is the last one
        // left.
        for (int i = 0; i < all.size(); i++) {
            JSONObject s = all.getJSONObject(i);
            if ("admin".equals(s.getString("role")) && !id.equals(s.getString("id"))) {
                assertThat(body(getAs(admin, "/staff/cancelAdmin/{id}", s.getString("id"))).getInteger("code")).isEqualTo(200);
            }
        }
        // Removing the last administrator is refused with 1038.
        assertThat(body(getAs(admin, "/staff/cancelAdmin/{id}", id)).getInteger("code")).isEqualTo(1038);
        // Making id 1 an administrator again lets the new staff be demoted and leaves id 1 in the
        // role, as checked below.
        body(getAs(admin, "/staff/setAdmin/{id}", "1"));
        assertThat(body(getAs(admin, "/staff/cancelAdmin/{id}", id)).getInteger("code")).isEqualTo(200);
        assertThat(body(getAs(admin, "/staff/{id}", "1")).getJSONObject("data").getString("role")).isEqualTo("admin");
    }

    @Test
    void connectedStaffIsListedToldAndDisconnected() throws Exception {
        String admin = adminToken();
        String no = "W" + System.nanoTime();
        String id = body(postAs(admin, "/staff/save", "{\"staffName\":\"Mia\",\"jobNumber\":\"" + no + "\"}")).getString("data");
        String own = login(no, "123456");

        // Subscribing records the staff id under the topic in topicService; unsubscribing takes it
        // out again.
        body(getAs(own, "/staff/subscribeMessage/{t}", "order_news"));
        assertThat(topicService.getStaffIdsByTopic("order_news")).contains(id);
        body(getAs(own, "/staff/unsubscribeMessage/{t}", "order_news"));
        assertThat(topicService.getStaffIdsByTopic("order_news")).doesNotContain(id);

        Client first = connect(id);
        // Once connected, the staff appears in the online list with its job number and client
        // address, in staffWsInfo as jobNumber-name-address, and in the hot-spot list.
        assertThat(body(getAs(admin, "/staff/onlineStaff")).getJSONArray("data").toString()).contains(no, "127.0.0.1");
        assertThat(body(get("/server/staffWsInfo")).getJSONArray("data")).contains(no + "-Mia-127.0.0.1");
        assertThat(body(get("/hotSpot/getConnectedList")).getJSONArray("data").toString()).contains(id, "Mia");
        // an online staff member signing in again is told so, with the token
        JSONObject again = body(post("/login/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"jobNumber\":\"" + no + "\",\"password\":\"123456\"}"));
        // A second sign-in while connected is answered with 1016 but still carries a token in
        // data.
        assertThat(again.getInteger("code")).isEqualTo(1016);
        assertThat(again.getString("data")).isNotBlank();

        // The message with sid set to the staff id reaches that staff's socket with its type kept
        // and its data delivered as body.
        body(post("/server/message").contentType(MediaType.APPLICATION_JSON).content("{\"sid\":\"" + id + "\",\"type\":\"hello\",\"data\":{\"n\":1}}"));
        assertThat(first.next("hello").getJSONObject("body").getInteger("n")).isEqualTo(1);
        // The hot-spot disconnect is announced as hot_spot_disconnected, but the socket stays
        // open, as the login_other message below shows.
        body(post("/hotSpot/activeDisConnect").param("staffId", id));
        first.next("hot_spot_disconnected");

        // a second connection of the same staff replaces the first, which is told and closed
        Client second = connect(id);
        first.next("login_other");
        assertThat(first.closed.await(5, TimeUnit.SECONDS)).isTrue();

        // Deleting a connected staff pushes staff_delete to its live socket before the client
        // closes it.
        body(delete("/staff/delete").param("id", id).header("token", admin));
        second.next("staff_delete");
        second.session.close();
        // The server drops the socket from staffWsInfo only after the close is handled, so this
        // polls up to 50 times at 100 ms, about 5 seconds, before the online list is checked.
        for (int i = 0; i < 50 && body(get("/server/staffWsInfo")).getJSONArray("data").toString().contains(no); i++) {
            Thread.sleep(100);
        }
        assertThat(body(getAs(admin, "/staff/onlineStaff")).getJSONArray("data").toString()).doesNotContain(no);
    }

    /**
     * Asserts code 200 and returns the token from data, so a refused login fails the calling test
     * right here.
     */
    private String login(String jobNumber, String password) throws Exception {
        JSONObject r = body(post("/login/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"jobNumber\":\"" + jobNumber + "\",\"password\":\"" + password + "\"}"));
        assertThat(r.getInteger("code")).isEqualTo(200);
        return r.getString("data");
    }

    /**
     * Connects a new Client to /ws/message/<staffId> on the running port; the session is kept on
     * the client so the test can close it.
     */
    private Client connect(String staffId) throws Exception {
        Client c = new Client();
        c.session = ContainerProvider.getWebSocketContainer().connectToServer(c, javax.websocket.ClientEndpointConfig.Builder.create().build(),
                URI.create("ws://127.0.0.1:" + port + "/ws/message/" + staffId));
        return c;
    }

    /**
     * Programmatic websocket endpoint. The message handler and onClose run on the container's
     * threads, so results reach the test thread through a blocking queue and a latch.
     */
    static class Client extends Endpoint {
        /**
         * Every text frame is parsed as a JSON object and queued in arrival order.
         */
        final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
        /**
         * Counted down once, when the socket is closed from either side.
         */
        final java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        Session session;

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            // Registered on open, so every message arriving after the handshake is queued.
            session.addMessageHandler(String.class, (MessageHandler.Whole<String>) text -> messages.add(JSON.parseObject(text)));
        }

        @Override
        public void onClose(Session session, javax.websocket.CloseReason reason) {
            closed.countDown();
        }

        /** The next message of this type, skipping others (connection count changes). */
        JSONObject next(String type) throws InterruptedException {
            // Each poll waits up to 5 seconds. Messages of other types are dropped, so a later
            // next() cannot find them, and the whole wait can run past 5 seconds while other
            // messages keep arriving.
            for (JSONObject m; (m = messages.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (type.equals(m.getString("type"))) {
                    return m;
                }
            }
            // Reached only when 5 seconds pass with no message at all.
            throw new AssertionError("no " + type + " message");
        }
    }
}
