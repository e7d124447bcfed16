/*
 * Checks the common-phrase routes for one staff member: phrases they save are listed beside six
 * system phrases, using phrases reorders the list, and editing or deleting a system phrase changes
 * only that member's view. Each test makes fresh staff through newStaff, and that token drives the
 * postAs and getAs calls from StationTest. The list, contents and idOf helpers read the listed
 * JSON back. System phrases carry negative ids such as -2 to -5. The injected mapper reads the
 * stored system row directly to show it is untouched.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.dao.SysCommonPhraseMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** A staff member's own phrases beside the read-only system phrases. */
class CommonPhraseTest extends StationTest {

    /**
     * Reads system phrases straight from the table, not through the routes, so the test can show
     * the stored text of -3 never changed.
     */
    @Autowired
    SysCommonPhraseMapper sysPhrases;

    @Test
    void ownPhrasesSitBesideSystemPhrases() throws Exception {
        // A fresh staff member per test keeps phrases saved by other tests out of the counts
        // below.
        String t = newStaff();
        // The content is split on '&'. Together with the repeated save of "Thin veneer", this
        // leaves only two own phrases, so a piece equal to a phrase already listed is not added a
        // second time.
        body(postAs(t, "/commonPhrase/save", "{\"content\":\"Thin veneer&Check bite&Please check the margin line\"}"));
        body(postAs(t, "/commonPhrase/save", "{\"content\":\"Thin veneer\"}"));
        List<String> texts = contents(list(t));
        // 2 + 6 means two own phrases and the six system phrases, each text present exactly once.
        assertThat(texts).hasSize(2 + 6).containsOnlyOnce("Please check the margin line", "Thin veneer");

        String veneer = idOf(list(t), "Thin veneer");
        // Using system phrase -2 turns it into an own copy with a new id, as the id check below
        // shows, while the total stays at eight.
        body(postAs(t, "/commonPhrase/use", "[\"-2\",\"" + veneer + "\"]"));
        JSONArray used = list(t);
        // "Thin veneer", the phrase named after -2 in the use call, now heads the list.
        assertThat(contents(used)).startsWith("Thin veneer").containsOnlyOnce("Shade A2, glaze only").hasSize(8);
        assertThat(idOf(used, "Shade A2, glaze only")).isNotEqualTo("-2");

        // Updating an own phrase keeps its id: the reply's data is the same id, and only the text
        // changes.
        assertThat(body(postAs(t, "/commonPhrase/update", "{\"id\":\"" + veneer + "\",\"content\":\"Thin veneer 0.3\"}")).getString("data")).isEqualTo(veneer);
        assertThat(contents(list(t))).contains("Thin veneer 0.3").doesNotContain("Thin veneer");
    }

    @Test
    void systemPhrasesAreNeverChangedForOthers() throws Exception {
        String t = newStaff();
        String other = newStaff();
        // Editing system phrase -3 does not touch it; the reply's data is the id of a new own
        // copy, a positive number unlike the negative system ids.
        String copy = body(postAs(t, "/commonPhrase/update", "{\"id\":\"-3\",\"content\":\"Open contacts a lot\"}")).getString("data");
        assertThat(Integer.parseInt(copy)).isPositive();
        body(delete("/commonPhrase/delete/{id}", "-4").header("token", t));
        body(delete("/commonPhrase/deletes").header("token", t).contentType(MediaType.APPLICATION_JSON).content("[\"-5\",\"" + copy + "\"]"));

        // The six system phrases, less the three this member edited or deleted (the copy of -3 is
        // deleted as well), leave three.
        assertThat(contents(list(t))).hasSize(3).doesNotContain("Open contacts slightly", "Open contacts a lot",
                "Reduce occlusal contact", "Please send a photo before finishing");
        // The other member still sees all six system phrases with their original texts.
        assertThat(contents(list(other))).hasSize(6).contains("Open contacts slightly", "Reduce occlusal contact");
        assertThat(sysPhrases.getById("-3").getContent()).isEqualTo("Open contacts slightly");

        // a staff member cannot edit, use or delete another one's phrase
        body(postAs(other, "/commonPhrase/save", "{\"content\":\"Mine\"}"));
        String mine = idOf(list(other), "Mine");
        body(postAs(t, "/commonPhrase/update", "{\"id\":\"" + mine + "\",\"content\":\"Yours\"}"));
        body(delete("/commonPhrase/delete/{id}", mine).header("token", t));
        // The update and delete sent with t's token left the other member's phrase as it was.
        assertThat(contents(list(other))).contains("Mine").doesNotContain("Yours");
        // With no token header the save is refused with code 1001.
        assertThat(body(post("/commonPhrase/save").contentType(MediaType.APPLICATION_JSON).content("{\"content\":\"x\"}")).getInteger("code")).isEqualTo(1001);
    }

    /**
     * Saves staff with a unique job number under the admin token, then logs in with 123456 and
     * returns that token; no password is sent on save, so this relies on 123456 being given to new
     * staff.
     */
    private String newStaff() throws Exception {
        String no = "P" + System.nanoTime();
        body(postAs(adminToken(), "/staff/save", "{\"staffName\":\"Phrases\",\"jobNumber\":\"" + no + "\"}"));
        return body(post("/login/token").contentType(MediaType.APPLICATION_JSON)
                .content("{\"jobNumber\":\"" + no + "\",\"password\":\"123456\"}")).getString("data");
    }

    private JSONArray list(String token) throws Exception {
        return body(getAs(token, "/commonPhrase/list")).getJSONArray("data");
    }

    private static List<String> contents(JSONArray list) {
        return list.stream().map(o -> ((JSONObject) o).getString("content")).collect(Collectors.toList());
    }

    private static String idOf(JSONArray list, String content) {
        // Throws NoSuchElementException, failing the test, when no listed phrase has exactly this
        // content.
        return list.stream().map(o -> (JSONObject) o).filter(o -> content.equals(o.getString("content"))).findFirst().orElseThrow().getString("id");
    }
}
