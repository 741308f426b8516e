/*
 * Outcome codes that file operations report through FileOperations.Callback.onResult.
 */
package app.transfer;

public enum OperationResult {
    OPERACION_ABORTADA, EXITO, ERROR, CONFLICTO_NOMBRE, FALTAN_PERMISOS
}
