/*
 * Four cave levels, each carrying its number 1 to 4 through getValue.
 */
package com.obrivex.mapper.core.entity;

public enum CaveLevel {

    L1(1), L2(2), L3(3), L4(4);

    private int value;

    CaveLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
