/*
 * Declares storage and paged lookup of DesignParam records over the generic IService. It also
 * turns a record into the style entities used for CAD design: shoulder, inlay, coping, reduced
 * coping and crown.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.dto.DesignParamDto;
import com.prinono.dentalstation.entity.dto.caddesign.CopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.CrownStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.InlayStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ReduceCopingStyleEntity;
import com.prinono.dentalstation.entity.dto.caddesign.ShoulderEntity;
import com.prinono.dentalstation.entity.entity.mongo.DesignParam;
import com.prinono.dentalstation.entity.request.DesignParamPageReq;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;
import java.util.Map;

public interface DesignParamService extends IService<DesignParam> {

    void initData();

    DesignParam saveDesignParam(DesignParam param);

    void deleteDesignParamById(String id);

    DesignParamDto getDesignParamInfoById(String id);

    PageResult<DesignParam> page(PageQuery<DesignParamPageReq> pageQuery);

    /**
     * Picks the shoulder settings for one Integer tooth type out of a DesignParam the caller has
     * already loaded.
     */
    ShoulderEntity getShoulderEntity(Integer toothType, DesignParam designParam);

    List<ShoulderEntity> getShoulderList(Integer type);

    /**
     * The inlay, coping, reduced-coping and crown getters each take both a DesignParam object and
     * a designParamId String.
     */
    InlayStyleEntity getInlay(DesignParam param, String designParamId);

    CopingStyleEntity getCopingStyle(DesignParam designParam, String designParamId);

    ReduceCopingStyleEntity getReduceCopingStyle(DesignParam designParam, String designParamId);

    CrownStyleEntity getCrownStyle(DesignParam designParam, String designParamId);

    /**
     * Returns a map keyed by id for a list of ids, so callers can resolve many DesignParam records
     * in one call instead of one lookup per id.
     */
    Map<String, DesignParam> getIdMap(List<String> collect);
}
