/*
 * Holds one configurable entry: a label, optional help text, its current value as a string, and
 * how that value is entered, which is shown read-only, typed as string, number or float with an
 * optional validator and error message, or picked from a list of choices. The view layer reads
 * these fields to pick a widget and writes each edit back into value, so the object is mutable
 * state shared between the form and whoever later reads value.
 */
package com.volcengine.rc.test.data;

import java.util.List;

public class ItemBean {
    public String name;
    public String tips;
    public String value;
    /**
     * When non-null, the value is picked from this list instead of typed, and value is expected to
     * equal one of its entries.
     */
    public List<String> valueChooseList;
    public DataType valueType;
    public ValueCheck check;
    public String errorTips;
    /**
     * Defaults to true; only the two-argument constructor turns it off, which marks a read-only
     * display entry.
     */
    public boolean needInput = true;

    public ItemBean(String name, String value) {
        this.name = name;
        this.value = value;
        this.valueType = DataType.STRING;
        this.needInput = false;
    }

    public ItemBean(String name, String value, DataType valueType) {
        this.name = name;
        this.value = value;
        this.valueType = valueType;
    }

    public ItemBean(String name, String value, DataType valueType, ValueCheck check, String errorTips) {
        this.name = name;
        this.value = value;
        this.valueType = valueType;
        this.check = check;
        this.errorTips = errorTips;
    }

    /**
     * Leaves valueType null and needInput true, so the entry becomes a selectable list.
     */
    public ItemBean(String name, String value, List<String> valueChooseList) {
        this.name = name;
        this.value = value;
        this.valueChooseList = valueChooseList;
    }

    public ItemBean(String name, String tips, String value, DataType valueType,
                    ValueCheck check, String errorTips) {
        this.name = name;
        this.tips = tips;
        this.value = value;
        this.valueType = valueType;
        this.check = check;
        this.errorTips = errorTips;
    }

    public ItemBean(String name, String tips, String value, List<String> valueChooseList,
                    String errorTips) {
        this.name = name;
        this.tips = tips;
        this.value = value;
        this.valueChooseList = valueChooseList;
        this.errorTips = errorTips;
    }

    /**
     * Returns the position of value in the list, or -1 when there is no list, the list is empty,
     * value is null or value is not among the choices. Example: list [a, b, c] with value b gives
     * 1.
     */
    public int getSelection() {
        if (valueChooseList == null || valueChooseList.isEmpty() || value == null) {
            return -1;
        }
        return valueChooseList.indexOf(value);
    }

    /**
     * Maps a list position back to its string, the inverse of getSelection; returns null when
     * there is no list.
     */
    public String getSelectValue(int selection) {
        if (valueChooseList == null || valueChooseList.isEmpty()) {
            return null;
        }
        return valueChooseList.get(selection);
    }


    /**
     * Decides which keyboard the editor offers for typed entries.
     */
    public enum DataType {
        STRING, NUMBER, FLOAT
    }
}
