package app.gallery.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import app.core.ui.host.GalleryHost;

/**
 * Clase base de cualquier fragmento que implemente un loader para recuperar una lista de datos a mostrar.
 */
public abstract class LoaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Assigned in onCreate. onDestroy checks it for null before use, and onActivityCreated calls it directly.
     */
    public LoaderManager loaderManager=null;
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
    public void onActivityCreated(Bundle savedInstanceState){
        // Ejecuta la implementación base del ciclo de vida.
        super.onActivityCreated(savedInstanceState);
        // Views are set up before the loader starts, so any result delivered to this fragment
        // finds the adapter already created.
        setupViews();

        int loaderId = getLoaderId();
        // -1 means the subclass uses no loader, so none is started here or destroyed in onDestroy.
        if(loaderId != -1){
            loaderManager.initLoader(loaderId, null, this);
        }
    }

    /**
     * Asocia el fragmento con la interfaz GalleryHost de la aplicación para tener un acceso público a sus métodos.
     *
     * @param context actividad contenedora del fragmento.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // host stays null when the context does not implement GalleryHost.
        if(context instanceof GalleryHost) host = (GalleryHost)context;
    }

    /**
     * Elimina la asociación con la interfaz GalleryHost.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        if(host != null) host = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ViewGroup layout = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        return layout;
    }

    @Override
    public void onDestroy(){
        int loaderId = getLoaderId();
        if(loaderId != -1){
            if(loaderManager != null) loaderManager.destroyLoader(loaderId);
        }
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();

        // The first resume follows the initial load and skips reload; every later resume reloads.
        if(loaded) reload();
        loaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        loaderManager = LoaderManager.getInstance(this);
        // Reset on each creation, so a recreated fragment does not reload on its first resume.
        loaded = false;
    }
}
