/*
 * Lets the user rotate and crop the image given as the intent's data URI, and saves the crop as a
 * PNG. Rotate turns the crop view, save asks it for an asynchronous crop, and the finished crop
 * starts a GuardarBitmapFichero task that writes the bitmap in the background. On success the
 * task's ImageSaveCallback listener notifies the media scanner, shows a toast, sets RESULT_OK and
 * leaves the editor. The task follows the activity lifecycle: stopping the activity cancels it,
 * and destroying the activity detaches its listener.
 */
package es.telsarix.simplegallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.os.OperationCanceledException;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.theartofdev.edmodo.cropper.CropImageView;

import app.gallery.ui.FileManagerActivity;
import app.gallery.ui.ImageSaveCallback;
import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.transfer.OperationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Editor simple de imágenes que permite rotar una imagen y extraer un
 * recorte de la misma. El resultado se guarda en un nuevo fichero.
 */
public class EditorImagen extends FileManagerActivity implements CropImageView.OnCropImageCompleteListener {

	public CropImageView vistaRecorte;
	public Uri uriImagen;
	/**
	 * Kept so onDestroy can detach the running task's listener.
	 */
	public GuardarBitmapFichero guardarTarea;

	/**
	 * Guarda la imagen recortada en un nuevo fichero.
	 */
	public static class GuardarBitmapFichero extends AsyncTask<Bitmap, Void, Uri> implements LifecycleObserver {

		/**
		 * Held weakly so the task does not keep the activity alive; doInBackground checks it
		 * before writing, and onCancelled clears it.
		 */
		public final WeakReference<FragmentActivity> actividad;
		public Uri uriOrigen;
		public FileOperations gestorFicheros;
		/**
		 * onPostExecute casts this to ImageSaveCallback, so only that type may be assigned; when
		 * it is null the result is not shown.
		 */
		public OyenteEdicion oyente;

		public interface OyenteEdicion {
		}

		public GuardarBitmapFichero(EditorImagen activity, Uri uriOrigen, FileOperations gestorFicheros) {
			// Registering as an observer lets ON_STOP reach liberarRecursos and cancel the save.
			activity.getLifecycle().addObserver(this);
			this.actividad = new WeakReference<>(activity);
			this.uriOrigen = uriOrigen;
			this.gestorFicheros = gestorFicheros;
		}

		/**
		 * Returns the URI of the written PNG, or null when no target can be created or opened or
		 * the compression fails; Throwables that are not Exceptions, thrown while compressing, are
		 * rethrown.
		 */
		public final Uri guardarBitmap(FragmentActivity activity, Bitmap bitmapImagen) {
			ContentResolver resolver = activity.getContentResolver();
			if (resolver == null)
				return null;

			Uri uriTemp = null;
			Uri uriDestino = null;
			OutputStream os = null;
			boolean exito = true;
			String nombreFichero = null;
			ContentValues itemValues = null;

			// A fresh MediaStore image is inserted when there is no source URI, or when
			// getMediaKind and getUriKind both return 0 for a non-file URI; otherwise a new
			// element is created through the file manager from the source URI.
			if (uriOrigen == null || (app.storage.saf.SafFileManager.getMediaKind(activity, uriOrigen) == 0
					&& !app.storage.saf.SafFileManager.isFileUri(uriOrigen) && app.storage.saf.SafFileManager.getUriKind(activity, uriOrigen) == 0)) {
				// The name is whole seconds since the epoch: a clock reading of 5999 ms gives
				// 5.png.
				nombreFichero = (System.currentTimeMillis() / 1000) + ".png";
				Uri contentUri = null;

				// Below Android 10 the deprecated external content URI is used; from 10 on, the
				// primary external volume is used.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					//noinspection deprecation
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else {
					// Android 10.0 o superior
					contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				}

				if (contentUri == null) {
					return null;
				}

				// Añadir el fichero
				itemValues = new ContentValues();
				itemValues.put(MediaStore.Images.Media.DISPLAY_NAME, nombreFichero);
				// IS_PENDING marks the new row as in progress; it is set back to 0 once the
				// compress attempt ends, whether it succeeded, failed or threw.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Android 10.0 o superior
					itemValues.put(MediaStore.Images.Media.IS_PENDING, 1);
				}

				uriTemp = resolver.insert(contentUri, itemValues);
			} else {
				// With gestorFicheros null this branch leaves uriTemp null, so the method returns
				// null.
				if (gestorFicheros != null) {
					try (Cursor c = resolver.query(uriOrigen, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
						if (c != null && !c.isClosed() && c.getCount() == 1 && c.moveToFirst()) {
							int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (nameIndex != -1)
								nombreFichero = c.getString(nameIndex);
						}
					}

					if (nombreFichero == null && app.storage.saf.SafFileManager.isFileUri(uriOrigen)) {
						try {
							nombreFichero = uriOrigen.getLastPathSegment();
						} catch (Exception e) {
						}
					}

					if (nombreFichero != null) {
						// For example foto.jpg gives the candidates foto_1.jpg to foto_20.jpg, and a
						// name without a dot, foto, gives foto_1 to foto_20.
						String[] elementos = nombreFichero.split("\\.(?=[^.]*$)");
						// Tries suffixes 1 to 20 in order and stops at the first name that gets
						// created. OperationCanceledException moves on to the next suffix, and any other exception
						// ends the save with null.
						for (int i = 1; i < 21; i++) {
							// The split is at the last dot only, so a.b.jpg becomes a.b_1.jpg and
							// so on.
							String nombreFicheroTemp = elementos[0] + "_" + i + (elementos.length > 1 ? "." + elementos[1] : "");
							try {
								// The callback does nothing; the outcome is read from the returned
								// URI and from exceptions.
								uriTemp = ((SafFileManager) gestorFicheros).createElement(activity, null, uriOrigen,
										null, null, nombreFicheroTemp, false, new FileOperations.Callback() {

											@Override
											public void onResult(OperationResult operationResult, List<Uri> uris) {
											}

											@Override
											public void onCreated(boolean success, long size, Uri uri) {
											}

											@Override
											public void onDeleted(boolean success, long size, Uri uri) {
											}

											@Override
											public void onCopiedOrMoved(boolean success, long size, long lastModified, Uri uriSource, Uri uriDest) {
											}
										});
							} catch (OperationCanceledException e) {
								uriTemp = null;
								continue;
							} catch (Exception e) {
								return null;
							}

							// A null return without an exception also ends the loop, and the check
							// below then returns null; uriTemp is likewise null if all 20 names
							// raise OperationCanceledException.
							break;
						}
					}
				}
			}

			if (uriTemp == null)
				return null;

			// A file URI is written directly only when it already names an existing regular file;
			// otherwise the content resolver stream below is used.
			if (app.storage.saf.SafFileManager.isFileUri(uriTemp)) {
				// Fichero real
				// Extraer la ruta del fichero
				String path = uriTemp.getPath();
				File file = null;
				if (path != null) {
					file = new File(path);

					if (file.exists() && file.isFile()) {
						// Obtener una referencia al fichero existente con este nombre.
						try {
							os = new FileOutputStream(file);
						} catch (Exception e) {
						}
					}
				}
			}

			if (os == null) {
				// Bien se ha usado un Uri SAF o los mecanismos previos para trabajar con
				// ficheros han fallado.
				try {
					os = resolver.openOutputStream(uriTemp);
				} catch (Exception e) {
				}
			}

			if (os == null) {
				return null;
			} else {
				try {
					// Success depends on compress's return value; only then is uriTemp reported as
					// the destination.
					if (bitmapImagen.compress(Bitmap.CompressFormat.PNG, 100, os)) {
						uriDestino = uriTemp;
					} else {
						exito = false;
					}
				} catch (Exception e) {
					exito = false;
				} catch (Throwable e) {
					try {
						os.close();
					} catch (Exception e2) {
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && itemValues != null) {
						// Android 10.0 o superior
						// Finalizar el bloqueo
						itemValues.clear();
						itemValues.put(MediaStore.Images.Media.IS_PENDING, 0);
						resolver.update(uriTemp, itemValues, null, null);
					}
					throw e;
				}
			}

			// The stream is closed after compress and before the pending flag is cleared, so the
			// row is unlocked only once writing has ended.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e2) {
				}
			}

			if (exito == false) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && itemValues != null) {
					// Android 10.0 o superior
					// Finalizar el bloqueo
					itemValues.clear();
					itemValues.put(MediaStore.Images.Media.IS_PENDING, 0);
					resolver.update(uriTemp, itemValues, null, null);
				}
				uriDestino = null;
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && itemValues != null) {
					// Android 10.0 o superior
					// Finalizar el bloqueo
					itemValues.clear();
					itemValues.put(MediaStore.Images.Media.IS_PENDING, 0);
					resolver.update(uriTemp, itemValues, null, null);
				}
			}

			return uriDestino;
		}

		@Override
		public Uri doInBackground(Bitmap... params) {
			Uri uri = null;

			FragmentActivity activity = null;

			// No save is attempted once the activity is gone, finishing or destroyed, or once the
			// task was cancelled.
			if (actividad == null || (activity = actividad.get()) == null || activity.isFinishing() || activity.isDestroyed() || isCancelled()) {
				cancel(true);
				return null;
			}

			try {
				uri = guardarBitmap(activity, params[0]);
			} catch (Exception e) {
				// Cancelling on an exception makes AsyncTask call onCancelled instead of
				// onPostExecute, so no toast is shown.
				cancel(true);
			}

			return uri;
		}

		@Override
		public void onPostExecute(Uri uriDestino) {
			super.onPostExecute(uriDestino);

			// A task cancelled after the write, for example by ON_STOP, reports nothing even if
			// the file was saved.
			if (this.isCancelled())
				return;

			if (oyente != null) {
				ImageSaveCallback callback = (ImageSaveCallback) oyente;

				if (uriDestino != null) {
					try {
						SafFileManager.notifyMediaScanner(callback.editorImagen, uriDestino);
					} catch (Exception e) {
					}

					MediaUtils.showToast(callback.editorImagen, R.string.exitoEdicionImagen);
					// The result is set before leaving so the caller receives RESULT_OK.
					callback.editorImagen.setResult(Activity.RESULT_OK);

					try {
						// If onBackPressed throws, finish is tried, and an error toast is shown
						// only if that also fails.
						callback.editorImagen.onBackPressed();
					} catch (Exception e) {
						try {
							callback.editorImagen.finish();
						} catch (Exception e2) {
							MediaUtils.showToast(callback.editorImagen, R.string.errorNoEsperadoContactaDesarrollador);
						}
					}
				} else {
					MediaUtils.showToast(callback.editorImagen, R.string.errorGuardarImagenRecortada);
				}

				oyente = null;
			}
		}

		@Override
		public void onCancelled() {

			try {  // Evitar excepciones con hilo en segundo plano.
				if (actividad != null)
					actividad.clear();
			} catch (Exception e) {

			}

			oyente = null;

			super.onCancelled();
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void liberarRecursos() {
			// Dropping the listener first means a result delivered later cannot touch the editor.
			oyente = null;
			cancel(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor_imagen);
		setTitle(R.string.editorImagen);

		Intent in = getIntent();

		if (in != null) {
			uriImagen = in.getData();

			// Without a data URI the crop view is never looked up, and vistaRecorte stays null.
			if (uriImagen != null) {
				vistaRecorte = (CropImageView) findViewById(R.id.cropImageView);
				vistaRecorte.setOnCropImageCompleteListener(this);
				vistaRecorte.setImageUriAsync(uriImagen);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recorte, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		if (vistaRecorte != null) {
			vistaRecorte.clearImage();
			vistaRecorte.setOnCropImageCompleteListener(null);
		}
		vistaRecorte = null;
		// The task itself keeps running; only its listener is cleared, so no UI calls reach the
		// destroyed activity.
		if (guardarTarea != null) guardarTarea.oyente = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.rotarIzq) {
			rotarImagenRecorte(null);
		} else if (id == R.id.guardarEdicion) {
			guardarImagenRecortada(null);
		} else if (id == android.R.id.home) {
			this.finish();
		}

		// Every item, known or not, is reported as handled.
		return true;
	}

	/**
	 * Permite rotar la imagen 90º antihorario en el recorte.
	 * @param v Referencia a la vista
	 */
	public void rotarImagenRecorte(View v) {
		// Without a data URI there is no crop view, and rotate and save do nothing.
		if (vistaRecorte == null) return;
		vistaRecorte.rotateImage(-90);
	}

	/**
	 * Guarda la imagen recortada en un nuevo fichero.
	 * @param v Referencia a la vista
	 */
	public void guardarImagenRecortada(View v) {
		if (vistaRecorte == null) return;
		// The crop result arrives in onCropImageComplete, which onCreate registered as the
		// listener.
		vistaRecorte.getCroppedImageAsync();
	}

	@Override
	public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
		if (result.getError() != null) {
			MediaUtils.showToast(this, R.string.errorGuardarImagenRecortada);
			// On a crop error the editor stays open with RESULT_CANCELED set.
			setResult(RESULT_CANCELED);
		} else {
			Bitmap bitmap = result.getBitmap();
			// Each save starts a new task; guardarTarea keeps only the latest, which is the one
			// onDestroy detaches.
			guardarTarea = new GuardarBitmapFichero(this, uriImagen, fileManager);
			guardarTarea.oyente = new ImageSaveCallback(this);
			guardarTarea.execute(bitmap);
		}
	}
}
