/*
 * Adds nothing to PurchaseActivity; onCreate only forwards to the parent implementation.
 */
package com.fenvalia.puzzle;

import android.os.Bundle;

import com.fenvalia.engine.store.PurchaseActivity;

public class MainActivity extends PurchaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
