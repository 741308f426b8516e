/*
 * Keeps pending permission requests keyed by an integer id and asks the system, under request code
 * 0, for every permission they still lack. requestMissing builds that system request and returns a
 * listener that forwards the answer back to onRequestPermissionsResult. That method classifies the
 * answer into a PermissionResult, then notifies, retries or closes each pending entry's owner,
 * which it reaches by casting the owner to PermissionHostActivity. The requests map is shared
 * between these steps and is replaced by clearRequests once an outcome is final.
 */
package app.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.gallery.ui.PermissionHostActivity;

import es.telsarix.simplegallery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe para gestionar de maneira consistente as outorgas de permisos
 * de manera individual por funcionalidade quando são accedidas.
 */
public class PermissionRequester implements PermissionResultListener, PermissionHolder {

    // ------------------------------------------------------------------------
    // PERMISSIONRESULT
    // ------------------------------------------------------------------------

    /**
     * Resultados da recepção de permisos.
     */
    public enum PermissionResult {
        /**
         * Every permission in the result was granted.
         */
        CONCEDIDOS,
        /**
         * Some permissions were denied, but at least one still allows a rationale, so asking again
         * is possible.
         */
        CONCEDIDOS_PARCIAL_REINTENTAR,
        /**
         * Some permissions were denied and none allows a rationale.
         */
        CONCEDIDOS_PARCIAL_NO_REINTENTAR,
        /**
         * The result arrays were empty, so nothing is decided and the pending entries are kept.
         */
        OMITIR,
        /**
         * The request code is not 0, so the result is not this delegation's and true is returned.
         */
        SUPER,
    }

    // ------------------------------------------------------------------------
    // CAMPOS
    // ------------------------------------------------------------------------

    public Map<Integer, PermissionEntry> requests;

    // ------------------------------------------------------------------------
    // CONSTRUÇÃO DE OBJECTOS
    // ------------------------------------------------------------------------

    public PermissionRequester() {
        // Starts with an empty map, so isGranted and requestMissing can be called right away.
        this.clearRequests();
    }

    /**
     * Limpa as entradas mantidas polo xestor de permisos, deixando-o disponível para outra solicitude.
     */
    @SuppressLint("UseSparseArrays") /*HashMap é suficiente.*/
    public final void clearRequests() {
        // Assigns a new empty map instead of emptying the old one, so any reference still held to
        // the old map keeps seeing its entries.
        this.requests = new HashMap<>();
    }

    // ------------------------------------------------------------------------
    // MÉTODOS INTERFAZ REQUESTPERMISSIONSRESULTCALLBACK
    // ------------------------------------------------------------------------

    /**
     * Qualquer intento este método em delegação deveria atender nestes termos.
     * @see PermissionResultListener#onRequestPermissionsResult(Activity, int, String[], int[])
     */
    @Override
    public boolean onRequestPermissionsResult(Activity activity, int requestCode,
                                              String[] permissions, int[] grantResults) {
        PermissionResult pr;

        switch (requestCode) {
            case 0 /*PERMISSION_REQUEST_CODE*/:
                // Each requested permission starts as granted, so a name with no matching entry in
                // grantResults counts as granted. Duplicate names collapse to one key.
                Map<String, Integer> perms = new HashMap<>();

                for (String s : permissions) {
                    perms.put(s, PackageManager.PERMISSION_GRANTED);
                }

                if (grantResults.length > 0) {
                    for (int i = 0; i < grantResults.length; i++) {
                        // grantResults is read in parallel with permissions, so it must not be
                        // longer than permissions. For a repeated name, the later result wins.
                        perms.put(permissions[i], grantResults[i]);
                    }

                    boolean tudoOutorgado = true;

                    // Once a denied result is found, the flag stays false. For example, GRANTED,
                    // DENIED, GRANTED ends with false.
                    for (Integer result : perms.values()) {
                        if (!tudoOutorgado || result != PackageManager.PERMISSION_GRANTED) {
                            tudoOutorgado = false;
                        }
                    }

                    if (tudoOutorgado) {
                        pr = PermissionResult.CONCEDIDOS;
                    } else {
                        // The flag is reused with a new meaning: it turns true as soon as any
                        // permission reports that a rationale should be shown, and then stays
                        // true.
                        tudoOutorgado = false;

                        for (String perm : perms.keySet()) {
                            // Example: camera denied but still asking for a rationale gives
                            // CONCEDIDOS_PARCIAL_REINTENTAR. Camera denied with the user's choice
                            // not to be asked again makes this check return false, and the result
                            // is CONCEDIDOS_PARCIAL_NO_REINTENTAR.
                            if (!tudoOutorgado && !activity.shouldShowRequestPermissionRationale(perm)) {
                                continue;
                            }

                            tudoOutorgado = true;
                        }

                        if (tudoOutorgado) {
                            pr = PermissionResult.CONCEDIDOS_PARCIAL_REINTENTAR;
                        } else {
                            Toast.makeText(activity, R.string.msssa_caracteristicaDeshabilitadaFaltanPermisosVeAjustes, Toast.LENGTH_LONG).show();

                            pr = PermissionResult.CONCEDIDOS_PARCIAL_NO_REINTENTAR;
                        }
                    }
                } else {
                    pr = PermissionResult.OMITIR;
                }
                break;
            default:
                pr = PermissionResult.SUPER;
                break;
        }

        switch (pr) {
            case CONCEDIDOS:
                // Every pending owner is told the permissions were granted. Each owner must be a
                // PermissionHostActivity, or the cast throws.
                for (PermissionEntry pe : this.requests.values()) {
                    ((PermissionHostActivity) pe.owner).galleryActivity.onPermissionsGranted();
                }
                break;
            case CONCEDIDOS_PARCIAL_REINTENTAR:
                // Loops over a copy, so entries can be removed from this.requests inside the loop
                // without a ConcurrentModificationException.
                Map<Integer, PermissionEntry> requests2 = new HashMap<>(this.requests);
                for (Map.Entry<Integer, PermissionEntry> pe : requests2.entrySet()) {
                    int id = pe.getKey();
                    // An entry whose own permissions are now all granted is notified and removed.
                    // The entries left are the ones the dialog still has to resolve.
                    if (this.isGranted(activity, id)) {
                        ((PermissionHostActivity) pe.getValue().owner).galleryActivity.onPermissionsGranted();
                        this.requests.remove(id);
                    }
                }

                // Clears only the copy; this.requests keeps the unresolved entries.
                requests2.clear();

                String message2 = activity.getString(R.string.msssa_appNecesitaPermisos);
                // Creamos un "listener" para los botons.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Asks again for what is still missing. The new system result
                                // arrives with code 0 and comes back through this method.
                                PermissionRequester.this.requestMissing(activity);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining ends every pending request: each owner's activity is
                                // backed out and finished, then the map is cleared.
                                Toast.makeText(activity, R.string.msssa_caracteristicaDeshabilitadaFaltanPermisos, Toast.LENGTH_LONG).show();

                                PermissionRequester permissionRequester = PermissionRequester.this;
                                for (PermissionEntry pe : permissionRequester.requests.values()) {
                                    PermissionHostActivity pha = (PermissionHostActivity) pe.owner;

                                    // Esta má solución, habendo máis solicitudes que en
                                    // principio poderia responderse con unha mensaxe, faise
                                    // finalizar todas as activitis requiridas sen atender
                                    // o decorrer nas solicitudes.
                                    pha.galleryActivity.onBackPressed();
                                    pha.galleryActivity.finish();
                                }
                                permissionRequester.clearRequests();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.temaCustomDialogos);
                builder.setMessage(message2);
                builder.setPositiveButton(activity.getString(R.string.msssa_yes), dialogClickListener);

                builder.setNegativeButton(activity.getString(R.string.msssa_no), dialogClickListener);

                // Cancel and outside touches are turned off, so the dialog ends only through one
                // of its two buttons, and each button resolves the pending entries.
                Dialog dialog = builder.create();
                dialog.setCancelable(false); // Para que no se pueda sair con BACK.
                dialog.setCanceledOnTouchOutside(false); // Para que no se pueda sair clicando en fora da caixa.
                dialog.show();

                // Returns before clearRequests below, so the unresolved entries stay available for
                // the dialog's buttons.
                return false;
            case CONCEDIDOS_PARCIAL_NO_REINTENTAR:
                // Entries whose permissions are all granted are notified; the owners of the rest
                // are backed out and finished. The map is cleared after the switch.
                for (Map.Entry<Integer, PermissionEntry> pe : this.requests.entrySet()) {
                    PermissionOwner po = pe.getValue().owner;
                    int id = pe.getKey();
                    if (this.isGranted(activity, id)) {
                        ((PermissionHostActivity) po).galleryActivity.onPermissionsGranted();
                    } else {
                        // Esta má solución, habendo máis solicitudes que en
                        // principio poderia responderse con unha mensaxe, faise
                        // finalizar todas as activitis requiridas sen atender
                        // o decorrer nas solicitudes.
                        PermissionHostActivity pha = (PermissionHostActivity) pe.getValue().owner;

                        pha.galleryActivity.onBackPressed();
                        pha.galleryActivity.finish();
                    }
                }
                break;
            case OMITIR:
                // The requests are kept because nothing was answered. false marks the result as
                // belonging to this delegation.
                return false;
            case SUPER:
                // The map is left untouched for a request code that is not this delegation's.
                return true;
        }

        // Reached after CONCEDIDOS and CONCEDIDOS_PARCIAL_NO_REINTENTAR, whose outcomes are final.
        this.clearRequests();

        return false;
    }

    // ------------------------------------------------------------------------
    // MÉTODOS PRÓPRIOS
    // ------------------------------------------------------------------------

    public boolean isGranted(Context context, int requestCode) {
        // requestCode is a key of requests, not the system request code. An unknown key gives
        // null, and the next line then throws NullPointerException.
        PermissionEntry pe = this.requests.get(requestCode);
        List<String> missingPermissions = this.filterDenied(context, Arrays.asList(pe.permissions));

        return missingPermissions.isEmpty();
    }

    public PermissionResultListener requestMissing(Activity activity) {
        // Returns null when nothing is pending.
        if (this.requests.isEmpty()) {
            // non se fai nada porque non se requere executar ningún permiso.
            return null;
        } else {
            List<String> wantedPermissions = new ArrayList<>();
            for (PermissionEntry pe : this.requests.values()) {
                // A permission shared by several entries is added once per entry; filterDenied
                // removes the duplicates.
                wantedPermissions.addAll(Arrays.asList(pe.permissions));
            }

            List<String> missingPermissions = this.filterDenied(activity, wantedPermissions);
            boolean allGranted = missingPermissions.isEmpty();

            // Only denied permissions go to the system, all under code 0, so the result reaches
            // the case 0 branch.
            if (!allGranted) {
                // Pídense ao sistema só os permisos que aínda faltan.
                activity.requestPermissions(
                        missingPermissions.toArray(new String[missingPermissions.size()]),
                        0 /*PERMISSION_REQUEST_CODE*/);
            }

            // null means nothing was requested. Otherwise the caller gets a listener to hand the
            // system result to.
            if (allGranted) {
                return null;
            } else {
                return new PermissionResultListener() {
                    @Override
                    public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
                        // Forwards to the enclosing requester, so the result is judged against its
                        // requests at that moment.
                        return PermissionRequester.this.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
                    }
                };
            }
        }
    }

    /**
     * Returns each distinct wanted permission that ContextCompat reports as not granted, in the
     * set's iteration order rather than the input order. For example, CAMERA, CAMERA, STORAGE with
     * only CAMERA granted gives STORAGE; an empty input gives an empty list.
     */
    public final List<String> filterDenied(Context context, List<String> wantedPermissions) {
        // define the permissions to request
        Set<String> possibleWantedPermissions = new HashSet<>(wantedPermissions);
        List<String> missingPermissions = new ArrayList<>();
        for (String perm : possibleWantedPermissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, perm) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Permiso aínda non concedido.
                missingPermissions.add(perm);
            }
        }
        return missingPermissions;
    }
}
