/*
 * Pairs a Blank with the model id, user material and color attached to it; Lombok generates the
 * getters, setters, equality and toString.
 */
package com.prinono.dentalstation.entity.dto.autocam;

import com.prinono.dentalstation.entity.entity.mongo.Blank;
import com.prinono.dentalstation.entity.entity.mongo.Color;
import com.prinono.dentalstation.entity.entity.mongo.UserMaterial;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class PorcelainCubeBlankDto  extends Blank {
    private String modelId;
    private UserMaterial userMaterial;
    private Color color;
}
