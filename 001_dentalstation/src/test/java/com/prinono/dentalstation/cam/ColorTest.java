/*
 * Checks the colour endpoints. A custom colour is added, disabled, renamed and deleted, and the
 * colour history answers the newest value. Built-in shades refuse edit and delete, names stay
 * unique across adds and renames, and the seeded Default survives its delete. userColour finds a
 * custom colour by name in the list's userColors, so each test uses names of its own.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

/** Colours. */
class ColorTest extends CamTestSupport {

    @Test
    void customColourIsAddedDisabledEditedAndDeleted() throws Exception {
        // One gradient zone, read back as the colour's first entry.
        ok(post("/color/add", q("{'colorName':'Shade-J10','colors':[{'zone':1,'startColorRgb':'230,220,200','endColorRgb':'220,210,190','isGradualChange':true,'percentage':100}]}")));
        JSONObject shade = userColour("Shade-J10");
        assertEquals("CUSTOM", shade.getString("standard"));
        assertEquals("230,220,200", shade.getJSONArray("colors").getJSONObject(0).getString("startColorRgb"));

        ok(post("/color/updateEnable", q("{'id':" + shade.getLong("id") + ",'enable':false}")));
        assertFalse(userColour("Shade-J10").getBooleanValue("isEnable"));

        // A rename with no zones; the old name must vanish and the new one appear.
        ok(post("/color/update", q("{'id':" + shade.getLong("id") + ",'colorName':'Shade-J10b','colors':[]}")));
        assertNull(userColour("Shade-J10"));
        assertNotNull(userColour("Shade-J10b"));

        ok(get("/color/appendColorHistory?rgb=10,20,30"));
        // With count=1 the single entry must be the value just appended.
        JSONArray history = ok(get("/color/getColorHistory?count=1"));
        assertEquals("10,20,30", history.getJSONObject(0).getString("rgb"));

        // The route is a DELETE with the id in the path, which the helpers lack, so it is built
        // here with the token header.
        ok(call(delete("/color/delete/" + shade.getLong("id")).header("token", token)));
        assertNull(userColour("Shade-J10b"));
    }

    @Test
    void onlyCustomColoursAreEditedAndNamesStayUnique() throws Exception {
        long a1 = colorId("A1");
        // A1 is a built-in shade: editing it, deleting it and adding A2 each answer their own
        // error code instead of 200.
        assertEquals(1055, post("/color/update", q("{'id':" + a1 + ",'colorName':'A1x','colors':[]}")).getIntValue("code"));
        assertEquals(1056, call(delete("/color/delete/" + a1).header("token", token)).getIntValue("code"));
        assertEquals(1057, post("/color/add", q("{'colorName':'A2','colors':[]}")).getIntValue("code"));

        ok(post("/color/add", q("{'colorName':'Shade-X','colors':[]}")));
        ok(post("/color/add", q("{'colorName':'Shade-Y','colors':[]}")));
        long y = userColour("Shade-Y").getLong("id");
        // Renaming Y to an existing custom name answers the same code as adding a duplicate.
        assertEquals(1057, post("/color/update", q("{'id':" + y + ",'colorName':'Shade-X','colors':[]}")).getIntValue("code"));

        // the seeded custom colour Default, which legacy imports fall back to, is kept on delete
        ok(call(delete("/color/delete/" + colorId("Default")).header("token", token)));
        assertNotNull(userColour("Default"));
    }

    /**
     * Only userColors is searched, so built-in shades never match. Returns null when the name is
     * absent, which the assertNull checks rely on.
     */
    private JSONObject userColour(String name) throws Exception {
        JSONObject list = ok(get("/color/list"));
        for (JSONObject c : list.getJSONArray("userColors").toJavaList(JSONObject.class)) {
            if (name.equals(c.getString("name"))) {
                return c;
            }
        }
        return null;
    }
}
