package pk.edu.evdaria.portal;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int brand_ink = 0x7f020002; public static int brand_paper = 0x7f020003; }
    public static final class drawable { private drawable() {} public static int crest = 0x7f040000; }
    public static final class mipmap { private mipmap() {} public static int ic_launcher = 0x7f080000; public static int ic_launcher_round = 0x7f080001; }
    public static final class string { private string() {} public static int app_name = 0x7f090001; }
    public static final class style { private style() {} public static int Theme_Evdaria = 0x7f0a000a; }
    public static final class xml { private xml() {} public static int file_paths = 0x7f0c0000; }
}
