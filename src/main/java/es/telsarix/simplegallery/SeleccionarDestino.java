/*
 * Lets the user choose a destination by showing an AlbumListFragment in pick-destination mode
 * inside its container. When a request 234 result comes back OK with a URI, that URI becomes this
 * activity's result, with the dsFdesdeSAF extra set, and the screen closes through onBackPressed.
 * Results for other requests go to FileManagerActivity's handling. The up arrow also closes the
 * screen through onBackPressed.
 */
package es.telsarix.simplegallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.gallery.ui.FileManagerActivity;
import app.gallery.fragment.AlbumListFragment;

public class SeleccionarDestino extends FileManagerActivity {

    public interface IntentCallback {
        void deliver(Intent data);
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_seleccionar_destino);

        // Llamar al título..
        setTitle(R.string.seleccionarDestino);

        AlbumListFragment alf = new AlbumListFragment();
        // Pasarle el argumento: modoVisualizar = false
        Bundle arguments = new Bundle();
        // Visualize mode is off and pick-destination mode is on, the opposite pairing from
        // MainActivity.createFragment.
        arguments.putBoolean("kFmodoVisualizar", false);
        arguments.putBoolean("kFmodoPickDestino", true);
        alf.setArguments(arguments);
        // Colocar el fragment en el contenedor...
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // replace leaves only this fragment in contenedorSeleccionar; on recreation, a new
        // fragment replaces any restored one.
        trans.replace( R.id.contenedorSeleccionar, alf );
        trans.commit();
    }

    @Override
    public void onActivityResult( int requestCode, final int resultCode, Intent data ) {
        if (requestCode==234) {
            if (resultCode==RESULT_OK) {
                // For request 234 the superclass sees only OK results; cancelled and failed ones
                // are dropped here.
                super.onActivityResult(requestCode, resultCode, data);
                if (data!=null) {
                    Uri uriArbol = data.getData();
                    if (uriArbol!=null) {
                        Intent res = new Intent();
                        res.setData( uriArbol );
                        // The boolean extra tells the caller the result came through this
                        // request-234 path rather than through the album list.
                        res.putExtra( "dsFdesdeSAF", true );
                        setResult(RESULT_OK, res );
                        // setResult must come before onBackPressed, because the result is
                        // delivered when the activity finishes.
                        onBackPressed();
                    }
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
