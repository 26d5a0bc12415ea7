/*
 * Row model base carrying one error string, which verification fills with the failed column titles
 * joined by commas and leaves null when all pass.
 */
package com.cloud.boot.excel.target;

import java.io.Serializable;

import com.alibaba.excel.metadata.BaseRowModel;

/**
 * 需要校验的行继承此类, ExcelUtil.verification的错误信息写入error
 */
public class ExcelTabel extends BaseRowModel implements Serializable{

	private static final long serialVersionUID = 1L;
    /**
     * 错误信息
     */
	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
