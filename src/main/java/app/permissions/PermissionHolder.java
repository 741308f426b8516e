package app.permissions;

/**
 * "Etiqueta" para marcar classes que precisan conceder permisos e controlar o resultado dos mesmos.
 */
public interface PermissionHolder {
    //Marca tudo implementando PermissionHolder como usuário do sistema de permisos da app.
}
