/*
 * Reads online equipment model records and manages their images. Lookups go by model, sub-model
 * prefix, emb type or id; some of them filter in memory over the whole collection. Image sync runs
 * as a loop: resetImg stores a new img and clears localImg, getUpdateImagList then returns such
 * records, and updateLocalImg records the local path, which takes them out of that list.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.OnlineSysEquipment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class OnlineSysEquipmentRepository extends ServiceImpl<OnlineSysEquipment> {

  @Autowired
  private MongoTemplate mongoTemplate;

  public OnlineSysEquipment getByBmModel(String bmModel) {
    return lambdaQuery()
      .eq(OnlineSysEquipment::getBmModel, bmModel)
      .one();
  }

  public OnlineSysEquipment getBySubModelStart(String subModelStart) {
    // subModelStart is not escaped, so characters such as a dot act as pattern symbols.
    return lambdaQuery()
      // mongo-plus 2.1.2 has no operator for the lambda likeLeft (NPE); like with "^" is its "starts with"
      .like(OnlineSysEquipment::getSubModel, "^" + subModelStart)
      .one();
  }

  public Map<Integer, OnlineSysEquipment> getMap() {
    // Loads all records; a duplicate id makes toMap throw IllegalStateException.
    return this.list()
      .stream()
      .collect(Collectors.toMap(OnlineSysEquipment::getId, p -> p));
  }

  public List<OnlineSysEquipment> getByEmbType(int embType) {
    // For example, embType 3 becomes "3", which is tested against each record's embTypes. Every
    // record needs a non-null embTypes.
    String s = String.valueOf(embType);
    return this.list()
      .stream()
      .filter(p -> p.getEmbTypes().contains(s))
      .toList();
  }

  public List<OnlineSysEquipment> getList() {
    return lambdaQuery()
      .eq(OnlineSysEquipment::getIsDelete, false)
      .list();
  }

  public void resetImg(Integer id, String img) {
    Update update = new Update();
    update.set("img", img);
    update.set("localImg", null);
    Query query = new Query();
    // Matches on the field named id through MongoTemplate. Clearing localImg puts the record back
    // into getUpdateImagList.
    query.addCriteria(Criteria.where("id").is(id));
    mongoTemplate.updateFirst(query, update, OnlineSysEquipment.class);
  }

  /**
   * 查询有 img 但本地图片为空或不存在的记录
   */
  public List<OnlineSysEquipment> getUpdateImagList() {
    Query query = new Query(Criteria.where("img").ne(null)
            .andOperator(
                    new Criteria().orOperator(
                            Criteria.where("localImg").is(null),
                            Criteria.where("localImg").exists(false)
                    )
            )
    );
    return mongoTemplate.find(query, OnlineSysEquipment.class);
  }

  public void updateLocalImg(Integer id, String path) {
    lambdaUpdate()
        .set(OnlineSysEquipment::getLocalImg, path)
        .eq(OnlineSysEquipment::getId, id)
        .update();
  }

  public Map<Integer, OnlineSysEquipment> getIdMapByIds(List<Integer> ids) {
    // Ids with no record are absent from the map; a duplicate id in the results throws, as in
    // getMap.
    return lambdaQuery()
        .in(OnlineSysEquipment::getId, ids)
        .list()
        .stream()
        .collect(Collectors.toMap(OnlineSysEquipment::getId, o -> o));
  }
}
