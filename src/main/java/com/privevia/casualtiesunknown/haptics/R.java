package com.privevia.casualtiesunknown.haptics;

public final class R {
  private R() {}
}
