package es.telsarix.gestionficheros.tareasAsincronas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.storage.FileOperations;
import app.storage.MediaUtils;
import app.storage.SafFileManager;
import app.transfer.OperationResult;
import app.transfer.OperationType;

import es.telsarix.simplegallery.R;

import java.lang.ref.WeakReference;

/**
 * Tarea que realiza operaciones sobre ficheros como copiar, mover, borrar, etc.,
 * de forma asíncrona.
 */
public abstract class OperarFicherosComun<T> extends AsyncTask<T, Integer, OperationResult> implements LifecycleObserver {

	/**
	 * Referencia a la actividad que lanzó la tarea
	 */
	public final WeakReference<FragmentActivity> actividad;

	/**
	 * Cleared on every exit from onPostExecute and onCancelled, so the task holds no callback once
	 * it has finished.
	 */
	public FileOperations.Callback callback;

	/**
	 * Informar al usuario de los mensajes y/o resultados de las operaciones.
	 */
	public boolean mostrarResultado;

	public SafFileManager gestorFicheros;

	public app.storage.saf.SafFileManager operaciones;

	public ProgressDialog dialogoProgreso;

	public OperationType tipoOperacion;

	public OperarFicherosComun(FragmentActivity activity, SafFileManager gestorFicheros, OperationType tipoOperacion) {
		activity.getLifecycle().addObserver(this);
		// Weak reference so a running task does not keep a closed activity alive. Every use checks
		// it for null.
		this.actividad = new WeakReference<>(activity);
		this.gestorFicheros = gestorFicheros;
		// operaciones is read from the manager once, here. A later change to
		// gestorFicheros.storage is not seen by this task.
		this.operaciones = gestorFicheros.storage;
		mostrarResultado = true;
		this.tipoOperacion = tipoOperacion;
	}

	/**
	 * Configura las características del diálogo de progreso antes de mostrarlo por
	 * pantalla.
	 */
	public abstract void configurarDialogo();

	/**
	 * Permite notificar al usuario del resultado de la operación.
	 * @param activity  Referencia a la actividad lanzadora, por si está siendo
	 *                  notificada la información a la propia actividad.
	 * @param resultado indica el resultado de realizar la operación
	 */
	public abstract void notificarResultado(FragmentActivity activity, OperationResult resultado);

	@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
	public void liberarRecursos() {
	  // Cancelling stops the per-file loop at the next file, and completion goes to onCancelled
	  // instead of onPostExecute.
	  cancel(true);
	}

	@Override
	public void onCancelled() {
		// The dialog is dismissed first, so it is never left on screen after a cancel.
		MediaUtils.dismissDialog(dialogoProgreso);
		try {  // Evitar excepciones con hilo en segundo plano.
		  if (actividad != null)
			  actividad.clear();
		} catch (Exception e) {

		}
		callback = null;

		super.onCancelled();
	}

	@Override
	public void onPostExecute(OperationResult resultadoOperacion) {
		super.onPostExecute(resultadoOperacion);

		MediaUtils.dismissDialog(dialogoProgreso);

		// A cancelled task reports nothing and only drops its callback.
		if (this.isCancelled()) {
			callback = null;
			return;
		}

	  FragmentActivity activity = null;

		// With no live activity there is no window to show messages in, so the task ends silently.
		if (actividad == null || (activity = actividad.get()) == null || activity.isFinishing() || activity.isDestroyed()) {
			this.cancel(true);
			callback = null;
			return;
		}

		// When mostrarResultado is false, only the usage tips are shown. notificarResultado and
		// the toasts are skipped.
		if (mostrarResultado == false) {

			gestorFicheros.showUsageTips(activity);

			callback = null;
			return;
		}

		// Subclasses get the result before the toast is shown.
		notificarResultado(activity, resultadoOperacion);

		if (resultadoOperacion == OperationResult.EXITO) {
			MediaUtils.showToast(activity, tipoOperacion.doneRes);
		} else if (resultadoOperacion == OperationResult.CONFLICTO_NOMBRE) {
			MediaUtils.showToast(activity, R.string.gf_conflictoNombre);
		} else if (resultadoOperacion != OperationResult.FALTAN_PERMISOS) {
			MediaUtils.showToast(activity, R.string.gf_errorOperarElementosSeleccionados);
		}

		try {  // Evitar excepciones con hilo en segundo plano.
		  actividad.clear();
		} catch (Exception e) { /* */ }

		callback = null;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();

		// Mostrar el diálogo de progreso mientras se ejecuta la operación.

		Activity activity = null;

		if (actividad != null) {
			activity = actividad.get();
		}

		// Without a live activity no dialog can be built. Cancelling here makes ejecutarOperacion
		// return at once through its isCancelled check.
		if (activity == null || activity.isFinishing()) {
			cancel(true);
			return;
		}

		String mensaje = activity.getString(tipoOperacion.progressRes);

		dialogoProgreso = new ProgressDialog(activity);
		dialogoProgreso.setMessage(mensaje);
		dialogoProgreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user cannot dismiss the dialog while files are being processed.
		dialogoProgreso.setCancelable(false);
		dialogoProgreso.setCanceledOnTouchOutside(false);

		// Runs after the defaults above, so subclasses can replace the spinner style.
		configurarDialogo();

		MediaUtils.showDialog(activity, dialogoProgreso);
	}
}
