/*
 * Sort request made of a field name plus an asc flag, with accessors generated by Lombok.
 */
package com.prinono.dentalstation.frame.model;

import lombok.Data;

@Data
public class SortModel {

    private String field;

    private Boolean asc;

}
