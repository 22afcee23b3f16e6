package com.quasavex.picovrlib;

public final class R {
  private R() {}
  public static final class string{
    public static final int dialog_content_toofar_zh_CN=0x7f120070;
    public static final int dialog_content_lost_zh_CN=0x7f12006f;
    public static final int dialog_content_gobcak_zh_CN=0x7f12006e;
    public static final int dialog_button2_zh_CN=0x7f12006d;
    public static final int dialog_button1_zh_CN=0x7f12006c;
    public static final int dialog_title_zh_CN=0x7f120071;
    
    private string() {}
  }
}
