/*
 * Holds one config type's list, which setData replaces as a whole.
 */
package com.prinono.dentalstation.frame.configreader;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the config mappers. ConfigMapperReader reads the element type from the subclass's
 * generic superclass and fills the list at startup; before that getAll() is an empty list.
 */
public abstract class ConfigMapper<T> {

    /**
     * volatile, so a list set by the loader thread is seen at once by reading threads.
     */
    private volatile List<T> data = new ArrayList<>();

    /**
     * The loaded list itself, not a copy, so a change made through it is seen by every caller.
     */
    public List<T> getAll() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public void setData(List<?> data) {
        // A null argument becomes an empty list, so getAll never returns null; the elements
        // themselves are not type-checked.
        this.data = data == null ? new ArrayList<>() : (List<T>) data;
    }

}
