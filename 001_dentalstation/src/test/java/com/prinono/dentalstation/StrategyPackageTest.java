/*
 * Exercises the strategy-package endpoints with an admin token and checks their effects in the
 * config and file repositories and the object store inherited from StoredDataTest. Export hands
 * back a download task that points at the machine's current strategy zip. Import takes two calls:
 * the first returns an upload key, the test puts an object at that key, and the second saves it.
 * That save swaps the zip record to the new key and removes the old object in the background. The
 * editor flow follows the same pattern, and calls naming an unknown machine must answer 200 with
 * no data.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 9: export, import and edit a machine's strategy package. */
class StrategyPackageTest extends StoredDataTest {

    /**
     * Finds the file record of type STRATEGY whose table key is the config id. Tests call it again
     * after each save instead of keeping the first result, because a save moves the record to a
     * new object key.
     */
    private StrategyPavilionFile strategyZip(Integer configId) {
        return fileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, configId);
    }

    @Test
    void exportThenImportReplacesTheStrategyZip() throws Exception {
        String token = adminToken();
        StrategyMachineConfig machine = seedMachine("C420", "C420-G");
        StrategyConfig config = configRepository.getByMachineId(machine.getId());
        // Kept from before any import, so the test can later wait for this object to disappear
        // from the store.
        String oldKey = strategyZip(config.getId()).getMinioPath();

        JSONObject export = data(token, postAs(token, "/strategy/exportStrategy", "{\"machineId\":" + machine.getId() + ",\"path\":\"/home/lab/export/\"}"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("download", export.getString("transType"));
        assertEquals(oldKey, export.getString("ossPath"));
        // The zip's file name is appended directly to the requested folder, so the trailing slash
        // in the request is what separates them.
        assertEquals("/home/lab/export/C420_3.zip", export.getString("localPath"));
        // Reading the returned key gives back the seeded zip's content, which proves the task
        // points at the machine's own zip and not at some other object.
        assertEquals("C420_3.zip", read(export.getString("ossPath")));

        JSONObject upload = data(token, postAs(token, "/strategy/importStrategyUpload", "{\"machineId\":" + machine.getId() + ",\"path\":\"/home/lab/mine.zip\"}"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("upload", upload.getString("transType"));
        assertEquals("/home/lab/mine.zip", upload.getString("localPath"));
        // Only the prefix, with the machine type in it, is fixed. The rest of the key is not
        // checked, so the test reads the key back from the response rather than building it.
        assertTrue(upload.getString("ossPath").startsWith("strategy/C420/6/import/"));
        // the desktop client uploads the chosen zip, then sends the key it uploaded to back as path
        String newKey = upload.getString("ossPath");
        put(newKey, "imported zip");
        // The md5, strategyName and note sent here are what the assertions below expect to find on
        // the file record and the config.
        assertEquals(200, data(token, postAs(token, "/strategy/saveImportStrategy", "{\"machineId\":" + machine.getId() + ",\"path\":\"" + newKey
                + "\",\"md5\":\"abc\",\"strategyName\":\"house\",\"note\":\"ours\"}")).getIntValue("code"));

        StrategyPavilionFile zip = strategyZip(config.getId());
        assertEquals(newKey, zip.getMinioPath());
        assertEquals("abc", zip.getMd5());
        assertTrue(zip.getIsImport());
        StrategyConfig saved = configRepository.getById(config.getId());
        assertEquals("house", saved.getName());
        assertEquals("ours", saved.getNoteDe());
        assertTrue(saved.getIsImport());
        // Deleting the old object happens in the background, so the test polls. uncheckedRead
        // turns a failed read into a non-null value, so a failed read is never taken as proof that
        // the object is gone.
        await(() -> uncheckedRead(oldKey) == null);
        assertNull(read(oldKey));
        // Exporting again returns the new key, so export reads the current file record on every
        // call.
        assertEquals(newKey, data(token, postAs(token, "/strategy/exportStrategy", "{\"machineId\":" + machine.getId() + ",\"path\":\"/x/\"}"))
                .getJSONArray("data").getJSONObject(0).getString("ossPath"));

        // a second import without a name keeps the name
        put(newKey + "2", "again");
        // This body has no strategyName, md5 or note, so the check below shows that a missing name
        // leaves the stored name alone.
        data(token, postAs(token, "/strategy/saveImportStrategy", "{\"machineId\":" + machine.getId() + ",\"path\":\"" + newKey + "2\"}"));
        assertEquals("house", configRepository.getById(config.getId()).getName());
        // After two imports there is still exactly one live record of type 6 for this config, so
        // each import replaces the record rather than adding another.
        assertEquals(1, fileRepository.lambdaQuery().eq(StrategyPavilionFile::getTablePkValue, config.getId())
                .eq(StrategyPavilionFile::getType, 6).eq(StrategyPavilionFile::getIsDelete, false).count());
    }

    @Test
    void editorUnpacksTheZipAndTakesTheEditedUpload() throws Exception {
        String token = adminToken();
        StrategyMachineConfig machine = seedMachine("C420", "C420-G");
        StrategyConfig config = configRepository.getByMachineId(machine.getId());
        String oldKey = strategyZip(config.getId()).getMinioPath();

        // strategyEditor takes the workspace, machine, config and jig name. It returns the config
        // name, an unzip task for the current zip and a fresh cloud key for the edited upload.
        JSONObject editor = data(token, postAs(token, "/strategy/strategyEditor", "{\"workspace\":\"/ws\",\"strategyMachineId\":" + machine.getId()
                + ",\"strategyConfigId\":" + config.getId() + ",\"jigName\":\"C420-G\"}")).getJSONObject("data");
        assertEquals("disc", editor.getString("configName"));
        JSONObject unzip = editor.getJSONObject("strategyConfigLocalFile");
        assertEquals(oldKey, unzip.getString("ossPath"));
        // The unzip target is a folder named after the machine type.
        assertTrue(unzip.getString("zipTarget").endsWith("/C420"));
        String editedKey = editor.getString("strategyEditorCloudPath");
        // The edited key is only checked for its prefix and its file name; whatever lies between
        // them is not fixed.
        assertTrue(editedKey.startsWith("strategyEditor/C420/3/") && editedKey.endsWith("/C420.zip"));

        put(editedKey, "edited zip");
        // updateStrategyEditor adopts the uploaded key and md5 as the config's strategy zip. The
        // object was put at that key before this call.
        data(token, postAs(token, "/strategy/updateStrategyEditor", "{\"strategyConfigId\":" + config.getId() + ",\"strategyEditorCloudPath\":\""
                + editedKey + "\",\"md5\":\"e1\"}"));
        StrategyPavilionFile zip = strategyZip(config.getId());
        assertEquals(editedKey, zip.getMinioPath());
        assertEquals("e1", zip.getMd5());
        // Saving an edit stamps the config's modification time.
        assertTrue(configRepository.getById(config.getId()).getGmtModified() != null);
        await(() -> uncheckedRead(oldKey) == null);
        assertNull(read(oldKey));
        // Only the replaced object is removed; the newly adopted one stays readable.
        assertEquals("edited zip", read(editedKey));
    }

    @Test
    void unknownMachineGetsNoTaskAndChangesNothing() throws Exception {
        String token = adminToken();
        // All three routes take the same machineId/path body. Id 987654 relies on no machine with
        // that id having been seeded.
        for (String route : new String[]{"exportStrategy", "importStrategyUpload", "saveImportStrategy"}) {
            JSONObject r = data(token, postAs(token, "/strategy/" + route, "{\"machineId\":987654,\"path\":\"k\"}"));
            assertEquals(200, r.getIntValue("code"));
            assertNull(r.get("data"));
        }
        // The editor route names its machine with strategyMachineId, so its failure case needs a
        // different body from the three routes above.
        assertNull(data(token, postAs(token, "/strategy/strategyEditor", "{\"strategyMachineId\":987654}")).get("data"));
    }

    /**
     * Used only as the polling condition for await. Any read failure maps to a non-null value, so
     * polling goes on until a clean read returns null.
     */
    private String uncheckedRead(String key) {
        try {
            return read(key);
        } catch (Exception e) {
            return "unreadable"; // S3Proxy may answer 500 for an object deleted while it is read
        }
    }
}
