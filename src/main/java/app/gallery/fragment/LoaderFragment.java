package app.gallery.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.gallery.callback.GalleryHost;

/**
 * Clase base de cualquier fragmento que implemente un loader para recuperar una lista de datos a mostrar.
 */
public abstract class LoaderFragment extends Fragment implements b.m.a.a_2.a_3<Cursor> {
    /**
     * Assigned in S. X checks it for null before use, and M calls it directly.
     */
    public b.m.a.a_2 loaderManager=null;
    /** GalleryHost al que pertenece el fragmento. */
    public GalleryHost host =null;
    /** Indica que el fragmento ya se ha reanudado al menos una vez. */
    public boolean loaded = false;

    /**
     * Devuelve el identificador del layout del fragmento.
     *
     * @return layout con el que se renderiza el fragmento en la interfaz de usuario.
     */
    public abstract int getLayoutId();

    /**
     * Inicializa o referencia todas las vistas necesarias del layout para su uso en el fragmento.
     */
    public abstract void setupViews();

    /**
     * Devuelve el identificador del loader asociado con el fragmento.
     *
     * @return identificador del loader para ser utilizado por la clase, o -1 si no utiliza ninguno.
     */
    public abstract int getLoaderId();

    /**
     * Recarga el contenido íntegro del fragmento.
     *
     * Se invoca cada vez que el fragmento vuelve a reanudarse y no realiza ninguna acción
     * salvo que lo implementen las clases que lo necesiten.
     */
    public void reload(){}

    /**
     * Inicializa las vistas del fragmento e inicia su cargador de datos.
     */
    @Override
    public void M(Bundle savedInstanceState){
        // E marca que se ha ejecutado la implementación base del ciclo de vida.
        E = true;
        // Views are set up before the loader starts, so any result delivered to this fragment
        // finds the adapter already created.
        setupViews();

        int loaderId = getLoaderId();
        // -1 means the subclass uses no loader, so none is started here or destroyed in X.
        if(loaderId != -1){
            loaderManager.d(loaderId, null, this);
        }
    }

    /**
     * Asocia el fragmento con la interfaz GalleryHost de la aplicación para tener un acceso público a sus métodos.
     *
     * @param context actividad contenedora del fragmento.
     */
    @Override
    public void P(Context context){
        super.P(context);

        // host stays null when the context does not implement GalleryHost.
        if(context instanceof GalleryHost) host = (GalleryHost)context;
    }

    /**
     * Elimina la asociación con la interfaz GalleryHost.
     */
    @Override
    public void Z(){
        E = true;
        if(host != null) host = null;
    }

    @Override
    public View W(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup layout = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        return layout;
    }

    @Override
    public void X(){
        int loaderId = getLoaderId();
        if(loaderId != -1){
            if(loaderManager != null) loaderManager.a(loaderId);
        }
        E = true;
    }

    @Override
    public void m0(){
        E = true;

        // The first resume follows the initial load and skips reload; every later resume reloads.
        if(loaded) reload();
        loaded = true;
    }

    @Override
    public void S(Bundle savedInstanceState){
        super.S(savedInstanceState);
        loaderManager = b.m.a.a_2.c(this);
        // Reset on each creation, so a recreated fragment does not reload on its first resume.
        loaded = false;
    }
}
