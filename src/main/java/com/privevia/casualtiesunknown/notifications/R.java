package com.privevia.casualtiesunknown.notifications;

public final class R {
  private R() {}
}
