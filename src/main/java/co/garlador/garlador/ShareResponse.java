/*
 * Gson maps the response's "data" object onto Payload and its "id" onto shareId. getShareId
 * returns null when either one is absent.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import android.support.annotation.Nullable;

class ShareResponse {
  @SerializedName(value = "data")
  @Nullable private Payload payload;

  @Nullable
  public String getShareId() {
    return payload != null ? payload.shareId : null;
  }

  private static class Payload {
    @SerializedName(value = "id")
    @Nullable
    String shareId;
  }
}
