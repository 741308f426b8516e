package app.gallery.mode;

/**
 * Enumeración que representa los modos de funcionamiento de la aplicación.
 */
public enum GalleryMode {

    /**
     * The number passed to each constant is not stored, so compare modes by constant and never by
     * number.
     */
    LAUNCHER(0),
    PICKER_ALBUM(1),
    PICKER_ELEMENTO_ALBUM(2),
    VISUALIZAR_MULTIMEDIA(3),
    VISUALIZAR_ALBUM_CAMARA(4);

    GalleryMode(int value){}
}
