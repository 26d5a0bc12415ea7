/*
 * Comparison operators, each pairing an SQL-style symbol with a description.
 */
package com.cloud.boot.db.target;

public interface SelectType {
	public static enum Type {
		GREATER(">","大于"), EQUAL("=","等于"), LESS("<","小于"), GREATEREQ(">=","大于等于"), LESSEQ("<=","小于等于"), LIKE("like","like查询");
		private String type;
		private String remark;
		private Type(String type,String remark) {
			this.type = type;
			this.remark = remark;
		}

		/**
		 * Scans the constants for an exact symbol match, so ">=" finds GREATEREQ, while an unknown
		 * or null input returns an empty string.
		 */
		public static String getName(String index) {
			for (Type m : Type.values()) {
				if (m.getValue().equals(index)) {
					return m.getRemark();
				}
			}
			return "";
		}

		public String getValue() {
			return type;
		}
		public String getRemark() {
			return remark;
		}
	}
}
