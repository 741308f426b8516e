/*
 * Deletes every URI of the shared map as the per-file step of the base class loop. Each deleted
 * URI is dropped from that map, and the media scanner is notified for every URI whether or not it
 * was deleted; the final result is only forwarded to the callback.
 */
package es.telsarix.gestionficheros.tareasAsincronas;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import androidx.fragment.app.FragmentActivity;

import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.transfer.OperationType;

import java.util.Map;

public class BorrarMultiplesFicheros extends OperarFicheros {

	public String nombreFichero = null;

	public BorrarMultiplesFicheros(FragmentActivity activity, SafFileManager gestorFicheros, OperationType tipoOperacion, Map<Uri, Long> ficheros, String nombreFichero) {
		super(activity, gestorFicheros, tipoOperacion, ficheros);
		this.nombreFichero = nombreFichero;
	}

	@Override
	public void prepararOperacion() {
		// No hay información que obtener con antelación.
	}

	@Override
	public boolean operarFichero(FragmentActivity activity, Uri uri) {
		// Aborta la operación; se traduce en OPERACION_ABORTADA.
		if (activity.isFinishing() || isCancelled()) {
			throw new NetworkOnMainThreadException();
		}
		boolean exito = false;

		// With operaciones null the file counts as failed, so the run ends as ERROR.
		if (operaciones != null && operaciones.deleteFile(activity, uri, -1l, nombreFichero, callback)) {
			exito = true;
		}

		if (exito) {
			try {
				// Removing entries during the loop works because ejecutarOperacion walks a copied
				// key set; afterwards the map holds only the URIs that were not deleted.
				if (ficheros != null)
					ficheros.remove(uri);
			} catch (Exception e) {
			}
		}

		try {
			SafFileManager.notifyMediaScanner(activity, uri);
		} catch (Exception e) {
		}

		return exito;
	}

	@Override
	public void notificarResultado(FragmentActivity activity, OperationResult resultadoOperacion) {
		if (callback != null)
			callback.onResult(resultadoOperacion, null);
	}
}
