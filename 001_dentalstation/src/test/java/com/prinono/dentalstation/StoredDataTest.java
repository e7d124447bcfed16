/*
 * Base for station tests that need stored objects and seeded records. Objects are put and read
 * through a MinioClient aimed at the S3Proxy started by StationTest. seedOrder writes a complete
 * order graph, with its files, and leaves it in place. seedMachine writes a machine with its jig,
 * strategy config and file records, and queues a cleanup that runs after each test.
 */
package com.prinono.dentalstation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prinono.dentalstation.entity.dto.strategy.JigHeadDto;
import com.prinono.dentalstation.entity.dto.strategy.MachineJigConfigDto;
import com.prinono.dentalstation.entity.entity.mongo.Order;
import com.prinono.dentalstation.entity.entity.mongo.OrderFile;
import com.prinono.dentalstation.entity.entity.mongo.OrderModel;
import com.prinono.dentalstation.entity.entity.mongo.StyleUnit;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyJig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyMachineConfig;
import com.prinono.dentalstation.entity.entity.mongo.strategy.StrategyPavilionFile;
import com.prinono.dentalstation.entity.enums.StrategyPavilionFileTypeEnum;
import com.prinono.dentalstation.frame.config.MinioConfig;
import com.prinono.dentalstation.frame.minio.MinioInstance;
import com.prinono.dentalstation.repository.MaterialClassRepository;
import com.prinono.dentalstation.repository.StrategyConfigRepository;
import com.prinono.dentalstation.repository.StrategyJigRepository;
import com.prinono.dentalstation.repository.StrategyMachineConfigRepository;
import com.prinono.dentalstation.repository.StrategyPavilionFileRepository;
import com.prinono.dentalstation.service.OrderFileService;
import com.prinono.dentalstation.service.OrderModelService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.service.StyleUnitService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.util.DateUtil;

import io.minio.GetObjectArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Station tests that put files into the MinIO stand-in and seed an installed machine strategy. */
abstract class StoredDataTest extends StationTest {

    @Autowired
    protected MinioConfig minioConfig;
    @Autowired
    protected StrategyMachineConfigRepository machineRepository;
    @Autowired
    protected StrategyConfigRepository configRepository;
    @Autowired
    protected StrategyJigRepository jigRepository;
    @Autowired
    protected StrategyPavilionFileRepository fileRepository;

    @Autowired
    protected OrderService orderService;
    @Autowired
    protected OrderFileService orderFileService;
    @Autowired
    protected OrderModelService orderModelService;
    @Autowired
    protected StyleUnitService styleUnitService;
    @Autowired
    protected UserMaterialService userMaterialService;
    @Autowired
    private MaterialClassRepository materialClassRepository;

    /**
     * Per-instance list filled only by seedMachine; JUnit makes a new instance for each test.
     */
    private final List<Runnable> cleanups = new ArrayList<>();

    @AfterEach
    void removeSeededMachines() {
        // Runs in the order the cleanups were added, then empties the list so they never run
        // twice.
        cleanups.forEach(Runnable::run);
        cleanups.clear();
    }

    protected void put(String bucket, String key, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The size is known, so a part size of -1 lets the MinIO client pick one.
        client().putObject(PutObjectArgs.builder().bucket(bucket).object(key)
                .stream(new ByteArrayInputStream(bytes), bytes.length, -1).build());
    }

    /**
     * Writes to the bucket named in the station's MinioConfig.
     */
    protected void put(String key, String content) throws Exception {
        put(minioConfig.getBucket(), key, content);
    }

    /** The object's text, or null when the bucket has no such object. */
    protected String read(String bucket, String key) throws Exception {
        try (InputStream in = client().getObject(GetObjectArgs.builder().bucket(bucket).object(key).build())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (io.minio.errors.ErrorResponseException e) {
            return null;
        }
    }

    protected String read(String key) throws Exception {
        return read(minioConfig.getBucket(), key);
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, and returns silently on timeout, so the
     * caller must assert afterwards.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    protected JSONObject data(String token, MockHttpServletRequestBuilder request) throws Exception {
        // When the token is null the request is sent without a token header.
        String body = mvc.perform(token == null ? request : request.header("token", token)).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(body);
    }

    /**
     * A finished order as the station keeps it: one tooth of a material of its own, a prescription file and a CAD
     * crown with its screenshot, the files in MinIO holding their own key as content.
     */
    protected Order seedOrder(String orderNum) throws Exception {
        // Saved before the order, so that its generated id can be set on the style unit and the
        // crown.
        UserMaterial material = new UserMaterial();
        material.setShapeType(1);
        material.setMaterialName("Zirconia");
        // as every material of a station: the material page reads its class
        material.setMaterialClassId(materialClassRepository.getId("Zirconia", 1));
        material.setUserMaterialName("Zr " + orderNum);
        material.setBrand(orderNum);
        material.setCategory("ST");
        material.setIsDelete(false);
        userMaterialService.save(material);
        Order order = new Order();
        order.setOrderNum(orderNum);
        order.setLabOrderNum("L" + orderNum);
        order.setOrderType(1);
        order.setCustomerName("Export Lab");
        order.setIsSyncComplete(true);
        order.setIsDelete(false);
        order.setBackupStatus(2);
        // The crown reuses this timestamp, so order and model share one creation time.
        order.setGmtCreate(DateUtil.nowByStamp());
        orderService.save(order);
        OrderFile file = new OrderFile();
        file.setOrderId(order.getId());
        file.setFileType(1);
        // A random UUID in the key keeps objects from different tests apart in the shared bucket;
        // storing the key as content lets a reader tell which object it got back.
        file.setUrl("orderFile/" + java.util.UUID.randomUUID() + "/prescription.pdf");
        put(file.getUrl(), file.getUrl());
        orderFileService.save(file);
        StyleUnit unit = new StyleUnit();
        unit.setOrderId(order.getId());
        unit.setTooth("11");
        unit.setStyleType(1);
        unit.setUserMaterialId(material.getId());
        unit.setMaterialName("Zirconia");
        styleUnitService.save(unit);
        // The crown and its screenshot sit under a random folder inside the order's cad directory.
        String dir = order.getId() + "/cad/" + java.util.UUID.randomUUID() + "/";
        OrderModel crown = new OrderModel();
        crown.setOrderId(order.getId());
        crown.setOrderNum(orderNum);
        crown.setType(3);
        crown.setName("crown11.stl");
        crown.setTooth("11");
        crown.setSize(1000L);
        crown.setPath(dir + "crown11.stl");
        crown.setCadModelScreenshots(dir + "crown11.png");
        crown.setUserMaterialId(material.getId());
        crown.setCamStatus(0);
        crown.setGmtCreate(order.getGmtCreate());
        // Both objects are uploaded before the record that points at them is saved.
        put(crown.getPath(), crown.getPath());
        put(crown.getCadModelScreenshots(), crown.getCadModelScreenshots());
        orderModelService.save(crown);
        return order;
    }

    /**
     * An installed machine as the strategy install leaves it: machine, one jig with one head, its strategy config and
     * the machine/jig/strategy files in MinIO. Removed again after the test.
     */
    protected StrategyMachineConfig seedMachine(String type, String jigName) throws Exception {
        StrategyMachineConfig machine = new StrategyMachineConfig();
        machine.setName(type + " test mill");
        machine.setType(type);
        machine.setModeCode(type + "-STD");
        machine.setSupplierName("standin");
        machine.setVersion("1.0.0");
        machine.setIsDelete(false);
        machine.setCloudId(900);
        // Saved first so the jig can store the machine's generated id.
        machineRepository.save(machine);
        StrategyJig jig = new StrategyJig();
        jig.setMachineConfigId(machine.getId());
        jig.setName(jigName);
        jig.setJigHeadCount(1);
        JigHeadDto head = new JigHeadDto();
        head.setSort(1);
        jig.setJigHeadList(List.of(head));
        jig.setEmbTypes(List.of(1));
        MachineJigConfigDto jigConfig = new MachineJigConfigDto();
        jigConfig.setName("disc");
        jig.setMachineJigConfigDtos(List.of(jigConfig));
        jig.setCloudId(901);
        jigRepository.save(jig);
        // The machine is updated a second time because the jig's id exists only once the jig is
        // saved.
        machine.setJigIds(List.of(jig.getId()));
        machineRepository.updateById(machine);
        StrategyConfig config = new StrategyConfig();
        config.setMachineConfigId(machine.getId());
        config.setName("standard");
        config.setVersion("3");
        config.setIsDelete(false);
        config.setIsAgentStrategy(false);
        config.setIsImport(false);
        config.setCloudId(902);
        configRepository.save(config);
        // Each file record is tied to the id of its owner: the machine, the config or the jig,
        // depending on its type.
        List<StrategyPavilionFile> files = List.of(
                file(StrategyPavilionFileTypeEnum.MACHINE_PIC, machine.getId(), "machine.png"),
                file(StrategyPavilionFileTypeEnum.MACHINE_INFO, machine.getId(), "machine.json"),
                file(StrategyPavilionFileTypeEnum.STRATEGY, config.getId(), type + "_3.zip"),
                file(StrategyPavilionFileTypeEnum.JIG_PIC, jig.getId(), "jig.png"),
                file(StrategyPavilionFileTypeEnum.JIG_STL, jig.getId(), "jig.stl"));
        for (StrategyPavilionFile f : files) {
            // The object's content is the file name, not the path used for the seeded orders.
            put(f.getMinioPath(), f.getFileName());
            fileRepository.save(f);
        }
        // Removes the records and their file rows but leaves the objects in the bucket. The
        // literal table names must equal what file() stored through type.getTableName(), or the
        // rows are left behind.
        cleanups.add(() -> {
            machineRepository.removeById(machine.getId());
            jigRepository.removeById(jig.getId());
            configRepository.removeById(config.getId());
            removeFiles("strategyMachineConfig", machine.getId());
            removeFiles("strategyJig", jig.getId());
            removeFiles("strategyConfig", config.getId());
        });
        return machine;
    }

    private void removeFiles(String table, Integer pk) {
        // Deletes by table name and owner id, so every file row of that owner goes, however many
        // types it has.
        fileRepository.lambdaUpdate().eq(StrategyPavilionFile::getTableName, table).eq(StrategyPavilionFile::getTablePkValue, pk).remove();
    }

    private static StrategyPavilionFile file(StrategyPavilionFileTypeEnum type, Integer pk, String name) {
        StrategyPavilionFile f = new StrategyPavilionFile();
        f.setType(type.getCode());
        f.setTableName(type.getTableName());
        f.setTablePk(type.getTablePk());
        f.setTablePkValue(pk);
        f.setFileName(name);
        // The path is strategy/seed/<type code>/<owner id>/<random UUID>/<name>, so repeated seeds
        // never overwrite each other's objects.
        f.setMinioPath("strategy/seed/" + type.getCode() + "/" + pk + "/" + java.util.UUID.randomUUID() + "/" + name);
        f.setMd5("md5-" + name);
        f.setIsDelete(false);
        return f;
    }

    /**
     * Fetched from MinioInstance on every call instead of being kept in a field.
     */
    private MinioClient client() {
        return MinioInstance.getClient(minioConfig);
    }
}
