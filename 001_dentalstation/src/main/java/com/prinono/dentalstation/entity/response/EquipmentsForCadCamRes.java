/*
 * Lombok data bean describing one machine offered to CAD/CAM, with its ids, model, output path and
 * serial.
 */
package com.prinono.dentalstation.entity.response;

import java.util.List;

import lombok.Data;

@Data
public class EquipmentsForCadCamRes {

  /**
   * 设备Id
   * */
  private Integer id;

  /**
   * 设备型号Id
   * */
  private Integer equipmentId;

  /**
   * 设备名称
   * */
  private String equipmentName;

  /**
   * sys_equipment_model_id
   * */
  private Integer sysEquipmentModelId;

  /**
   * 设备型号
   * */

  private String equipmentModel;

  /**
   * 铣床生成文件路径
   * */
  private String path;

  /**
   * 设备验证码
   * */
  private String serial;

  /**
   * Typed as Object elements, so nothing here fixes what a jig entry holds.
   */
  private List<Object> jig;

}
