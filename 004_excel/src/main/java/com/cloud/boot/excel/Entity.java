/*
 * EasyExcel row model with three String columns bound by position 0 to 2; only the first column
 * carries a header name, the other two have empty ones.
 */
package com.cloud.boot.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.metadata.BaseRowModel;

public class Entity extends BaseRowModel{
    /**
     * id
     */
	@ExcelProperty(value="id",index=0)
	private String id;
    /**
     * 账号
     */
	@ExcelProperty(value="",index=1)
	private String username;
    /**
     * 姓名
     */
	@ExcelProperty(value="",index=2)
	private String name;
	
	
	
	
}
