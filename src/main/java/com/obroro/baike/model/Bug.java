/*
 * Holds an id and label fixed at construction plus a check flag, the only field that can change
 * afterwards, so a list toggles selection through setCheck.
 */
package com.obroro.baike.model;

/**
 * One fault category in the fault report list, with its selection state.
 */
public class Bug {
    private int id;
    private String bug;
    private boolean check;

    public Bug(int id, String bug, boolean check) {
        this.id = id;
        this.bug = bug;
        this.check = check;
    }

    public int getId() {
        return id;
    }

    public String getBug() {
        return bug;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
