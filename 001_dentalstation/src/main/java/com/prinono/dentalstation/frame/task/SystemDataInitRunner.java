/*
 * Prepares and repairs system data once at startup by calling one init, check or repair method on
 * each injected service, then logs the elapsed milliseconds. The calls run one after another on
 * the runner's thread in the written order. Staff and roles come first, then colours,
 * translations, equipment status, material classes, and the user-material setup with its repair
 * passes. Design, CAM, backup, activation, generic, customer and cleanup config follow, and the
 * remaining services come last. An exception from any step skips every later step and propagates
 * out of run.
 */
package com.prinono.dentalstation.frame.task;

import com.prinono.dentalstation.service.AutoCamConfigService;
import com.prinono.dentalstation.service.AutoCleanConfigService;
import com.prinono.dentalstation.service.BackupService;
import com.prinono.dentalstation.service.CamToolConfigService;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.service.CustomerService;
import com.prinono.dentalstation.service.DesignParamService;
import com.prinono.dentalstation.service.EquipmentService;
import com.prinono.dentalstation.service.GenericConfigService;
import com.prinono.dentalstation.service.HotSpotService;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.service.MaterialService;
import com.prinono.dentalstation.service.MenuService;
import com.prinono.dentalstation.service.ServerDynamicConfigService;
import com.prinono.dentalstation.service.StaffService;
import com.prinono.dentalstation.service.StrategyMwService;
import com.prinono.dentalstation.service.StrategyService;
import com.prinono.dentalstation.service.UserMaterialService;
import com.prinono.dentalstation.service.WavySheetService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 系统数据初始化
 */
@Slf4j
@Component
public class SystemDataInitRunner implements ApplicationRunner {

    /**
     * Field-injected with required autowiring, so each of these services must exist as a bean or
     * the context fails to start.
     */
    @Autowired
    private StaffService staffService;
    @Autowired
    private I18nService i18nService;
    @Autowired
    private EquipmentService equipmentService;
    @Autowired
    private UserMaterialService userMaterialService;
    @Autowired
    private DesignParamService designParamService;
    @Autowired
    private CamToolConfigService camToolConfigService;
    @Autowired
    private AutoCamConfigService autoCamConfigService;
    @Autowired
    private BackupService backupService;
    @Autowired
    private GenericConfigService genericConfigService;
    @Autowired
    private ServerDynamicConfigService serverDynamicConfigService;
    @Autowired
    private MaterialService materialService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private AutoCleanConfigService autoCleanConfigService;
    @Autowired
    private HotSpotService hotSpotService;
    @Autowired
    private MenuService menuService;
    @Autowired
    private ColorService colorService;
    @Autowired
    private StrategyService strategyService;
    @Autowired
    private StrategyMwService strategyMwService;

    @Autowired
    private WavySheetService wavySheetService;

    @Override
    public void run(ApplicationArguments args) throws Exception{
        // Wall-clock start, paired with end below: a start of 1000 and an end of 1450 logs 450 ms.
        long start = System.currentTimeMillis();

        // 初始化管理员用户
        staffService.initData();
        // Runs right after initData and before every other initialisation step.
        staffService.checkRole();

        // 颜色初始化
        colorService.init();

        // 国际化翻译
        i18nService.initData();

        // 初始化设备在线状态
        equipmentService.initOnlineStatus();

        // 材料库上传物料大类初始化
        materialService.initMaterialClass();

        // 系统物料初始化
        userMaterialService.initSysMaterial();

        // 默认材料初始化
        userMaterialService.initDefaultMaterial();

        // 修复老版本款式样机未保存用户材料id问题
        userMaterialService.repairStyleUnitUserMaterialId();

        // 首次修复老版本模型用户材料id问题
        userMaterialService.repairCadModelUserMaterialId();

        //  再次修复老版本模型用户材料id问题
        userMaterialService.repairCadModelUserMaterialId2();

        // 设计参数初始化
        designParamService.initData();

        // CAM加工刀路默认数据初始化
        camToolConfigService.initData();

        // 智能编程配置
        autoCamConfigService.initData();

        // 备份服务初始化
        backupService.initBackupSwitch();

        // 服务器激活信息
        serverDynamicConfigService.serverDynamicConfigInit();

        // 通用配置初始化
        genericConfigService.initData();

        // 客户信息初始化
        customerService.initData();

        // 自动清理缓存文件配置初始化
        autoCleanConfigService.initData();

        // These calls use the same pattern without comments: hot spots, then menus, then OEM info
        // for both strategy services, then wavy sheets.
        hotSpotService.initData();
        menuService.initData();
        // The two OEM initialisations run back to back, the standard strategy service before the
        // MW one.
        strategyService.initOemInfo();
        strategyMwService.initOemInfo();
        wavySheetService.initData();

        long end = System.currentTimeMillis();
        // Reached only when every step succeeds; a thrown exception leaves run before the duration
        // is logged.
        log.info("系统初始化数据耗时: {}(ms)",end - start);
    }
}
