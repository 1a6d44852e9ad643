/*
 * Base of the response models, giving each one public code and codeMsg strings.
 */
package com.obroro.baike.model;

import java.io.Serializable;

public class BaseDTOModel implements Serializable{
    public String code;
    public String codeMsg;
}
