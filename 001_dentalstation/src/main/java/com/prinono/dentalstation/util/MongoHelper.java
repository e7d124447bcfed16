/*
 * Spring component that wraps MongoTemplate for paged queries and id lookups. The two shorter
 * pageQuery overloads route to the mapper version, one of them after attaching sort orders. That
 * version counts matches, clamps the page number, fetches one page and maps each entity into a
 * PageResult. The caller's Query is changed in place, including its sort, skip and limit.
 */
package com.prinono.dentalstation.util;

import com.anwen.mongo.model.PageResult;
import com.prinono.dentalstation.frame.model.SortModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class MongoHelper {
    public static final int FIRST_PAGE_NUM = 1;
    public static final String ID = "_id";

    private final MongoTemplate mongoTemplate;

    @Autowired
    public MongoHelper(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    public <T> PageResult<T> pageQuery(Query query, Class<T> entityClass, Integer pageSize, Integer pageNum) {
        return pageQuery(query, entityClass, Function.identity(), pageSize, pageNum);
    }

    public <T> PageResult<T> pageQuery(Query query, List<SortModel> sort, Class<T> entityClass, Integer pageSize, Integer pageNum) {
        // 设置排序字段
        if (!ObjectUtils.isEmpty(sort)) {
            List<Sort.Order> list = new ArrayList<>();
            for (SortModel sortModel : sort) {
                // Only an explicit Boolean.FALSE sorts descending; a null asc sorts ascending.
                Sort.Order order = Boolean.FALSE.equals(sortModel.getAsc()) ? Sort.Order.desc(sortModel.getField()) : Sort.Order.asc(sortModel.getField());
                list.add(order);
            }
            query.with(Sort.by(list));
        }
        return pageQuery(query, entityClass, Function.identity(), pageSize, pageNum);
    }

    public <T, R> PageResult<R> pageQuery(Query query, Class<T> entityClass, Function<T, R> mapper, Integer pageSize, Integer pageNum) {
        // The count runs before skip and limit are attached, so it covers every match and not just
        // one page.
        long total = mongoTemplate.count(query, entityClass);
        Integer pages = (int) Math.ceil((double) total / pageSize);
        //如果页码小于等于0或者大于总页数，则赋值默认值
        if (pageNum <= 0 || pageNum > pages) {
            pageNum = FIRST_PAGE_NUM;
        }

        //偏移量
        int skip = pageSize * (pageNum - 1);
        query.skip(skip).limit(pageSize);

        // 查询当前页数据
        List<T> entityList = mongoTemplate.find(query, entityClass);

        PageResult<R> pageResult = new PageResult<>();
        pageResult.setTotalSize(total);
        pageResult.setTotalPages(pages);
        pageResult.setPageSize(pageSize);
        pageResult.setPageNum(pageNum);
        pageResult.setContentData(entityList.stream().map(mapper).collect(Collectors.toList()));
        return pageResult;
    }

    /**
     * The filter puts the entity property id in an $in over a copy of ids, so an empty collection
     * matches nothing and returns an empty list.
     */
    public <T> List<T> findByIds(Collection<?> ids, Class<T> entityClass) {
        Query query = new Query();
        Criteria criteria = new Criteria();
        criteria.and("id").in(new ArrayList<>(ids));
        query.addCriteria(criteria);
        return mongoTemplate.find(query, entityClass);
    }

}
