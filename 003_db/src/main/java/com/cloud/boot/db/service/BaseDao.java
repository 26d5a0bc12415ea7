package com.cloud.boot.db.service;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class BaseDao <T>{
    @Autowired
    private BaseDaoRepository baseDaoRepository;

    /**
     * 获取默认配置JdbcTemplate
     * @return
     */
    public JdbcTemplate getJdbcTemplate() {
        return baseDaoRepository.getJdbcTemplate();
    }

    public BaseDaoRepository startSecondary() {
        baseDaoRepository.startSecondary();
        return baseDaoRepository;
    }

    /**
     * 获取对应map类型数据
     *
     * @param sql sql
     * @return
     */
    public List<Map<String, Object>> queryForList(String sql) {
        return baseDaoRepository.queryForList(sql);
    }


    /**
     * 获取对应map类型数据
     *
     * @param sql    sql
     * @param params 参数
     * @return
     * @throws ExceptionSQLInvalid
     */
    public List<Map<String, Object>> queryForList(String sql, Collection<Object> params) throws ExceptionSQLInvalid {
        return baseDaoRepository.queryForList(sql, params);
    }

    /**
     * 获取对应map类型数据
     *
     * @param sql    sql
     * @param params 参数
     * @return
     */
    @SuppressWarnings("rawtypes")
    public List<Map<String, Object>> queryForList(String sql, Object... params) {
        return baseDaoRepository.queryForList(sql, params);
    }


    public <T extends Object> Page<T> query(Page page, Class<?> targetEntity) throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionSQLInvalid {
        return baseDaoRepository.query(page, targetEntity);
    }

    /**
     * 根据条件自定义查询 ExceptionSQLInvalid
     *
     * @param sql         sql
     * @param targetClass 目标类型
     * @param params      条件
     * @return
     * @throws ExceptionSQLInvalid
     */
    public <T extends Object> List<T> findEntitys(final String sql, final Class<?> targetClass, Collection<Object> params) throws ExceptionSQLInvalid {
        return baseDaoRepository.findEntitys(sql, targetClass, params);
    }


    /**
     * 根据条件自定义查询 投影查询
     *
     * @param sql         sql
     * @param targetClass 目标类型
     * @param params      条件
     * @return
     */
    public <T extends Object> List<T> findEntitys(final String sql, final Class<T> targetClass, Object... params) {
        return baseDaoRepository.findEntitys(sql, targetClass, params);
    }


    /**
     * 根据条件自定义查询 ExceptionSQLInvalid
     *
     * @param sql         sql
     * @param targetClass 目标类型
     * @param params      条件
     * @return
     * @throws ExceptionSQLInvalid
     */
    public <T extends Object> T findEntity(final String sql, final Class<?> targetClass, Collection<Object> params) throws ExceptionSQLInvalid {
        return baseDaoRepository.findEntity(sql, targetClass, params);
    }


    /**
     * 根据条件自定义查询 投影查询
     *
     * @param sql         sql
     * @param targetClass 目标类型
     * @param params      条件
     * @return
     */
    public <T extends Object> T findEntity(final String sql, final Class<T> targetClass, Object... params) {
        return baseDaoRepository.findEntity(sql, targetClass, params);
    }

    /**
     * 根据主键值获取对象
     *
     * @param tpclass
     * @param id
     * @return
     */
    public <T extends Object> T findEntity(final Class<T> tpclass, Object id)
        throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionSQLInvalid,
        ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldFailInvalid {
        return baseDaoRepository.findEntity(tpclass, id);
    }

    /**
     * 查询一组实体
     *
     * @param serializable obj
     * @return 实体
     * @throws ExceptionSQLInvalid                sql错误
     * @throws ExceptionCustomFieldValueInvalid   属性错误
     * @throws ExceptionCustomFieldMethodInvalid  方法错误
     */
    public <T extends Object> List<T> findEntitys(final Serializable serializable)
        throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionSQLInvalid {
        return baseDaoRepository.findEntitys(serializable);
    }


    /**
     * 查询一个实体
     *
     * @param serializable obj
     * @return 实体
     * @throws ExceptionSQLInvalid                sql错误
     * @throws ExceptionCustomFieldValueInvalid   属性错误
     * @throws ExceptionCustomFieldMethodInvalid  方法错误
     */
    public <T extends Object> T findEntity(final Serializable serializable)
        throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionSQLInvalid {
        return baseDaoRepository.findEntity(serializable);
    }

    /**
     * 删除一个对象
     *
     * @param targetClass 目标类型
     * @param id          主键
     * @return
     */
    public int delete(final Class<?> targetClass, Object id) {
        return baseDaoRepository.delete(targetClass, id);
    }


    /**
     * 根据实体删除
     *
     * @param serializable
     * @return
     * @throws ExceptionCustomFieldValueInvalid
     * @throws ExceptionCustomFieldMethodInvalid
     */
    public int delete(Serializable serializable) throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid {
        return baseDaoRepository.delete(serializable);
    }


    /**
     * 根据sql删除
     *
     * @param sql    sql语句
     * @param params sql条件
     * @return
     */
    public int delete(String sql, Object... params) {
        return baseDaoRepository.delete(sql, params);
    }

    /**
     * 根据sql删除
     *
     * @param sql    sql语句
     * @param params sql条件
     * @return
     */
    public int delete(String sql, Collection<Object> params) {
        return baseDaoRepository.delete(sql, params);
    }


    public Long count(String sql, Collection<Object> params) throws ExceptionSQLInvalid {
        return baseDaoRepository.count(sql, params);
    }

    public Long count(String sql, Object... params) {
        return baseDaoRepository.count(sql, params);
    }

    public Long count(String sql) {
        return baseDaoRepository.count(sql);
    }

    public Long count(Serializable serializable) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid {
        return baseDaoRepository.count(serializable);
    }


    public SqlRowSet queryForRowSet(String sql, Object... params) {
        return baseDaoRepository.queryForRowSet(sql, params);
    }


    public int update(String sql, Collection<Object> params) {
        return baseDaoRepository.update(sql, params);
    }

    public int update(String sql, Object... params) {
        return baseDaoRepository.update(sql, params);
    }

    public int insert(String sql, Collection<Object> params) {
        return baseDaoRepository.insert(sql, params);
    }

    public int insert(String sql, Object... params) {
        return baseDaoRepository.insert(sql, params);
    }

    public Number insertForKey(String sql, Collection<Object> params) {
        return baseDaoRepository.insertForKey(sql, params);
    }

    public Number insertForKey(String sql, Object... params) {
        return baseDaoRepository.insertForKey(sql, params);
    }


    /**
     * 插入新增
     *
     * @param serializable
     * @return
     * @throws ExceptionCustomFieldNotNullInvalid
     * @throws ExceptionCustomFieldMethodInvalid
     * @throws ExceptionCustomFieldValueInvalid
     * @throws ExceptionCustomFieldFailInvalid
     */
    public <T extends Object> T save(final Serializable serializable)
        throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid {
        return baseDaoRepository.save(serializable);
    }


    /**
     * 根据实体更新
     *
     * @param serializable
     * @return
     * @throws ExceptionCustomFieldNotNullInvalid
     * @throws ExceptionCustomFieldInvalid
     * @throws ExceptionCustomFieldValueInvalid
     * @throws ExceptionCustomFieldMethodInvalid
     */
    public <T extends Object> T update(final Serializable serializable)
        throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid {
        return baseDaoRepository.update(serializable);
    }


    /**
     * 更新新增
     *
     * @param serializable
     * @return
     * @throws ExceptionCustomFieldNotNullInvalid
     * @throws ExceptionCustomFieldMethodInvalid
     * @throws ExceptionCustomFieldValueInvalid
     * @throws ExceptionCustomFieldFailInvalid
     */
    public <T extends Object> T saveOrUpdate(final Serializable serializable)
        throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid {
        return baseDaoRepository.saveOrUpdate(serializable);
    }

    /**
     * 返回MySql分页sql
     *
     * @param querySql 查询语句
     * @param params   参数
     * @param pagerMap 分页参数
     * @return
     */
    public String getMySQLPageSQL(String querySql, Collection<Object> params, Map<String, Integer> pagerMap) {
        return baseDaoRepository.getMySQLPageSQL(querySql, params, pagerMap);
    }

    /**
     * 返回MySql分页sql
     *
     * @param querySql 查询语句
     * @param pagerMap 分页参数
     * @return
     */
    public String getMySQLPageSQL(String querySql, Map<String, Integer> pagerMap) {
        return baseDaoRepository.getMySQLPageSQL(querySql, pagerMap);
    }


    /**
     * 获取insert语句
     *
     * @param tableName
     * @param paramsMap
     * @return
     */
    public String getInsertSql(String tableName, Collection<String> paramsMap) {
        return baseDaoRepository.getInsertSql(tableName, paramsMap);
    }

    /**
     * 获取insert语句
     *
     * @param tableName
     * @param paramsMap
     * @return
     */
    public String getInsertSql(String tableName, Object... paramsMap) {
        return baseDaoRepository.getInsertSql(tableName, paramsMap);
    }
}
