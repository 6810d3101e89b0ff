package com.elderex.wear;

public final class R {
  private R() {}

  public static final class mipmap {

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 0x7f0a0003;

    private string() {}
  }

  public static final class xml {

    public static int file_paths = 0x7f0d0000;

    public static int network_security_config = 0x7f0d0001;

    private xml() {}
  }
}
