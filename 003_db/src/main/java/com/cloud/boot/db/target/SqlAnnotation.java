/*
 * Runtime-retained, documented marker for methods and parameters that records a statement kind
 * from SqlStatementType.
 */
package com.cloud.boot.db.target;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SqlAnnotation {

	// SELECT applies when no type is given.
	public SqlStatementType type() default SqlStatementType.SELECT;
	
}
