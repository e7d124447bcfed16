/*
 * Declares storage of material specifications per user material on the Mongo IService base. It
 * covers bulk lookup, setting and clearing defaults, and round specification lists returned as
 * SysEmbryopiece.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterialSpecification;
import com.prinono.dentalstation.entity.entity.sys.SysEmbryopiece;

import java.util.List;

public interface UserMaterialSpecificationService extends IService<UserMaterialSpecification> {

    /**
     * Keyed by the user material id, like getByUserMaterialId and the default methods.
     */
    void clearByUserMaterialId(String userMaterialId);

    List<UserMaterialSpecification> getByUserMaterialId(String userMaterialId);
    /**
     * 批量根据userMaterialId查出UserMaterialSpecification
     * @param userMaterialIds
     * @return
     */
    List<UserMaterialSpecification> getByUserMaterialIds(List<String> userMaterialIds);
    /**
     * 圆盘规格
     * @return
     */
    List<SysEmbryopiece> getRoundSpecificationList();

    List<SysEmbryopiece> getBySpecificationId(String specificationId);

    /**
     * setDefault and unsetDefault take the same user material id and return nothing.
     */
    void setDefault(String userMaterialId);

    void unsetDefault(String userMaterialId);

    /**
     * Uses a UserMaterialSpecification as the query object and returns a single result.
     */
    UserMaterialSpecification getUserMaterialSpecification(UserMaterialSpecification query);
}
