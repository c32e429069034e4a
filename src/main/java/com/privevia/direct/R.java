package com.privevia.direct;

public final class R {
  private R() {}
}
