/*
 * Stands in for the maker's cloud: the cloud disk (the station's RpcCloudDiskService), own code written from the
 * station's Forest interfaces. Keeps, per account and in memory, the order backups it is sent (the files
 * themselves go to the S3 stand-in with the credentials from /third/minio/privateSts) and answers from them.
 */
package standin.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static standin.cloud.CloudStandIn.Refused;
import static standin.cloud.CloudStandIn.Router;
import static standin.cloud.CloudStandIn.blank;
import static standin.cloud.CloudStandIn.none;
import static standin.cloud.CloudStandIn.ok;

final class CloudDisk {

    /** Model type of NC programs in the station's backups. */
    private static final int NC_FILE = 99;
    /** Code the station reads as "cloud disk full". */
    private static final int DISK_FULL = 1042;
    private static final long DISK_BYTES = Long.getLong("cloud.diskBytes", 10L * 1024 * 1024 * 1024);

    private final Accounts accounts;
    /** user id -> order number -> backup as sent (BackupDto fields). */
    private final Map<Long, Map<String, JSONObject>> disks = new ConcurrentHashMap<>();

    CloudDisk(Accounts accounts) {
        this.accounts = accounts;
    }

    void register(Router r) {
        r.get("/house/cloudDisk/info", c -> {
            Map<String, JSONObject> disk = disk(c);
            synchronized (disk) {
                Map<String, JSONObject> models = models(disk);
                long nc = models.values().stream().filter(m -> m.getIntValue("type") == NC_FILE).count();
                JSONObject info = new JSONObject(true);
                info.put("usedStorage", String.valueOf(used(models)));
                info.put("totalStorage", String.valueOf(DISK_BYTES));
                info.put("orderCount", String.valueOf(disk.size()));
                info.put("modelCount", String.valueOf(models.size() - nc));
                info.put("ncCount", String.valueOf(nc));
                return ok(info);
            }
        });
        // What is left: the station compares it with what it still has to upload.
        r.get("/house/cloudDisk/capacity", c -> {
            Map<String, JSONObject> disk = disk(c);
            synchronized (disk) {
                return ok(Math.max(0, DISK_BYTES - used(models(disk))));
            }
        });
        r.post("/house/cloudDisk/getUploadedNc", c -> {
            Map<String, JSONObject> disk = disk(c);
            JSONArray names = c.arr();
            Map<String, String> found = new LinkedHashMap<>();
            synchronized (disk) {
                for (JSONObject m : models(disk).values()) {
                    if (m.getIntValue("type") == NC_FILE && names.contains(m.getString("name"))) {
                        found.put(m.getString("name"), m.getString("path"));
                    }
                }
            }
            return ok(found);
        });
        r.post("/house/cloudDisk/getUploadedFile", c -> {
            Map<String, JSONObject> disk = disk(c);
            JSONArray uuids = c.arr();
            Map<String, String> found = new LinkedHashMap<>();
            synchronized (disk) {
                Map<String, JSONObject> models = models(disk);
                for (Object uuid : uuids) {
                    JSONObject m = models.get(String.valueOf(uuid));
                    if (m != null) {
                        found.put(String.valueOf(uuid), m.getString("path"));
                    }
                }
            }
            return ok(found);
        });
        // A first backup carries everything; later ones carry the main order when it changed and each list
        // flagged as changed.
        r.post("/house/cloudDisk/commonBackup", c -> {
            Map<String, JSONObject> disk = disk(c);
            JSONObject in = c.obj();
            String orderNum = in.getString("orderNum");
            if (blank(orderNum)) {
                throw new Refused(400, "orderNum is required");
            }
            synchronized (disk) {
                JSONObject cur = disk.get(orderNum);
                JSONObject next = cur == null ? new JSONObject(true) : (JSONObject) cur.clone();
                next.put("orderNum", orderNum);
                if (in.get("mainOrder") != null) {
                    next.put("mainOrder", in.get("mainOrder"));
                }
                if (cur == null || in.getBooleanValue("styleUnitChange")) {
                    next.put("styleUnitList", in.get("styleUnitList"));
                }
                if (cur == null || in.getBooleanValue("modelFileChange")) {
                    next.put("modelList", in.get("modelList"));
                }
                Map<String, JSONObject> after = new LinkedHashMap<>(disk);
                after.put(orderNum, next);
                if (used(models(after)) > DISK_BYTES) {
                    throw new Refused(DISK_FULL, "cloud disk full");
                }
                disk.put(orderNum, next);
            }
            return ok("backed up");
        });
        r.post("/house/cloudDisk/deleteBackup", c -> {
            Map<String, JSONObject> disk = disk(c);
            JSONArray nums = c.obj().getJSONArray("orderNumList");
            int removed = 0;
            synchronized (disk) {
                if (nums != null) {
                    for (Object n : nums) {
                        removed += disk.remove(String.valueOf(n)) == null ? 0 : 1;
                    }
                }
            }
            return ok(removed + " backups deleted");
        });
        r.get("/house/cloudDisk/getBackupOrder/{orderNum}", c -> {
            Map<String, JSONObject> disk = disk(c);
            synchronized (disk) {
                JSONObject b = disk.get(c.var("orderNum"));
                return b == null ? none("no backup of this order") : ok(b);
            }
        });
        // Data packages are published by the maker, not sent by the station: the data file's.
        r.get("/house/cloudDisk/getPackageList", c -> ok(CloudStandIn.catalogue().getJSONArray("packages")));
    }

    private Map<String, JSONObject> disk(CloudStandIn.Call c) {
        return disks.computeIfAbsent(accounts.user(c).userId, k -> new LinkedHashMap<>());
    }

    /** Every stored model by uuid (the station's uuid is the same for the same file). */
    private static Map<String, JSONObject> models(Map<String, JSONObject> disk) {
        Map<String, JSONObject> models = new LinkedHashMap<>();
        for (JSONObject b : disk.values()) {
            JSONArray list = b.getJSONArray("modelList");
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                JSONObject m = list.getJSONObject(i);
                String uuid = m.getString("uuid");
                models.put(blank(uuid) ? b.getString("orderNum") + "#" + i : uuid, m);
            }
        }
        return models;
    }

    private static long used(Map<String, JSONObject> models) {
        return models.values().stream().mapToLong(m -> m.getLongValue("size")).sum();
    }
}
