/*
 * Adds to BaseDTOModel only a nested Data type with no fields.
 */
package com.obroro.baike.model;

/**
 * Reply read only for code and codeMsg; GetPermisionModel reuses its Data type.
 */
public class AdoptBikeModel extends BaseDTOModel {
    public static class Data {
    }
}
