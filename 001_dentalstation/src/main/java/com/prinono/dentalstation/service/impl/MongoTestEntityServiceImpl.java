/*
 * Exposes MongoTestEntity persistence as a Spring service purely through the inherited generic
 * ServiceImpl, adding no members.
 */
package com.prinono.dentalstation.service.impl;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.MongoTestEntity;
import com.prinono.dentalstation.service.MongoTestEntityService;

import org.springframework.stereotype.Service;

@Service
public class MongoTestEntityServiceImpl extends ServiceImpl<MongoTestEntity> implements MongoTestEntityService {

}
