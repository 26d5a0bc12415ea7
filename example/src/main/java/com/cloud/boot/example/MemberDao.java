package com.cloud.boot.example;

import com.cloud.boot.db.service.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * 示例 dao
 */
@Repository
public class MemberDao extends BaseDao<Member> {
}
