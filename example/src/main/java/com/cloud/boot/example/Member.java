/*
 * Entity that MemberDao is typed on. The name property is stored in a column with a different
 * name, hence @Fields(member_name), and @Id marks id.
 */
package com.cloud.boot.example;

import com.cloud.boot.db.target.Entity;
import com.cloud.boot.db.target.Fields;
import com.cloud.boot.db.target.Id;
import com.cloud.boot.db.target.NotNull;
import com.cloud.boot.db.target.SerializableTabel;

/**
 * 示例实体 表 example_member
 */
@Entity(name = "example_member")
public class Member extends SerializableTabel {

    @Id
    private Long id;

    @NotNull
    @Fields(name = "member_name")
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
