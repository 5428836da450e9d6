/*
 * Turns the application's activity lifecycle callbacks into signals that other components can
 * subscribe to. The constructor registers one private listener with the application and creates
 * one signal per lifecycle event from the injected factory. Each callback then dispatches either
 * the activity itself or an activity-and-bundle pair on the matching signal. Subscribers attach to
 * the signals returned by the getters rather than registering callbacks of their own.
 */
package com.apple.fashion.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.apple.fashion.MainApplication;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {

	/**
	 * Pairs an activity with the Bundle passed to a lifecycle callback, so one signal payload
	 * carries both. The bundle is the restored state on creation and the outgoing state on save.
	 */
	public static class ActivityBundle {
		public final Activity activity;
		public final Bundle bundle;

		public ActivityBundle(Activity activity, Bundle bundle) {
			this.activity = activity;
			this.bundle = bundle;
		}
	}

	private final SignalFactory.SignalImpl<ActivityBundle>	_activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle>	_activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity>		_activityDestroyedSignal;

	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
		// Each service instance registers exactly one listener, and every subscriber to these
		// signals is fed through it.
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();

	}

	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}

	/**
	 * Dispatched on every resume, right after the resumed signal's dispatch call returns.
	 */
	public Signal<Activity> getActivityPostResumedSignal() {
		return _activityPostResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal() {
		return _activityPausedSignal;
	}

	public Signal<Activity> getActivityDestroyedSignal() {
		return _activityDestroyedSignal;
	}

	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Android passes a null savedInstanceState when an activity is created fresh rather
			// than restored, so subscribers to this signal must handle a null bundle.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// The resumed signal is dispatched before the post-resumed one. Swapping these two
			// lines would change which signal fires first.
			_activityResumedSignal.dispatch(activity);
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
	}
}
