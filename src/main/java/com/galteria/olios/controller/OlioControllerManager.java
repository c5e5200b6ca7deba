/*
 * Forwards each lifecycle call to every controller, in list order.
 */
package com.galteria.olios.controller;

import java.util.List;

public class OlioControllerManager {

    List<OlioController> controllers;

    /**
     * Keeps the caller's list, not a copy, so later changes to it decide which controllers get
     * calls; an exception from one controller skips those after it in the loop.
     */
    public OlioControllerManager(List<OlioController> controllers) {
        this.controllers = controllers;
    }

    public void register() {
        for (OlioController controller : controllers) {
            controller.register();
        }
    }

    public void unregister() {
        for (OlioController controller : controllers) {
            controller.unregister();
        }
    }

    public void create() {
        for (OlioController controller : controllers) {
            controller.create();
        }
    }

    public void destroy() {
        for (OlioController controller : controllers) {
            controller.destroy();
        }
    }
}
