/*
 * Holds the per-thread state of a joined, paged query and runs it. ThreadLocal fields keep the
 * select list, join text, pending on condition, base entity and page settings for each thread.
 * Every builder bean reads and writes these fields through the injected baseJPARepositoryComplt.
 * inner, left and right call point(), which adds the entity's columns to the select list, appends
 * the join and prepares on_. select() then builds the SQL, counts the rows, fetches one page and
 * clears all the state. point() expects select_, classz_, customField_ and start_ to be set
 * already on the thread.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.db.service.BaseDao;
import com.cloud.boot.db.service.BaseDaoRepository;
import com.cloud.boot.db.service.CustomField;
import com.cloud.boot.exception.ExceptionCustomFieldMethodInvalid;
import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.Page;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("baseJPARepositoryComplt")
public class BaseJPARepositoryComplt extends BaseDao<BaseJPARepositoryComplt> {

    @Autowired
    private BaseDaoRepository baseDaoRepository;

    @Resource(name = "baseJPAJoinRepositoryComplt")
    private BaseJPAJoinRepositoryComplt baseJPAJoinRepositoryComplt;

    @Resource(name = "baseJPARepositoryComplt")
    private BaseJPARepositoryComplt baseJPARepositoryComplt;

    /**
     * Column names already in the select list, used to spot names that repeat across joined
     * tables.
     */
    public ThreadLocal<List<String>> customField_ = new ThreadLocal<List<String>>();

    /**
     * Last number used as an alias suffix for a repeated column.
     */
    public ThreadLocal<Integer> start_ = new ThreadLocal<Integer>();

    public ThreadLocal<Integer> currPage_ = new ThreadLocal<Integer>();

    public ThreadLocal<Integer> pageSize_ = new ThreadLocal<Integer>();

    /**
     * Select list built so far; point() appends the joined tables' columns to it.
     */
    public ThreadLocal<StringBuffer> select_ = new ThreadLocal<StringBuffer>();

    /**
     * Base entity: its table follows "from" and select() maps rows to it.
     */
    public ThreadLocal<Class<?>> classz_ = new ThreadLocal<Class<?>>();

    public ThreadLocal<StringBuffer> join_ = new ThreadLocal<StringBuffer>();

    /**
     * on condition prepared by on(Class) for the join just added, read by the no-arg on().
     */
    public ThreadLocal<String> on_ = new ThreadLocal<String>();

    public BaseJPAJoinRepository point(Class<?> classz, String type) {
        try {
            List<String> list = new ArrayList<String>();
            CustomField[] customFields = EntityUtil.getFieldName(classz);
            for (CustomField customField : customFields) {
                // Fields whose getQueryFiled() is true are left out of the select list.
                if (customField.getQueryFiled()) {
                    continue;
                }
                // A name already selected gets a numbered alias. If start_ is 0 and "name"
                // repeats, the column becomes "name as name1" and start_ becomes 1. start_ must
                // hold a number here, since ++i unboxes it.
                if(baseJPARepositoryComplt.customField_.get().contains(customField.getFieldName())){
                    Integer i = baseJPARepositoryComplt.start_.get();
                    baseJPARepositoryComplt.customField_.get().add(customField.getFieldName() + " as " + customField.getFieldName() + ++i);
                    baseJPARepositoryComplt.start_.set(i);
                    list.add(customField.getFieldName() + " as " + customField.getFieldName() + i);
                }else {
                    baseJPARepositoryComplt.customField_.get().add(customField.getFieldName());
                    list.add(customField.getFieldName());
                }
            }
            // Each column is written as table.column, separated by commas, with a space after the
            // last. For table B and list [code, name as name1] this appends ",B.code,B.name as
            // name1 ".
            StringBuffer selectSql = baseJPARepositoryComplt.select_.get().append(",");
            String table = EntityUtil.getTable(classz);
            int index = 0;
            for (String file : list) {
                index++;
                if (index == list.size()) {
                    selectSql.append(table).append("." + file).append(" ");
                } else {
                    selectSql.append(table).append("." + file).append(",");
                }
            }
            baseJPARepositoryComplt.select_.set(selectSql);
            StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
            // Appends for example "left join B " and then computes the on condition for B. The on
            // clause itself is added only when a later on() call appends it.
            stringBuffer.append("" + type + " join ").append(EntityUtil.getTable(classz)).append(" ");
            on(classz);
            baseJPARepositoryComplt.join_.set(stringBuffer);
        } catch (ExceptionCustomFieldMethodInvalid exceptionCustomFieldMethodInvalid) {
            // On failure the trace is printed and the chain goes on with whatever was appended
            // before the error.
            exceptionCustomFieldMethodInvalid.printStackTrace();
        }
        return baseJPAJoinRepositoryComplt;
    }

    public BaseJPAJoinRepository inner(Class<?> classz) {
        return point(classz, "inner");
    }

    public BaseJPAJoinRepository left(Class<?> classz) {
        return point(classz, "left");
    }

    public BaseJPAJoinRepository right(Class<?> classz) {
        return point(classz, "right");
    }

    public <T>Page<T> select() throws ExceptionSQLInvalid {
        // The SQL is the select list, then "from" with the base table, then the join text.
        StringBuffer sql = baseJPARepositoryComplt.select_.get().append("from").append(" ").append(EntityUtil.getTable(baseJPARepositoryComplt.classz_.get())).append(" ").append(TypeConvert.speacToString(baseJPARepositoryComplt.join_.get()));
        String oldS = sql.toString();
        // give every "*" a distinct id alias so the count subquery has no duplicate columns
        String[] parts  = oldS.split("\\*");
        // Each "*" is replaced in turn. With two stars the split gives three parts, so the loop
        // runs twice: the first becomes "id as id", the second "id as id1".
        for (int i = 0; i < parts.length -1 ; i++){
            oldS = oldS.replaceFirst("\\*" ,"id as id" + (i==0 ? "" :i));
        }
        // Counts over the whole unpaged query wrapped as subquery t1, so joins and conditions
        // apply to the total.
        Long count = baseDaoRepository.count("select count(t1.id) as count from (" + oldS + ") t1", new ArrayList());
        // Offset is (currPage - 1) * pageSize; page 3 with size 10 gives "limit 20,10 ". limit()
        // must have set both values, or unboxing fails.
        sql.append("limit").append(" ").append((baseJPARepositoryComplt.currPage_.get() - 1) * baseJPARepositoryComplt.pageSize_.get()).append(",").append(baseJPARepositoryComplt.pageSize_.get()).append(" ");
        List<T> list = baseDaoRepository.findEntitys(sql.toString() , baseJPARepositoryComplt.classz_.get() , new ArrayList());
        Page<T> tPage = new Page<T>();
        tPage.setData(list);
        tPage.setTotal(count);
        tPage.setCurrPage(baseJPARepositoryComplt.currPage_.get());
        tPage.setPageSize(baseJPARepositoryComplt.pageSize_.get());
        // Rounds up. For example, 25 rows at 10 per page gives 2 with remainder 5, so 3 pages.
        // pageSize must not be 0.
        Long pageCount = count % baseJPARepositoryComplt.pageSize_.get() == 0 ? count / baseJPARepositoryComplt.pageSize_.get() : count / baseJPARepositoryComplt.pageSize_.get() + 1;
        tPage.setPageCount(pageCount.intValue());
        // All state is cleared after its last use so the next query on the same thread starts
        // empty.
        baseJPARepositoryComplt.select_.set(null);
        baseJPARepositoryComplt.classz_.set(null);
        baseJPARepositoryComplt.join_.set(null);
        baseJPARepositoryComplt.on_.set(null);
        baseJPARepositoryComplt.start_.set(null);
        baseJPARepositoryComplt.customField_.set(null);
        baseJPARepositoryComplt.pageSize_.set(null);
        baseJPARepositoryComplt.currPage_.set(null);
        return tPage;
    }

    /**
     * Stores "baseTable.col= joinedTable.col " built from the first join field of the base entity
     * and of classz. A side with no join field adds nothing.
     */
    public void on(Class<?> classz) {
        try {
            String on1 = "";
            String on2 = "";
            CustomField[] customFields = EntityUtil.getFieldName(baseJPARepositoryComplt.classz_.get());
            for (CustomField customField : customFields) {
                if(!customField.getJoin()){
                    continue;
                }
                on1 = EntityUtil.getTable(baseJPARepositoryComplt.classz_.get()) + "." + customField.getFieldName() + "= ";
                break;
            }
            customFields = EntityUtil.getFieldName(classz);
            for (CustomField customField : customFields) {
                if (!customField.getJoin()) {
                    continue;
                }
                on2 = EntityUtil.getTable(classz) + "." + customField.getFieldName() + " ";
                break;
            }
            baseJPARepositoryComplt.on_.set(on1 + on2);
        } catch (ExceptionCustomFieldMethodInvalid exceptionCustomFieldMethodInvalid) {
            exceptionCustomFieldMethodInvalid.printStackTrace();
        }
    }
}
