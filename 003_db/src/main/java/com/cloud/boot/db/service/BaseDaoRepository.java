/*
 * Declares the data-access contract that BaseDao forwards one for one. It covers raw SQL reads and
 * writes with parameters given either as a Collection or as varargs. It also covers entity
 * lookups, saves and deletes keyed on a Serializable object or on a class plus id, along with
 * counting, paging and SQL-string builders. The Collection query overloads (queryForList,
 * findEntitys, findEntity, count) declare ExceptionSQLInvalid, while every varargs overload
 * declares no checked exception.
 */
package com.cloud.boot.db.service;

import com.cloud.boot.db.jpa.BaseJPAJoinWhereRepository;
import com.cloud.boot.exception.ExceptionCustomFieldFailInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldMethodInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldNotNullInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldValueInvalid;
import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public interface BaseDaoRepository {
    JdbcTemplate getJdbcTemplate();

    /**
     * BaseDao.startSecondary calls this and then returns the same repository object, so callers
     * chain their next call on the instance this was just invoked on.
     */
    void startSecondary();

    /**
     * BaseDao forwards neither this nor rollBack. Callers reach them only through a repository
     * reference, such as the one startSecondary returns.
     */
    void beginTransaction();

    void rollBack();

    List<Map<String, Object>> queryForList(String sql);

    List<Map<String, Object>> queryForList(String sql, Collection<Object> params) throws ExceptionSQLInvalid;

    /**
     * The rawtypes suppression sits on an overload whose signature uses no raw type; the
     * Page-based query below is the one taking a raw Page.
     */
    @SuppressWarnings("rawtypes")
    List<Map<String, Object>> queryForList(String sql, Object... params);

    <T extends Object> Page<T> query(Page page, Class<?> targetEntity) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid;

    /**
     * Unlike the other query overload, this takes only a class and returns a
     * BaseJPAJoinWhereRepository rather than results, and BaseDao does not expose it.
     */
    BaseJPAJoinWhereRepository query(Class<?> clazz);

    <T extends Object> List<T> findEntitys(final String sql, final Class<?> targetClass, Collection<Object> params) throws ExceptionSQLInvalid;

    <T extends Object> List<T> findEntitys(final String sql, final Class<T> tpclass, Object... params);

    <T extends Object> T findEntity(final String sql, final Class<?> tpclass, Collection<Object> params) throws ExceptionSQLInvalid;

    <T> T findEntity(final String sql, final Class<T> tpclass, Object... params);

    <T extends Object> T findEntity(final Class<T> tpclass, Object id)
        throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid, ExceptionCustomFieldFailInvalid;

    <T extends Object> List<T> findEntitys(final Serializable serializable) throws ExceptionSQLInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid;

    <T extends Object> T findEntity(final Serializable serializable) throws ExceptionSQLInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid;

    /**
     * Deleting by class and id declares no checked exceptions, whereas the Serializable overload
     * below declares the field-value and field-method exceptions.
     */
    int delete(final Class<?> tpclass, Object id);

    int delete(Serializable serializable) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid;


    int delete(String sql, Object... params);

    /**
     * The Collection form of delete, like update and insert, declares no ExceptionSQLInvalid,
     * unlike the Collection forms of the read methods.
     */
    int delete(String sql, Collection<Object> params);

    Long count(String sql, Collection<Object> params) throws ExceptionSQLInvalid;

    Long count(String sql, Object... params);

    Long count(String sql);

    Long count(Serializable serializable) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid;

    /**
     * Only a varargs form exists, and BaseDao exposes just this one.
     */
    SqlRowSet queryForRowSet(String sql, Object... params);


    int update(String sql, Collection<Object> params);

    int update(String sql, Object... params);

    int insert(String sql, Collection<Object> params);

    int insert(String sql, Object... params);

    /**
     * Unlike insert, which returns an int, this returns a Number, so callers convert it with
     * longValue() or intValue() as they need.
     */
    Number insertForKey(String sql, Collection<Object> params);

    Number insertForKey(String sql, Object... params);

    <T extends Object> T save(final Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid;

    <T extends Object> T update(final Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid;

    <T extends Object> T saveOrUpdate(final Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid;

    /**
     * The pager map carries Integer values under String keys; the key names are fixed by the
     * implementation. Both overloads return the paged SQL as a String.
     */
    String getMySQLPageSQL(String querySql, Collection<Object> params, Map<String, Integer> pagerMap);

    String getMySQLPageSQL(String querySql, Map<String, Integer> pagerMap);

    /**
     * Column names come either as a Collection of String or as Object varargs.
     */
    String getInsertSql(String tableName, Collection<String> paramsMap);

    String getInsertSql(String tableName, Object... paramsMap);
}
