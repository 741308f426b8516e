package app.gallery.ui.items;

/**
 * Escuchador de una página del visualizador. Las páginas de vídeo se registran en el adaptador
 * mientras están iniciadas, y el visualizador las avisa cuando se desconectan los auriculares.
 */
public interface Listener {

    /**
     * Pausa la reproducción, si la hay.
     */
    void pausePlayback();
}
