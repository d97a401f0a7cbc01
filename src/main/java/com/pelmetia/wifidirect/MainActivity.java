package com.pelmetia.wifidirect;

import android.os.Bundle;

/**
 * Step 0 of the wizard, opened by the launcher: it opens the main screen, SecondStep.
 */
public class MainActivity extends BaseWizard {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentStep = 0;
		callNextAct(true);
	}
}
