/*
 * Collects every row the EasyExcel reader reports into a list, in arrival order, for the caller to
 * fetch once reading ends.
 */
package com.cloud.boot.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;

public class ExcelListener extends AnalysisEventListener {

    private List<Object> datas = new ArrayList<Object>();  //读到的行

    @Override
    public void invoke(Object object, AnalysisContext context) {
        datas.add(object);
    }

    /**
     * Nothing to finish, since each row was stored as it arrived.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
    }

    /**
     * One listener keeps appending across reads, so use a fresh one per file.
     */
    public List<Object> getDatas() {
        return datas;
    }
}
