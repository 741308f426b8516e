package app.permissions;

/**
 * "Etiqueta" para marcar classes com poder se beneficiar dos permissos concedidos. As classes que
 * necessitarem de permisos para usar caracterisiticas específicas deveriam usar esta etiqueta,
 * e em função do resultado da comprovação de permisos, mostrar ou não esta característica.
 */
public interface PermissionOwner {
    //Marca tudo usando o sistema de permisos do app.
}
