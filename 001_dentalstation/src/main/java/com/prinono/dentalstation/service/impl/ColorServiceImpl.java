/*
 * Manages the color catalog: seeding and repairing system colors, grouping colors by standard,
 * creating, editing, deleting and enabling user colors, and passing palette history through to its
 * repository. Only CUSTOM colors may be edited, and any non-CUSTOM color is refused on delete;
 * system colors are copied in from BaseColorMapper rows by init. getColorDtoByColorId turns either
 * kind of color into the same list-of-zones shape.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.conditions.query.LambdaQueryChainWrapper;
import com.anwen.mongo.conditions.update.LambdaUpdateChainWrapper;
import com.prinono.dentalstation.dao.BaseColorMapper;
import com.prinono.dentalstation.entity.dto.ColorDto;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.ColorPaletteHistory;
import com.prinono.dentalstation.entity.entity.sys.BaseColor;
import com.prinono.dentalstation.entity.enums.ColorStandard;
import com.prinono.dentalstation.entity.request.AddColorReq;
import com.prinono.dentalstation.entity.request.UpdateColorEnableReq;
import com.prinono.dentalstation.entity.response.ColorResp;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.repository.ColorPaletteHistoryRepository;
import com.prinono.dentalstation.repository.ColorRepository;
import com.prinono.dentalstation.service.ColorService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ColorServiceImpl implements ColorService {

    @Autowired
    private ColorRepository colorRepository;

    @Autowired
    private ColorPaletteHistoryRepository colorPaletteHistoryRepository;

    @Autowired
    private BaseColorMapper baseColorMapper;

    @Override
    public void init() {

        // Any stored color with a non-CUSTOM standard means seeding already ran, so only the
        // repair step runs and nothing is inserted again.
        Color color = this.colorRepository.lambdaQuery()
                .ne(Color::getStandard, ColorStandard.CUSTOM.code).one();

        if (color != null ) {
            repairW();
            return;
        }

        // Each base row becomes an enabled, undeleted base color whose created and modified times
        // share one timestamp.
        List<BaseColor> baseColors = this.baseColorMapper.getAll();

        List<Color> list = new ArrayList<>();

        for (BaseColor baseColor : baseColors) {
            Color entity = new Color();
            entity.setName(baseColor.getColorName());
            entity.setStandard(baseColor.getStandard());
            entity.setRgb(baseColor.getRgb());
            entity.setIsBaseColor(true);
            entity.setIsEnable(true);
            entity.setGmtCreate(DateUtil.nowByStamp());
            entity.setGmtModified(entity.getGmtCreate());
            entity.setIsDelete(false);
            list.add(entity);
        }

        this.colorRepository.saveBatch(list);
    }

    private void repairW() {

        Color color;

        // Looks for a VITA16 color named W and, if found, renames it Default and moves it into the
        // CUSTOM standard, so it is listed among user colors afterwards.
        color = this.colorRepository.lambdaQuery().eq(Color::getName, 'W').eq(Color::getStandard, ColorStandard.VITA16.code).one();
        if (color != null) {
            this.colorRepository.lambdaUpdate()
                    .set(Color::getName, "Default")
                    .set(Color::getStandard, ColorStandard.CUSTOM.code)
                    .eq(Color::getId, color.getId())
                    .update();
        }

    }

    @Override
    public ColorResp list() {

        ColorResp resp = new ColorResp();
        // All four groups start empty, so an empty catalog still returns empty lists instead of
        // nulls.
        resp.setUserColors(new ArrayList<>());
        resp.setVita16Colors(new ArrayList<>());
        resp.setVita26Colors(new ArrayList<>());
        resp.setBleachColors(new ArrayList<>());

        List<Color> list = this.colorRepository.getList();

        // Colors whose standard matches none of the four codes are left out of the response; each
        // color lands in at most one group.
        for (Color color : list) {

            if (ColorStandard.CUSTOM.code.equals(color.getStandard())) {
                resp.getUserColors().add(color);
                continue;
            }

            if (ColorStandard.VITA16.code.equals(color.getStandard())) {
                resp.getVita16Colors().add(color);
                continue;
            }

            if (ColorStandard.VITA26.code.equals(color.getStandard())) {
                resp.getVita26Colors().add(color);
                continue;
            }

            if (ColorStandard.Bleach.code.equals(color.getStandard())) {
                resp.getBleachColors().add(color);
                continue;
            }
        }

        return resp;
    }

    @Override
    public void addColor(AddColorReq req) {

        // Any existing color with this name, whatever its standard, blocks the insert.
        Color oldColor = this.colorRepository.getByName(req.getColorName());
        if (oldColor != null) {
            throw GlobalException.except(StateCode.COLOR_NAME_EXIST);
        }

        Color color = new Color();
        color.setName(req.getColorName());
        color.setStandard(ColorStandard.CUSTOM.code);
        color.setColors(req.getColors());
        color.setIsBaseColor(false);
        color.setIsEnable(true);
        color.setGmtCreate(DateUtil.nowByStamp());
        color.setGmtModified(color.getGmtCreate());
        color.setIsDelete(false);
        this.colorRepository.save(color);
    }

    @Override
    public void updateColor(AddColorReq req) {
        Color oldColor = this.colorRepository.getByName(req.getColorName());
        // Finding the name on the color being edited is allowed, so a request that keeps its own
        // name passes; the name check runs before the CUSTOM check.
        if (oldColor != null && !oldColor.getId().equals(req.getId())) {
            throw GlobalException.except(StateCode.COLOR_NAME_EXIST);
        }

        Color color = this.colorRepository.getById(req.getId());
        if (!ColorStandard.CUSTOM.code.equals(color.getStandard())) {
            throw GlobalException.except(StateCode.SYSTEM_COLOR_CAN_NOT_MODIFY);
        }

        color.setName(req.getColorName());
        color.setColors(req.getColors());
        color.setGmtModified(DateUtil.nowByStamp());
        this.colorRepository.updateById(color);
    }

    @Override
    public void deleteColor(Long id) {

        Color color = this.colorRepository.getById(id);

        // A color named Default is never deleted; the call returns without throwing, and this
        // covers the color renamed by repairW.
        if (color.getName().equals("Default")) {
            return;
        }

        if (!ColorStandard.CUSTOM.code.equals(color.getStandard())) {
            throw GlobalException.except(StateCode.SYSTEM_COLOR_CAN_NOT_DELETE);
        }

        this.colorRepository.deleteById(id);
    }

    @Override
    public void updateEnableStatus(UpdateColorEnableReq req) {

        // The id and standard filters are optional, and only rows currently in the opposite state
        // match. For example, enable true with a standard and a null id enables every disabled
        // color of that standard; with neither given, every disabled color is enabled.
        this.colorRepository.lambdaUpdate()
                .set(Color::getIsEnable, req.getEnable())
                .eq(req.getId() != null, Color::getId, req.getId())
                .eq(StringUtils.hasText(req.getStandard()), Color::getStandard, req.getStandard())
                .eq(Color::getIsEnable, !req.getEnable())
                .update();

    }

    @Override
    public void appendColorPaletteHistory(String rgb) {
        this.colorPaletteHistoryRepository.append(rgb);
    }

    @Override
    public List<ColorPaletteHistory> getLastAppendColorPaletteHistory(int count) {
        return colorPaletteHistoryRepository.getLastByCount(count);
    }

    @Override
    public ColorDto getColorDtoByColorId(Long id) {

        Color color = colorRepository.getById(id);

        ColorDto colorDto = BeanCopierUtil.copy(color, ColorDto.class);

        // User colors already carry zone data, which is copied field by field into the DTO zone
        // type.
        if (!color.getIsBaseColor()) {

            colorDto.setColors(BeanCopierUtil.copyList(color.getColors(), ColorDto.ColorsDto.class));

            return colorDto;
        }

        List<ColorDto.ColorsDto> colorsDtoList = new ArrayList<>();

        // A base color has just one RGB value, so it becomes a single zone 1 covering 100 percent,
        // starting and ending at that RGB with no gradient.
        ColorDto.ColorsDto colorsDto = new ColorDto.ColorsDto();
        colorsDto.setZone(1);
        colorsDto.setStartColorRgb(color.getRgb());
        colorsDto.setEndColorRgb(color.getRgb());
        colorsDto.setIsGradualChange(false);
        colorsDto.setPercentage(new BigDecimal("100"));

        colorsDtoList.add(colorsDto);

        colorDto.setColors(colorsDtoList);

        return colorDto;
    }

    @Override
    public List<Color> colorListWithSort() {

        // 先按颜色标准升序，同标准内按更新时间倒序
        return colorRepository.lambdaQuery()
                .orderByAsc(Color::getStandard)
                .orderByDesc(Color::getGmtModified) // 根据更新时间倒序排列
                .eq(Color::getIsEnable, true)
                .eq(Color::getIsDelete, false)
                .list()
                ;
    }

    @Override
    public Color getByName(String name) {
        // Unlike colorListWithSort, this lookup does not skip disabled or deleted colors.
        return colorRepository.lambdaQuery().eq(Color::getName, name).one();
    }

}
