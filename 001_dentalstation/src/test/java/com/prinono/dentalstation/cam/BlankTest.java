/*
 * Checks blank stock through the blank endpoints: saving blanks in batches, counting, paging,
 * exhausting, editing, deleting, and the batch-name rules. Each test uses its own user material
 * and height, so counts filtered by material and size see only that test's blanks. The size filter
 * is a string combining diameter and height. A blank bound to a CAM job is protected from editing
 * and deletion until it is exhausted.
 */
package com.prinono.dentalstation.cam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;

/** Blank stock. Each test uses its own user material and height, so the stock of other tests stays out. */
class BlankTest extends CamTestSupport {

    @Test
    void blanksAreStockedCountedExhaustedEditedAndRemoved() throws Exception {
        // Shared filter for the page and count calls. The specification string combines the 98
        // diameter and 18 height used in the save below.
        String filter = "'userMaterialId':'3','specification':'D98mm-H18mm'";
        // count 3 creates three blank documents that share one batch name.
        ok(post("/blank/save", q("{'count':3,'batch':'J9-stock','shapeType':1,'userMaterialId':'3','colorId':" + colorId("A2") + ",'height':18,'diameter':98}")));

        JSONObject page = post("/blank/page", q("{'current':1,'size':10,'filter':{'useType':1," + filter + "}}"));
        assertEquals(3, page.getIntValue("total"));
        JSONObject first = page.getJSONArray("data").getJSONObject(0);
        assertEquals("A2", first.getString("colorName"));
        assertEquals("PMMA", first.getString("material"));
        // A blank that has not been used reports 100 as its area percentage, as a string.
        assertEquals("100", first.getString("areaPercent"));
        assertEquals(3, this.<JSONObject>ok(post("/blank/blankNum", q("{" + filter + "}"))).getIntValue("notUseCount"));
        assertTrue(ok(post("/blank/usedHeightList", q("{'userMaterialId':'3'}"))).toString().contains("18"));
        assertTrue(ok(post("/blank/usedSpecificationList", q("{'userMaterialId':'3'}"))).toString().contains("D98mm-H18mm"));
        // judgeBatch answers false once the name is taken; it answers true for a free name.
        assertFalse(flag(get("/blank/judgeBatch?batch=J9-stock")));

        String id = first.getString("id");
        // After this call the counts move from 3 unused to 2 unused and 1 exhausted, even though
        // the body sends isExhausted false.
        ok(post("/blank/exhaust", q("{'id':'" + id + "','isExhausted':false}")));
        JSONObject num = ok(post("/blank/blankNum", q("{" + filter + "}")));
        assertEquals(2, num.getIntValue("notUseCount"));
        assertEquals(1, num.getIntValue("exhaustedCount"));

        // The update sends every field again; changing colorId to A3's id shows up as the colour
        // name in the detail.
        ok(post("/blank/update", q("{'id':'" + id + "','batch':'J9-stock','lotNumber':'LOT-1','shapeType':1,'userMaterialId':'3','colorId':" + colorId("A3") + ",'height':18,'diameter':98}")));
        JSONObject detail = ok(get("/blank/getDetailById?id=" + id));
        assertEquals("LOT-1", detail.getString("lotNumber"));
        assertEquals("A3", detail.getString("colorName"));

        // Deletion is a DELETE request, so the token header is set by hand here rather than
        // through the post helper.
        ok(call(delete("/blank/delete/" + id).header("token", token)));
        // The page without useType now totals 2, so the deleted blank no longer appears in any
        // listing.
        assertEquals(2, post("/blank/page", q("{'current':1,'size':10,'filter':{" + filter + "}}")).getIntValue("total"));
    }

    @Test
    void batchIsUniqueAndOneSaveHoldsAtMost1000() throws Exception {
        String blank = "'shapeType':1,'userMaterialId':'4','colorId':" + colorId("A1") + ",'diameter':98,'height':";
        ok(post("/blank/save", q("{'count':1,'batch':'J9-a'," + blank + "20}")));
        // Saving a second blank with the same batch name is answered with code 2010.
        assertEquals(2010, post("/blank/save", q("{'count':1,'batch':'J9-a'," + blank + "20}")).getIntValue("code"));
        // A count of 1001 is refused with 1045, and the check after it shows that the refused save
        // left the name free.
        assertEquals(1045, post("/blank/save", q("{'count':1001,'batch':'J9-many'," + blank + "22}")).getIntValue("code"));
        assertTrue(flag(get("/blank/judgeBatch?batch=J9-many")));
        // A count of 0 succeeds but creates no blank, so the name stays free.
        ok(post("/blank/save", q("{'count':0,'batch':'J9-none'," + blank + "22}")));
        assertTrue(flag(get("/blank/judgeBatch?batch=J9-none")));
        ok(post("/blank/save", q("{'count':1000,'batch':'J9-many'," + blank + "22}")));
        // Even with a page size of 1, total reports all 1000 blanks, so exactly 1000 is the
        // largest count one save accepts.
        assertEquals(1000, post("/blank/page", q("{'current':1,'size':1,'filter':{'userMaterialId':'4','specification':'D98mm-H22mm'}}")).getIntValue("total"));
        // A body with shapeType 9 and no size is answered with code 1044.
        assertEquals(1044, post("/blank/save", q("{'count':1,'batch':'J9-shape','shapeType':9,'userMaterialId':'4','colorId':1}")).getIntValue("code"));

        // renaming a blank's batch to another blank's is refused; keeping its own is not a clash
        ok(post("/blank/save", q("{'count':1,'batch':'J9-b'," + blank + "20}")));
        // The id is read straight from Mongo, because the save response is not used for it.
        String b = mongo.getCollection("blank").find(new org.bson.Document("batch", "J9-b")).first().getString("_id");
        assertEquals(2010, post("/blank/update", q("{'id':'" + b + "','batch':'J9-a'," + blank + "20}")).getIntValue("code"));
        // Passing the blank's own id makes its current batch name count as free, so keeping the
        // name is not a clash.
        assertTrue(flag(get("/blank/judgeBatch?batch=J9-b&id=" + b)));
        assertFalse(flag(get("/blank/judgeBatch?batch=J9-a&id=" + b)));
    }

    @Test
    void blankOfACamIsNotEditedAndIsDeletedWithItsCamOnceUsedUp() throws Exception {
        // The material, height and batch here are used by no other test, so this blank stays apart
        // from their stock.
        String blankId = blank("J9-bound", "2", (int) colorId("B2"), 14);
        String camId = camOnBlank(blankId);
        // While the blank is bound to a CAM, both update and delete are answered with code 1047.
        assertEquals(1047, post("/blank/update", q("{'id':'" + blankId + "','batch':'J9-bound','shapeType':1,'userMaterialId':'2','colorId':1,'height':14,'diameter':98}")).getIntValue("code"));
        assertEquals(1047, call(delete("/blank/delete/" + blankId).header("token", token)).getIntValue("code"));

        // Exhausting the blank first is what lets the delete below go through.
        ok(post("/blank/exhaust", q("{'id':'" + blankId + "','isExhausted':false}")));
        ok(call(delete("/blank/delete/" + blankId).header("token", token)));
        // Deleting the used-up blank also deletes its CAM, which now shows up only in the deleted
        // history.
        JSONArray deleted = ok(post("/cam/historyCamPage", q("{'current':1,'size':10,'filter':{'ids':['" + camId + "'],'isDelete':true}}")));
        assertEquals(1, deleted.size());
    }
}
