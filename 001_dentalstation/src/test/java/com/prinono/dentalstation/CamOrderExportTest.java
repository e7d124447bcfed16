/*
 * Drives the station's CAM order routes as the desktop client would, against a station with stored
 * data. It imports a package's order_info.xml together with an export JSON, uploads the files to
 * the keys the import hands back, and reports them through /export/updateImportOrder. It then
 * exports the order and imports that export again. The xml and foreignExport helpers build the two
 * inputs, and importCam posts them and returns the whole reply with its code and data. Each test
 * calls seedMachine for a C420 machine with the C420-G jig before importing, because the import is
 * expected to land the cam on such a machine.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.OrderCam;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.repository.BlankRepository;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.OrderCamService;
import com.prinono.dentalstation.service.StrategyService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 12: a CAM order (nesting job) exported to a package and imported from one. */
class CamOrderExportTest extends StoredDataTest {

    @Autowired
    OrderCamService orderCamService;
    @Autowired
    BlankRepository blankRepository;
    @Autowired
    ColorService colorService;
    @Autowired
    ServerDynamicConfigService serverDynamicConfigService;
    @Autowired
    StrategyService strategyService;

    /**
     * The cam import falls back to the colour "Default", which the colour set gets on the station's second start (the
     * first start only inserts the base colours); this is that start's colour step.
     */
    @BeforeEach
    void stationStartedBefore() {
        colorService.init();
    }

    /** order_info.xml as the CAM program writes it into the exported package. */
    static String xml(String batch) {
        // The tests read back several of these values. ID 1701 comes back as oldId, and RP 45.6
        // gives the cam the area "0.456". The quoted "14" appears only in MachineTemplateId, so a
        // replace of it changes the template alone. HEIGHT 16 is what lets a model of height 15.9
        // fit when a blank is recommended.
        return "<Config><ID VALUE=\"1701\"/><NAME VALUE=\"" + batch + "\"/><DATE VALUE=\"2026-12-01\"/><MDATE VALUE=\"2026-12-02\"/>"
                + "<MILLER VALUE=\"C420\"/><MachineTemplateId VALUE=\"14\"/><Template VALUE=\"standard\"/><BLANK_M VALUE=\"zirconia\"/>"
                + "<blank_t VALUE=\"1\"/><BD VALUE=\"98.5\"/><HEIGHT VALUE=\"16\"/><HAS_STEP VALUE=\"1\"/><B_COLOR VALUE=\"1,1,1\"/>"
                + "<AUTO_REPLACE wid=\"0\"/><S VALUE=\"1.25\"/><RP VALUE=\"45.6\"/><RN VALUE=\"3\"/></Config>";
    }

    /**
     * useStrategy asks the import to also hand out a cloud path for the machine's strategy
     * package. exported is the export JSON that travels with the package, from another station or
     * from this one.
     */
    private JSONObject importCam(String token, String xml, boolean useStrategy, JSONObject exported) throws Exception {
        JSONObject req = new JSONObject();
        req.put("xml", xml);
        req.put("staffName", "admin");
        req.put("useStrategy", useStrategy);
        req.put("exportCamOrderRes", exported);
        return data(token, postAs(token, "/export/importCamOrder", req.toJSONString()));
    }

    /** What another station's export carries: the machine template, type and jig, and the cam's material. */
    static JSONObject foreignExport(String brand) {
        // serverId "other-station" makes the station treat the export as foreign, so any
        // strategyMachineId it carries is not used. The brand is a parameter so each test gets a
        // material of its own and can find it again by brand.
        return JSONObject.parseObject("{\"serverId\":\"other-station\",\"camStrategyDownloadFilesDto\":{\"machineTemplateId\":14,\"machineType\":\"C420\","
                + "\"jigName\":\"C420-G\",\"modeCode\":\"C420-STD\"},\"exportCamOrderDto\":{\"userMaterial\":{\"materialName\":\"Zirconia\",\"shapeType\":1,"
                + "\"brand\":\"" + brand + "\",\"category\":\"HT\",\"userMaterialName\":\"Zr HT\",\"isDelete\":false}}}");
    }

    /** The machine the station gives a C420-G job from elsewhere: the first live C420-STD machine with that jig (other tests install some). */
    private Integer firstC420() {
        // The expected machine is taken from the same live list the import chooses from, in list
        // order. orElseThrow fails the test if no matching machine is installed.
        return strategyService.getList().stream().filter(m -> "C420-STD".equals(m.getModeCode()) && m.getJigNames() != null && m.getJigNames().contains("C420-G"))
                .findFirst().orElseThrow().getId();
    }

    @Test
    void camOrderIsImportedExportedAndImportedAgainWithItsStrategy() throws Exception {
        String token = adminToken();
        seedMachine("C420", "C420-G");
        Integer machine = firstC420();
        StrategyJig jig = jigRepository.getByJigNameAndMachineId("C420-G", machine);
        // nanoTime keeps the brand unique across runs, so the material found below is the one this
        // import made and not an earlier one.
        String brand = "Cam" + System.nanoTime();

        JSONObject imported = importCam(token, xml("BATCH-1701"), false, foreignExport(brand));
        assertEquals(200, imported.getIntValue("code"), imported.toJSONString());
        JSONObject first = imported.getJSONObject("data");
        String camId = first.getString("camId");
        assertEquals("1701", first.getString("oldId"));
        // The package key has the form importCam/<camId>/<one word>/<camId>.zip.
        assertTrue(first.getString("importCamOrderCloudPath").matches("importCam/" + camId + "/\\w+/" + camId + "\\.zip"));
        // With useStrategy false, the reply carries no strategy path.
        assertNull(first.get("importCamStrategyCloudPath"));
        OrderCam cam = orderCamService.getById(camId);
        assertEquals(machine, cam.getStrategyMachineId());
        assertEquals(jig.getId(), cam.getJigId());
        assertEquals("0.456", cam.getArea());
        assertEquals(brand, userMaterialService.getById(cam.getUserMaterialId()).getBrand());
        Blank blank = blankRepository.getByCamId(camId);
        assertEquals(machine, blank.getStrategyMachineId());

        // the client uploads the package and its snapshot, then reports them
        put(first.getString("importCamOrderCloudPath"), "cam package");
        put(first.getString("importCamSnapCloudPath"), "snap");
        data(token, postAs(token, "/export/updateImportOrder", first.toJSONString()));
        cam = orderCamService.getById(camId);
        assertEquals(first.getString("importCamOrderCloudPath"), cam.getCamOrderFile());
        assertEquals(first.getString("importCamSnapCloudPath"), cam.getImage());
        assertEquals(2, cam.getCamStatus());

        // The export points the client at the stored package. localPath lies under the export work
        // folder and ends in "<camId>-camOrder.zip", and the strategy part names the template, the
        // jig and this station's machine.
        JSONObject exported = data(token, postAs(token, "/export/exportCamOrder", "{\"orderId\":\"" + camId + "\",\"workspace\":\"/ws\"}")).getJSONObject("data");
        JSONObject download = exported.getJSONObject("camTempDownloadFile").getJSONObject("tempFile");
        assertEquals(cam.getCamOrderFile(), download.getString("ossPath"));
        assertTrue(download.getString("localPath").endsWith(camId + "-camOrder.zip"));
        assertTrue(download.getString("localPath").startsWith(exported.getString("exportCamOrderWork")));
        JSONObject strategy = exported.getJSONObject("camStrategyDownloadFilesDto");
        assertEquals(14, strategy.getIntValue("machineTemplateId"));
        assertEquals("C420-G", strategy.getString("jigName"));
        assertEquals(machine, strategy.getInteger("strategyMachineId"));
        // No local strategy files are listed for the client to write.
        assertNull(strategy.get("localFiles"));
        assertEquals(brand, exported.getJSONObject("exportCamOrderDto").getJSONObject("userMaterial").getString("brand"));

        // This reimport uses the station's own export with useStrategy true. The machine is kept,
        // a "<machine>-strategy.zip" key is handed out, and the existing user material is reused
        // rather than a new one made.
        JSONObject second = importCam(token, xml("BATCH-1702"), true, exported).getJSONObject("data");
        assertEquals(machine, second.getInteger("strategyMachineId"));
        assertTrue(second.getString("importCamStrategyCloudPath").endsWith("/" + machine + "-strategy.zip"));
        assertEquals(cam.getUserMaterialId(), orderCamService.getById(second.getString("camId")).getUserMaterialId());
        put(second.getString("importCamStrategyCloudPath"), "strategy of the package");
        data(token, postAs(token, "/export/updateImportOrder", second.toJSONString()));
        // After the report, the STRATEGY file row of the machine's config holds the uploaded
        // strategy key.
        Integer configId = configRepository.getByMachineId(machine).getId();
        assertEquals(second.getString("importCamStrategyCloudPath"),
                fileRepository.getByTablePkValue(StrategyPavilionFileTypeEnum.STRATEGY, configId).getMinioPath());
    }

    @Test
    void importedWholeBlankIsRecommendedAtFullArea() throws Exception {
        String token = adminToken();
        seedMachine("C420", "C420-G");
        // the newest cam that fits is recommended, and cams are dated in seconds
        Thread.sleep(1100);
        // RP 100 makes the imported cam count as a whole blank.
        String camId = importCam(token, xml("BATCH-WHOLE").replace("45.6", "100"), false, foreignExport("Cam" + System.nanoTime()))
                .getJSONObject("data").getString("camId");
        // The model height 15.9 is just under the blank HEIGHT of 16, so this cam fits, and its
        // area comes back as "100".
        JSONObject recommended = data(token, postAs(token, "/cam/getRecommendEmb", "{\"cadModelHeights\":[15.9]}")).getJSONObject("data");
        assertEquals(camId, recommended.getString("id"));
        assertEquals("100", recommended.getString("area"));
    }

    @Test
    void exportFromThisStationKeepsItsMachineOtherwiseTheFirstOfTheType() throws Exception {
        String token = adminToken();
        seedMachine("C420", "C420-G");
        // The second machine of the same type and jig is named in the export, so keeping it can be
        // told apart from falling back to the first.
        StrategyMachineConfig second = seedMachine("C420", "C420-G");
        JSONObject own = foreignExport("Own" + System.nanoTime());
        own.getJSONObject("camStrategyDownloadFilesDto").put("strategyMachineId", second.getId());
        // With the foreign serverId, the named machine is ignored and the first C420 machine is
        // used.
        String fromOther = importCam(token, xml("B1"), false, own).getJSONObject("data").getString("camId");
        // Once the serverId is this station's own, the import keeps the exported machine, both on
        // the cam and on its blank.
        own.put("serverId", serverDynamicConfigService.getServerId());
        String fromHere = importCam(token, xml("B2"), false, own).getJSONObject("data").getString("camId");
        assertEquals(firstC420(), orderCamService.getById(fromOther).getStrategyMachineId());
        assertEquals(second.getId(), orderCamService.getById(fromHere).getStrategyMachineId());
        assertEquals(second.getId(), blankRepository.getByCamId(fromHere).getStrategyMachineId());
        // Soft-deleting the kept machine makes the next own-station import fall back to the first
        // C420 machine.
        machineRepository.lambdaUpdate().set(StrategyMachineConfig::getIsDelete, true).eq(StrategyMachineConfig::getId, second.getId()).update();
        String afterDelete = importCam(token, xml("B3"), false, own).getJSONObject("data").getString("camId");
        assertEquals(firstC420(), orderCamService.getById(afterDelete).getStrategyMachineId());
    }

    @Test
    void unreadablePackageUnknownMachineAndUnknownCamAreRefused() throws Exception {
        String token = adminToken();
        // A truncated XML is refused with code 2004.
        assertEquals(2004, importCam(token, "<Config><ID", false, foreignExport("x")).getIntValue("code"));
        // template 1 is a P4 mill, installed nowhere here and not in the cloud catalogue
        JSONObject p4 = foreignExport("x");
        // fluentPut returns the same object, so the chained put also changes modeCode in the
        // export.
        p4.getJSONObject("camStrategyDownloadFilesDto").fluentPut("machineTemplateId", 1).put("modeCode", "P4-STD");
        // The XML is switched to template 1 as well, so the package and the export agree on an
        // uninstalled template, which gives code 2015.
        JSONObject refused = importCam(token, xml("B").replace("\"14\"", "\"1\""), false, p4);
        assertEquals(2015, refused.getIntValue("code"), refused.toJSONString());
        // Exporting a cam id that does not exist gives code 1004.
        assertEquals(1004, data(token, postAs(token, "/export/exportCamOrder", "{\"orderId\":\"no-such-cam\",\"workspace\":\"/ws\"}")).getIntValue("code"));
    }
}
