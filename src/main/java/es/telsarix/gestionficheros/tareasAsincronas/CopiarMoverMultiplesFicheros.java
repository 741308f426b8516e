/*
 * Copies or moves each URI of the shared map into one destination, with the choice fixed at
 * construction from the operation type. For every file it finds a display name and hands it, with
 * the destination folder, URI, subfolder, prefix and overwrite flag, to copyFile or moveFile; a
 * non-null returned URI counts as success. The media scanner is notified about each new URI and,
 * on moves, about the source. After a move the map is emptied before the result reaches the
 * callback.
 */
package es.telsarix.gestionficheros.tareasAsincronas;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentActivity;

import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.transfer.OperationType;

import java.util.Map;

public class CopiarMoverMultiplesFicheros extends OperarFicheros {

	public Uri uriDestino;
	public String carpetaDestino;
	public String subcarpeta;
	public String prefijo;
	public boolean sobrescribir;
	public boolean copiar;

	public CopiarMoverMultiplesFicheros(FragmentActivity activity, SafFileManager gestorFicheros, OperationType tipoOperacion, Map<Uri, Long> ficheros, String carpetaDestino, Uri uriDestino, String subcarpeta, String prefijo,
	                                    boolean sobrescribir) {
		super(activity, gestorFicheros, tipoOperacion, ficheros);
		// Any type other than COPIAR_ELEMENTOS makes this a move.
		copiar = (tipoOperacion == OperationType.COPIAR_ELEMENTOS);
		this.carpetaDestino = carpetaDestino;
		this.uriDestino = uriDestino;
		this.subcarpeta = subcarpeta;
		this.prefijo = prefijo;
		this.sobrescribir = sobrescribir;
	}

	@Override
	public void prepararOperacion() {
		// No es necesaria ninguna operación previa.
	}

	@Override
	public boolean operarFichero(FragmentActivity activity, Uri fichero) {
		// Aborta la operación; se traduce en OPERACION_ABORTADA.
		if (activity.isFinishing() || isCancelled()) {
			throw new NetworkOnMainThreadException();
		}

		String nombre = null;
		Uri resultado = null;
		boolean exito = false;

		ContentResolver resolver = activity.getContentResolver();
		if (resolver != null) {
			try (Cursor c = resolver.query(fichero, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				// The name is taken only when the query yields exactly one row with a DISPLAY_NAME
				// column.
				if (c != null && !c.isClosed() && c.getCount() == 1 && c.moveToFirst()) {
					int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (nameIndex != -1)
						nombre = c.getString(nameIndex);
				}
			}

			if (nombre == null && app.storage.saf.SafFileManager.isFileUri(fichero)) {
				try {
					nombre = fichero.getLastPathSegment();
				} catch (Exception e) {
				}
			}
		}

		// Without a name nothing is copied or moved; the file counts as failed and the loop goes
		// on.
		if (nombre != null && operaciones != null) {
			if (copiar) {
				resultado = operaciones.copyFile(activity, fichero, carpetaDestino, uriDestino, subcarpeta, prefijo, nombre, sobrescribir, callback);
				exito = (resultado != null);
			} else {
				resultado = operaciones.moveFile(activity, fichero, carpetaDestino, uriDestino, subcarpeta, prefijo, nombre, sobrescribir, callback);
				exito = (resultado != null);
			}
		}

		if (resultado != null) {
			try {
				SafFileManager.notifyMediaScanner(activity, resultado);
			} catch (Exception e) {
			}
		}

		if (!copiar) {
			try {
				SafFileManager.notifyMediaScanner(activity, fichero);
			} catch (Exception e) {
			}
		}

		return exito;
	}

	@Override
	public void notificarResultado(FragmentActivity activity, OperationResult resultadoOperacion) {
		// The whole map is emptied after any move result, including a partial failure; this runs
		// only when onPostExecute gets this far.
		if (!copiar && ficheros != null) {
			ficheros.clear();
		}

		if (callback != null)
			callback.onResult(resultadoOperacion, null);
	}
}
