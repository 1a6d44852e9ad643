/*
 * A generic box with one public mutable field of type T that holders read and replace directly.
 */
package com.obroro.baike.util;

/**
 * A mutable holder, so one object (such as the screen's single Toast) can be shared and replaced
 * by whoever holds the reference.
 */
public class Refer<T> {
    public T obj;
}
