/*
 * Data record with Lombok-generated accessors, stored through a MongoDB mapping library.
 */
package com.prinono.dentalstation.entity.entity.mongo;

import com.anwen.mongo.annotation.ID;
import com.anwen.mongo.enums.IdTypeEnum;

import lombok.Data;

@Data
public class AutoMillConfig {

	@ID(type = IdTypeEnum.AUTO)
	private String id;
	
	/**
	 * Boolean wrappers stay null until set, not false.
	 */
	private Boolean alive;
	
	private Boolean keepMemory;
	
}
