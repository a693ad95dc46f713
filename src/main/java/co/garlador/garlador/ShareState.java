/*
 * The states a share can be in, written and read by Gson under the lower-case SerializedName
 * values, so CLICKED appears as "clicked".
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.support.annotation.Keep;

@Keep
public enum ShareState {
    @SerializedName(value = "sent")
    SENT,

    @SerializedName(value = "clicked")
    CLICKED,

    @SerializedName(value = "opened")
    OPENED,

    @SerializedName(value = "installed")
    INSTALLED
}
