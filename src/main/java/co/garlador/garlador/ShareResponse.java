package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Maps a server reply shaped like {"data": {"id": ...}}. getShareId returns null when "data" is
 * absent.
 */
class ShareResponse {
  @JsonKey(name = "data")
  @Nullable private Payload payload;

  @Nullable
  public String getShareId() {
    return payload != null ? payload.shareId : null;
  }

  private static class Payload {
    @JsonKey(name = "id")
    @Nullable
    String shareId;
  }
}
