/*
 * Gives HotSpot records only the generic create, read, update and delete calls inherited from the
 * base service.
 */
package com.prinono.dentalstation.repository;

import com.anwen.mongo.service.impl.ServiceImpl;
import com.prinono.dentalstation.entity.entity.mongo.HotSpot;

import org.springframework.stereotype.Repository;

@Repository
public class HotSpotRepository extends ServiceImpl<HotSpot> {

}
