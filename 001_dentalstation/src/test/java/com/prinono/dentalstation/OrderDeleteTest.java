/*
 * End-to-end tests of the order delete routes: a logical delete followed by recovery, a real
 * delete that also removes scan files from MinIO, and the two batch deletes that return the local
 * folders to clear. Orders are made through OrderTestSupport helpers. Results are checked through
 * the order lists, the detail route, the operation log and the model repository.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;

import io.minio.MinioClient;
import io.minio.StatObjectArgs;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Job 3: delete and restore orders. */
class OrderDeleteTest extends OrderTestSupport {

    /**
     * Builds a new MinIO client and calls statObject on the key. Any exception, not only a missing
     * object, reads as absent.
     */
    boolean inMinio(String key) {
        try {
            MinioClient.builder().endpoint(minio.getEndpoint()).credentials(minio.getAccessKey(), minio.getSecretKey()).build()
                    .statObject(StatObjectArgs.builder().bucket(minio.getBucket()).object(key).build());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void deletedOrderLeavesTheListsAndComesBackWithItsDesign() throws Exception {
        String id = newOrder(unique("D"), "16");
        OrderModel crown = cadModel(id, "16");
        try (Staff staff = new Staff()) {
            assertThat(delete("/order/logicDelete/" + id, null).getIntValue("code")).isEqualTo(200);
            // The delete push must name this order and no other.
            assertThat(strings(staff.next("delete_order").getJSONObject("body").getJSONArray("ids"))).containsExactly(id);
        }
        assertThat(listed(id, false)).isNull();
        // The order now appears only when the second argument is true, and it then carries a
        // gmtDelete time.
        assertThat(listed(id, true).getLong("gmtDelete")).isNotNull();
        assertThat(get("/order/detail/{id}", id).getIntValue("code")).isNotEqualTo(200);
        assertThat(orderModels.getById(crown.getId()).getIsDelete()).isTrue();
        // deleting again changes nothing
        assertThat(delete("/order/logicDelete/" + id, null).getIntValue("code")).isEqualTo(200);

        get("/order/recover/{id}", id);
        // Recovery brings back the tech and un-deletes the CAD model. The log below is newest
        // first, and the second delete added no entry of its own.
        assertThat(detail(id).getString("tech")).isEqualTo("scan");
        assertThat(orderModels.getById(crown.getId()).getIsDelete()).isFalse();
        assertThat(get("/order/optList/{id}", id).getJSONArray("data")).extracting(o -> ((JSONObject) o).getString("operateType"))
                .containsExactly("order_recover", "order_delete", "order_create");
        assertThat(get("/order/recover/{id}", "000000000000000000000000").getIntValue("code")).isNotEqualTo(200);
    }

    @Test
    void realDeleteRemovesTheOrderItsRecordsAndItsFiles() throws Exception {
        String id = newOrder(unique("D"), "16");
        String key = scanned(id, new byte[]{1, 2}).getString("ossPath");
        assertThat(inMinio(key)).isTrue();
        assertThat(delete("/order/realDelete/" + id, null).getIntValue("code")).isEqualTo(200);
        assertThat(listed(id, false)).isNull();
        assertThat(listed(id, true)).isNull();
        assertThat(get("/order/getStyleUnitList/{id}", id).getJSONArray("data")).isEmpty();
        assertThat(get("/order/optList/{id}", id).getJSONArray("data")).isEmpty();
        assertThat(orderModels.getByOrderId(id)).isEmpty();
        // Waits up to 5 s (50 tries of 100 ms), since the file may still be in MinIO right after
        // the reply.
        for (int i = 0; i < 50 && inMinio(key); i++) {
            Thread.sleep(100);
        }
        assertThat(inMinio(key)).isFalse();
        // an unknown order is no error
        assertThat(delete("/order/realDelete/000000000000000000000000", null).getIntValue("code")).isEqualTo(200);
    }

    @Test
    void batchDeletesRemoveEveryOrderAndReturnTheLocalFolders() throws Exception {
        String a = newOrder(unique("D"), "11");
        String b = newOrder(unique("D"), "12");
        // readDelete takes a plain list of ids and removes both orders.
        assertThat(delete("/order/readDelete", List.of(a, b)).getIntValue("code")).isEqualTo(200);
        assertThat(listed(a, false)).isNull();
        assertThat(listed(b, false)).isNull();

        String c = newOrder(unique("D"), "13");
        String labC = detail(c).getString("labOrderNum");
        String d = newOrder(unique("D"), "14");
        String labD = detail(d).getString("labOrderNum");
        // With no layout list, the folder is the workspace, then Order/, then <id>_<labOrderNum>/.
        List<String> folders = strings(delete("/order/realDeleteAndDeleteLocal", Map.of("orderIds", List.of(c), "workspace", "D:/ws")).getJSONArray("data"));
        assertThat(folders).containsExactly("D:/ws/Order/" + c + "_" + labC + "/");
        // A custom layout with orderWorkspace E:/lab and the fields labOrderNum and customerName
        // gives E:/lab/<lab>_Smile Clinic/, with the fields joined by an underscore.
        Map<String, Object> custom = Map.of("isJewelry", false, "isUpdate", true, "orderWorkspace", "E:/lab", "fields", List.of("labOrderNum", "customerName"));
        folders = strings(delete("/order/realDeleteAndDeleteLocal", Map.of("orderIds", List.of(d), "workspace", "D:/ws", "list", List.of(custom)))
                .getJSONArray("data"));
        assertThat(folders).containsExactly("E:/lab/" + labD + "_Smile Clinic/");
        assertThat(listed(c, false)).isNull();
        assertThat(listed(d, false)).isNull();
    }
}
