/*
 * Reads entity classes by reflection to give SQL builders a table name, a column list and typed
 * field access. getFields does the core work: it walks the class and its superclasses into
 * CustomField records. Each record holds the column name, flags from the field annotations, the
 * matching getter and the accessible Field. The other methods filter that list, pick the id column
 * from it, or read and write values through it.
 */
package com.cloud.boot.db;

import com.cloud.boot.db.service.CustomField;
import com.cloud.boot.db.target.Entity;
import com.cloud.boot.db.target.Fields;
import com.cloud.boot.db.target.Id;
import com.cloud.boot.db.target.Join;
import com.cloud.boot.db.target.NotNull;
import com.cloud.boot.db.target.NotQuery;
import com.cloud.boot.db.target.QueryFiled;
import com.cloud.boot.exception.ExceptionCustomFieldMethodInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldValueInvalid;
import com.cloud.boot.util.TypeConvert;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * 实体注解解析
 */
public class EntityUtil {

    /**
     * 表名 @Entity(name), 未设置时为类名
     */
    public static String getTable(Class<?> classz) {
        Entity entity = classz.getAnnotation(Entity.class);
        return null == entity || TypeConvert.isNull(entity.name()) ? classz.getSimpleName() : entity.name();
    }

    /**
     * 实体属性(含父类), 每个属性须有 get 方法
     */
    public static CustomField[] getFieldName(Class<?> classz) throws ExceptionCustomFieldMethodInvalid {
        CustomField[] customFields = getFields(classz);
        for (CustomField customField : customFields) {
            if (null == customField.getMethod()) {
                // Stops at the first field without a getter; the message always spells get, even
                // for a boolean whose lookup used is.
                throw new ExceptionCustomFieldMethodInvalid(classz.getName() + ".get" + StringUtils.capitalize(customField.getName()));
            }
        }
        return customFields;
    }

    /**
     * 实体属性(含父类), 无 get 方法时 method 为空
     */
    public static CustomField[] getFields(Class<?> classz) {
        List<CustomField> list = new ArrayList<>();
        // Subclass fields come before superclass fields, and Object's fields are never read.
        for (Class<?> c = classz; null != c && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and synthetic fields are not mapped to columns.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                CustomField customField = new CustomField();
                customField.setName(field.getName());
                customField.setField(field);
                Id id = field.getAnnotation(Id.class);
                Fields fields = field.getAnnotation(Fields.class);
                // Column name order: a non-empty @Fields name first, then the @Id name whether or
                // not it is empty, then the Java field name.
                customField.setFieldName(null != fields && !TypeConvert.isNull(fields.name()) ? fields.name() : null != id ? id.name() : field.getName());
                customField.setId(null != id);
                customField.setAutomatic(null != id && id.automatic());
                customField.setJoin(field.isAnnotationPresent(Join.class));
                customField.setQueryFiled(field.isAnnotationPresent(QueryFiled.class));
                customField.setNotQuery(field.isAnnotationPresent(NotQuery.class));
                customField.setNotNull(field.getAnnotation(NotNull.class));
                // Only a primitive boolean uses an is getter, while a Boolean wrapper field looks
                // for get; findMethod also searches superclasses.
                customField.setMethod(ReflectionUtils.findMethod(c, (field.getType() == boolean.class ? "is" : "get") + StringUtils.capitalize(field.getName())));
                // Made accessible here so setValue can write private fields directly.
                field.setAccessible(true);
                list.add(customField);
            }
        }
        return list.toArray(new CustomField[0]);
    }

    /**
     * 主键列名 @Id, 无 @Id 时为 id
     */
    public static String getIdName(Class<?> classz) {
        // The first @Id in walk order wins, so a subclass id hides one declared in a superclass.
        for (CustomField customField : getFields(classz)) {
            if (customField.isId()) {
                return customField.getFieldName();
            }
        }
        return "id";
    }

    /**
     * 通过 get 方法取值
     */
    public static Object getValue(Object obj, CustomField customField) throws ExceptionCustomFieldValueInvalid {
        try {
            return customField.getMethod().invoke(obj);
        } catch (Exception e) {
            // Any failure, a null getter included, becomes this exception naming the Java field;
            // the original cause is not attached.
            throw new ExceptionCustomFieldValueInvalid(customField.getName());
        }
    }

    /**
     * 赋值(主键回填、查询结果)
     */
    @SuppressWarnings("unchecked")
    public static void setValue(Object obj, CustomField customField, Object value) {
        // Primitive types are mapped to their wrappers so that Number.class.isAssignableFrom
        // works. For example, a Long 5 from the driver bound for an int field becomes Integer 5,
        // and NumberUtils throws IllegalArgumentException if a value overflows the target.
        Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(customField.getField().getType());
        if (value instanceof Number && Number.class.isAssignableFrom(type)) {
            value = NumberUtils.convertNumberToTargetClass((Number) value, (Class<Number>) type);
        }
        try {
            // Non-numbers are set as they are; a mismatched type, or a null written into a
            // primitive field, makes Field.set throw IllegalArgumentException.
            customField.getField().set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
