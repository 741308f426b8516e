package app.gallery.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.gallery.ui.items.ItemSource;
import app.gallery.ui.items.Listener;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.ui.PlayerView;

import es.telsarix.simplegallery.R;
import es.telsarix.simplegallery.adapters.MediaVisualizadorAdapter;

public class VideoViewerFragment extends FileUriFragment implements Listener
{
	public ItemSource adapter;

	public PlayerView playerView;
	public SimpleExoPlayer player;
	public ImageView playIcon;
	public long playbackPosition;
	public boolean wasPlaying;

	public static final int INITIAL_INDEX = 0;

	public void setAdapter(ItemSource adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The player is created before onCreateView so it can attach it. If getContext() is null, no
		// player is created.
		createPlayer();

		// Inicializar la posición del vídeo
		playbackPosition = 1L;
		// The value 1L marks "no saved position": onSaveInstanceState skips saving it, and the
		// end-of-playback handler resets to it.
		wasPlaying = false;

		// Si ha habido rotación de la pantalla, recuperar atributos del estado
		// guardado
		if (savedInstanceState != null)
		{
			// The playing flag is only read when a position was saved: onSaveInstanceState writes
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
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
					updatePlayback(player, player == null ? true : !player.getPlayWhenReady());
				}
			});

			// This runs after playIcon is looked up, because prepareMedia returns early without
			// it.
			prepareMedia();
		}

		return root;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Liberar el player en función del SDK
		if (Build.VERSION.SDK_INT > 23)
		{
			releasePlayer();
		}
		if (adapter != null)
		{
			// This assumes the adapter is a MediaVisualizadorAdapter. Any other ItemSource throws
			// ClassCastException here and in onStart.
			MediaVisualizadorAdapter mediaAdapter = (MediaVisualizadorAdapter) adapter;
			mediaAdapter.observers.remove(this);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The player is only dropped here. Its release has already happened in onStop or onPause.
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
	public void onPause()
	{
		super.onPause();

		// Guardar la posición del vídeo y liberar el player en función del SDK
		playbackPosition = (player != null) ? (int) player.getCurrentPosition() : 1L;
		// Both values must be read before updatePlayback(player, false) below. Otherwise
		// wasPlaying would already reflect the paused player.
		wasPlaying = player != null && player.getPlayWhenReady();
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
			player.setPlayWhenReady(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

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
	public void onStart()
	{
		super.onStart();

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
			// The contains check stops duplicate registration when onStart runs more than once while
			// the adapter is set.
			if (!mediaAdapter.observers.contains(this))
				mediaAdapter.observers.add(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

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
		Context context = getContext();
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
				DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
						userAgent);
				DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
				MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
						extractorsFactory).createMediaSource(MediaItem.fromUri(uri));

				player.setMediaSource(mediaSource);

				player.prepare();

				// Restaurar la posición y el estado de reproducción
				if (player != null)
				{
					// Playback is paused before seeking to the saved position. It then resumes
					// only if it was playing when the state was saved.
					player.setPlayWhenReady(false);
					player.seekTo(player.getCurrentWindowIndex(), playbackPosition);
					updatePlayback(player, wasPlaying);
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
	public final void updatePlayback(SimpleExoPlayer player,
			boolean updatePlayWhenReady)
	{
		if (player != null)
		{
			// The icon is hidden while playing and shown when paused. Nothing changes when player
			// is null, so the click handler's true branch has no effect without a player.
			playIcon.setVisibility(updatePlayWhenReady ? View.INVISIBLE : View.VISIBLE);
			player.setPlayWhenReady(updatePlayWhenReady);
		}
	}

	/**
	 * Método para crear el player
	 */
	public final void createPlayer()
	{
		Context context = getContext();
		if (context != null)
		{
			player = new SimpleExoPlayer.Builder(context).build();

			player.addListener(new Player.EventListener()
			{
				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
				{
					// Mantener la pantalla encendida solo mientras se reproduce
					if (playerView != null)
					{
						if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING)
							playerView.setKeepScreenOn(playWhenReady);
						else
							playerView.setKeepScreenOn(false);
					}
					// Al terminar, volver al inicio y pausar
					if (playbackState == Player.STATE_ENDED)
					{
						// Resetting to the marker means a later save writes nothing and a
						// recreated fragment starts from the default position.
						playbackPosition = 1L;
						wasPlaying = false;
						if (player != null)
						{
							player.setPlayWhenReady(false);
							player.seekTo(player.getCurrentWindowIndex(), 1L);
							updatePlayback(player, false);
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
		if (player != null)
		{
			player.release();
			// Clearing the field lets onResume or onStart build a new player. A second release call
			// then does nothing.
			player = null;
		}
	}
}
