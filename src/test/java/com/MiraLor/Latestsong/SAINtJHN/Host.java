package com.MiraLor.Latestsong.SAINtJHN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part for the app under Robolectric, which only records started services:
 * one instance per service class gets each started intent, a service that stopped itself is
 * destroyed, and every looper and AsyncTask is run until nothing waits.
 */
final class Host
{
	final Application application = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final PausedExecutorService tasks = new PausedExecutorService();
	private int startId;
	/**
	 * Robolectric records a bindService among the started services; Android starts nothing for it.
	 */
	private final Intent bindIntent = new Intent(application, AudioCacheService.class);

	Host()
	{
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Audioplayer_1588775360_e3fe02a84d_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1588777750_fd6a93c228_PlaylistManager.setLastLoadedPlaylist(null);
		// The caches, and the receivers of earlier tests' services, would outlive each test.
		try
		{
			Field caches = AudioCacheService.class.getDeclaredField("caches");
			caches.setAccessible(true);
			caches.set(null, null);
			Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcasts.setAccessible(true);
			broadcasts.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Starts each recorded startService and startForegroundService intent on its service. */
	boolean deliver()
	{
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null)
		{
			if (bindIntent.filterEquals(intent))
			{
				continue;
			}
			any = true;
			Class<?> type;
			try
			{
				type = Class.forName(intent.getComponent().getClassName());
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			service(type.asSubclass(Service.class));
			services.get(type).withIntent(intent).startCommand(0, ++startId);
		}
		return any;
	}

	/** Delivers started services and runs loopers and AsyncTasks until nothing is waiting. */
	void settle()
	{
		for (int quiet = 0; quiet < 3; )
		{
			boolean busy = deliver();
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				busy |= !shadowOf(looper).isIdle();
				shadowOf(looper).idle();
			}
			busy |= tasks.runAll() > 0;
			for (Class<?> type : new ArrayList<>(services.keySet()))
			{
				ServiceController<? extends Service> controller = services.get(type);
				if (shadowOf(controller.get()).isStoppedBySelf())
				{
					services.remove(type).destroy();
					busy = true;
				}
			}
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Records the local broadcasts of the given actions, as the app's receivers get them. */
	List<Intent> listen(String... actions)
	{
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Binds AudioCacheService as Android would, then starts the app's screen. */
	ActivityController<Audioplayer_1588777750_fd6a93c228> launch()
	{
		AudioCacheService cache = service(AudioCacheService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
			new ComponentName(application, AudioCacheService.class), cache.onBind(new Intent()));
		ActivityController<Audioplayer_1588777750_fd6a93c228> activity =
			Robolectric.buildActivity(Audioplayer_1588777750_fd6a93c228.class).setup();
		settle();
		return activity;
	}
}
