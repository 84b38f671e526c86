/*
 * Routes a compound button's checked-state change by kind. Kind 0 passes it to MainActivity's
 * switch handler, and any other kind forwards it to the listener held by a Chip owner, if one is
 * set.
 */
package com.lorvero.server;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final KeyEvent.Callback owner;

    public CheckedChangeListener(KeyEvent.Callback owner, int kind) {
		this.kind = kind;
        this.owner = owner;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// The owner is cast according to kind, so an owner that does not match its kind fails with
		// ClassCastException on the first change, not at construction.
		switch (kind) {
			case 0:
				MainActivity.handleSwitchChanged((MainActivity) owner, compoundButton, isChecked);
				return;
			default:
				Chip chip = (Chip) owner;
				CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.onCheckedChangeListener;
				if (onCheckedChangeListener != null) {
					onCheckedChangeListener.onCheckedChanged(compoundButton, isChecked);
				}
				return;
		}
    }
}
