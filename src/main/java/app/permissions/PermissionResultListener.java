package app.permissions;

import android.app.Activity;

/**
 * Método para receber o resultado da solicitude de permisos ao sistema operativo, à semelhança
 * de {@code ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int,
 * String[], int[])}. Esta classe está pensada para facilitar a delegação desde a Activity que
 * recebe os eventos da resposta às solicitudes de permiso.
 */
public interface PermissionResultListener {
    /**
     * Atende o resultado de uma solicitude de permisos em nome da Activity que o recebeu.
     *
     * @param activity A activity participante no controlo de permisos.
     * @param requestCode O código da solicitud de permisos.
     * @param permissions As permisos pedidos para esta solicitud.
     * @param grantResults Os resultados da solicitud de permisos. Um por permiso, na mesma posição.
     *
     * @return true se a solicitude não corresponde a esta delegação.
     */
    public boolean onRequestPermissionsResult(Activity activity, int requestCode,
                                              String[] permissions, int[] grantResults);
}
