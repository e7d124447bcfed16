/*
 * Exposes a single /sinter endpoint that takes a paged weighing query and returns the matching
 * model weights found by OrderModelService, wrapped in R.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.request.ModelWeighingFindReq;
import com.prinono.dentalstation.entity.response.ModelWeightDto;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.OrderModelService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @apiNote 烧结相关接口
 **/
@RestController
@RequestMapping("/sinter")
public class SinterController {

    @Autowired
    private OrderModelService orderModelService;


    /**
     * 用于称重匹配牙位的
     */
    @PostMapping("/matchTeeth")
    public R<List<ModelWeightDto>> matchTeeth(@RequestBody PageQuery<ModelWeighingFindReq> req) {
        // The whole PageQuery, paging fields and ModelWeighingFindReq filter together, is handed
        // to modelWeighingFind unchanged; this method adds no checks or mapping.
        return R.success(orderModelService.modelWeighingFind(req));
    }


}
