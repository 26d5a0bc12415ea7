/*
 * Runtime-retained field marker with one optional string attribute, empty by default, read through
 * reflection.
 */
package com.cloud.boot.db.target;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotNull {
	public String regox() default "";
}
