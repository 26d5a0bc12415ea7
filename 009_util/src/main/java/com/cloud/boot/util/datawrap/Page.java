/*
 * Serializable holder for one page of results: position, size, total count, page count and the
 * rows. It computes nothing, so callers must set the fields consistently. Every field is null
 * until set.
 */
package com.cloud.boot.util.datawrap;

import java.io.Serializable;
import java.util.List;

/**
 * 分页数据
 */
public class Page<T> implements Serializable {

    private Integer currPage;
    private Integer pageSize;
    /**
     * Long, unlike the other counts, so totals above the Integer range still fit.
     */
    private Long total;
    private Integer pageCount;
    /**
     * The list is stored as given, not copied, so later changes to it show through getData.
     */
    private List<T> data;

    public Integer getCurrPage() {
        return currPage;
    }

    public void setCurrPage(Integer currPage) {
        this.currPage = currPage;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
