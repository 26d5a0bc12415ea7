/*
 * Integration tests of UserDao and BaseDaoRepository against t_user and t_group: raw SQL forms,
 * annotation-driven entity CRUD, validation refusals, transaction rollback and join queries. Each
 * test starts from empty tables.
 */
package com.cloud.boot.db;

import static com.cloud.boot.db.DbTestApplication.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.cloud.boot.db.DbTestApplication.Group;
import com.cloud.boot.db.DbTestApplication.User;
import com.cloud.boot.db.DbTestApplication.UserDao;
import com.cloud.boot.db.jpa.BaseJPAJoinRepositoryComplt;
import com.cloud.boot.db.service.BaseDaoRepository;
import com.cloud.boot.exception.ExceptionCustomFieldFailInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldInvalid;
import com.cloud.boot.exception.ExceptionCustomFieldNotNullInvalid;
import com.cloud.boot.exception.ExceptionSQLInvalid;
import com.cloud.boot.util.datawrap.Page;
import com.cloud.boot.util.datawrap.ResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class BaseDaoTest {

    @Autowired
    private UserDao dao;

    @Autowired
    private BaseDaoRepository repository;

    /**
     * Truncating before each test keeps counts exact, and in MariaDB it also resets
     * auto-increment, so the first saved user gets id 1.
     */
    @BeforeEach
    void clean() {
        dao.getJdbcTemplate().execute("truncate table t_user");
        dao.getJdbcTemplate().execute("truncate table t_group");
    }

    @Test
    void sqlForms() throws Exception {
        // insertForKey returns the generated key that the update below targets; the second insert
        // leaves secret null.
        Number id = dao.insertForKey(dao.getInsertSql("t_user", "user_name", "secret"), "ann", "s1");
        dao.insert(dao.getInsertSql("t_user", Arrays.asList("user_name")), Arrays.asList("bob"));
        assertEquals(1, dao.update("update t_user set user_name = ? where id = ?", "amy", id));
        assertEquals(2L, dao.count("select count(1) from t_user"));
        assertEquals("amy", dao.queryForList("select user_name from t_user where id = ?", id).get(0).get("user_name"));
        List<User> users = dao.findEntitys("select * from t_user order by id", User.class);
        assertEquals(Arrays.asList("amy", "bob"), Arrays.asList(users.get(0).getName(), users.get(1).getName()));
        // Raw-SQL mapping fills secret even though the field is NotQuery; compare the entity
        // reread in entityForms.
        assertEquals("s1", users.get(0).getSecret());

        // Page 2 with size 1 over two rows ordered by id holds only the second row, bob.
        Map<String, Integer> pager = ResultCode.getPager(null, JSON.parseObject("{\"currPage\":2,\"pageSize\":1}"));
        // The pattern % matches every name.
        List<Object> params = new ArrayList<>(Arrays.asList("%"));
        String sql = dao.getMySQLPageSQL("select * from t_user where user_name like ? order by id", params, pager);
        assertEquals("bob", ((User) dao.findEntity(sql, User.class, params)).getName());
        // This overload pages a SQL string that has no parameter list.
        assertEquals("bob", dao.queryForList(dao.getMySQLPageSQL("select * from t_user order by id", pager)).get(0).get("user_name"));
        // A missing table is reported as ExceptionSQLInvalid.
        assertThrows(ExceptionSQLInvalid.class, () -> dao.count("select count(1) from no_table", new ArrayList<>()));
    }

    @Test
    void entityForms() throws Exception {
        // save returns the entity with its generated id set, used by the lookups below.
        User ann = dao.save(user("ann", 1L));
        User found = dao.findEntity(User.class, ann.getId());
        assertEquals("ann", found.getName());
        // secret is set here, yet the reread below has it null while the name change shows.
        ann.setSecret("x");
        ann.setName("amy");
        dao.update(ann);
        found = dao.findEntity(User.class, ann.getId());
        assertEquals("amy", found.getName());
        assertNull(found.getSecret());

        // The first call inserts bob and gives him an id; the second, with groupId changed to 1,
        // updates that row, so group 1 now counts ann and bob: 2.
        User bob = dao.saveOrUpdate(user("bob", 2L));
        bob.setGroupId(1L);
        dao.saveOrUpdate(bob);
        // The query entity matches on its non-null fields: group 1 here, name bob on the next
        // line.
        assertEquals(2L, dao.count(user(null, 1L)));
        assertEquals("bob", ((User) dao.findEntity(user("bob", null))).getName());
        assertEquals(2, dao.findEntitys(user(null, 1L)).size());

        // Page 2 of size 1 over two rows gives total 2, page count 2 and one row, bob, the second
        // by id.
        Page<User> page = new Page<>();
        page.setCurrPage(2);
        page.setPageSize(1);
        page = dao.query(page, User.class);
        assertEquals(Arrays.asList(2L, 2, bob.getId()), Arrays.asList(page.getTotal(), page.getPageCount(), page.getData().get(0).getId()));

        // Delete by entity and by class plus id each report one affected row, leaving the table
        // empty.
        assertEquals(1, dao.delete(bob));
        assertEquals(1, dao.delete(User.class, ann.getId()));
        assertEquals(0L, dao.count("select count(1) from t_user"));
    }

    @Test
    void refusals() throws Exception {
        // NotNull on name rejects null, and its regox [a-z]+ rejects Ann1 for the capital letter
        // and the digit.
        assertThrows(ExceptionCustomFieldNotNullInvalid.class, () -> dao.save(user(null, 1L)));
        assertThrows(ExceptionCustomFieldFailInvalid.class, () -> dao.save(user("Ann1", 1L)));
        // An entity with no id is refused on update.
        assertThrows(ExceptionCustomFieldInvalid.class, () -> dao.update(user("ann", 1L)));
        User ann = dao.save(user("ann", 1L));
        // A blank name fails NotNull on update, and the reread shows the row still holds ann.
        ann.setName(" ");
        assertThrows(ExceptionCustomFieldNotNullInvalid.class, () -> dao.update(ann));
        assertEquals("ann", ((User) dao.findEntity(User.class, ann.getId())).getName());
    }

    @Test
    void rollBack() throws Exception {
        // The dao calls between beginTransaction and rollBack share one transaction; the count
        // inside sees the uncommitted row, the one after sees none.
        repository.beginTransaction();
        dao.save(user("ann", 1L));
        assertEquals(1L, dao.count("select count(1) from t_user"));
        repository.rollBack();
        assertEquals(0L, dao.count("select count(1) from t_user"));
    }

    @Test
    void joinQuery() throws Exception {
        // Groups get explicit ids 1 and 2 so group_id values have join targets; only amy goes to
        // group 2.
        dao.insert("insert into t_group (id, title) values (?, ?), (?, ?)", 1, "one", 2, "two");
        for (String name : Arrays.asList("ann", "amy", "abe", "bob")) {
            dao.save(user(name, name.equals("amy") ? 2L : 1L));
        }
        // Left-joins Group on the Join fields (User.groupId to Group.id), keeps names starting
        // with a, orders by id descending, and takes page 1 of size 2.
        Page<User> page = repository.query(User.class).left(Group.class).on().where(User.class, "user_name", "like 'a%'")
            .orderBy("id", false).limit(1, 2).select();
        // Three names match, giving two pages of two; descending order puts abe (id 3) then amy
        // (id 2), and title comes from each joined group.
        assertEquals(Arrays.asList(3L, 2, 2), Arrays.asList(page.getTotal(), page.getPageCount(), page.getData().size()));
        assertEquals(Arrays.asList("abe", "one", "amy", "two"), Arrays.asList(page.getData().get(0).getName(),
            page.getData().get(0).getTitle(), page.getData().get(1).getName(), page.getData().get(1).getTitle()));
    }

    @Test
    void joinAnd() throws Exception {
        // The cast reaches the and overloads; the tables are empty, so total 0 shows the chained
        // conditions, one with a null argument, still build a query that runs.
        BaseJPAJoinRepositoryComplt join = (BaseJPAJoinRepositoryComplt) repository.query(User.class).left(Group.class);
        join.on();
        join.and(User.class, Group.class, null);
        assertEquals(0L, join.and(User.class, "group_id", "=", Group.class, "id").limit(1, 1).select().getTotal());
    }
}
