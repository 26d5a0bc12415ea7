package com.cloud.boot.util.random;

/**
 * 随机码类型: string 字母, stringint 字母和数字
 */
public class ParamsType {

    private String type;

    public ParamsType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
