/*
 * Exercises the station's cloud account endpoints under /up3d through MockMvc. These cover
 * registering and signing in, reading the signed-in user and the token lifetime, creating and
 * renaming a company, and changing phone, mail and password with verification codes. They also
 * cover removing sign-in devices and trading the token for a new one. The station holds one
 * signed-in account shared by all tests, so each test signs in with a new nanoTime-based account
 * and signOut() logs out afterwards. remote() resends requests from a non-local address to check
 * that they are answered with 1052 and leave the session as it was.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.prinono.dentalstation.service.Up3dService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** The station's cloud account (/up3d, local only) against the cloud stand-in. */
class CloudAccountTest extends StationTest {

    /**
     * Used directly, outside HTTP, to run refreshToken and to reach doRefreshToken on the
     * unwrapped bean.
     */
    @Autowired
    Up3dService up3dService;

    /** Leaves the shared station signed out of the cloud. */
    @AfterEach
    void signOut() throws Exception {
        // Runs after every test, including failed ones, so that the next test starts with no
        // account signed in.
        body(post("/up3d/logout"));
    }

    @Test
    void accountIsRegisteredSignedInAndKept() throws Exception {
        // Logging out first gives a known starting state. With no account, user info has null data
        // and tokenExpire answers 1033.
        body(json("/up3d/logout", "{}"));
        assertThat(body(get("/up3d/up3dUserInfo")).get("data")).isNull();
        assertThat(body(get("/up3d/tokenExpire")).getInteger("code")).isEqualTo(1033);

        // The nanoTime part makes the account new on every run; the other test shows that
        // registering an existing account is refused with 409.
        String mail = "lab" + System.nanoTime() + "@example.com";
        // cloudLogin returns the token, and the station then reports that same token for the
        // signed-in user.
        String token = cloudLogin(mail, "pw-1");
        JSONObject user = body(get("/up3d/up3dUserInfo")).getJSONObject("data");
        assertThat(user.getString("account")).isEqualTo(mail);
        assertThat(user.getString("email")).isEqualTo(mail);
        assertThat(user.getString("env")).isEqualTo("api-dev");
        assertThat(user.getString("token")).isEqualTo(token);
        // Looking the token up returns the same userId as the stored user, which ties the token to
        // this account.
        assertThat(body(json("/up3d/getUp3dUserByToken", "{\"up3dToken\":\"" + token + "\"}")).getJSONObject("data").getLong("userId"))
                .isEqualTo(user.getLong("userId"));
        JSONObject expire = body(get("/up3d/tokenExpire")).getJSONObject("data");
        // Only the order of exp and iat is checked, not their actual values.
        assertThat(expire.getLong("exp")).isGreaterThan(expire.getLong("iat"));

        assertThat(body(json("/up3d/createCompany", "{\"companyName\":\"Smile Lab\"}")).getInteger("code")).isEqualTo(200);
        assertThat(body(get("/up3d/up3dUserInfo")).getJSONObject("data").getString("companyNo")).isNotBlank();
        // A second createCompany is refused with 1034 once the account has a company, but renaming
        // that company is still accepted.
        assertThat(body(json("/up3d/createCompany", "{\"companyName\":\"Smile Lab 2\"}")).getInteger("code")).isEqualTo(1034);
        assertThat(body(json("/up3d/updateCompanyName", "{\"companyName\":\"Smile Lab Ltd\"}")).getInteger("code")).isEqualTo(200);
        // the new company's customers, as the cloud keeps them
        assertThat(body(get("/up3d/customerList")).getJSONArray("data")).hasSize(3)
                .allSatisfy(c -> assertThat(((JSONObject) c).getString("customerName")).isNotBlank());

        // Builds an eleven-digit number from 139 and eight digits of nanoTime. floorMod keeps the
        // remainder non-negative and %08d pads it; for example, a remainder of 42 gives
        // 13900000042.
        String phone = String.format("139%08d", Math.floorMod(System.nanoTime(), 100_000_000L));
        body(json("/up3d/sendVerifyCode", "{\"account\":\"" + phone + "\",\"areaCode\":86}"));
        // A wrong code is refused with 400. The correct one, read through verificationCode, is
        // sent next.
        assertThat(body(json("/up3d/updateAccountPhone", "{\"account\":\"" + phone + "\",\"areaCode\":86,\"code\":\"000000x\"}")).getInteger("code")).isEqualTo(400);
        body(json("/up3d/updateAccountPhone", "{\"account\":\"" + phone + "\",\"areaCode\":86,\"code\":\"" + verificationCode(phone) + "\"}"));
        assertThat(body(get("/up3d/up3dUserInfo")).getJSONObject("data").getString("phone")).isEqualTo(phone);

        // signed in by mail: a new mail address becomes the account here too
        String mail2 = "new" + mail;
        body(json("/up3d/sendVerifyCode", "{\"account\":\"" + mail2 + "\"}"));
        body(json("/up3d/updateAccountEmail", "{\"account\":\"" + mail2 + "\",\"code\":\"" + verificationCode(mail2) + "\"}"));
        user = body(get("/up3d/up3dUserInfo")).getJSONObject("data");
        assertThat(user.getString("email")).isEqualTo(mail2);
        assertThat(user.getString("account")).isEqualTo(mail2);

        body(json("/up3d/sendVerifyCode", "{\"account\":\"" + mail2 + "\"}"));
        body(json("/up3d/updatePassword", "{\"account\":\"" + mail2 + "\",\"password\":\"pw-2\",\"code\":\"" + verificationCode(mail2) + "\"}"));
        // Once the password has changed, the old one gets 401 and the new one signs in.
        assertThat(body(json("/up3d/login", "{\"account\":\"" + mail2 + "\",\"password\":\"pw-1\"}")).getInteger("code")).isEqualTo(401);
        assertThat(body(json("/up3d/login", "{\"account\":\"" + mail2 + "\",\"password\":\"pw-2\"}")).getJSONObject("data").getString("account")).isEqualTo(mail2);

        body(json("/up3d/logout", "{}"));
        assertThat(body(get("/up3d/up3dUserInfo")).get("data")).isNull();
        // After logout, endpoints that need an account answer 1033.
        assertThat(body(get("/up3d/customerList")).getInteger("code")).isEqualTo(1033);
    }

    @Test
    void registrationAndSignInMistakesAreRefused() throws Exception {
        String mail = "dup" + System.nanoTime() + "@example.com";
        cloudLogin(mail, "pw");
        body(json("/up3d/sendVerifyCode", "{\"account\":\"" + mail + "\"}"));
        // A valid code does not allow registering an existing account (409). A made-up code gets
        // 400, and an unknown account signing in gets 401.
        assertThat(body(json("/up3d/register", "{\"account\":\"" + mail + "\",\"password\":\"pw\",\"code\":\"" + verificationCode(mail) + "\"}"))
                .getInteger("code")).isEqualTo(409);
        assertThat(body(json("/up3d/register", "{\"account\":\"x" + mail + "\",\"password\":\"pw\",\"code\":\"123\"}")).getInteger("code")).isEqualTo(400);
        assertThat(body(json("/up3d/login", "{\"account\":\"nobody@example.com\",\"password\":\"pw\"}")).getInteger("code")).isEqualTo(401);
        // a failed sign-in keeps the account signed in before
        assertThat(body(get("/up3d/up3dUserInfo")).getJSONObject("data").getString("account")).isEqualTo(mail);

        // Login, user info and logout all answer 1052 when sent from a non-local address. The
        // local check afterwards shows the session still holds the same account.
        assertThat(body(remote(json("/up3d/login", "{\"account\":\"" + mail + "\",\"password\":\"pw\"}"))).getInteger("code")).isEqualTo(1052);
        assertThat(body(remote(get("/up3d/up3dUserInfo"))).getInteger("code")).isEqualTo(1052);
        assertThat(body(remote(json("/up3d/logout", "{}"))).getInteger("code")).isEqualTo(1052);
        assertThat(body(get("/up3d/up3dUserInfo")).getJSONObject("data").getString("account")).isEqualTo(mail);
        // A token the cloud does not know is refused with 505.
        assertThat(body(json("/up3d/getUp3dUserByToken", "{\"up3dToken\":\"forged\"}")).getInteger("code")).isEqualTo(505);
    }

    @Test
    void removingThisDeviceAtTheCloudSignsTheStationOut() throws Exception {
        String mail = "dev" + System.nanoTime() + "@example.com";
        cloudLogin(mail, "pw");
        // Signing in a second time gives the account two login devices.
        body(json("/up3d/login", "{\"account\":\"" + mail + "\",\"password\":\"pw\"}"));
        JSONArray devices = body(get("/up3d/getLoginDevices")).getJSONArray("data");
        assertThat(devices).hasSize(2);
        // the older sign-in is removed: the station, on the newer one, stays signed in
        Long older = devices.stream().map(d -> ((JSONObject) d).getLong("id")).min(Long::compare).orElseThrow();
        assertThat(body(get("/up3d/removeLoginDevice").param("id", String.valueOf(older))).getBoolean("data")).isTrue();
        assertThat(body(get("/up3d/getLoginDevices")).getJSONArray("data")).hasSize(1);
        Long current = body(get("/up3d/getLoginDevices")).getJSONArray("data").getJSONObject(0).getLong("id");
        // Removing the device the station itself is signed in with ends its session: the device
        // list then answers 510 and user info has no data.
        assertThat(body(get("/up3d/removeLoginDevice").param("id", String.valueOf(current))).getBoolean("data")).isTrue();
        assertThat(body(get("/up3d/getLoginDevices")).getInteger("code")).isEqualTo(510);
        assertThat(body(get("/up3d/up3dUserInfo")).get("data")).isNull();
    }

    @Test
    void tokenIsTradedForANewOneAtTheCloud() throws Exception {
        String first = cloudLogin("tok" + System.nanoTime() + "@example.com", "pw");
        // a fresh token is kept until half its lifetime has passed
        up3dService.refreshToken();
        assertThat(up3dService.getUp3dUser().getToken()).isEqualTo(first);
        // Calls doRefreshToken on the unwrapped target by reflection, which forces the exchange
        // that refreshToken just skipped for the fresh token.
        ReflectionTestUtils.invokeMethod((Object) AopTestUtils.getTargetObject(up3dService), "doRefreshToken", up3dService.getUp3dUser());
        String second = body(get("/up3d/up3dUserInfo")).getJSONObject("data").getString("token");
        assertThat(second).isNotEqualTo(first);
        // The exchange replaces the sign-in instead of adding a device, so only one device
        // remains.
        assertThat(body(get("/up3d/getLoginDevices")).getJSONArray("data")).hasSize(1);
        assertThat(body(get("/up3d/tokenExpire")).getJSONObject("data").getLong("exp")).isGreaterThan(System.currentTimeMillis() / 1000);
    }

    /**
     * Builds a POST with a JSON body; every /up3d call that takes a body goes through it.
     */
    private static MockHttpServletRequestBuilder json(String url, String body) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(body);
    }

    private static MockHttpServletRequestBuilder remote(MockHttpServletRequestBuilder request) {
        // Gives the request a non-local remote address, so the local-only check applies to it.
        return request.with(r -> {
            r.setRemoteAddr("10.0.0.8");
            return r;
        });
    }
}
