package com.google.android.material.chip;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorvero.server.CheckedChangeListener;

/**
 * Stand-in for the material Chip (not served by a registry here): a CheckBox that hands its own
 * checked changes on to the listener its user set, through CheckedChangeListener kind 1.
 */
public class Chip extends CheckBox {
    /** The user's listener. */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    public Chip(Context context) {
        super(context);
        super.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }
}
