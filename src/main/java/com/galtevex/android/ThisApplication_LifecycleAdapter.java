/*
 * Routes process lifecycle events to ThisApplication: ON_RESUME calls appInResumeState, ON_PAUSE
 * calls appInPauseState, and other events do nothing. When a MethodCallsLogger is given, each call
 * runs only if the logger approves it.
 */
package com.galtevex.android;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ThisApplication_LifecycleAdapter implements GeneratedAdapter {
	public final ThisApplication mReceiver;

	public ThisApplication_LifecycleAdapter(ThisApplication mReceiver) {
		this.mReceiver = mReceiver;
	}

	@Override
	public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
		boolean hasLogger = logger != null;
		// Calls flagged onAny are dropped because no handler here listens for every event.
		if (onAny) {
			return;
		}
		if (event == Lifecycle.Event.ON_RESUME) {
			if (!hasLogger || logger.approveCall("appInResumeState", 1)) {
				mReceiver.appInResumeState();
			}
			return;
		}
		if (event == Lifecycle.Event.ON_PAUSE) {
			if (!hasLogger || logger.approveCall("appInPauseState", 1)) {
				mReceiver.appInPauseState();
			}
			return;
		}
	}
}
