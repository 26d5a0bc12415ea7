/*
 * Statement kinds covering data operations, a combined insert-or-update, and transaction control.
 */
package com.cloud.boot.db.target;

public enum SqlStatementType {
	NULL,INSERT, UPDATE, SELECT, DELETE, INSERTORUPDATE,BEGIN,COMMIT,ROLLBACK;
}
