package com.telterel.cardreader.data;

import java.io.Serializable;

/**
 * One choice of a picklist field: the label shown and the value sent.
 */
public class PickListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
