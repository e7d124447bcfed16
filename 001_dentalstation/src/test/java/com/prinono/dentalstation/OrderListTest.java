/*
 * Exercises the order list, search, count and material endpoints from end to end through the
 * helpers of OrderTestSupport. Each test creates its own orders under a unique customer name or
 * keyword, so a filter on that value picks out just those orders even though the database is
 * shared with other tests. Orders are moved between stages with the same calls the station
 * answers: upload task plus callback, finish, and logical delete. Only after that are the list,
 * count and search replies checked. The material test also writes user materials straight through
 * the service before it reads them back through the order endpoints.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.MaterialClass;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.service.UserMaterialService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 2: list, search and count orders. */
class OrderListTest extends OrderTestSupport {

    /**
     * Used only to pick a material class that is switched on, which then anchors the material
     * test.
     */
    @Autowired
    MaterialClassRepository materialClasses;

    @Autowired
    UserMaterialService userMaterials;

    /**
     * Saves an order whose createTech is overridden, so the order begins at that stage instead of
     * the default scan, and returns the new id found in the reply's data field.
     */
    String orderFor(String customer, String tech, String... teeth) throws Exception {
        JSONObject body = orderBody(unique("LS"), customer, teeth);
        body.put("createTech", tech);
        return post("/order/saveOrder", body).getString("data");
    }

    /**
     * Every page is sorted by gmtCreate ascending, so rows come back in creation order; that is
     * what lets the tests use containsExactly on ids.
     */
    JSONObject page(String url, int current, int size, Object filter) throws Exception {
        return post(url, Map.of("current", current, "size", size, "filter", filter, "sort", List.of(Map.of("field", "gmtCreate", "asc", true))));
    }

    /**
     * Each row must be a JSON object with an id field; the cast fails on anything else.
     */
    static List<String> ids(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("id")).toList();
    }

    @Test
    void listPagesAndCountsFollowTheStages() throws Exception {
        // A unique customer name keeps rows from earlier runs out of every filter in this test.
        String customer = unique("Clinic");
        // The four orders are created in this order, so with the ascending gmtCreate sort atScan
        // is always first and deleted always last.
        String atScan = orderFor(customer, "scan", "11");
        String toDesign = orderFor(customer, "scan", "12");
        String madeAtDesign = orderFor(customer, "design", "13");
        String deleted = orderFor(customer, "scan", "14");
        // one order scanned and uploaded (design, scanStatus 1), one finished, one deleted
        JSONObject file = post("/task/getFileTask", "{\"taskType\":\"scanUpload\",\"orderId\":\"" + toDesign + "\",\"outputPath\":\"D:/o\","
                + "\"uploadFiles\":[{\"folder\":{\"folderName\":\"s\"}}]}").getJSONArray("data").getJSONObject(0);
        // The callbackData handed out by the task identifies the upload; reporting it back
        // completes the scan of toDesign without any file being stored.
        post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"1\"}");
        get("/order/orderFinish?orderId=" + madeAtDesign);
        // A null body makes the helper send empty content.
        delete("/order/logicDelete/" + deleted, null);

        // With a page size of 2 the total is still 3: the deleted order is left out of the count,
        // and only the two oldest live orders are on page one.
        JSONObject all = page("/order/orderList", 1, 2, Map.of("customerName", customer));
        assertThat(all.getLongValue("total")).isEqualTo(3);
        assertThat(ids(all.getJSONArray("data"))).containsExactly(atScan, toDesign);
        // Page two holds the one remaining live order.
        assertThat(ids(page("/order/orderList", 2, 2, Map.of("customerName", customer)).getJSONArray("data"))).containsExactly(madeAtDesign);
        JSONObject row = all.getJSONArray("data").getJSONObject(0);
        // Each order was saved with a single tooth, so its toothList has exactly one entry.
        assertThat(row.getJSONArray("toothList")).hasSize(1);
        assertThat(row.getBooleanValue("isGoBack")).isFalse();
        // techList matches any of the listed stages: toDesign is at design and madeAtDesign was
        // finished, while atScan matches neither.
        assertThat(ids(page("/order/orderList", 1, 10, Map.of("customerName", customer, "techList", List.of("design", "finish"))).getJSONArray("data")))
                .containsExactly(toDesign, madeAtDesign);
        // Every call uses the administrator token, and isMyTask still yields all three live
        // orders.
        assertThat(ids(page("/order/orderList", 1, 10, Map.of("customerName", customer, "isMyTask", true)).getJSONArray("data"))).hasSize(3);
        // The deleted list is a separate endpoint and holds only the logically deleted order.
        assertThat(ids(page("/order/deletedOrderList", 1, 10, Map.of("customerName", customer)).getJSONArray("data"))).containsExactly(deleted);
        // Lookup by ids also returns deleted orders, and its order is not fixed, so the test uses
        // the any-order assertion.
        assertThat(ids(post("/order/orderListByIds", List.of(atScan, deleted)).getJSONArray("data"))).containsExactlyInAnyOrder(atScan, deleted);

        // The counts agree with one another: scanAll 2 is toBeScan 1 plus scanned 1, and all 3
        // leaves out the one deleted order.
        JSONObject num = post("/order/orderNum", Map.of("customerName", customer)).getJSONObject("data");
        assertThat(num.getInnerMap()).containsAllEntriesOf(Map.of("all", 3, "deleted", 1, "scan", 1, "design", 1, "finish", 1, "processing", 0,
                "expatriating", 0, "scanAll", 2, "toBeScan", 1, "scanned", 1));
        // Map.of accepts at most ten pairs, so the remaining design counts are checked in a second
        // call.
        assertThat(num.getInnerMap()).containsAllEntriesOf(Map.of("designAll", 2, "toBeDesign", 2, "designed", 0));
    }

    @Test
    void globalSearchMatchesTheChosenFieldsLiterally() throws Exception {
        String key = unique("Q");
        JSONObject body = orderBody(unique("G"), "Search Clinic", "21");
        // The dot in the patient name is what makes the pattern check below meaningful: key + ".."
        // read as a pattern would match key + ".x".
        body.put("patientName", key + ".x");
        String byPatient = post("/order/saveOrder", body).getString("data");
        // This order matches only through its lab number, since its patient name is changed to
        // "Other".
        body = orderBody(key + "-box", "Search Clinic", "22");
        body.put("patientName", "Other");
        String byLabNum = post("/order/saveOrder", body).getString("data");

        // The keyword is sent with spaces around it and still matches both orders, so surrounding
        // blanks are ignored.
        assertThat(ids(post("/order/globalSearch", Map.of("keyword", " " + key + " ", "allFlag", true)).getJSONArray("data")))
                .containsExactlyInAnyOrder(byPatient, byLabNum);
        // With only patientNameFlag set, the lab-number match drops out.
        assertThat(ids(post("/order/globalSearch", Map.of("keyword", key, "patientNameFlag", true)).getJSONArray("data"))).containsExactly(byPatient);
        // the keyword is literal text, not a pattern
        assertThat(post("/order/globalSearch", Map.of("keyword", key + "..", "allFlag", true)).getJSONArray("data")).isEmpty();
        // A blank keyword returns nothing rather than every order.
        assertThat(post("/order/globalSearch", Map.of("keyword", "  ", "allFlag", true)).getJSONArray("data")).isEmpty();
        // A page size of 1 cuts data down to one row while total still counts both matches.
        JSONObject paged = post("/order/globalSearchPage", Map.of("current", 1, "size", 1, "filter", Map.of("keyword", key, "allFlag", true)));
        assertThat(paged.getLongValue("total")).isEqualTo(2);
        assertThat(paged.getJSONArray("data")).hasSize(1);
        // An empty keyword with no field flags gives a total of zero.
        assertThat(post("/order/globalSearchPage", Map.of("current", 1, "size", 1, "filter", Map.of("keyword", ""))).getLongValue("total")).isZero();
    }

    @Test
    void materialsUsedByOrdersAreListedGroupedAndFiltered() throws Exception {
        // Takes the first usable class; orElseThrow fails the test if none is switched on.
        MaterialClass materialClass = materialClasses.list().stream().filter(MaterialClass::getUsable).findFirst().orElseThrow();
        String brandA = unique("BrandA");
        String brandB = unique("BrandB");
        UserMaterial a = material(materialClass, brandA);
        UserMaterial b = material(materialClass, brandB);
        String customer = unique("Mat");
        JSONObject body = orderBody(unique("M"), customer, "46");
        // Only the first style unit carries material b, which is how this order comes to use b.
        body.getJSONArray("styleUnitList").getJSONObject(0).put("userMaterialId", b.getId());
        String orderId = post("/order/saveOrder", body).getString("data");
        // A second order for the same customer has no user material, so the grouping below can
        // list b alone.
        orderFor(customer, "scan", "47");

        // the order's own material is added to a list filtered to another brand
        JSONArray list = post("/order/orderMaterialList", Map.of("orderId", orderId, "brand", brandA)).getJSONArray("data");
        // Material a matches the brand filter and b is added because the order uses it; the
        // assertion also fixes a before b.
        assertThat(ids(list)).containsExactly(a.getId(), b.getId());

        // Grouping by customer gives one class, and it holds only b, because no order uses a.
        JSONArray groups = post("/order/usedMaterialGroup", Map.of("customerName", customer)).getJSONArray("data");
        assertThat(groups).hasSize(1);
        assertThat(groups.getJSONObject(0).getString("id")).isEqualTo(materialClass.getId());
        assertThat(ids(groups.getJSONObject(0).getJSONArray("userMaterialList"))).containsExactly(b.getId());

        Map<String, Object> byMaterial = Map.of("customerName", customer,
                "materials", List.of(Map.of("material", materialClass.getMaterial(), "brands", List.of(brandB))));
        // A materials filter of the class's material with brand B selects the order that uses b.
        assertThat(ids(page("/order/orderList", 1, 10, byMaterial).getJSONArray("data"))).containsExactly(orderId);
        Map<String, Object> noOrder = Map.of("customerName", customer,
                "materials", List.of(Map.of("material", materialClass.getMaterial(), "brands", List.of(brandA))));
        // The same material with brand A matches no order, because a is not attached to any.
        assertThat(page("/order/orderList", 1, 10, noOrder).getJSONArray("data")).isEmpty();
    }

    /**
     * Stores a user material directly through the service, marked as commonly used and not
     * deleted, and returns the saved instance so its id can be read.
     */
    private UserMaterial material(MaterialClass materialClass, String brand) {
        UserMaterial m = new UserMaterial();
        m.setMaterialClassId(materialClass.getId());
        m.setMaterialName(materialClass.getMaterial());
        m.setShapeType(materialClass.getShapeType());
        m.setBrand(brand);
        m.setCategory("C1");
        m.setUserMaterialName(brand);
        // as the station's own save sets it (the CAM tests take the newest common material for their jobs)
        m.setEnlargeScale("Zirconia".equalsIgnoreCase(materialClass.getMaterial()) ? "1.2500" : "1.0000");
        m.setIsCommonUse(true);
        m.setIsDelete(false);
        // The modification time is in epoch seconds, the same unit cadModel uses for gmtCreate.
        m.setGmtModified(System.currentTimeMillis() / 1000);
        userMaterials.save(m);
        return m;
    }
}
