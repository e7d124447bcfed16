/*
 * REST endpoints to create, edit, list, mark as used and delete common phrases, each a thin
 * pass-through to CommonPhraseService. The handlers share no state, and only update returns a
 * value.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.dto.CommonPhraseDto;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.CommonPhraseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/commonPhrase")
public class CommonPhraseController {
    @Autowired
    private CommonPhraseService commonPhraseService;

    @PostMapping("/save")
    public R<Void> save(@RequestBody CommonPhraseDto dto) {
        commonPhraseService.savePhrase(dto);
        return R.success();
    }

    @PostMapping("/update")
    public R<String> update(@RequestBody CommonPhraseDto dto) {
        // Unlike save, this returns the String that the service's update produces.
        return R.success(commonPhraseService.update(dto));
    }

    @PostMapping("/use")
    public R<Void> use(@RequestBody List<String> ids) {
        // Takes a list of phrase ids rather than a single one, so one request can mark several
        // phrases as used.
        commonPhraseService.usePhrase(ids);
        return R.success();
    }

    @GetMapping("/list")
    public R<List<CommonPhraseDto>> list() {
        return R.success(commonPhraseService.phraseList());
    }

    @DeleteMapping("/delete/{id}")
    public R<Void> delete(@PathVariable("id") String id) {
        // Deletes one phrase by its path id; deletes below handles several at once.
        commonPhraseService.deleteById(id);
        return R.success();
    }

    @DeleteMapping("/deletes")
    public R<Void> deletes(@RequestBody List<String> ids) {
        commonPhraseService.deleteByIds(ids);
        return R.success();
    }
}
