/*
 * Adds where conditions and on clauses to the per-thread join text in
 * baseJPARepositoryComplt.join_. Each method reads the thread's buffer (creating one if absent),
 * appends its clause, and stores it back. where methods return the and step and on methods return
 * this bean again. The no-arg on() uses the condition that point() stored in on_ when the join was
 * added.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.db.target.Fields;
import com.cloud.boot.db.target.Join;
import com.cloud.boot.util.TypeConvert;

import java.lang.reflect.Field;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("baseJPAJoinWhereRepositoryComplt")
public class BaseJPAJoinWhereRepositoryComplt extends BaseJPAByRepositoryComplt implements BaseJPAJoinWhereRepository {

    @Resource(name = "baseJPARepositoryComplt")
    private BaseJPARepositoryComplt baseJPARepositoryComplt;

    @Resource(name = "baseJPAJoinWhereRepositoryComplt")
    private BaseJPAJoinWhereRepositoryComplt baseJPAJoinWhereRepositoryComplt;

    @Resource(name = "baseJPAAndRepositoryComplt")
    private BaseJPAAndRepositoryComplt baseJPAAndRepositoryComplt;

    /**
     * Appends "where table.column condition ". For example, a class mapped to table A with filed
     * "age" and where "> 18" gives "where A.age > 18 ".
     */
    @Override
    public BaseJPAAndRepository where(Class<?> classz, String filed, String where) {
        StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
        stringBuffer.append("where").append(" ").append(EntityUtil.getTable(classz)).append(".").append(filed).append(" ").append(where).append(" ");
        baseJPARepositoryComplt.join_.set(stringBuffer);
        return baseJPAAndRepositoryComplt;
    }

    @Override
    public BaseJPAAndRepository where(String where) {
        StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
        stringBuffer.append("where").append(" ").append(where).append(" ");
        baseJPARepositoryComplt.join_.set(stringBuffer);
        return baseJPAAndRepositoryComplt;
    }

    public BaseJPAJoinWhereRepository on(Class<?> classz1,Class<?> classz2 , String where){
        StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
        String filed1 = "";
        String filed2 = "";
        for (Field field : classz1.getDeclaredFields()){
            if(!field.isAnnotationPresent(Join.class)){
                continue;
            }
            if(field.isAnnotationPresent(Fields.class)){
                filed1 = field.getAnnotation(Fields.class).name();
            }else{
                filed1 = field.getName();
            }
            break;
        }
        for (Field field : classz2.getDeclaredFields()){
            if(!field.isAnnotationPresent(Join.class)){
                continue;
            }
            if(field.isAnnotationPresent(Fields.class)){
                filed2 = field.getAnnotation(Fields.class).name();
            }else{
                filed2 = field.getName();
            }
            break;
        }
        // An operator that TypeConvert.isNull reports as missing defaults to "=", so the two join
        // columns are matched for equality.
        if(TypeConvert.isNull(where)){
            where = "=";
        }
        // For tables A and B with join columns id and a_id, this appends "on A.id = B.a_id ".
        stringBuffer.append("on ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
        baseJPARepositoryComplt.join_.set(stringBuffer);
        return baseJPAJoinWhereRepositoryComplt;
    }

    /**
     * Same output as the overload above but with caller-given columns and operator, and no "="
     * default.
     */
    public BaseJPAJoinWhereRepository on(Class<?> classz1, String filed1 , String where , Class<?> classz2 , String filed2) {
        StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
        stringBuffer.append("on ").append(EntityUtil.getTable(classz1)).append(".").append(filed1).append(" ").append(where).append(" ").append(EntityUtil.getTable(classz2)).append(".").append(filed2).append(" ");
        baseJPARepositoryComplt.join_.set(stringBuffer);
        return baseJPAJoinWhereRepositoryComplt;
    }

    /**
     * Appends the condition that on(Class) in BaseJPARepositoryComplt stored in on_, such as
     * "A.id= B.a_id ". join_ must already hold a buffer, which point() sets before it returns.
     */
    public BaseJPAJoinWhereRepository on(){
        baseJPARepositoryComplt.join_.get().append("on").append(" ").append(baseJPARepositoryComplt.on_.get());
        return baseJPAJoinWhereRepositoryComplt;
    }
}
