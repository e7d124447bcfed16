/*
 * Exposes the generic Mongo IService operations for MongoTestEntity and adds no methods of its
 * own.
 */
package com.prinono.dentalstation.service;

import com.anwen.mongo.service.IService;
import com.prinono.dentalstation.entity.entity.mongo.MongoTestEntity;

public interface MongoTestEntityService extends IService<MongoTestEntity> {

}
