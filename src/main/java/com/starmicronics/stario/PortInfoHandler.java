/*
 * Base class whose handlePortInfo hook does nothing unless overridden.
 */
package com.starmicronics.stario;

abstract class PortInfoHandler {
    PortInfoHandler() {
    }

    void handlePortInfo(PortInfo info) {
    }
}
