package app.gallery.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.gallery.listener.ItemSource;
import app.gallery.listener.Listener;

import c.c.a.a.c2.w;
import c.c.a.a.e1;
import c.c.a.a.g1;
import c.c.a.a.g2.c0;
import c.c.a.a.g2.h0;
import c.c.a.a.g2.n;
import c.c.a.a.g2.y;
import c.c.a.a.k1;
import c.c.a.a.k2.p;
import c.c.a.a.k2.r;
import c.c.a.a.k2.t;
import c.c.a.a.l0;
import c.c.a.a.l2.e0;
import c.c.a.a.l2.o;
import c.c.a.a.m1;
import c.c.a.a.n0;
import c.c.a.a.p0;
import c.c.a.a.q;
import c.c.a.a.r0;
import c.c.a.a.s0;
import c.c.a.a.t1;
import c.c.a.a.u1;
import c.c.a.a.w0;
import c.c.a.a.w1;
import c.c.a.a.x1;
import c.c.a.a.y0;
import c.c.a.a.y1.b1;
import c.c.a.a.y1.c1;
import c.c.a.a.y1.x;

import com.google.android.exoplayer2.ui.PlayerView;

import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.adapters.MediaVisualizadorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class VideoViewerFragment extends FileUriFragment implements Listener
{
	public ItemSource adapter;

	public PlayerView playerView;
	public t1 player;
	public ImageView playIcon;
	public long playbackPosition;
	public boolean wasPlaying;

	public static final int INITIAL_INDEX = 0;

	public void setAdapter(ItemSource adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void S(Bundle savedInstanceState)
	{
		super.S(savedInstanceState);

		// The player is created before W inflates the view so W can attach it. If s() is null, no
		// player is created.
		createPlayer();

		// Inicializar la posición del vídeo
		playbackPosition = 1L;
		// The value 1L marks "no saved position": n0 skips saving it, and the end-of-playback
		// handler resets to it.
		wasPlaying = false;

		// Si ha habido rotación de la pantalla, recuperar atributos del estado
		// guardado
		if (savedInstanceState != null)
		{
			// The playing flag is only read when a position was saved, because n0 always writes
			// both keys together.
			if (savedInstanceState.containsKey("posicionVideo"))
			{
				playbackPosition = savedInstanceState.getLong("posicionVideo",
						1L);
				
				if (savedInstanceState.containsKey("estadoReproduccionVideo"))
					wasPlaying = savedInstanceState.getBoolean("estadoReproduccionVideo", false);
			}
		}
	}

	@Override
	public View W(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.visualizador_media_video, container, false);

		if (root != null)
		{
			playerView = root
					.findViewById(R.id.videoGaleriaVisualizador);
			playIcon = root.findViewById(
					R.id.iconoPlayVideo);

			playerView.setVisibility(View.VISIBLE);
			playerView.setPlayer(player);
			playerView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cambiar de estado de reproducción
					updatePlayback(player, player == null ? true : !player.r());
				}
			});

			// This runs after playIcon is looked up, because prepareMedia returns early without
			// it.
			prepareMedia();
		}

		return root;
	}

	@Override
	public void p0()
	{
		super.p0();

		// Liberar el player en función del SDK
		if (Build.VERSION.SDK_INT > 23)
		{
			releasePlayer();
		}
		if (adapter != null)
		{
			// This assumes the adapter is a MediaVisualizadorAdapter. Any other ItemSource throws
			// ClassCastException here and in o0.
			MediaVisualizadorAdapter mediaAdapter = (MediaVisualizadorAdapter) adapter;
			mediaAdapter.listeners.remove(this);
		}
	}

	@Override
	public void Y()
	{
		super.Y();
		// The player is only dropped here. Its release has already happened in p0 or h0.
		adapter = null;
		if (playIcon != null)
			playIcon.setImageDrawable(null);
		playIcon = null;
		if (playerView != null)
			playerView.setPlayer(null);
		playerView = null;
		player = null;
	} // FIN de OnDestroyView()

	@Override
	public void h0()
	{
		super.h0();

		// Guardar la posición del vídeo y liberar el player en función del SDK
		playbackPosition = (player != null) ? (int) player.I() : 1L;
		// Both values must be read before updatePlayback(player, false) below. Otherwise
		// wasPlaying would already reflect the paused player.
		wasPlaying = player != null && player.r();
		updatePlayback(player, false);
		if (Build.VERSION.SDK_INT <= 23)
		{
			releasePlayer();
		}
	}

	@Override
	public void pausePlayback()
	{
		if (player != null)
			player.f(false);
	}

	@Override
	public void m0()
	{
		super.m0();

		// Crear el player en función del SDK
		if (player == null)
		{
			if (Build.VERSION.SDK_INT <= 23)
			{
				createPlayer();
				if (playerView != null)
					playerView.setPlayer(player);
				prepareMedia();
			}
		}
	}

	@Override
	public void o0()
	{
		super.o0();

		// Crear el player en función del SDK

		if (player == null)
		{
			if (Build.VERSION.SDK_INT > 23)
			{
				createPlayer();
				if (playerView != null)
					playerView.setPlayer(player);
				prepareMedia();
			}
		}
		if (adapter != null)
		{
			MediaVisualizadorAdapter mediaAdapter = (MediaVisualizadorAdapter) adapter;
			// The contains check stops duplicate registration when o0 runs more than once while
			// the adapter is set.
			if (!mediaAdapter.listeners.contains(this))
				mediaAdapter.listeners.add(this);
		}
	}

	@Override
	public void n0(Bundle outState)
	{
		super.n0(outState);

		// Guardar la posición del vídeo para poder recuperarla si hay por
		// ejemplo una rotación de pantalla
		if (playbackPosition != 1L)
		{
			outState.putLong("posicionVideo", playbackPosition);
			outState.putBoolean("estadoReproduccionVideo", wasPlaying);
		}
		if (this.uriUpdated == true)
		{
			outState.putParcelable("uriFichero", this.fileUri);
			outState.putBoolean("flagUriActualizada", this.uriUpdated);
		}
	}

	/**
	 * Método para preparar y mostrar el video
	 */
	public final void prepareMedia()
	{
		Context context = s();
		// All three are required. playIcon is needed because updatePlayback uses it without a null
		// check.
		if (context != null && player != null && playIcon != null)
		{
			Uri uri = fileUri;
			if (uri != null)
			{
				String APP_NAME = context.getString(R.string.app_name);
				// "?" stays in the user agent if the package lookup fails.
				String version = "?";
				try
				{
					String packageName = context.getPackageName();
					version = context.getPackageManager().getPackageInfo(
							packageName, 0).versionName;
				}
				catch (PackageManager.NameNotFoundException nnfe)
				{}

				String releaseVersion = Build.VERSION.RELEASE;
				String userAgent = APP_NAME + "/" + version + " (Linux;Android "
						+ releaseVersion + ") " + "ExoPlayerLib/2.13.2";

				// Registrar los componentes necesarios para el streaming
				r dataSourceFactory = new r(context,
						userAgent);
				c.c.a.a.d2.f extractorsFactory = new c.c.a.a.d2.f();
				c.c.a.a.c2.r drmSessionManagerProvider = new c.c.a.a.c2.r();
				t loadErrorHandlingPolicy = new t();

				y0.c_2 mediaItemBuilder = new y0.c_2();
				mediaItemBuilder.b = uri;
				y0 mediaItem = mediaItemBuilder.a();
				Objects.requireNonNull(mediaItem.b);
				y0.g itemProperties = mediaItem.b;
				y0.e drmConfiguration = itemProperties.c_4;
				w drmSessionManager;
				if (drmConfiguration != null && e0.a >= 18)
				{
					// The manager is cached in the provider and rebuilt only when the DRM
					// configuration differs from the cached one.
					synchronized (drmSessionManagerProvider.a)
					{
						if (!e0.a(drmConfiguration, drmSessionManagerProvider.b))
						{
							drmSessionManagerProvider.b = drmConfiguration;
							drmSessionManagerProvider.c_4 = drmSessionManagerProvider.a(drmConfiguration);
						}
						drmSessionManager = drmSessionManagerProvider.c_4;
						Objects.requireNonNull(drmSessionManager);
					}
				}
				else
				{
					drmSessionManager = w.a;
				}
				c0 audioSource = new c0(mediaItem, dataSourceFactory,
						extractorsFactory, drmSessionManager, loadErrorHandlingPolicy, 1048576);

				t1 exoPlayer = player;
				exoPlayer.Z();
				List<y> mediaSources = Collections.singletonList(audioSource);
				exoPlayer.Z();
				Objects.requireNonNull(exoPlayer.k_2);
				p0 playerImpl = exoPlayer.d;
				playerImpl.L();
				playerImpl.I();
				playerImpl.s++;
				if (!playerImpl.j.isEmpty())
				{
					playerImpl.Q(0, playerImpl.j.size());
				}
				ArrayList<e1.c_2> holders = new ArrayList<>(
						);
				for (int i = 0; i < mediaSources.size(); ++i)
				{
					y source = mediaSources.get(i);
					e1.c_2 mediaSourceHolder = new e1.c_2(source, playerImpl.k_2);
					holders.add(mediaSourceHolder);
					// Adding at index i keeps the entries in the same order as mediaSources.
					playerImpl.j.add(i + 0, new p0.a_2(mediaSourceHolder.b, mediaSourceHolder.a.n));
				}
				h0 shuffleOrder = playerImpl.w = playerImpl.w.d(0, holders.size());

				m1 timeline = new m1(playerImpl.j, shuffleOrder);
				if (timeline.q() || timeline.e > 0)
				{
				}
				else
				{
					throw new w0(timeline, 0, -9223372036854775807L);
					}

				g1 playbackInfo = playerImpl.O(playerImpl.x, timeline,
						playerImpl.M(timeline, 0, -9223372036854775807L));

				// Estado provisional mientras se preparan las fuentes
				int playbackState = playbackInfo.d;
				if (playbackState != 1)
				{
					if (!timeline.q() && timeline.e > 0)
						playbackState = 2;
					else
						playbackState = 4;
				}
				playbackInfo = playbackInfo.g(playbackState);
				// Enviar las fuentes al reproductor interno
				long startPosition = c.c.a.a.h0.a(-9223372036854775807L);
				playerImpl.g.i.c(17, new r0.a_2(holders, playerImpl.w, 0,
						startPosition, null)).sendToTarget();

				playerImpl.S(playbackInfo, false, 4, 0,
						1, false);

				exoPlayer.c();

				// Restaurar la posición y el estado de reproducción
				t1 currentPlayer = player;
				long position = this.playbackPosition;
				boolean playing = wasPlaying;
				if (currentPlayer != null)
				{
					// Playback is paused before seeking to the saved position. It then resumes
					// only if it was playing when the state was saved.
					currentPlayer.f(false);
					currentPlayer.n(currentPlayer.D(), position);
					updatePlayback(currentPlayer, playing);
				}

			}
		}
	}

	/**
	 * Método para actualizar el estado
	 * 
	 * @param player player a actualizar
	 * @param updatePlayWhenReady si se debe reproducir
	 */
	public final void updatePlayback(t1 player,
			boolean updatePlayWhenReady)
	{
		if (player != null)
		{
			// The icon is hidden while playing and shown when paused. Nothing changes when player
			// is null, so the click handler's true branch has no effect without a player.
			playIcon.setVisibility(updatePlayWhenReady ? View.INVISIBLE : View.VISIBLE);
			player.f(updatePlayWhenReady);
		}
	}

	/**
	 * Método para crear el player
	 */
	public final void createPlayer()
	{
		Context context = s();
		if (context != null)
		{
			c.c.a.a.i2.f trackSelector = new c.c.a.a.i2.f(
					context);
			n0 renderersFactory = new n0(context);
			l0 loadControl = new l0();
			p bandwidthMeter = p.j(context);
			Looper looper = e0.o();
			c.c.a.a.l2.f clock = c.c.a.a.l2.f.a;
			b1 analyticsCollector = new b1(clock);

			player = new t1(context, renderersFactory, trackSelector, new n(
					new r(context), new c.c.a.a.d2.f()), loadControl, bandwidthMeter,
					analyticsCollector, true, clock, looper);

			player.j(new k1.a_2()
			{
				@Override
				public void e(boolean playWhenReady, int playbackState)
				{
					// Mantener la pantalla encendida solo mientras se reproduce
					if (playerView != null)
					{
						if (playbackState == 3 || playbackState == 2)
							playerView.setKeepScreenOn(playWhenReady);
						else
							playerView.setKeepScreenOn(false);
					}
					// Al terminar, volver al inicio y pausar
					if (playbackState == 4)
					{
						// Resetting to the marker means a later save writes nothing and a
						// recreated fragment starts from the default position.
						playbackPosition = 1L;
						wasPlaying = false;
						t1 currentPlayer = player;
						if (currentPlayer != null)
						{
							currentPlayer.f(false);
							currentPlayer.n(currentPlayer.D(), 1L);
							updatePlayback(currentPlayer, false);
						}
					}
				}
			});
		}
	}

	/**
	 * Método para liberar el player
	 */
	public final void releasePlayer()
	{
		t1 exoPlayer = player;
		if (exoPlayer != null)
		{
			exoPlayer.Z();
			if (e0.a < 21)
			{
				AudioTrack audioTrack = exoPlayer.r;
				if (audioTrack != null)
				{
					audioTrack.release();
					exoPlayer.r = null;
				}
			}
			exoPlayer.l_2.a(false);
			u1 volumeManager = exoPlayer.n_2;
			u1.c_2 volumeReceiver = volumeManager.e;
			if (volumeReceiver != null)
			{
				try
				{
					volumeManager.a.unregisterReceiver(volumeReceiver);
				}
				catch (RuntimeException re)
				{
					c.c.a.a.l2.p.b("StreamVolumeManager", "Error unregistering stream volume receiver", re);
				}
				volumeManager.e = null;
			}
			w1 wakeLockManager = exoPlayer.o_2;
			wakeLockManager.d = false;
			wakeLockManager.a();
			x1 wifiLockManager = exoPlayer.p_2;
			wifiLockManager.d = false;
			wifiLockManager.a();
			c.c.a.a.e0 audioFocusManager = exoPlayer.m;
			audioFocusManager.c_4 = null;
			audioFocusManager.a();

			p0 playerImpl = exoPlayer.d;
			Objects.requireNonNull(playerImpl);
			String hash = Integer.toHexString(System.identityHashCode(playerImpl));
			String deviceInfo = e0.e;
			String registeredModules;
			synchronized (s0.class)
			{
				registeredModules = s0.b;
			}
			Log.i("ExoPlayerImpl", "Release " + hash + " [" + "ExoPlayerLib/2.13.2"
					+ "] [" + deviceInfo + "] [" + registeredModules + "]");

			// Esperar a que el hilo interno termine, como mucho el tiempo
			// configurado
			r0 internalPlayer = playerImpl.g;
			boolean released;
			// The loop re-checks A after every wait because wait can return early. Remaining time
			// is recomputed from a fixed deadline, so the total wait never exceeds w. For example,
			// with w = 500 and a wake-up after 200 ms, the next wait is 300.
			synchronized (internalPlayer)
			{
				if (!internalPlayer.A && internalPlayer.j.isAlive())
				{
					internalPlayer.i.d(7);
					long remaining = internalPlayer.w;
					synchronized (internalPlayer)
					{
						long deadline = internalPlayer.r.b() + remaining;
						boolean interrupted = false;
						while (!internalPlayer.A && remaining > 0L)
						{
							try
							{
								internalPlayer.wait(remaining);
							}
							catch (InterruptedException ie)
							{
								interrupted = true;
							}
							remaining = deadline - internalPlayer.r.b();
						}
						if (interrupted)
						{
							// The interrupt flag is set again only after the loop, so an interrupt
							// does not cut the bounded wait short and is not lost.
							Thread.currentThread().interrupt();
						}
					}
					released = internalPlayer.A;
				}
				else
				{
					released = true;
				}
			}
			if (!released)
			{
				o listenerSet = playerImpl.h;
				listenerSet.b(11, q.a);
				listenerSet.a();
			}
			playerImpl.h.c();
			playerImpl.e.a.removeCallbacksAndMessages(null);
			b1 implAnalytics = playerImpl.m;
			if (implAnalytics != null)
			{
				playerImpl.o.c(implAnalytics);
			}
			g1 idleInfo = playerImpl.x.g(1);
			playerImpl.x = idleInfo;
			g1 resetInfo = idleInfo.a(idleInfo.b);
			playerImpl.x = resetInfo;
			resetInfo.p = resetInfo.r;
			playerImpl.x.q_2 = 0L;

			b1 analyticsCollector = exoPlayer.k_2;
			c1.a_2 eventTime = analyticsCollector.V();
			analyticsCollector.g.put(1036, eventTime);
			o eventListeners = analyticsCollector.h;
			x releaseEvent = new x(eventTime);
			eventListeners.b.a.obtainMessage(1, 1036, 0, releaseEvent).sendToTarget();

			exoPlayer.Q();
			Surface surface = exoPlayer.s;
			if (surface != null)
			{
				if (exoPlayer.t)
				{
					surface.release();
				}
				exoPlayer.s = null;
			}
			if (exoPlayer.I)
			{
				throw null;
			}
			exoPlayer.D = Collections.emptyList();
			// Clearing the field lets m0 or o0 build a new player. A second release call then does
			// nothing.
			player = null;
		}
	}
}
