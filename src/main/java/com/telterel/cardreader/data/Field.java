package com.telterel.cardreader.data;

import java.io.Serializable;
import java.util.List;

/**
 * A field of a Salesforce object (a Lead or Contact field) as the proxy describes it, plus the
 * local hidden flag.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String label;
    private String type;
    private boolean readonly;
    private boolean custom;
    private boolean required;
    private boolean hidden;
    private int length;
    private int digits;
    private int precision;
    private int scale;
    private List<PickListItem> picklist;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getLength() {
        return length;
    }

    public int getDigits() {
        return digits;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public List<PickListItem> getPicklist() {
        return picklist;
    }

    public void setPicklist(List<PickListItem> picklist) {
        this.picklist = picklist;
    }
}
