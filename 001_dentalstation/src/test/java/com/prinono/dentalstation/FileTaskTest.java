/*
 * Checks how file upload tasks are dispatched, all through the REST endpoints. fileTask hands out
 * upload targets, upload and /task/callBack report a file as stored, and the task's status and the
 * order's cadStatus are read back afterwards. One test clears the dispatch service's in-memory
 * task cache by reflection part-way through a batch, to show that the batch still completes when
 * its remaining model arrives. Another repeats the callback for one task to show that a failed
 * callback can be taken again and that a finished task stays unchanged.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.service.TaskDispatchService;
import com.prinono.dentalstation.service.UploadTaskService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the file-task dispatch itself (the handlers' own work is in the CAD, AI and appbox tests). */
class FileTaskTest extends DesignTestSupport {

    @Autowired
    private UploadTaskService uploadTaskService;

    @Autowired
    private TaskDispatchService<?> taskDispatchService;

    /**
     * Looks up the upload task whose id the file task returned as callbackData and returns its
     * stored status. The tests see 0 before any callback, 2 after a failed one and 1 once it
     * succeeds.
     */
    private int status(JSONObject file) {
        return uploadTaskService.getById(file.getString("callbackData")).getTaskStatus();
    }

    @Test
    void taskTypesNoHandlerServesGetNoFiles() throws Exception {
        String orderId = newOrder("design", "11");
        // An unknown taskType, no taskType at all, and dentureCadUpload on a design order with no
        // CAD start each return an empty list rather than an error.
        assertTrue(fileTask("{\"taskType\":\"nope\",\"orderId\":\"" + orderId + "\"}").isEmpty());
        assertTrue(fileTask("{\"orderId\":\"" + orderId + "\"}").isEmpty());
        assertTrue(fileTask("{\"taskType\":\"dentureCadUpload\",\"orderId\":\"" + orderId + "\"}").isEmpty());
    }

    @Test
    void batchLostFromMemoryIsCountedAgainFromItsTasks() throws Exception {
        String orderId = newOrder("scan", "11", "21");
        scanned(orderId);
        JSONObject start = ok(post("/cad/startCad", "{\"orderId\":\"" + orderId + "\",\"cadType\":1,\"scanSourcePath\":\"C:/ws/scan/\","
                + "\"workspace\":\"C:/ws/\",\"startVersion\":\"3.0\"," + REGISTRY + "}"));
        List<JSONObject> files = cadUpload(orderId, "cadUpload", start);
        upload(files.get(0), new byte[]{1});
        // The station restarts before the second model is in: its counters are gone.
        Object cache = ReflectionTestUtils.getField((Object) AopTestUtils.getTargetObject(taskDispatchService), "taskCache");
        ((Map<?, ?>) ReflectionTestUtils.getField(cache, "cache")).clear();
        // Index 2 is the batch's second model, since index 1 is a picture. Its upload must still
        // mark the task done and set cadStatus 1, even though the batch counters were wiped after
        // the first model.
        upload(files.get(2), new byte[]{2});
        assertEquals(1, status(files.get(2)));
        assertEquals(1, detail(orderId).getIntValue("cadStatus"));
    }

    @Test
    void failedCallbackIsTakenAgainAndDoneOnceSucceeded() throws Exception {
        String orderId = newOrder("scan", "11");
        scanned(orderId);
        JSONObject file = fileTask("{\"taskType\":\"marginLine\",\"orderId\":\"" + orderId + "\",\"uploadFiles\":[{\"files\":["
                + "{\"fileName\":\"MarginLine.json\",\"filePath\":\"C:/ws/ml/\",\"insertDir\":[]}]}]}").get(0);
        assertEquals(0, status(file));
        s3Put(file.getString("ossPath"), "{}".getBytes());

        // The fileSize "2 bytes" is not a bare number. With it the task goes to status 2, and the
        // margin-line model (type 13) gets no path.
        ok(post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"2 bytes\"}"));
        assertEquals(2, status(file));
        assertNull(models(orderId, 13).get(0).getString("path"));

        // The same callback id with a plain size succeeds: the status becomes 1 and the model's
        // path becomes the task's ossPath.
        ok(post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"2\"}"));
        assertEquals(1, status(file));
        assertEquals(file.getString("ossPath"), models(orderId, 13).get(0).getString("path"));
        // A third callback on the finished task, with size 5, leaves the recorded size at 2, so a
        // done task is not written again.
        ok(post("/task/callBack", "{\"callbackId\":\"" + file.getString("callbackData") + "\",\"fileSize\":\"5\"}"));
        assertEquals(2, models(orderId, 13).get(0).getIntValue("size"));
    }
}
