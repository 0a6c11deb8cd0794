package com.pelvilor.lines;

public final class R {

  private R() {}

  public static final class color {
    private color() {}
    public static int ground = 2130837504;
    public static int ink = 2130837505;
  }

  public static final class drawable {
    private drawable() {}
    public static int lines_tree = 2130903040;
    public static int lines_tree_mono = 2130903041;
  }

  public static final class id {
    private id() {}
    public static int tree = 2130968576;
  }

  public static final class layout {
    private layout() {}
    public static int tree_widget = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131099648;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131165184;
    public static int widget_says = 2131165185;
  }

  public static final class style {
    private style() {}
    public static int Lines = 2131230720;
  }

  public static final class xml {
    private xml() {}
    public static int tree_widget = 2131296256;
  }
}
