/*
 * Application class that builds the Dagger object graph at startup and keeps static access to the
 * application, its context and the current activity. onCreate stores the statics before init, so
 * code that runs while the graph is created and the viewer is upgraded can already reach them.
 */
package com.apple.fashion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.persistence.UpgradeHelper;
import com.apple.fashion.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

/**
 * Main Entry point for the Application
 * 
 *
 */
public class MainApplication extends Application {

	public static final Version VIEWER_VERSION = new Version(32, 4, 0);
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);	
	
	private static Context _context;
	private static MainApplication _application;
	private static Activity _currentActivity;

	private ObjectGraph _graph;

	@Override
	public void onCreate() {
		_context = getApplicationContext();
		_application = this;
		init();
		super.onCreate();
	}

	protected void init() {
		// Subclasses can override getModules to supply a different module list.
		_graph = ObjectGraph.create(getModules().toArray());
		_graph.injectStatics();
		// The viewer upgrade runs synchronously during onCreate, before super.onCreate is called.
		getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
	}

	protected List<Object> getModules() {
		return Arrays.asList(new Object[]{new ApplicationModule(this)});
	}
	
	public static Context getAppContext() {
		return _context;
	}

	public static Activity getCurrentActivity() {
		return _currentActivity;
	}

	public static void setCurrentActivity(final Activity activity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", activity);
		_currentActivity = activity;	
	}
	
	public static MainApplication getApplication() {
		return _application;
	}

	public static String getResourceString(int id) {
	   // This depends on onCreate having set the context; before that, getAppContext returns null
	   // and this call throws.
	   return getAppContext().getResources().getString(id);
	}
	
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}
}
