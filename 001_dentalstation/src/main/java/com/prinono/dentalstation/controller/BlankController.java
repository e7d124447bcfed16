/*
 * Handles the /blank endpoints for blank records: create, update, delete, detail lookups,
 * exhaustion flag, paging, and lists of values already in use. Each handler forwards its input to
 * BlankService and wraps any result in R.success. Write operations return an empty R.success().
 * The only logic in the controller is the null-safe conversion of the exhausted flag.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.BlankDetailDto;
import com.prinono.dentalstation.entity.dto.BlankPageItemDto;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;
import com.prinono.dentalstation.entity.request.BlankExhaustReq;
import com.prinono.dentalstation.entity.request.BlankNumReq;
import com.prinono.dentalstation.entity.request.BlankPageReq;
import com.prinono.dentalstation.entity.request.BlankUsedFilterReq;
import com.prinono.dentalstation.entity.request.SaveBlankReq;
import com.prinono.dentalstation.entity.response.BlankNumRes;
import com.prinono.dentalstation.entity.response.CamDetailResp;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.BlankService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/blank")
public class BlankController {

    @Autowired
    private BlankService blankService;

    /**
     * Save and update take the same SaveBlankReq body. Which path is called decides whether
     * saveBlank or updateBlank runs.
     */
    @PostMapping("/save")
    R<Void> save(@RequestBody SaveBlankReq req) {
        blankService.saveBlank(req);
        return R.success();
    }

    @PostMapping("/update")
    R<Void> update(@RequestBody SaveBlankReq req) {
        blankService.updateBlank(req);
        return R.success();
    }

    /**
     * The id is taken from the URL path of an HTTP DELETE and passed as a String.
     */
    @DeleteMapping("/delete/{id}")
    R<Void> delete(@PathVariable("id") String id) {
        blankService.deleteById(id);
        return R.success();
    }

    /**
     * Two lookups by id return different shapes: this one a CamDetailResp via getByBlankId, the
     * next a BlankDetailDto via getDetailById.
     */
    @GetMapping("/getByBlankId")
    R<CamDetailResp> getByBlankId(@RequestParam String id) {
        return R.success(blankService.getByBlankId(id));
    }

    @GetMapping("/getDetailById")
    R<BlankDetailDto> getDetailById(@RequestParam String id) {
        return R.success(blankService.getDetailById(id));
    }

    @PostMapping("/exhaust")
    R<Void> exhaust(@RequestBody BlankExhaustReq req) {
        // Boolean.TRUE.equals turns the nullable flag into a primitive. isExhausted true gives
        // true, while false or a missing value both give false, so an omitted flag counts as not
        // exhausted.
        blankService.updateExhausted(req.getId(), Boolean.TRUE.equals(req.getIsExhausted()));
        return R.success();
    }

    /**
     * The PageQuery wrapper carries the BlankPageReq filter. The response holds only the list of
     * items from the service.
     */
    @PostMapping("/page")
    R<List<BlankPageItemDto>> page(@RequestBody PageQuery<BlankPageReq> pageQuery) {
        return R.success(blankService.page(pageQuery));
    }

    /**
     * This handler and the two after it take the same BlankUsedFilterReq. They return used
     * materials, specifications and heights, each from its own service method.
     */
    @PostMapping("/usedUserMaterialList")
    R<List<UserMaterial>> usedUserMaterialList(@RequestBody BlankUsedFilterReq req) {
        return R.success(blankService.usedUserMaterialList(req));
    }

    @PostMapping("/usedSpecificationList")
    R<List<String>> usedSpecificationList(@RequestBody BlankUsedFilterReq req) {
        return R.success(blankService.usedSpecificationList(req));
    }

    @PostMapping("/usedHeightList")
    R<List<BigDecimal>> usedHeightList(@RequestBody BlankUsedFilterReq req) {
        return R.success(blankService.usedHeightList(req));
    }

    @PostMapping("/blankNum")
    R<BlankNumRes> blankNum(@RequestBody BlankNumReq req) {
        return R.success(blankService.getBlankNum(req));
    }

    /**
     * batch is a required query parameter. id has no annotation, so Spring binds it by name as an
     * optional simple parameter and passes null when it is absent.
     */
    @GetMapping("/judgeBatch")
    R<Boolean> judgeBatch(@RequestParam String batch, String id) {
        return R.success(blankService.judgeBatch(batch, id));
    }

}
