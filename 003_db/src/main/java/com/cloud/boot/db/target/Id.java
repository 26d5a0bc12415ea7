/*
 * Runtime-retained field marker holding a name, which defaults to "id", and an automatic flag,
 * which defaults to true.
 */
package com.cloud.boot.db.target;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
	String name() default "id";
	
	boolean automatic() default true;
}
