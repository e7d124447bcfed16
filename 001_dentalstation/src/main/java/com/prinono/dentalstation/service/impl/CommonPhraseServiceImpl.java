/*
 * Keeps each staff member's list of common phrases in MongoDB and merges it with the shared system
 * phrases read through `sysCommonPhraseMapper`. All reads and writes are scoped to
 * `SecurityContext.getStaffId()`. An id that parses to a negative number is treated as a system
 * phrase id. The staff member's edits, uses and deletions of a system phrase are stored as their
 * own rows that carry its `systemId`. `getSysPhraseList` then hides any system phrase already
 * referenced by such a row, so each phrase appears at most once.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.dao.SysCommonPhraseMapper;
import com.prinono.dentalstation.entity.dto.CommonPhraseDto;
import com.prinono.dentalstation.entity.entity.mongo.CommonPhrase;
import com.prinono.dentalstation.entity.enums.I18nTypeEnum;
import com.prinono.dentalstation.frame.model.SecurityContext;
import com.prinono.dentalstation.service.CommonPhraseService;
import com.prinono.dentalstation.service.I18nService;
import com.prinono.dentalstation.util.BeanCopierUtil;
import com.prinono.dentalstation.util.DateUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class CommonPhraseServiceImpl extends ServiceImpl<CommonPhrase> implements CommonPhraseService {
    @Autowired
    private SysCommonPhraseMapper sysCommonPhraseMapper;
    @Autowired
    private I18nService i18nService;

    @Override
    public void savePhrase(CommonPhraseDto dto) {
        splitSave(dto.getContent());
    }

    /**
     * Splits on '&' and saves only pieces not already in the visible list, which includes
     * translated system phrases. Inner empty pieces are kept but trailing ones are dropped by
     * `String.split`. Repeats within one input are not deduplicated, so "a&a" saves two rows.
     */
    private void splitSave(String content) {
        String[] split = content.split("&");
        List<CommonPhraseDto> list = phraseList();
        Set<String> staffContents = list.stream().map(CommonPhraseDto::getContent).collect(Collectors.toSet());
        List<String> needSaves = Arrays.stream(split).filter(item -> !staffContents.contains(item)).collect(Collectors.toList()) ;
        batchSaveContent(needSaves);

    }

    /**
     * New rows start with `gmtUpdate` equal to `gmtCreate`, so fresh phrases sort as just used. An
     * empty input returns before `saveBatch`.
     */
    private void batchSaveContent(Collection<String> needSaves) {
        List<CommonPhrase> list = needSaves.stream().map(content -> {
            CommonPhrase phrase = new CommonPhrase();
            phrase.setContent(content);
            phrase.setStaffId(SecurityContext.getStaffId());
            phrase.setGmtCreate(DateUtil.nowByStamp());
            phrase.setGmtUpdate(phrase.getGmtCreate());
            return phrase;
        }).collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        saveBatch(list);
    }

    @Override
    public String update(CommonPhraseDto dto) {
        // A system phrase is never edited in place; instead a staff copy linked by `systemId` is
        // created and its new id returned. The update branch matches only rows owned by the
        // current staff and returns the given id even when nothing matched.
        if (Integer.parseInt(dto.getId()) < 0) {
            return saveFromSystem(dto);
        }
        lambdaUpdate().set(CommonPhrase::getContent, dto.getContent())
                .set(CommonPhrase::getGmtUpdate, DateUtil.nowByStamp())
                .eq(CommonPhrase::getId, dto.getId())
                .eq(CommonPhrase::getStaffId, SecurityContext.getStaffId())
                .update();
        return dto.getId();
    }

    @Override
    public List<CommonPhraseDto> phraseList() {
        List<CommonPhrase> list = lambdaQuery().eq(CommonPhrase::getStaffId, SecurityContext.getStaffId())
                .orderByDesc(CommonPhrase::getGmtCreate).list();
        List<CommonPhraseDto> staffPhraseList = getStaffPhraseList(list);
        List<CommonPhraseDto> sysPhraseList = getSysPhraseList(list);
        // Both lists are merged and reordered by `sort`, which overrides the `gmtCreate` ordering
        // of the query.
        staffPhraseList.addAll(sysPhraseList);
        sort(staffPhraseList);
        return staffPhraseList;
    }

    /**
     * Fills a missing `gmtUpdate` with 0 for system phrases and 1 for staff phrases, then sorts
     * newest first. Example: values 5000, null on a staff phrase, and null on a system phrase end
     * as 5000, 1, 0. This changes the returned DTOs' `gmtUpdate`.
     */
    private void sort(List<CommonPhraseDto> list) {
        for (CommonPhraseDto dto : list) {
            if (dto.getGmtUpdate() != null) {
                continue;
            }
            if (Integer.parseInt(dto.getId()) < 0) {
                dto.setGmtUpdate(0L);
                continue;
            }
            dto.setGmtUpdate(1L);
        }
        list.sort(Comparator.comparing(CommonPhraseDto::getGmtUpdate).reversed());
    }

    private List<CommonPhraseDto> getStaffPhraseList(List<CommonPhrase> list) {
        // Rows flagged `systemDelete` stay in the database only to hide their system phrase and
        // are never shown. Rows linked to a system phrase get their content translated; `peek`
        // changes the entity before it is copied.
        return list.stream().filter(cp -> !Boolean.TRUE.equals(cp.getSystemDelete()))
                .peek(cp -> {
                    if (StringUtils.hasText(cp.getSystemId())) {
                        cp.setContent(transContent(cp.getContent()));
                    }
                }).map(cp -> BeanCopierUtil.copy(cp, CommonPhraseDto.class)).collect(Collectors.toList());
    }

    private List<CommonPhraseDto> getSysPhraseList(List<CommonPhrase> list) {
        // Every `systemId` counts, including deleted markers, so a system phrase that was used,
        // edited or deleted is left out here.
        Set<String> sysIds = list.stream().map(CommonPhrase::getSystemId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        List<CommonPhraseDto> collect = sysCommonPhraseMapper.getAll().stream().filter(scp -> !sysIds.contains(scp.getId()))
                .map(scp -> BeanCopierUtil.copy(scp, CommonPhraseDto.class)).collect(Collectors.toList());

        for (CommonPhraseDto commonPhraseDto : collect) {
            commonPhraseDto.setContent(transContent(commonPhraseDto.getContent()));
        }
        return collect;
    }

    /**
     * Falls back to the original text when no translation has text.
     */
    private String transContent(String content) {
        String translation = i18nService.translation(I18nTypeEnum.COMMON_PHRASE, content);
        if (StringUtils.hasText(translation)) {
            return translation;
        }
        return content;
    }

    @Override
    public void deleteById(String id) {
        // Zero and negative ids both take the system path. An owned row linked to a system phrase
        // is only flagged deleted, not removed, so it keeps hiding that phrase. A missing row is
        // ignored.
        if (Integer.parseInt(id) > 0) {
            CommonPhrase phrase = lambdaQuery().eq(CommonPhrase::getId, id)
                    .eq(CommonPhrase::getStaffId, SecurityContext.getStaffId()).one();
            if (phrase == null) {
                return;
            }
            if (StringUtils.hasText(phrase.getSystemId())) {
                lambdaUpdate().set(CommonPhrase::getGmtUpdate, DateUtil.nowByStamp())
                        .set(CommonPhrase::getSystemDelete, Boolean.TRUE)
                        .eq(CommonPhrase::getId, id)
                        .eq(CommonPhrase::getStaffId, SecurityContext.getStaffId()).update();
            } else {
                removeById(id);
            }
            return;
        }
        // Inserts a content-less marker row whose only job is to suppress the system phrase in
        // `getSysPhraseList`.
        deleteFromSystem(id);
    }

    @Override
    public void deleteByIds(List<String> ids) {

        if (ObjectUtils.isEmpty(ids)) {
            return;
        }

        for (String id : ids) {
            deleteById(id);
        }
    }

    @Override
    public void usePhrase(List<String> ids) {
        // Each id gets a stamp one higher than the previous, so later ids sort first. Example:
        // now=1000 and ids [a,b,c] give 1000, 1001, 1002, listing c, b, a.
        long dateStamp = DateUtil.nowByStamp();
        for (String id : ids) {
            usePhrase(id, dateStamp ++);
        }
    }

    private void usePhrase(String id, Long dateStamp) {
        if (Integer.parseInt(id) < 0) {
            updateFromSystem(id, dateStamp);
        } else {
            updateGmtUpdate(id, dateStamp);
        }
    }

    private void updateGmtUpdate(String id, Long dateStamp) {
        lambdaUpdate().set(CommonPhrase::getGmtUpdate, dateStamp).eq(CommonPhrase::getId, id)
                .eq(CommonPhrase::getStaffId, SecurityContext.getStaffId()).update();
    }

    /**
     * Using a system phrase copies it into a new staff row, with a null id so that `save` inserts
     * it. The copy carries the use stamp, and the system entry is hidden from then on. An unknown
     * id does nothing.
     */
    private void updateFromSystem(String id, Long dateStamp) {
        CommonPhrase phrase = sysCommonPhraseMapper.getById(id);
        if (phrase == null) {
            return;
        }
        phrase.setId(null);
        phrase.setStaffId(SecurityContext.getStaffId());
        phrase.setGmtCreate(DateUtil.nowByStamp());
        phrase.setGmtUpdate(dateStamp);
        phrase.setSystemId(id);
        phrase.setSystemDelete(false);
        save(phrase);
    }

    private String saveFromSystem(CommonPhraseDto dto) {
        CommonPhrase phrase = new CommonPhrase();
        phrase.setStaffId(SecurityContext.getStaffId());
        phrase.setContent(dto.getContent());
        phrase.setGmtCreate(DateUtil.nowByStamp());
        phrase.setGmtUpdate(phrase.getGmtCreate());
        phrase.setSystemId(dto.getId());
        phrase.setSystemDelete(false);
        save(phrase);
        return phrase.getId();
    }

    private void deleteFromSystem(String id) {
        CommonPhrase phrase = new CommonPhrase();
        phrase.setStaffId(SecurityContext.getStaffId());
        phrase.setGmtCreate(DateUtil.nowByStamp());
        phrase.setGmtUpdate(DateUtil.nowByStamp());
        phrase.setSystemId(id);
        phrase.setSystemDelete(true);
        save(phrase);
    }
}
