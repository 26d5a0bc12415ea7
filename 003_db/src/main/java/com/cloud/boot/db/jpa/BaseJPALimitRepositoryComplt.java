/*
 * Handles the steps after ordering. append adds free text to the thread's join buffer. limit
 * records the page for select(), which later computes the row offset from it.
 */
package com.cloud.boot.db.jpa;

import com.cloud.boot.util.TypeConvert;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("baseJPALimitRepositoryComplt")
public class BaseJPALimitRepositoryComplt extends BaseJPASelectRepositoryComplt implements BaseJPALimitRepository {

    @Resource(name = "baseJPARepositoryComplt")
    private BaseJPARepositoryComplt baseJPARepositoryComplt;

    @Resource(name = "baseJPALimitRepositoryComplt")
    private BaseJPALimitRepositoryComplt baseJPALimitRepositoryComplt;

    @Resource(name = "baseJPASelectRepositoryComplt")
    private BaseJPASelectRepositoryComplt baseJPASelectRepositoryComplt;

    @Override
    public BaseJPALimitRepository append(String where) {
        StringBuffer stringBuffer = TypeConvert.isNull(baseJPARepositoryComplt.join_.get()) ? new StringBuffer() : baseJPARepositoryComplt.join_.get();
        // The text is padded with spaces on both sides so it cannot run into the clause before or
        // after it.
        stringBuffer.append(" ").append(where).append(" ");
        baseJPARepositoryComplt.join_.set(stringBuffer);
        return baseJPALimitRepositoryComplt;
    }

    @Override
    public BaseJPASelectRepository limit(int curr, int pageSize) {
        baseJPARepositoryComplt.currPage_.set(curr);
        baseJPARepositoryComplt.pageSize_.set(pageSize);
        return baseJPASelectRepositoryComplt;
    }
}
