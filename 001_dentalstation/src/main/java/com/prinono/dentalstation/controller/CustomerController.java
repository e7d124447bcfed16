/*
 * CRUD endpoints for Customer records kept in the mongo entity store: full list, paged list,
 * fetch, save, update, delete, and marking one customer as the default. Each handler passes its
 * input to CustomerService unchanged, and uniqueness of the default customer is left to
 * setIsDefaultById.
 */
package com.prinono.dentalstation.controller;

import com.prinono.dentalstation.entity.entity.mongo.Customer;
import com.prinono.dentalstation.frame.model.PageQuery;
import com.prinono.dentalstation.frame.model.R;
import com.prinono.dentalstation.service.CustomerService;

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
@RequestMapping("/customer")
public class CustomerController {
    @Autowired
    private CustomerService customerService;

    @GetMapping("/list")
    public R<List<Customer>> list() {
        // Returns every customer with no paging; use page for large sets.
        return R.success(customerService.all());
    }

    @PostMapping("/page")
    public R<List<Customer>> page(@RequestBody PageQuery<Void> pageQuery) {
        return R.success(customerService.page(pageQuery));
    }

    /**
     * Because the literal pattern /list is more specific than /{id}, GET /customer/list reaches
     * list(), not this method with id "list".
     */
    @GetMapping("/{id}")
    public R<Customer> getById(@PathVariable("id") String id) {
        return R.success(customerService.getById(id));
    }

    @PostMapping("/save")
    public R<Void> save(@RequestBody Customer customer) {
        customerService.saveCustomer(customer);
        return R.success();
    }

    @PostMapping("/update")
    public R<Void> update(@RequestBody Customer customer) {
        customerService.updateCustomer(customer);
        return R.success();
    }

    @DeleteMapping("/delete")
    public R<Void> delete(@RequestParam("id") String id) {
        customerService.removeById(id);
        return R.success();
    }

    @PostMapping("/setIsDefaultById")
    public R<Void> setIsDefaultById(@RequestParam("id") String id) {
        customerService.setIsDefaultById(id);
        return R.success();
    }
}
