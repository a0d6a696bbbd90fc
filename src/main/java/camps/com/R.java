package camps.com;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary=2131099702;
    public static int iconBackground=2131099769;
    public static int notification_icon_color=2131100597;
    public static int splashscreen_background=2131100613;
  }
  public static final class drawable {
    private drawable() {}
    public static int assets_camplogo=2131230839;
    public static int assets_yuksellogo=2131230840;
    public static int emg_badge_bg=2131230876;
    public static int emg_call_bg=2131230877;
    public static int emg_call_bg_locked=2131230878;
    public static int emg_dot=2131230879;
    public static int emg_dot_live=2131230880;
    public static int emg_widget_bg=2131230881;
    public static int emg_widget_bg_live=2131230882;
    public static int ic_launcher_background=2131230980;
    public static int ic_stat_onesignal_default=2131230993;
    public static int node_modules_exporouter_assets_arrow_down=2131231130;
    public static int node_modules_exporouter_assets_arrow_right=2131231131;
    public static int node_modules_exporouter_assets_checkmark=2131231132;
    public static int node_modules_exporouter_assets_error=2131231133;
    public static int node_modules_exporouter_assets_file=2131231134;
    public static int node_modules_exporouter_assets_forward=2131231135;
    public static int node_modules_exporouter_assets_pkg=2131231136;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon=2131231137;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask=2131231138;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon=2131231139;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon=2131231140;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon=2131231141;
    public static int node_modules_exporouter_assets_sitemap=2131231142;
    public static int node_modules_exporouter_assets_unmatched=2131231143;
    public static int notification_icon=2131231151;
    public static int rn_edit_text_material=2131231162;
    public static int splashscreen_logo=2131231164;
  }
  public static final class id {
    private id() {}
    public static int emg_badge=2131362013;
    public static int emg_call=2131362014;
    public static int emg_dot=2131362015;
    public static int emg_headline=2131362016;
    public static int emg_root=2131362017;
    public static int emg_sub=2131362018;
  }
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port=2131427401;
  }
  public static final class layout {
    private layout() {}
    public static int emergency_widget=2131558449;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=2131689472;
    public static int ic_launcher_background=2131689473;
    public static int ic_launcher_foreground=2131689474;
    public static int ic_launcher_monochrome=2131689475;
    public static int ic_launcher_round=2131689476;
  }
  public static final class raw {
    private raw() {}
    public static int assets_sounds_scandenied=2131820544;
    public static int assets_sounds_scanok=2131820545;
    public static int keep=2131820548;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=2131820549;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=2131820550;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=2131820551;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=2131820552;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=2131820553;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=2131820554;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=2131820555;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=2131820556;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=2131820557;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=2131820558;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=2131820559;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=2131820560;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=2131820561;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=2131820562;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=2131820563;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=2131820564;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=2131820565;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=2131820566;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=2131820567;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular=2131820568;
  }
  public static final class string {
    private string() {}
    public static int app_name=2131886111;
    public static int emergency_widget_description=2131886196;
    public static int expo_system_ui_user_interface_style=2131886269;
    public static int react_native_dev_server_ip=2131886508;
  }
  public static final class style {
    private style() {}
    public static int AppTheme=2131951629;
    public static int Theme_App_SplashScreen=2131952259;
  }
  public static final class xml {
    private xml() {}
    public static int apk_installer_paths=2132082688;
    public static int emergency_widget_info=2132082689;
  }
}
