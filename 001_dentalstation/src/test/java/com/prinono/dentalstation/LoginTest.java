/*
 * Checks staff login by job number: a token from adminToken opens /staff/my for job number 001, a
 * wrong password is answered with code 1002, and a request without a token gets some code other
 * than 200.
 */
package com.prinono.dentalstation;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class LoginTest extends StationTest {

    @Test
    void staffLogsInAndReachesOwnProfile() throws Exception {
        String token = adminToken();
        mvc.perform(getAs(token, "/staff/my")).andExpect(jsonPath("$.data.jobNumber").value("001"));
    }

    @Test
    void wrongPasswordAndMissingTokenAreRefused() throws Exception {
        mvc.perform(post("/login/token").contentType(MediaType.APPLICATION_JSON).content("{\"jobNumber\":\"001\",\"password\":\"nope\"}"))
                .andExpect(jsonPath("$.code").value(1002));
        // Only a non-200 code is required, so any refusal code passes.
        mvc.perform(get("/staff/my")).andExpect(jsonPath("$.code").value(org.hamcrest.Matchers.not(200)));
    }
}
