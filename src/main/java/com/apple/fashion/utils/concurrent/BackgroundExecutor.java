/*
 * Executor that runs every command on one cached thread pool, made in the constructor, whose
 * threads are named BackgroundExecutor-Thread-0, BackgroundExecutor-Thread-1 and so on.
 */
package com.apple.fashion.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor
{

	private Executor _instance;
	
	@Inject
	public BackgroundExecutor()
	{
		// TODO Do a clean shutdown? 
		_instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(Runnable command)
	{
		_instance.execute(command);
	}

}
