package app.gallery.mode;

import es.telsarix.simplegallery.R;

/**
 * Enumeración que representa los temas de la aplicación.
 */
public enum ThemeOption {

    OSCURO(1, R.style.TemaOscuro),
    CLARO(2, R.style.TemaClaro);

    /**
     * This is the style resource applied for the theme. The option number is not kept.
     */
    public int themeRes;

    ThemeOption(int option, int themeRes){
        this.themeRes= themeRes;
    }
}
