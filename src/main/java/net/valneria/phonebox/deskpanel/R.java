package net.valneria.phonebox.deskpanel;

/**
* This class is used to allow you to access resources of your application in a type-safe way.
*/
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_fg=0x7f050000;

    public static int ic_tile=0x7f050001;
  }

  public static final class color {
    private color() {}

    public static int ic_bg=0x7f030000;
  }

  public static final class bool {
    private bool() {}

    public static int quick_settings_tile=0x7f020000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f0d0000;

    public static int data_extraction_rules=0x7f0d0001;

    public static int network_security_config=0x7f0d0002;
  }

  public static final class style {
    private style() {}

    public static int Theme_DeskPanel=0x7f0b0005;
  }

  public static final class string {
    private string() {}

    public static int agent_update_agent_busy=0x7f0a0000;

    public static int agent_update_connection_lost=0x7f0a0001;

    public static int agent_update_done=0x7f0a0002;

    public static int agent_update_failed=0x7f0a0003;

    public static int agent_update_need_usb=0x7f0a0004;

    public static int agent_update_no_bundle=0x7f0a0005;

    public static int agent_update_not_installed=0x7f0a0006;

    public static int agent_update_not_newer=0x7f0a0007;

    public static int agent_update_progress=0x7f0a0008;

    public static int agent_update_running=0x7f0a0009;

    public static int agent_update_too_old=0x7f0a000a;

    public static int display_apply=0x7f0a000b;

    public static int display_bench_again=0x7f0a000c;

    public static int display_bench_result=0x7f0a000d;

    public static int display_bench_running=0x7f0a000e;

    public static int display_bench_title=0x7f0a000f;

    public static int display_cancel=0x7f0a0010;

    public static int display_clamped=0x7f0a0011;

    public static int display_close=0x7f0a0012;

    public static int display_connecting=0x7f0a0013;

    public static int display_err_bad_request=0x7f0a0014;

    public static int display_err_decoder=0x7f0a0015;

    public static int display_err_driver_body=0x7f0a0016;

    public static int display_err_driver_not_running=0x7f0a0017;

    public static int display_err_driver_title=0x7f0a0018;

    public static int display_err_failed=0x7f0a0019;

    public static int display_err_mode_unavailable=0x7f0a001a;

    public static int display_err_no_usb=0x7f0a001b;

    public static int display_err_no_usb_body=0x7f0a001c;

    public static int display_err_old_agent=0x7f0a001d;

    public static int display_err_port_busy=0x7f0a001e;

    public static int display_err_replaced=0x7f0a001f;

    public static int display_err_stopped=0x7f0a0020;

    public static int display_err_title=0x7f0a0021;

    public static int display_err_unsupported=0x7f0a0022;

    public static int display_err_usb_only=0x7f0a0023;

    public static int display_fps=0x7f0a0024;

    public static int display_input_mouse=0x7f0a0025;

    public static int display_input_touch=0x7f0a0026;

    public static int display_input_trackpad=0x7f0a0027;

    public static int display_mode_bench=0x7f0a0028;

    public static int display_mode_extend=0x7f0a0029;

    public static int display_mode_mirror=0x7f0a002a;

    public static int display_mode_pattern=0x7f0a002b;

    public static int display_mode_title=0x7f0a002c;

    public static int display_paused=0x7f0a002d;

    public static int display_preset=0x7f0a002e;

    public static int display_reconnecting=0x7f0a002f;

    public static int display_retry=0x7f0a0030;

    public static int display_stats_1=0x7f0a0031;

    public static int display_stats_2=0x7f0a0032;

    public static int display_stats_3=0x7f0a0033;

    public static int display_stats_4=0x7f0a0034;

    public static int display_tb_assistant=0x7f0a0035;

    public static int display_tb_autohide=0x7f0a0036;

    public static int display_tb_exit=0x7f0a0037;

    public static int display_tb_hide_keyboard=0x7f0a0038;

    public static int display_tb_keyboard=0x7f0a0039;

    public static int display_tb_mode=0x7f0a003a;

    public static int display_tb_open=0x7f0a003b;

    public static int display_tb_stats=0x7f0a003c;

    public static int display_tb_status=0x7f0a003d;

    public static int display_thermal=0x7f0a003e;

    public static int display_title=0x7f0a003f;

    public static int display_touch_mouse=0x7f0a0040;

    public static int display_usb_wait=0x7f0a0041;

    public static int display_use_mirror=0x7f0a0042;

    public static int display_waiting_video=0x7f0a0043;

    public static int install_close=0x7f0a0044;

    public static int install_no_bundle=0x7f0a0045;

    public static int install_no_wifi=0x7f0a0046;

    public static int install_open_on_pc=0x7f0a0047;

    public static int install_pair_message=0x7f0a0048;

    public static int install_same_wifi=0x7f0a0049;

    public static int install_save=0x7f0a004a;

    public static int install_save_failed=0x7f0a004b;

    public static int install_saved=0x7f0a004c;

    public static int install_saving=0x7f0a004d;

    public static int install_server_failed=0x7f0a004e;

    public static int install_status_done=0x7f0a004f;

    public static int install_status_downloading=0x7f0a0050;

    public static int install_status_interrupted=0x7f0a0051;

    public static int install_status_pair=0x7f0a0052;

    public static int install_status_waiting=0x7f0a0053;

    public static int install_steps=0x7f0a0054;

    public static int install_title=0x7f0a0055;

    public static int ok=0x7f0a0056;

    public static int pair_done=0x7f0a0057;

    public static int pair_failed_answer=0x7f0a0058;

    public static int pair_failed_certificate=0x7f0a0059;

    public static int pair_failed_code=0x7f0a005a;

    public static int pair_failed_title=0x7f0a005b;

    public static int pair_failed_unreachable=0x7f0a005c;

    public static int pair_message=0x7f0a005d;

    public static int pair_negative=0x7f0a005e;

    public static int pair_positive=0x7f0a005f;

    public static int pair_progress=0x7f0a0060;

    public static int pair_title=0x7f0a0061;

    public static int settings_back=0x7f0a0062;

    public static int settings_close=0x7f0a0063;

    public static int settings_connecting=0x7f0a0064;

    public static int settings_export_failed=0x7f0a0065;

    public static int settings_export_saved=0x7f0a0066;

    public static int settings_export_unsupported=0x7f0a0067;

    public static int settings_grant_forget=0x7f0a0068;

    public static int settings_grant_forgotten=0x7f0a0069;

    public static int settings_grant_refused_message=0x7f0a006a;

    public static int settings_grant_refused_title=0x7f0a006b;

    public static int settings_offline=0x7f0a006c;

    public static int settings_reload=0x7f0a006d;

    public static int settings_session_expired=0x7f0a006e;

    public static int settings_title=0x7f0a006f;

    public static int settings_title_usb=0x7f0a0070;

    public static int settings_title_wifi=0x7f0a0071;

    public static int settings_unreachable=0x7f0a0072;

    public static int settings_wrong_certificate=0x7f0a0073;
  }
}
