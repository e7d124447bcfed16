/*
 * Manages customer records: paging and listing, creation with a name check, a single default
 * customer, and seeding one default when the collection is empty. Updating a customer also passes
 * its id and name to `OrderService`, after the customer row itself is written.
 */
package com.prinono.dentalstation.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.anwen.mongo.model.PageResult;
import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Customer;
import com.prinono.dentalstation.frame.model.GlobalException;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.StateCode;
import com.prinono.dentalstation.service.CustomerService;
import com.prinono.dentalstation.service.OrderService;
import com.prinono.dentalstation.util.DateUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CustomerServiceImpl extends ServiceImpl<Customer> implements CustomerService {
    @Autowired
    private OrderService orderService;
    @Override
    public PageResult<Customer> page(PageQuery<Void> pageQuery) {
        return lambdaQuery().orderByDesc(Customer::getGmtCreate).page(pageQuery.getCurrent(), pageQuery.getSize());
    }

    @Override
    public List<Customer> all() {
        // Puts the default customer first, then orders the rest newest first.
        return lambdaQuery().orderByDesc(Customer::getIsDefault).orderByDesc(Customer::getGmtCreate).list();
    }

    @Override
    public void saveCustomer(Customer customer) {
        // Name uniqueness is checked by query, and a duplicate raises `CUSTOMER_NAME_EXISTS`.
        // Clearing the id makes `save` insert a new document rather than overwrite an existing
        // one.
        if (!lambdaQuery().eq(Customer::getCustomerName, customer.getCustomerName()).list().isEmpty()) {
            throw GlobalException.except(StateCode.CUSTOMER_NAME_EXISTS);
        }
        customer.setId(null);
        customer.setGmtCreate(DateUtil.nowByStamp());
        save(customer);
    }

    /**
     * Unlike `saveCustomer`, a blank name or an existing name is silently skipped instead of
     * raising an error.
     */
    @Override
    public void fastSaveIfNeed(String customerName) {
        if (!StringUtils.hasText(customerName)) {
            return;
        }
        // 校验是否已经存在
        List<Customer> list = lambdaQuery().eq(Customer::getCustomerName, customerName).list();
        if (!CollectionUtil.isEmpty(list)) {
            return;
        }
        Customer c = new Customer();
        c.setCustomerName(customerName);
        c.setGmtCreate(DateUtil.nowByStamp());
        save(c);
    }

    @Override
    public void updateCustomer(Customer customer) {
        updateById(customer);
        orderService.updateCustomerNameByCustomerId(customer.getId(),customer.getCustomerName());
        orderService.backupChangeByCustomerId(customer.getId());
    }

    @Override
    public void setIsDefaultById(String id) {
        // Clears every current default before setting the new one, keeping at most one. If the id
        // matches nothing, no customer is left as default.
        lambdaUpdate().set(Customer::getIsDefault, false).eq(Customer::getIsDefault, true).update();
        lambdaUpdate().set(Customer::getIsDefault, true).eq(Customer::getId, id).update();
    }

    @Override
    public void initData() {
        // Seeds a default customer named "TEST" only when no customer exists yet, so repeated
        // calls are harmless.
        Customer one = lambdaQuery().one();
        if (one != null) {
            return;
        }
        Customer customer = new Customer();
        customer.setCustomerName("TEST");
        customer.setGmtCreate(DateUtil.nowByStamp());
        customer.setIsDefault(true);
        save(customer);
    }
}
