/*
 * Implements the repository over Spring JdbcTemplate. It turns annotated entities into select,
 * insert, update, delete and count statements through EntityUtil, and maps result rows back onto
 * entity fields. Each statement takes its template from jdbc(), which gives the primary template
 * unless startSecondary set a one-shot per-thread flag. The Collection overloads of queryForList,
 * findEntitys, findEntity and count, plus the entity-driven queries, run through sql(), which
 * turns DataAccessException into ExceptionSQLInvalid; all other methods let it propagate
 * unchanged. query(Class) instead primes thread-local state in the JPA-style repository and
 * returns its join/where builder.
 */
package com.cloud.boot.db.service;

import com.cloud.boot.db.EntityUtil;
import com.cloud.boot.db.jpa.BaseJPAJoinWhereRepository;
import com.cloud.boot.db.jpa.BaseJPAJoinWhereRepositoryComplt;
import com.cloud.boot.db.jpa.BaseJPARepositoryComplt;
import com.cloud.boot.db.target.NotNull;
import com.cloud.boot.db.target.SqlAnnotation;
import com.cloud.boot.db.target.SqlStatementType;
import com.cloud.boot.exception.ExceptionCustomFieldFailInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldMethodInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldNotNullInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldValueInvalid;
import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.TypeConvert;
import com.cloud.boot.util.datawrap.Page;
import com.cloud.boot.util.logs.LogUtil;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * BaseDaoRepository 实现 JdbcTemplate
 */
@Service("baseDaoRepositoryComplt")
@SuppressWarnings("unchecked")
public class BaseDaoRepositoryComplt implements BaseDaoRepository {

    @Resource(name = "jdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    @Resource(name = "secondaryJdbcTemplate")
    private JdbcTemplate secondaryJdbcTemplate;

    @Resource(name = "baseJPARepositoryComplt")
    private BaseJPARepositoryComplt baseJPARepositoryComplt;

    @Resource(name = "baseJPAJoinWhereRepositoryComplt")
    private BaseJPAJoinWhereRepositoryComplt baseJPAJoinWhereRepositoryComplt;

    // 下一条语句走从库
    private final ThreadLocal<Boolean> secondary_ = new ThreadLocal<>();

    /**
     * Holds the status from beginTransaction for this thread, so rollBack can find it and clear
     * it.
     */
    private final ThreadLocal<TransactionStatus> transaction_ = new ThreadLocal<>();

    @Override
    public JdbcTemplate getJdbcTemplate() {
        // Always the primary template; this method neither reads nor clears the secondary flag.
        return jdbcTemplate;
    }

    private JdbcTemplate jdbc() {
        // The flag is removed on first use, so only the next call to jdbc() on this thread gets
        // the secondary template.
        if (null == secondary_.get()) {
            return jdbcTemplate;
        }
        secondary_.remove();
        return secondaryJdbcTemplate;
    }

    private <R> R sql(String sql, Supplier<R> supplier) throws ExceptionSQLInvalid {
        try {
            // Only DataAccessException is converted; after logging, the new exception carries the
            // SQL text as its message and the original exception as its cause.
            return supplier.get();
        } catch (DataAccessException e) {
            LogUtil.error("sql执行异常:{}", e.getMessage());
            ExceptionSQLInvalid exception = new ExceptionSQLInvalid(sql);
            exception.initCause(e);
            throw exception;
        }
    }

    // 查询列 select table.a,table.b
    private StringBuffer select(Class<?> classz, List<String> columns) throws ExceptionCustomFieldMethodInvalid {
        StringBuffer select = new StringBuffer("select ");
        String table = EntityUtil.getTable(classz);
        for (CustomField customField : EntityUtil.getFieldName(classz)) {
            // Columns marked @NotQuery or @QueryFiled are left out of the select list, yet
            // getFieldName still requires a getter for every field, these included.
            if (!customField.isNotQuery() && !customField.getQueryFiled()) {
                select.append(table).append(".").append(customField.getFieldName()).append(",");
                columns.add(customField.getFieldName());
            }
        }
        // Turns the trailing comma into the space before from: two columns in table t give 'select
        // t.a,t.b '.
        select.setCharAt(select.length() - 1, ' ');
        return select;
    }

    // 非空属性作为条件
    private String where(Serializable serializable, List<Object> params) throws ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid {
        StringBuffer where = new StringBuffer();
        for (CustomField customField : EntityUtil.getFieldName(serializable.getClass())) {
            Object value = EntityUtil.getValue(serializable, customField);
            // @QueryFiled fields and null values add no condition, so an entity whose values are
            // all null selects the whole table; params also decides between where and and, so
            // callers must pass an empty list.
            if (customField.getQueryFiled() || null == value) {
                continue;
            }
            where.append(params.isEmpty() ? " where " : " and ").append(customField.getFieldName()).append(" = ?");
            params.add(value);
        }
        return where.toString();
    }

    // 按 @Fields 列名映射实体
    private List<Object> list(JdbcTemplate jdbc, String sql, Class<?> classz, Object... params) {
        Map<String, CustomField> fields = new HashMap<>();
        for (CustomField customField : EntityUtil.getFields(classz)) {
            // Keys are lower-cased column names, matched case-insensitively against result labels.
            // Columns with no matching field are ignored, and a later field with the same column
            // replaces an earlier one in the map.
            fields.put(customField.getFieldName().toLowerCase(), customField);
        }
        RowMapper<Object> rowMapper = (rs, rowNum) -> {
            // Each row builds a new instance through the no-argument constructor.
            Object obj = BeanUtils.instantiateClass(classz);
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                CustomField customField = fields.get(JdbcUtils.lookupColumnName(metaData, i).toLowerCase());
                if (null != customField) {
                    // The JDBC value is first read as the field's declared type, then setValue
                    // narrows numbers to that type.
                    EntityUtil.setValue(obj, customField, JdbcUtils.getResultSetValue(rs, i, customField.getField().getType()));
                }
            }
            return obj;
        };
        return jdbc.query(sql, rowMapper, params);
    }

    private <T> T first(List<?> list) {
        // Extra rows are dropped, and an empty result gives null.
        return list.isEmpty() ? null : (T) list.get(0);
    }

    @Override
    public void startSecondary() {
        secondary_.set(true);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.BEGIN)
    public void beginTransaction() {
        // Starts a transaction with default settings on the primary template's DataSource and
        // keeps its status for this thread; a new manager object is made per call.
        transaction_.set(new DataSourceTransactionManager(jdbcTemplate.getDataSource()).getTransaction(new DefaultTransactionDefinition()));
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.ROLLBACK)
    public void rollBack() {
        TransactionStatus status = transaction_.get();
        if (null != status) {
            // Cleared before rolling back, so a later call finds nothing; with no open
            // transaction, rollBack does nothing.
            transaction_.remove();
            new DataSourceTransactionManager(jdbcTemplate.getDataSource()).rollback(status);
        }
    }

    @Override
    @SqlAnnotation
    public List<Map<String, Object>> queryForList(String sql) {
        return jdbc().queryForList(sql);
    }

    @Override
    @SqlAnnotation
    public List<Map<String, Object>> queryForList(String sql, Collection<Object> params) throws ExceptionSQLInvalid {
        // Resolves to the varargs overload below, which picks the template.
        return sql(sql, () -> queryForList(sql, params.toArray()));
    }

    @Override
    @SqlAnnotation
    public List<Map<String, Object>> queryForList(String sql, Object... params) {
        return jdbc().queryForList(sql, params);
    }

    @Override
    @SqlAnnotation
    public <T> Page<T> query(Page page, Class<?> targetEntity) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid {
        String table = EntityUtil.getTable(targetEntity);
        String sql = select(targetEntity, new ArrayList<>()).append("from ").append(table).append(" limit ?,?").toString();
        // Taken once so the count and the page query both use the same template, and a set
        // secondary flag covers both.
        JdbcTemplate jdbc = jdbc();
        return sql(sql, () -> {
            Long total = jdbc.queryForObject("select count(1) from " + table, Long.class);
            // The offset is (currPage - 1) * pageSize: page 3 of size 10 skips 20 rows and reads
            // 10.
            page.setData(list(jdbc, sql, targetEntity, (page.getCurrPage() - 1) * page.getPageSize(), page.getPageSize()));
            page.setTotal(total);
            // Ceiling division: 25 rows at size 10 give (25 + 9) / 10 = 3 pages; pageSize must be
            // above zero.
            page.setPageCount((int) ((total + page.getPageSize() - 1) / page.getPageSize()));
            return page;
        });
    }

    @Override
    public BaseJPAJoinWhereRepository query(Class<?> clazz) {
        List<String> columns = new ArrayList<>();
        try {
            // The checked getter error is rethrown unchecked, because this method declares no
            // checked exceptions.
            baseJPARepositoryComplt.select_.set(select(clazz, columns));
        } catch (ExceptionCustomFieldMethodInvalid e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Primes the builder's per-thread state: the entity class, the selected column names, a
        // start of 0 and an empty join buffer.
        baseJPARepositoryComplt.classz_.set(clazz);
        baseJPARepositoryComplt.customField_.set(columns);
        baseJPARepositoryComplt.start_.set(0);
        baseJPARepositoryComplt.join_.set(new StringBuffer());
        return baseJPAJoinWhereRepositoryComplt;
    }

    @Override
    @SqlAnnotation
    public <T> List<T> findEntitys(String sql, Class<?> targetClass, Collection<Object> params) throws ExceptionSQLInvalid {
        // Unlike the varargs form below, this form wraps DataAccessException in
        // ExceptionSQLInvalid.
        return sql(sql, () -> (List<T>) list(jdbc(), sql, targetClass, params.toArray()));
    }

    @Override
    @SqlAnnotation
    public <T> List<T> findEntitys(String sql, Class<T> tpclass, Object... params) {
        return (List<T>) list(jdbc(), sql, tpclass, params);
    }

    @Override
    @SqlAnnotation
    public <T> T findEntity(String sql, Class<?> tpclass, Collection<Object> params) throws ExceptionSQLInvalid {
        return first(findEntitys(sql, tpclass, params));
    }

    @Override
    @SqlAnnotation
    public <T> T findEntity(String sql, Class<T> tpclass, Object... params) {
        return first(findEntitys(sql, tpclass, params));
    }

    @Override
    @SqlAnnotation
    public <T> T findEntity(Class<T> tpclass, Object id)
        throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid, ExceptionCustomFieldFailInvalid {
        String table = EntityUtil.getTable(tpclass);
        // Example: entity User with no @Entity name, columns id and name, and @Id on id gives
        // 'select User.id,User.name from User where id = ?'.
        String sql = select(tpclass, new ArrayList<>()).append("from ").append(table).append(" where ").append(EntityUtil.getIdName(tpclass)).append(" = ?").toString();
        return first(sql(sql, () -> list(jdbc(), sql, tpclass, id)));
    }

    @Override
    @SqlAnnotation
    public <T> List<T> findEntitys(Serializable serializable) throws ExceptionSQLInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid {
        List<Object> params = new ArrayList<>();
        Class<?> classz = serializable.getClass();
        // The where clause and its params come from the entity's non-null values, so the same
        // object acts as a query by example.
        String sql = select(classz, new ArrayList<>()).append("from ").append(EntityUtil.getTable(classz)).append(where(serializable, params)).toString();
        return sql(sql, () -> (List<T>) list(jdbc(), sql, classz, params.toArray()));
    }

    @Override
    @SqlAnnotation
    public <T> T findEntity(Serializable serializable) throws ExceptionSQLInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid {
        return first(findEntitys(serializable));
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.DELETE)
    public int delete(Class<?> tpclass, Object id) {
        // The key column comes from getIdName, so an entity with no @Id is deleted by a column
        // named id.
        return jdbc().update("delete from " + EntityUtil.getTable(tpclass) + " where " + EntityUtil.getIdName(tpclass) + " = ?", id);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.DELETE)
    public int delete(Serializable serializable) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid {
        Object id = null;
        // There is no break, so with several @Id fields the last one's value is used; with none,
        // id stays null and '= ?' bound to null matches no row.
        for (CustomField customField : EntityUtil.getFieldName(serializable.getClass())) {
            if (customField.isId()) {
                id = EntityUtil.getValue(serializable, customField);
            }
        }
        return delete(serializable.getClass(), id);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.DELETE)
    public int delete(String sql, Object... params) {
        return jdbc().update(sql, params);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.DELETE)
    public int delete(String sql, Collection<Object> params) {
        return delete(sql, params.toArray());
    }

    @Override
    @SqlAnnotation
    public Long count(String sql, Collection<Object> params) throws ExceptionSQLInvalid {
        return sql(sql, () -> count(sql, params.toArray()));
    }

    @Override
    @SqlAnnotation
    public Long count(String sql, Object... params) {
        // queryForObject throws unless exactly one row comes back, so the SQL should be an
        // aggregate such as count.
        return jdbc().queryForObject(sql, Long.class, params);
    }

    @Override
    @SqlAnnotation
    public Long count(String sql) {
        // Passes an empty array explicitly so the call resolves to the varargs overload.
        return count(sql, new Object[0]);
    }

    @Override
    @SqlAnnotation
    public Long count(Serializable serializable) throws ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid, ExceptionSQLInvalid {
        List<Object> params = new ArrayList<>();
        // Uses the same conditions as findEntitys(Serializable), so the count matches that query's
        // row count.
        String sql = "select count(1) from " + EntityUtil.getTable(serializable.getClass()) + where(serializable, params);
        return count(sql, params);
    }

    @Override
    @SqlAnnotation
    public SqlRowSet queryForRowSet(String sql, Object... params) {
        return jdbc().queryForRowSet(sql, params);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.UPDATE)
    public int update(String sql, Collection<Object> params) {
        return update(sql, params.toArray());
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.UPDATE)
    public int update(String sql, Object... params) {
        return jdbc().update(sql, params);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.INSERT)
    public int insert(String sql, Collection<Object> params) {
        return insert(sql, params.toArray());
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.INSERT)
    public int insert(String sql, Object... params) {
        return jdbc().update(sql, params);
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.INSERT)
    public Number insertForKey(String sql, Collection<Object> params) {
        return insertForKey(sql, params.toArray());
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.INSERT)
    public Number insertForKey(String sql, Object... params) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // RETURN_GENERATED_KEYS makes the driver report the new key into keyHolder. getKey throws
        // if more than one key comes back and gives null if none does.
        jdbc().update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(params).setValues(ps);
            return ps;
        }, keyHolder);
        return keyHolder.getKey();
    }

    /**
     * 新增 非空属性; @NotNull 空值、regox 不匹配拒绝; 自增主键回填
     */
    @Override
    @SqlAnnotation(type = SqlStatementType.INSERT)
    public <T> T save(Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid {
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        CustomField key = null;
        for (CustomField customField : EntityUtil.getFieldName(serializable.getClass())) {
            Object value = EntityUtil.getValue(serializable, customField);
            // A null auto-increment id is left out of the insert and remembered, so the generated
            // key can be written back. This check runs before @NotNull, so such an id is never
            // rejected.
            if (customField.isAutomatic() && null == value) {
                key = customField;
                continue;
            }
            // @QueryFiled values are never written.
            if (customField.getQueryFiled()) {
                continue;
            }
            NotNull notNull = customField.getNotNull();
            if (null != notNull && TypeConvert.isNull(value)) {
                throw new ExceptionCustomFieldNotNullInvalid(customField.getName());
            }
            // regox must match the whole of String.valueOf(value), as String.matches requires.
            if (null != notNull && !TypeConvert.isNull(notNull.regox()) && !String.valueOf(value).matches(notNull.regox())) {
                throw new ExceptionCustomFieldFailInvalid(customField.getName());
            }
            // Null values are left out, so the column's database default applies.
            if (null != value) {
                columns.add(customField.getFieldName());
                params.add(value);
            }
        }
        String sql = getInsertSql(EntityUtil.getTable(serializable.getClass()), columns);
        if (null == key) {
            insert(sql, params);
        } else {
            // insertForKey returns a driver Number, which setValue converts to the key field's
            // type, for example a BigInteger 42 into a Long field.
            EntityUtil.setValue(serializable, key, insertForKey(sql, params));
        }
        return (T) serializable;
    }

    /**
     * 按主键更新 非空属性; 无主键值拒绝
     */
    @Override
    @SqlAnnotation(type = SqlStatementType.UPDATE)
    public <T> T update(Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldMethodInvalid {
        String table = EntityUtil.getTable(serializable.getClass());
        StringBuffer sql = new StringBuffer("update ").append(table).append(" set ");
        List<Object> params = new ArrayList<>();
        CustomField key = null;
        Object id = null;
        for (CustomField customField : EntityUtil.getFieldName(serializable.getClass())) {
            Object value = EntityUtil.getValue(serializable, customField);
            // The last @Id field seen supplies the where column and value, and it is never placed
            // in the set list.
            if (customField.isId()) {
                key = customField;
                id = value;
                continue;
            }
            // Null values are skipped, so this update never sets a column to null.
            if (customField.getQueryFiled() || null == value) {
                continue;
            }
            // Reached only for non-null values, so this refuses values that TypeConvert.isNull
            // still counts as empty.
            if (null != customField.getNotNull() && TypeConvert.isNull(value)) {
                throw new ExceptionCustomFieldNotNullInvalid(customField.getName());
            }
            sql.append(customField.getFieldName()).append(" = ?,");
            params.add(value);
        }
        // Raised when there is no @Id field or its value is null, so key is set whenever the
        // statement is built.
        if (null == id) {
            throw new ExceptionCustomFieldInvalid(table + " id");
        }
        sql.setCharAt(sql.length() - 1, ' ');
        // The id goes last to match the final placeholder: name 'a', age 3 and id 7 give 'update t
        // set name = ?,age = ? where id = ?' with [a, 3, 7].
        params.add(id);
        update(sql.append("where ").append(key.getFieldName()).append(" = ?").toString(), params);
        return (T) serializable;
    }

    @Override
    @SqlAnnotation(type = SqlStatementType.INSERTORUPDATE)
    public <T> T saveOrUpdate(Serializable serializable) throws ExceptionCustomFieldNotNullInvalid, ExceptionCustomFieldMethodInvalid, ExceptionCustomFieldInvalid, ExceptionCustomFieldValueInvalid, ExceptionCustomFieldFailInvalid {
        for (CustomField customField : EntityUtil.getFieldName(serializable.getClass())) {
            // Any @Id field with a value routes to update; otherwise save inserts.
            if (customField.isId() && null != EntityUtil.getValue(serializable, customField)) {
                return update(serializable);
            }
        }
        return save(serializable);
    }

    @Override
    public String getMySQLPageSQL(String querySql, Collection<Object> params, Map<String, Integer> pagerMap) {
        // The currPage entry is bound as the raw row offset, not multiplied by pageSize, so
        // {currPage: 20, pageSize: 10} skips 20 rows; params is changed in place.
        params.add(pagerMap.get("currPage"));
        params.add(pagerMap.get("pageSize"));
        return querySql + " limit ?,?";
    }

    @Override
    public String getMySQLPageSQL(String querySql, Map<String, Integer> pagerMap) {
        // Writes the same values straight into the SQL text instead of binding them as parameters.
        return querySql + " limit " + pagerMap.get("currPage") + "," + pagerMap.get("pageSize");
    }

    @Override
    public String getInsertSql(String tableName, Collection<String> paramsMap) {
        StringBuffer columns = new StringBuffer();
        StringBuffer values = new StringBuffer();
        for (String param : paramsMap) {
            // Example: table user with [name, age] gives 'insert into user (name,age) values
            // (?,?)', and an empty list gives empty brackets.
            columns.append(columns.length() == 0 ? "" : ",").append(param);
            values.append(values.length() == 0 ? "?" : ",?");
        }
        return "insert into " + tableName + " (" + columns + ") values (" + values + ")";
    }

    @Override
    public String getInsertSql(String tableName, Object... paramsMap) {
        List<String> columns = new ArrayList<>();
        for (Object param : paramsMap) {
            // Each argument becomes a column name through String.valueOf, so null becomes the text
            // null.
            columns.add(String.valueOf(param));
        }
        return getInsertSql(tableName, columns);
    }
}
