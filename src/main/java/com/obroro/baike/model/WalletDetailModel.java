package com.obroro.baike.model;

/**
 * Reply read only for code and codeMsg.
 */
public class WalletDetailModel extends BaseDTOModel {
}
