/*
 * Runtime retention lets ExcelUtil.verification read these rules by reflection; a type-level
 * annotation applies to fields lacking their own, and trim and empty default to true.
 */
package com.cloud.boot.excel.target;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD,ElementType.TYPE})
public @interface ExcelVerification {
	boolean trim() default true; //去空格
	boolean empty() default true;//是否为空
	String dataformat() default ""; //时间格式化
	String regular() default ""; //正则验证
	boolean idCard() default false; //验证身份证
	boolean phone() default false; //验证手机号

}
