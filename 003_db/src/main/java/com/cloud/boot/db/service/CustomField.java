/*
 * Holds the reflected metadata of one entity property: column and property names, its Field and
 * Method, the annotation flags and the NotNull annotation, with Lombok generating the accessors.
 */
package com.cloud.boot.db.service;

import com.cloud.boot.db.target.NotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.Data;

/**
 * 实体属性: 列名、属性名及注解信息
 */
@Data
public class CustomField {

    // 列名 @Fields / @Id
    private String fieldName;

    // 属性名
    private String name;

    private Field field;

    private Method method;

    private boolean id;

    private boolean automatic;

    private boolean join;

    private boolean queryFiled;

    private boolean notQuery;

    private NotNull notNull;

    /**
     * Lombok names boolean getters with an is prefix, so these get-prefixed forms are added beside
     * them.
     */
    public boolean getJoin() {
        return join;
    }

    public boolean getQueryFiled() {
        return queryFiled;
    }
}
