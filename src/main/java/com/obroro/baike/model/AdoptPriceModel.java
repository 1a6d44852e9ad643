package com.obroro.baike.model;

/**
 * Reply read only for code and codeMsg.
 */
public class AdoptPriceModel extends BaseDTOModel {
}
