/*
 * Lombok-generated data bean that returns one equipment model to callers, combining its material
 * options, jig flag, blank configuration and live machine status fields.
 */
package com.prinono.dentalstation.entity.response;

import com.prinono.dentalstation.entity.entity.sys.EquipmentMaterial;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class EquipmentMaterialResp {

  private Integer equipmentId;
  private String equipmentModel;
  private String equipmentName;
  /**
   * Held as a Set, so a repeated material name is kept only once.
   */
  private Set<String> materials;

  private List<EquipmentMaterial> equipmentMaterials;

  private Boolean isJigs;

  // 对应的胚料配置
  private List<SysEmbryopiece> embryopieces;

  private List<Integer> embTypes;

  private String img;

  private String machineType;

  private Boolean dummy;

  /**
   * Lombok still names the accessors getSerial and setSerial for this capitalised field.
   */
  private String Serial;

  private Integer onlineStatus;

  private Integer runStatus;

  private Integer saveDoor;

  private Integer cleaner;

  private Integer pressure;

  /**
   * 运行时间累计
   * */
  private Integer runTimeTotal;

  /**
   * 工件运行时间估计
   * */
  private Integer processTimeTotal;

}
