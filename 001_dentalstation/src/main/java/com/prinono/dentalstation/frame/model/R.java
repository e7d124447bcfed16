package com.prinono.dentalstation.frame.model;

import com.anwen.mongo.model.PageResult;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response envelope {code, msg, data}. A page result is sent with its rows as data and its total
 * row count in total.
 */
@Data
@NoArgsConstructor
public class R<T> {

    private int code;

    private String msg;

    private T data;

    /**
     * 分页总条数，仅分页接口有值
     */
    private Long total;

    public R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> R<T> success() {
        return new R<>(StateCode.SUCCESS.code, StateCode.SUCCESS.message, null);
    }

    public static <T> R<T> success(T data) {
        return new R<>(StateCode.SUCCESS.code, StateCode.SUCCESS.message, data);
    }

    /**
     * The page's rows become data and its totalSize becomes total. A null page gives null data.
     */
    public static <T> R<List<T>> success(PageResult<T> page) {
        if (page == null) {
            return success();
        }
        R<List<T>> r = new R<>(StateCode.SUCCESS.code, StateCode.SUCCESS.message, page.getContentData());
        r.setTotal(page.getTotalSize());
        return r;
    }

    public static <T> R<T> fail(String msg) {
        return new R<>(StateCode.FAIL.code, msg, null);
    }

    public static <T> R<T> fail(int code, String msg) {
        return new R<>(code, msg, null);
    }

    public static <T> R<T> fail(int code, String msg, Object data) {
        R<T> r = new R<>(code, msg, null);
        r.data = (T) data;
        return r;
    }

}
