/*
 * Runtime-retained marker for fields, carrying one optional name value that can be read through
 * reflection.
 */
package com.cloud.boot.db.target;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Fields {
	String name() default "";
	
}
