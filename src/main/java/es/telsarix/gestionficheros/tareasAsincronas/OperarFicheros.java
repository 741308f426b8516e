package es.telsarix.gestionficheros.tareasAsincronas;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import androidx.core.os.OperationCanceledException;
import androidx.fragment.app.FragmentActivity;

import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.transfer.OperationType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Tarea que realiza operaciones sobre ficheros como copiar, mover, borrar, etc.,
 * de forma asíncrona.
 */
public abstract class OperarFicheros extends OperarFicherosComun<Void> {

	/**
	 * Ficheros sobre los que realizar las operaciones
	 */
	public Map<Uri, Long> ficheros;


	public OperarFicheros(FragmentActivity activity, SafFileManager gestorFicheros, OperationType tipoOperacion, Map<Uri, Long> ficheros) {
		super(activity, gestorFicheros, tipoOperacion);
		this.ficheros = ficheros;
	}

	/**
	 * Configura las características del diálogo de progreso antes de mostrarlo por
	 * pantalla. Es llamado por el método {@link #onPreExecute()}.
	 */
	@Override
	public void configurarDialogo() {
		// Replaces the spinner set up in onPreExecute with a 0 to 100 bar that matches the
		// percentages published per file.
		dialogoProgreso.setIndeterminate(false);
		dialogoProgreso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialogoProgreso.setMax(100);
		dialogoProgreso.setProgress(0);
	}

	/**
	 * Permite realizar tareas previas antes de la ejecución principal.
	 */
	public abstract void prepararOperacion();

	/**
	 * Realiza la operación sobre el fichero indicado.
	 * @return True si la operación se completó con éxito. False en caso contrario.
	 */
	public abstract boolean operarFichero(FragmentActivity activity, Uri fichero);

	@Override
	public OperationResult doInBackground(Void... params) {
		return ejecutarOperacion();
	}

	/**
	 * Ejecuta la operación condigurada.
	 * @return Resultado de la operación.
	 */
	public OperationResult ejecutarOperacion() {
		// Starts as ERROR, so the generic catch inside the loop returns ERROR, and so does any run
		// with a failed file.
		OperationResult exitoOperacionGeneral = OperationResult.ERROR;

		int total, actual = 0;
		boolean exito = true;
		Set<Uri> uris;

		// Returns null, not a result, when the task was cancelled before starting or when there is
		// no file map.
		if (this.isCancelled())
			return null;

		if (ficheros == null) {
			this.cancel(true);
			return null;
		}

		// total is read from the map before any file is processed. With an empty map the loop
		// never runs, the division below is never reached, and the result is EXITO.
		total = ficheros.size();

		// Preparar la operación
		prepararOperacion();

		// Para evitar errores con ConcurrentModificationException
		uris = new HashMap<>(ficheros).keySet();

		FragmentActivity activity = actividad.get();

		if (activity == null || activity.isFinishing() || isCancelled()) {
			this.cancel(true);
			return null;
		}

		// A per-file failure only clears exito, and the loop goes on. An exception stops the
		// operation at the current file and returns a result that matches its type.
		for (Uri uri : uris) {
			int progreso;
			try {
				if (!operarFichero(activity, uri)) {
					exito = false;
				}
			} catch (SecurityException e) {
				// Missing permissions suppress the result message, so onPostExecute shows the
				// usage tips instead.
				mostrarResultado = false;
				return OperationResult.FALTAN_PERMISOS;
			} catch (OperationCanceledException e) {
				return OperationResult.CONFLICTO_NOMBRE;
			} catch (NetworkOnMainThreadException e) {
				return OperationResult.OPERACION_ABORTADA;
			} catch (Exception e) {
				this.cancel(true);
				return exitoOperacionGeneral;
			}

			actual++;

			// Integer percentage, for example 3 of 7 files done gives 300 / 7 = 42.
			progreso = (actual * 100 / total);
			publishProgress(progreso);
		}

		// This only empties the copied key set. ficheros itself is left as the subclasses changed
		// it.
		uris.clear();

		if (exito) {
			exitoOperacionGeneral = OperationResult.EXITO;
		}

		return exitoOperacionGeneral;
	}

	@Override
	public void onProgressUpdate(Integer... progreso) {
		super.onProgressUpdate(progreso);
		// Actualizar el progreso de la tarea
		if (dialogoProgreso != null)
			dialogoProgreso.setProgress(progreso[0]);
	}
}
