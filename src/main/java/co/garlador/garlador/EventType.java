/*
 * A single value, LINK_CLICKED, which the clicked-link Event constructor receives.
 */
package co.garlador.garlador;

import android.support.annotation.Keep;

@Keep
public enum EventType {
    LINK_CLICKED
}
