/*
 * Empty Serializable base type with no fields or methods of its own.
 */
package com.cloud.boot.db.target;

import java.io.Serializable;

public class SerializableTabel implements Serializable{

}
