/*
 * Memberless runtime-retained field marker, detectable through reflection by its presence alone.
 */
package com.cloud.boot.db.target;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QueryFiled {

}
