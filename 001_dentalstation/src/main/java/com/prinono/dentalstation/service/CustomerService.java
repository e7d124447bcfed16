/*
 * Declares customer management over the generic IService. It offers a paged query whose PageQuery
 * carries no filter payload (Void), a full list, create and update, marking one customer as
 * default by id, and initData for seeding.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.Customer;
import com.prinono.dentalstation.frame.model.PageQuery;

import java.util.List;

public interface CustomerService extends IService<Customer> {

    PageResult<Customer> page(PageQuery<Void> queryModel);

    List<Customer> all();

    void saveCustomer(Customer req);

    /**
     * Takes only a name, so callers without a full Customer object can still create one.
     */
    void fastSaveIfNeed(String name);

    void updateCustomer(Customer req);

    void setIsDefaultById(String id);

    void initData();
}
