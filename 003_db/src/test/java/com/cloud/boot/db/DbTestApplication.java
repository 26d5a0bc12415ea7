/*
 * Boots a Spring context scanning com.cloud.boot and defines the annotated User and Group entities
 * and the UserDao used by the db tests; user builds an unsaved User holding only a name and group
 * id.
 */
package com.cloud.boot.db;

import com.cloud.boot.db.service.BaseDao;
import com.cloud.boot.db.target.Entity;
import com.cloud.boot.db.target.Fields;
import com.cloud.boot.db.target.Id;
import com.cloud.boot.db.target.Join;
import com.cloud.boot.db.target.NotNull;
import com.cloud.boot.db.target.NotQuery;
import com.cloud.boot.db.target.QueryFiled;
import com.cloud.boot.db.target.SerializableTabel;

import lombok.Data;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Repository;

@SpringBootApplication(scanBasePackages = "com.cloud.boot")
public class DbTestApplication {

    /**
     * Its annotations steer the DAO: BaseDaoTest shows NotNull rejecting null, blank or non-[a-z]
     * names, and the QueryFiled title arriving from t_group in a join.
     */
    @Data
    @Entity(name = "t_user")
    public static class User extends SerializableTabel {
        @Id
        private Long id;
        @NotNull(regox = "[a-z]+")
        @Fields(name = "user_name")
        private String name;
        @Join
        @Fields(name = "group_id")
        private Long groupId;
        @NotQuery
        private String secret;
        @QueryFiled
        private String title;
    }

    /**
     * Group.id carries Join, pairing with User.groupId when a query left-joins Group.
     */
    @Data
    @Entity(name = "t_group")
    public static class Group extends SerializableTabel {
        @Id
        @Join
        private Long id;
        private String title;
    }

    /**
     * Gets every SQL and entity method from BaseDao, typed to User.
     */
    @Repository
    public static class UserDao extends BaseDao<User> {
    }

    /**
     * Leaves id null, so save inserts a new row.
     */
    static User user(String name, Long groupId) {
        User user = new User();
        user.setName(name);
        user.setGroupId(groupId);
        return user;
    }
}
