package com.obroro.gridpasswordview;

/**
 * 密码的类型
 *
 */
public enum PasswordType {
    /**
     * 数字
     */
    NUMBER,
    /**
     * 文本
     */
    TEXT,
    /**
     * 不能掩盖的文本
     */
    TEXTVISIBLE,
    /**
     * 网页格式
     */
    TEXTWEB
}
