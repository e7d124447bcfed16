/*
 * Builds the clinic workspace layout from a workspace root plus an order id and order number.
 * Orders live under workspace/Order/<id>_<num>/, with scanner, intraoral, CAD, model edit, margin
 * line, gum, CAD/CAM and denture CAD subfolders below that. Other groups compose CAM job, nesting,
 * strategy-pack and local CAM order paths. Builders call one another in layers (orderRootPath,
 * then orderPath, then cadWorkPath, then cadOutputPath), so changing one segment moves every path
 * beneath it. getPath, getRelativePath, getNewLocalPath and getLocalPath convert existing paths
 * between separator styles or move them onto a new order id.
 */
package com.prinono.dentalstation.util;

import cn.hutool.core.lang.UUID;

import org.springframework.util.StringUtils;

/**
 * ROOT:诊所工作目录
 * ORDER：订单工作目录
 * CadPath：CAD工作目录
 * 。。。
 * */
/**
 * 路径操作工具类
 */
public class PathUtil {

	// 二级目录
	private static final String ORDER              = "Order";
	private static final String CAM_PATH           = "Jobs";
	private static final String NESTINGDATA        = "NestingData";
	private static final String STRATEGY           = "StrategyPacks";
	private static final String WavySheet          = "WavySheet";  // 咬合曲线保存
	private static final String CAM_MODEL           = "NestedParts";
	private static final String NC_FILE          = "NcFile";



	// 三级目录
	private static final String SCANNER_PATH       = "Scanner";
	private static final String INTRAORAL_PATH     = "Intraoral";
	private static final String CAD_PATH           = "Cad";
	private static final String CAD_CAM_PATH       = "CadCam";
	private static final String MODEL_REPAIR       = "ModelRepair";
	private static final String MODEL_SPLIT        = "ModelSplit";
	private static final String MARGIN_LINE        = "MarginLine"; //牙合线编辑
	private static final String GUM        = "Gum"; //牙龈线编辑
    private static final String DENTURE_CAD_PATH = "DentureCad";

    /**
	 * 食谱二级目录"Order"
	 * */
	public static String orderRootPath(String workspace) {
		return workspace + "/" + ORDER;
	}

	/**
	 * 食谱三级目录，订单目录
	 * */
	public static String orderPath(String workspace, String orderId, String orderNum) {
		// For example, "D:/ws", "10231" and "20314" give "D:/ws/Order/10231_20314/". The "_"
		// joining id and number is what getRelativePath splits on.
		return orderRootPath(workspace) + "/" + orderId + "_" + orderNum + "/";
	}

	/**
	 * 食谱四级目录，扫描订单目录
	 * */
	public static String scanOutputPath(String workspace, String orderId, String orderNum, String version) {
		return orderPath(workspace, orderId, orderNum)+ SCANNER_PATH + "/output_" + version + "/";
	}

	/**
	 * 食谱四级目录，口内订单目录
	 * */
	public static String intraoralOutputPath(String workspace, String orderId, String orderNum, String version) {
        // The order number appears twice: in the order folder and again as the prefix of the
        // intraoral version folder.
        return orderPath(workspace, orderId, orderNum)+ INTRAORAL_PATH + "/" + orderNum + "_" + version + "/";
    }

	/**
	 * 食谱四级目录，Cad目录
	 * */
	public static String cadWorkPath(String workspace, String orderId, String orderNum) {
		return orderPath(workspace, orderId, orderNum) + CAD_PATH + "/";
	}

	/**
	 * 食谱五级目录，Cad目录
	 * */
	public static String cadOutputPath(String workspace, String orderId, String orderNum,  String version) {
		return cadWorkPath(workspace, orderId, orderNum) + "output_" + version + "/";
	}

	/**
	 * 食谱六级目录，Cad工作路径,Cad提交Cad操作创建的临时文件将存进这个目录
	 * */
	public static String cadTempPath(String workspace, String orderId, String orderNum, Integer cadType) {
		// Same rule as in PathCustomizeUtil: 0 goes under CadCam, 1 and 3 have their own folders,
		// and any other value falls to exo_temp. A null cadType throws on unboxing.
		if (cadType == 0) {
			return cadCamWorkPath(workspace, orderId, orderNum) + "cad_cam_temp/";
		} else if (cadType == 1) {
			return cadWorkPath(workspace, orderId, orderNum) + "cad_temp/";
		} else if (cadType == 3) {
			return cadWorkPath(workspace, orderId, orderNum) + "ai_cad_temp/";
		} else {
			return cadWorkPath(workspace, orderId, orderNum) + "exo_temp/";
		}
	}

	/**
	 * Cad工作路径 zip包
	 */
	public static String cadTempZip(String workspace, String orderId, String orderNum, Integer cadType) {
		// cadType 3 is not singled out here, so it maps to exo_temp.zip.
		if (cadType == 0) {
			return cadCamWorkPath(workspace, orderId, orderNum) + "cad_cam_temp.zip";
		} else if (cadType == 1) {
			return cadWorkPath(workspace, orderId, orderNum) + "cad_temp.zip";
		} else {
			return cadWorkPath(workspace, orderId, orderNum) + "exo_temp.zip";
		}
	}

	/**
	 * 建模工作路径,ModelEdit操作创建的临时文件将存进这个目录
	 * 0：切分建模 -1：自动建模
	 */
	public static String modelEditWorkPath(Integer modelType, String workspace, String orderId, String orderNum) {
		// Any type other than -1 or 0 returns null, and the three builders below turn that null
		// into text starting with "null".
		if (modelType == -1) {
			return orderPath(workspace, orderId, orderNum) + MODEL_REPAIR + "/";
		} else if (modelType == 0) {
			return orderPath(workspace, orderId, orderNum) + MODEL_SPLIT + "/";
		} else {
			return null;
		}
	}

	public static String modelEditOutputPath(Integer modelType, String workspace, String orderId, String orderNum, String version) {
		return modelEditWorkPath(modelType, workspace, orderId, orderNum) + "output_" + version + "/";
	}

	/**
	 * 建模 temp文件夹
	 *
	 */
	public static String modelEditTempPath(Integer modelType, String workspace, String orderId, String orderNum) {
		return modelEditWorkPath(modelType, workspace, orderId, orderNum) + "temp/";
	}

	/**
	 * 建模 Zip文件
	 *
	 */
	public static String modelEditTempZip(Integer modelType, String workspace, String orderId, String orderNum) {
		return modelEditWorkPath(modelType, workspace, orderId, orderNum) + "temp.zip";
	}

	/**
	 * 牙合曲线写入路径
	 */
	public static String marginLineWorkPath(String orderPath, String orderId, String orderNum) {
		// The first argument, though named orderPath, is passed to orderPath() as the workspace,
		// so it must be the workspace root.
		return orderPath(orderPath, orderId, orderNum) + MARGIN_LINE + "/";
	}

	public static String marginLineOutputPath(String orderPath, String orderId, String orderNum, String version) {
		return marginLineWorkPath(orderPath, orderId, orderNum) + "output_" + version + "/";
	}

	public static String marginLineCallbackPath(String orderPath, String orderId, String orderNum, String version, String startVersion) {
		return marginLineOutputPath(orderPath, orderId, orderNum, version) + "callBack_" + startVersion + ".json";
	}

	/**
	 * 牙合曲线临时路径
	 */
	public static String marginLineTempPath(String orderPath, String orderId, String orderNum) {
		// Unlike the other directory builders, this result ends in "temp" with no trailing slash.
		return marginLineWorkPath(orderPath, orderId, orderNum) + "temp";
	}


	/**
	 * 牙龈写入路径
	 */

	public static String gumWorkPath(String workspace, String orderId, String orderNum) {
		return orderPath(workspace, orderId, orderNum) + GUM + "/";
	}

	public static String getGumOutputPath(String workspace, String orderId, String orderNum, String version) {
		return gumWorkPath(workspace, orderId, orderNum) + "output_" + version + "/";
	}

	/**
	 * 制造命令目录
	 */

	public static String camOrderWork(String workspace,String orderId) {
		// CAM jobs are keyed by order id alone, without the order number.
		return workspace + "/" + CAM_PATH + "/" + orderId + "/";
	}


	public static String camStrategy(String workspace) {
		// Keeps only the first two "/"-separated segments of workspace, so "D:/ws/clinic" gives
		// "D:/ws/strategy/". A workspace with fewer than two segments, or one written with
		// backslashes, makes split[1] throw ArrayIndexOutOfBoundsException.
		String[] split = workspace.split("/");
		return split[0] + "/" + split[1] + "/strategy/";
	}

	public static String camCallBackJson(String workspace,String orderId, String startVersion) {
		return camOrderWork(workspace, orderId) + "callBack_" + startVersion + ".json";
	}

	public static String camTempZip(String workspace, String orderId) {
		return camOrderWork(workspace, orderId) + orderId + ".zip";
	}

	/**
	 * 制造临时文件夹
	 */
	public static String camTemp(String workspace,String orderId) {
		return camOrderWork(workspace, orderId) + "Orders/" + orderId + "/";
	}

	/**
	 * 排版数据路径
	 */
	public static String nestingdataWork(String workspace) {
		return workspace + "/" + NESTINGDATA + "/";
	}

	public static String camModelZip(String workspace,String modelId) {
		return nestingdataWork(workspace) + CAM_MODEL + "/" + modelId + ".zip";
	}

	public static String camModel(String workspace, String modelId) {
		return nestingdataWork(workspace) + CAM_MODEL + "/" + modelId + "/";
	}

	public static String ncFile(String workspace, String name) {
		return nestingdataWork(workspace) + NC_FILE + "/" + name;
	}

	public static String camWritePath(String softPath, String name) {
		// softPath is used as given, so it must end with a separator.
		return softPath + "UPlinkStartUp/" + name;
	}


	/**
	 * <p>Cad + Cam 独有</p>
	 * <p>食谱三级目录，CadCam目录</p>
	 */
	public static String cadCamWorkPath(String workspace, String orderId, String orderNum) {
		return orderPath(workspace, orderId, orderNum) + CAD_CAM_PATH + "/";
	}

	/**
	 * <p>Cad + Cam 独有</p>
	 * <p>食谱三级目录，CadCam - Cad产出的输出目录</p>
	 */
	public static String cadCamOutputPathForCad(String workspace, String orderId, String orderNum,  String version) {
		return cadCamWorkPath(workspace, orderId, orderNum) + "cad_output_" + version + "/";
	}

	/**
	 * <p>Cad + Cam 独有</p>
	 * <p>食谱三级目录，CadCam - Cam产出的输出目录</p>
	 */
	public static String cadCamOutputPathForCam(String workspace, String orderId, String orderNum, String version) {
		return cadCamWorkPath(workspace, orderId, orderNum) + "cam_output_" + version + "/";
	}


	/**
	 * @param fullPath :完整路径
	 * @return 返回从订单根目录"/Order/"开始的相对路径，找不到订单目录时返回 null
	 */
	public static String getRelativePath(String orderId, String orderNum, String fullPath) {
		if (!StringUtils.hasText(fullPath)) {
			return null;
		}
		// With an empty workspace, orderPath gives "/Order/<id>_<num>/", and splitting on "_"
		// leaves "/Order/<id>" as the search key. For example,
		// C:\D-System\1\Order\10231_20314\Scanner\a.ply is normalized and cut at the last
		// "/Order/10231", giving "/Order/10231_20314/Scanner/a.ply". Only this short key is
		// searched, so orderNum does not affect the match.
		String orderPath = orderPath("", orderId, orderNum);
		String shortOrderPath = orderPath.split("_")[0];
		String rePath = getPath(fullPath);
		int index = rePath.lastIndexOf(shortOrderPath);
		if (index < 0) {
			return null;
		}
		return rePath.substring(index);
	}

	/**
	 * @param fullPath C:/D-System/1/10231_20314/Scanner/output_0/abc.ply
	 * @return 返回文件名, abc.ply
	 */
	public static String getFilename(String fullPath) {
		String rePath = getPath(fullPath);
		// With no "/" after normalization, the original argument is returned unchanged.
		int index = rePath.lastIndexOf("/");
		if (index < 0) {
			return fullPath;
		}
		return rePath.substring(index + 1);
	}

	/**
	 * 替换windows路径中的反斜杠为斜杠，方便兼容linux
	 * @param path 路径
	 * @return  linux格式的路径
	 */
	public static String getPath(String path) {
		// Each backslash becomes "/" and each "//" pair collapses to one. Because isUncPath tests
		// the original argument, \\host\share keeps its leading double slash as //host/share. path
		// must not be null.
		String rePath = path.replaceAll("\\\\", "/").replaceAll("//", "/");

		// Check UNC path format and return accordingly
		if (isUncPath(path)){
			return "/" + rePath;
		}
		return rePath;
	}

	/**
	 * 获取Windows格式的本地路径(使用\)
	 */
	public static String getLocalPath(String fullPath) {
		if (fullPath == null) {
			return null;
		}
		// getPath runs first, so mixed separators and UNC prefixes are normalized before every "/"
		// becomes "\". For example, "//host/share/a" gives \\host\share\a.
		return getPath(fullPath).replace("/", "\\");
	}

	/**
	 * 判断是否是UNC路径，可以是\\host\路径，也可以是/host/路径
	 *
	 * @param path  路径
	 * @return  如果是，返回 true
	 */
	public static boolean isUncPath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}

		// Check for UNC path format
		return path.matches("^(\\\\\\\\|//)[^/\\\\]+[/\\\\][^/\\\\]+.*");
	}

	/**
	 * 使用新订单id和订单号，获取新的本地路径
	 * @param workspace  工作空间
	 * @param oldLocalPath  老的路径
	 * @param oldOrderId   老的订单id
	 * @param newOrderId   新的订单id
	 * @param orderNum    订单号
	 * @return  新的路径
	 */
	public static String getNewLocalPath(String workspace, String oldLocalPath, String oldOrderId, String newOrderId, String orderNum) {
		// Returns null when the old order's folder can't be found in oldLocalPath.
		String relativePath = getRelativePath(oldOrderId, orderNum, oldLocalPath);
		if (relativePath == null) {
			return null;
		}

		// The relative path starts with "/", so "/Order/10231_20314/Scanner/a.ply" splits into
		// ["", "Order", "10231_20314", "Scanner", "a.ply"], and index 2 is the order folder. With
		// new id 555 and workspace "D:/ws", the result is "D:/ws/Order/555_20314/Scanner/a.ply". A
		// workspace ending in "/" would produce a doubled slash.
		String[] relativePathSplit = getPath(relativePath).split("/");
		// 替换id和订单号
		relativePathSplit[2] = newOrderId + "_" + orderNum;
		return workspace + String.join("/", relativePathSplit);
	}

	public static String deleteCamModel(String workspace,String serverId) {
		return workspace + "/" +serverId + "/GlobalData/CamModel/";
		
	}
	
	/**
	 * 软件中的工艺包路径
	 *
	 * @return 工艺包的绝对路径
	 */
	public static String getStrategyPath(String workspace) {
		return workspace + "/" + STRATEGY + "/";
	}

	/**
	 *
	 * 获取制造系统的默认存储路径
	 */
	public static String getStrategyCloudLocalPath(String workspace, String supplierName, String type) {
		// Cloud packs are grouped by supplier, then by type, under
		// StrategyPacks/<supplier>/Cloud/<type>/.
		return getStrategyPath(workspace) + supplierName + "/Cloud" + "/" + type + "/";
	}


	/**
	 * 软件中的工艺包路径
	 * type cam or cad
	 *
	 * @return 工艺包编辑器的绝对路径
	 */
	public static String getStrategyLocalPath(String workspace, String supplierName, String type, Integer id) {
		// Local packs add an id level under the type, and the jig and retention-ring paths below
		// build on it.
		return getStrategyPath(workspace) + supplierName + "/Local" + "/" + type + "/" + id + "/";
	}


	/**
	 *
	 * 软件中的工艺包编辑目录
	 */
	public static String getStrategyEditorLocalPath(String workspace, String supplierName , String type, String version) {
		// Hutool's fastUUID().toString(true) gives a random UUID without hyphens, so every call
		// returns a new folder. Keep the returned path if the same folder is needed again.
		return getStrategyPath(workspace) + supplierName + "/StrategyEditor" + "/" + type + "/" + version + "/" + UUID.fastUUID().toString(true) + "/";
	}

	/**
	 * 获取制造系统的支撑柱默认存储路径
	 *
	 * @return 支撑柱的绝对路径
	 */
	public static String getStrategyJigCloudLocalPath(String workspace, String supplierName, String type) {
		return getStrategyCloudLocalPath(workspace, supplierName, type) + "jig/";
	}

	/**
	 * 软件中的支撑柱路径
	 *
	 * @return 工艺包编辑器的绝对路径
	 */
	public static String getStrategyJigLocalPath(String workspace, String supplierName, String type, Integer id) {
		return getStrategyLocalPath(workspace, supplierName, type, id) + "jig/";
	}

	/**
	 * 获取制造系统的保持环默认存储路径
	 *
	 * @return 保持环的绝对路径
	 */
	public static String getStrategyJigRetentionRingLocalPath(String workspace, String supplierName, String type, Integer id, Integer ringId) {
		// Goes through getStrategyJigLocalPath, giving
		// .../Local/<type>/<id>/jig/retentionRing/<ringId>/.
		return getStrategyJigLocalPath(workspace, supplierName, type, id) + "retentionRing/" + ringId + "/";
	}

	/**
	 * 软件中的保持环路径，jigPath为支撑柱路径，ringId为保持环id
	 */
	public static String getStrategyJigRetentionRingLocalPath(String jigPath, Integer ringId) {
		// jigPath is used as given, so it must end with "/", as the result of
		// getStrategyJigLocalPath does.
		return jigPath + "retentionRing/" + ringId + "/";
	}

	/**
	 * 软件中的制造命令路径
	 *
	 * @return 软件制造命令路径，softPath 为 null 时返回 Orders/
	 */
	public static String getLocalCamOrder(String softPath) {
		// A null softPath gives the relative "Orders/". Otherwise a "/" is added only when
		// softPath lacks one, so "C:/soft" and "C:/soft/" both give "C:/soft/Orders/".
		if (softPath == null) {
			return "Orders/";
		} else {
			return softPath.endsWith("/") ? softPath + "Orders/" : softPath + "/Orders/";
		}
	}

	/**
	 *
	 * 软件中订单的路径
	 */
	public static String getLocalCamOrder(String softPath, Integer id) {
		return getLocalCamOrder(softPath) + id + "/";
	}

	/**
	 *
	 * 软件中订单的Zip包路径
	 */
	public static String getLocalCamOrderZip(String softPath, Integer id) {
		return getLocalCamOrder(softPath) + id + ".zip";
	}

	/**
	 * 软件中订单文件order_info.xml的路径
	 */
	public static String getLocalCamOrderInfoXml(String softPath, Integer id) {
		return getLocalCamOrder(softPath, id) + "order_info.xml";
	}

	/**
	 * 软件中MConfig配置文件MConfig.xml的路径
	 */
	public static String getLocalCamMConfig(String softPath) {
		// Unlike getLocalCamOrder, this adds no separator, so softPath must end with "/".
		return softPath + "MConfig/MConfig.xml";
	}


	public static String exportCamOrderWork(String workspace, String orderId) {
		// Each call puts a fresh hyphen-free UUID between two copies of the order id, so repeated
		// exports of one order never share a folder. exportCamOrderWorkRoot returns their common
		// parent.
		return workspace + "/" + CAM_PATH + "/export/" + orderId + "/" + UUID.fastUUID().toString(true) + "/" +  orderId + "/";
	}

	public static String exportCamOrderWorkRoot(String workspace) {
		return workspace + "/" + CAM_PATH + "/export/";
	}

	/*====================================义齿路径======================================*/

	/**
	 * 食谱三级目录
	 */
	public static String dentureCadWorkPath(String orderPath, String orderId, String orderNum) {
		// As in marginLineWorkPath, the argument named orderPath is passed on as the workspace.
		return orderPath(orderPath, orderId, orderNum) + DENTURE_CAD_PATH + "/";
	}

	/**
	 * 义齿后端写入路径，具体路径已补/
	 */
	public static String dentureOrderWork(String orderPath, String orderId, String orderNum) {
		return dentureCadWorkPath(orderPath, orderId, orderNum) + "UP_OutputFile/";
	}

	/**
	 * 义齿流程临时文件中，具体路径已补/
	 */
	public static String dentureTempPath(String orderPath, String orderId, String orderNum) {
		return dentureCadWorkPath(orderPath, orderId, orderNum) + "UP_Temp/";
	}

	/**
	 * 义齿流程后端创建的写入路径指引文件
	 */
	public static String dentureWritePathLocator(String orderPath, String orderId, String orderNum) {
		return dentureCadWorkPath(orderPath, orderId, orderNum) + "PathLocator.json";
	}

	/**
	 * 义齿流程软件创建的写入路径指引文件
	 */
	public static String dentureWritePath(String softPath, String name) {
		// softPath is prefixed directly and must end with a separator.
		return softPath + "dentalStationStartUp/" + name;
	}


	/**
	 * 义齿后端Cad输出路径
	 */
	public static String dentureCadOutputPath(String workspace, String orderId, String orderNum) {
        return dentureCadWorkPath(workspace, orderId, orderNum) + "UP_OutputFile/";
    }

	/**
	 * 义齿Cad压缩包路径
	 */

	public static String dentureCadZipPath(String workspace, String orderId, String orderNum, Integer id) {
		return dentureCadWorkPath(workspace, orderId, orderNum) + "zip/" + id + ".zip";
	}

	/**
	 * 牙合曲线保存路径
	 */
	public static String getWavySheetPath(String orderWorkspace) {
		return orderWorkspace + "/" + WavySheet + "/";
	}


}
