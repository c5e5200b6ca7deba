package com.galteria.util.software;

/**
 * Callback interface for app install
 */
public interface OnInstalledPackaged {
    /**
     * @param packagename Package name of app
     * @param returncode  Return code
     */
    public void packageInstalled(String packagename, int returncode);
}
