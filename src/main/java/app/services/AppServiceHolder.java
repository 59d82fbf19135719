/*
 * Captures AppServices.instance once, when constructed, in a final field.
 */
package app.services;

import modules.AppServices;

public final class AppServiceHolder implements AppServices.ServiceListener {
    public final AppServices services = AppServices.instance;
    public AppServiceHolder() {
    }
}
