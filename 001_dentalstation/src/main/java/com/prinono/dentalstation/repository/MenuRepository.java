/*
 * Updates menu records matched by their code, either the visibility alone or visibility, sort and
 * product type codes together, and fetches menus for a set of codes.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.Menu;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MenuRepository extends ServiceImpl<Menu> {
  
  /**
   * Only isShow changes; sort and product type codes are kept as they are.
   */
  public void updateByRegistry(String menuCode, Boolean show) {
    lambdaUpdate()
      .set(Menu::getIsShow, show)
      .eq(Menu::getCode, menuCode)
      .update();
  }
  
  public void updateByCode(String code, Boolean isShow, Integer sort, Collection<Integer> productTypeCode) {
    lambdaUpdate()
      .set(Menu::getIsShow, isShow)
      .set(Menu::getSort, sort)
      .set(Menu::getProductTypeCode, productTypeCode)
      .eq(Menu::getCode, code)
      .update();
  }
  
  public List<Menu> getByCodes(Collection<String> codes) {
    return lambdaQuery()
      .in(Menu::getCode, codes)
      .list();
  }
}
