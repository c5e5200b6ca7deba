package com.galteria.util.software;

/**
 * Callback interface for app uninstall
 */
public interface OnUninstalledPackaged {
    /**
     * @param packagename Package name of app
     * @param returncode  Return code
     */
    public void packageunInstalled(String packagename, int returncode);
}
