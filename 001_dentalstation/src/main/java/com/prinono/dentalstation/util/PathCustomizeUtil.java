/*
 * Builds folder and file paths for an order's working areas (scanner, intraoral, CAD, CAD/CAM,
 * model edit, margin line and denture CAD) by string concatenation. It starts from an order folder
 * path passed in by the caller instead of rebuilding it from ids. orderPath produces that folder
 * with a trailing "/", and the other builders append subfolders to it without adding a separator,
 * so the argument must already end in "/". getRelativePath and getPath go the other way and cut a
 * full path back to the part that starts at the order folder.
 */
package com.prinono.dentalstation.util;

import org.springframework.util.StringUtils;

/**
 * 软件目录路径操作工具类,采用新的自定义的软件路径
 */
public class PathCustomizeUtil {
	// 二级目录
	private static final String ORDER = "Order";
	private static final String WavySheet = "WavySheet"; // 牙合曲线保存
	// 三级目录
	private static final String SCANNER_PATH = "Scanner";
	private static final String INTRAORAL_PATH = "Intraoral";
	private static final String CAD_PATH = "Cad";
	private static final String CAD_CAM_PATH = "CadCam";
	private static final String MODEL_REPAIR = "ModelRepair";
	private static final String MODEL_SPLIT = "ModelSplit";
	private static final String MARGIN_LINE = "MarginLine";
	private static final String DENTURE_CAD_PATH = "DentureCad";


	/**
	 * 食谱三级目录
	 * */
	// 订单目录
	public static String orderPath(String orderWorkspace, String orderFolderName) {
		// For example, workspace "D:/ws" and folder "10231_20314" give "D:/ws/10231_20314/". A
		// workspace that already ends in "/" produces a doubled slash.
		return orderWorkspace + "/" + orderFolderName + "/";
	}

	// 扫描订单目录
	public static String scanOutputPath(String orderFolderPath,String version) {
		return orderFolderPath + SCANNER_PATH + "/output_" + version + "/";
	}

	// 口内订单目录
	public static String intraoralOutputPath(String orderFolderPath,String orderNum,String version) {
		return orderFolderPath + INTRAORAL_PATH + "/" + orderNum + "_" + version + "/";
	}

	// Cad目录
	public static String cadWorkPath(String orderFolderPath) {
		return orderFolderPath + CAD_PATH + "/";
	}

	// Cad Output 目录
	public static String cadOutputPath(String orderFolderPath, String version) {
		return cadWorkPath(orderFolderPath) + "output_" + version + "/";
	}

	/**
	 * Cad工作路径,Cad提交Cad操作创建的临时文件将存进这个目录
	 */
	public static String cadTempPath(String orderFolderPath, Integer cadType) {
		// cadType is unboxed, so it must not be null. 0 puts the temp folder under CadCam instead
		// of Cad, 1 and 3 pick cad_temp and ai_cad_temp, and any other value, such as 2, lands in
		// exo_temp.
		if (cadType == 0) {
			return cadCamWorkPath(orderFolderPath) + "cad_cam_temp/";
		} else if (cadType == 1) {
			return cadWorkPath(orderFolderPath) + "cad_temp/";
		} else if (cadType == 3) {
			return cadWorkPath(orderFolderPath) + "ai_cad_temp/";
		} else {
			return cadWorkPath(orderFolderPath) + "exo_temp/";
		}
	}

	/**
	 * Cad工作路径 zip包
	 */
	public static String cadTempZip(String orderFolderPath, Integer cadType) {
		// Only 0 and 1 are singled out here, so cadType 3 resolves to exo_temp.zip, while
		// cadTempPath gives it ai_cad_temp/.
		if (cadType == 0) {
			return cadCamWorkPath(orderFolderPath) + "cad_cam_temp.zip";
		} else if (cadType == 1) {
			return cadWorkPath(orderFolderPath) + "cad_temp.zip";
		} else {
			return cadWorkPath(orderFolderPath) + "exo_temp.zip";
		}
	}

	/**
	 * ModelEdit工作路径,ModelEdit操作创建的临时文件将存进这个目录
	 */
	public static String modelEditWorkPath(Integer modelType, String orderFolderPath) {
		// Types other than -1 and 0 return null. The output, temp and zip builders below
		// concatenate that null, which yields text such as "nulltemp/".
		if (modelType == -1) {
			return orderFolderPath + MODEL_REPAIR + "/";
		} else if (modelType == 0) {
			return orderFolderPath + MODEL_SPLIT + "/";
		} else {
			return null;
		}
	}

	/**
	 * ModelEdit目录
	 */
	public static String modelEditOutputPath(Integer modelType, String orderFolderPath, String version) {
		return modelEditWorkPath(modelType, orderFolderPath) + "output_" + version + "/";
	}

	/**
	 * ModelEdit工作路径 temp文件
	 */
	public static String modelEditTempPath(Integer modelType, String orderFolderPath) {
		return modelEditWorkPath(modelType, orderFolderPath) + "temp/";
	}

	public static String modelEditTempZip(Integer modelType, String orderFolderPath) {
		return modelEditWorkPath(modelType, orderFolderPath) + "temp.zip";
	}

	// CadCam目录
	public static String cadCamWorkPath(String orderFolderPath) {
		return orderFolderPath + CAD_CAM_PATH + "/";
	}

	/**
	 * @param fullPath :完整路径
	 * @return 返回从订单目录开始的相对路径，找不到订单目录时返回 null
	 */
	public static String getRelativePath(String folderName, String fullPath) {
		if (!StringUtils.hasText(fullPath)) {
			return null;
		}
		// With an empty workspace, orderPath gives "/" + folder + "/", e.g. "/10231_20314/".
		// Splitting on "_" keeps "/10231" as the fallback key. For C:\ws\10231_20314\Scanner\a.ply
		// the normalized path contains the full key, so the result is
		// "/10231_20314/Scanner/a.ply"; it always starts with "/".
		String orderPath = orderPath("", folderName);
		String shortOrderPath = orderPath.split("_")[0];
		String rePath = getPath(fullPath);
		// lastIndexOf picks the last occurrence, so earlier text in the workspace part that
		// matches the key does not shift the start.
		// The full folder name is tried first, so a subfolder that only starts with the order
		// number (such as Intraoral/10231_v1) is not taken as the order folder.
		int index = rePath.lastIndexOf(orderPath);
		if (index < 0) {
			index = rePath.lastIndexOf(shortOrderPath);
		}
		if (index < 0) {
			return null;
		}
		return rePath.substring(index);
	}

	/**
	 * 替换路径中的反斜杠为斜杠，方便兼容linux
	 * @param path 路径
	 * @return  linux格式的路径
	 */
	public static String getPath(String path) {
		// The regex "\\\\" matches a single backslash, so every backslash becomes "/", and then
		// each "//" pair is collapsed. A UNC path such as \\host\share\a first becomes
		// /host/share/a. Because isUncPath tests the original argument, the leading "/" is added
		// back, giving //host/share/a. path must not be null.
		String rePath = path.replaceAll("\\\\", "/").replaceAll("//", "/");

		// Check UNC path format and return accordingly
		if (isUncPath(path)) {
			return "/" + rePath;
		}
		return rePath;
	}

	public static boolean isUncPath(String path) {
		// Delegates to PathUtil, so both classes use the same UNC test.
		return PathUtil.isUncPath(path);
	}

	/**
	 * 牙合曲线保存路径
	 */
	public static String getWavySheetPath(String orderWorkspace) {
		return orderWorkspace + "/" + WavySheet + "/";
	}



	/*====================================义齿路径======================================*/

	/**
	 * 底层路径，流程内已补/
	 */
	public static String dentureCadWorkPath(String orderFolderPath) {
		// Base for the denture paths below. dentureOrderWork and dentureCadOutputPath both return
		// its UP_OutputFile/ subfolder, so they name the same directory.
		return orderFolderPath + DENTURE_CAD_PATH + "/";
	}

	/**
	 * 义齿后端写入路径，具体路径已补/
	 */
	public static String dentureOrderWork(String orderFolderPath) {
		return dentureCadWorkPath(orderFolderPath) + "UP_OutputFile/";
	}

	/**
	 * 义齿流程临时文件夹，具体路径已补/
	 */
	public static String dentureTempPath(String orderFolderPath) {
		return dentureCadWorkPath(orderFolderPath) + "UP_Temp/";
	}

	/**
	 * 义齿流程创建的写入指引文件
	 */
	public static String dentureWritePathLocator(String orderFolderPath) {
		return dentureCadWorkPath(orderFolderPath) + "PathLocator.json";
	}

	/**
	 * 义齿Cad输出路径
	 */
	public static String dentureCadOutputPath(String orderFolderPath) {
		return dentureCadWorkPath(orderFolderPath) + "UP_OutputFile/";
	}

	/**
	 * 义齿Cad压缩包路径
	 */
	public static String dentureCadZipPath(String orderFolderPath, Integer id) {
		// The id is appended by string conversion, so a null id gives "zip/null.zip".
		return dentureCadWorkPath(orderFolderPath) + "zip/" + id + ".zip";
	}

	// 牙合曲线编辑目录
	public static String marginLineWorkPath(String orderFolderPath) {
		return orderFolderPath + MARGIN_LINE + "/";
	}

	// 牙合曲线 Output 目录
	public static String marginLineOutputPath(String orderFolderPath, String version) {
		return marginLineWorkPath(orderFolderPath) + "output_" + version + "/";
	}

	// 牙合曲线 temp
	public static String marginLineTempPath(String orderFolderPath) {
		return marginLineWorkPath(orderFolderPath) + "temp/";
	}

	public static String marginLineCallbackPath(String orderFolderPath, String version, String startVersion) {
		// For example, version "2" and startVersion "1" give
		// <order>/MarginLine/output_2/callBack_1.json.
		return marginLineOutputPath(orderFolderPath, version) + "callBack_" + startVersion + ".json";
	}

}
