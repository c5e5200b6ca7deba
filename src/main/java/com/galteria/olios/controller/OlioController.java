/*
 * Lifecycle callbacks that OlioControllerManager forwards to each controller.
 */
package com.galteria.olios.controller;

public interface OlioController {

    void register();
    void unregister();
    void create();
    void destroy();
}
