package com.britetec.media;

/**
 * Holds integer resource ids grouped by resource type, one nested class per type. Each value must
 * equal the id the resource table holds for that name. A mismatch does not fail at compile time: a
 * lookup then returns another resource or throws at runtime.
 */
public final class R {

  /**
   * Drawable ids. They rise by one within a run, and the runs are separated by gaps, such as
   * 2131230810 to 2131230849 before the exo_ entries.
   */
  public static final class drawable {

    /**
     * Fields with an initializer in the declaration are compile-time constants. Their values are
     * copied into every class that reads them, so changing one here only takes effect after those
     * classes are recompiled too.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230732;
    public static final int abc_btn_colored_material = 2131230733;
    public static final int abc_btn_default_mtrl_shape = 2131230734;
    public static final int abc_btn_radio_material = 2131230735;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230736;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230737;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230738;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230739;
    public static final int abc_cab_background_internal_bg = 2131230740;
    public static final int abc_cab_background_top_material = 2131230741;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230742;
    public static final int abc_control_background_material = 2131230743;
    public static final int abc_dialog_material_background = 2131230744;
    public static final int abc_edit_text_material = 2131230745;
    public static final int abc_ic_ab_back_material = 2131230746;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230747;
    public static final int abc_ic_clear_material = 2131230748;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230749;
    public static final int abc_ic_go_search_api_material = 2131230750;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230752;
    public static final int abc_ic_menu_overflow_material = 2131230753;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230756;
    public static final int abc_ic_search_api_material = 2131230757;
    public static final int abc_ic_star_black_16dp = 2131230758;
    public static final int abc_ic_star_black_36dp = 2131230759;
    public static final int abc_ic_star_black_48dp = 2131230760;
    public static final int abc_ic_star_half_black_16dp = 2131230761;
    public static final int abc_ic_star_half_black_36dp = 2131230762;
    public static final int abc_ic_star_half_black_48dp = 2131230763;
    public static final int abc_ic_voice_search_api_material = 2131230764;
    public static final int abc_item_background_holo_dark = 2131230765;
    public static final int abc_item_background_holo_light = 2131230766;
    public static final int abc_list_divider_material = 2131230767;
    public static final int abc_list_divider_mtrl_alpha = 2131230768;
    public static final int abc_list_focused_holo = 2131230769;
    public static final int abc_list_longpressed_holo = 2131230770;
    public static final int abc_list_pressed_holo_dark = 2131230771;
    public static final int abc_list_pressed_holo_light = 2131230772;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230773;
    public static final int abc_list_selector_background_transition_holo_light = 2131230774;
    public static final int abc_list_selector_disabled_holo_dark = 2131230775;
    public static final int abc_list_selector_disabled_holo_light = 2131230776;
    public static final int abc_list_selector_holo_dark = 2131230777;
    public static final int abc_list_selector_holo_light = 2131230778;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
    public static final int abc_popup_background_mtrl_mult = 2131230780;
    public static final int abc_ratingbar_indicator_material = 2131230781;
    public static final int abc_ratingbar_material = 2131230782;
    public static final int abc_ratingbar_small_material = 2131230783;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230784;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230787;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230788;
    public static final int abc_seekbar_thumb_material = 2131230789;
    public static final int abc_seekbar_tick_mark_material = 2131230790;
    public static final int abc_seekbar_track_material = 2131230791;
    public static final int abc_spinner_mtrl_am_alpha = 2131230792;
    public static final int abc_spinner_textfield_background_material = 2131230793;
    public static final int abc_switch_thumb_material = 2131230794;
    public static final int abc_switch_track_mtrl_alpha = 2131230795;
    public static final int abc_tab_indicator_material = 2131230796;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230797;
    public static final int abc_text_cursor_material = 2131230798;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230799;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230800;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230801;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230802;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230803;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230804;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230805;
    public static final int abc_textfield_default_mtrl_alpha = 2131230806;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230807;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_material = 2131230809;
    public static final int abc_vector_test = 2131230810;
    /**
     * Numbering resumes at 2131230849 after a gap of 38 from abc_vector_test. Ids within a type
     * need not be contiguous, so a gap is not a sign of a mistake.
     */
    public static final int exo_controls_fastforward = 2131230849;
    public static final int exo_controls_fullscreen_enter = 2131230850;
    public static final int exo_controls_fullscreen_exit = 2131230851;
    /**
     * The next four are declared blank and set in the static block below. Because of that, they
     * are not constant expressions and cannot be used as case labels in a switch.
     */
    public static final int exo_controls_next;
    public static final int exo_controls_pause;
    public static final int exo_controls_play;
    public static final int exo_controls_previous;
    public static final int exo_controls_repeat_all = 2131230856;
    public static final int exo_controls_repeat_off = 2131230857;
    public static final int exo_controls_repeat_one = 2131230858;
    public static final int exo_controls_rewind = 2131230859;
    public static final int exo_controls_shuffle = 2131230860;
    public static final int exo_edit_mode_logo = 2131230861;
    public static final int exo_icon_fastforward = 2131230862;
    public static final int exo_icon_next = 2131230863;
    public static final int exo_icon_pause = 2131230864;
    public static final int exo_icon_play = 2131230865;
    public static final int exo_icon_previous = 2131230866;
    public static final int exo_icon_rewind = 2131230867;
    public static final int exo_icon_stop = 2131230868;
    public static final int exo_icon_vr = 2131230869;
    public static final int exo_media_action_repeat_all = 2131230870;
    public static final int exo_media_action_repeat_off = 2131230871;
    public static final int exo_media_action_repeat_one = 2131230872;
    public static final int exo_notification_fastforward = 2131230873;
    public static final int exo_notification_next = 2131230874;
    public static final int exo_notification_pause = 2131230875;
    public static final int exo_notification_play = 2131230876;
    public static final int exo_notification_previous = 2131230877;
    public static final int exo_notification_rewind = 2131230878;
    public static final int exo_notification_small_icon = 2131230879;
    public static final int exo_notification_stop = 2131230880;
    /**
     * Set in the static block like the four above, so code reads the current value at run time
     * instead of an inlined copy.
     */
    public static final int ic_notification;
    public static final int ic_outline_album_grey;
    /**
     * The sequence is not contiguous here: 2131230929, then 2131230940 and 2131230941. Nothing
     * depends on neighbouring ids being adjacent.
     */
    public static final int ic_outline_play_arrow = 2131230929;
    public static final int ic_outline_skip_next = 2131230940;
    public static final int ic_outline_skip_previous = 2131230941;
    public static final int notification_action_background = 2131230990;
    public static final int notification_bg = 2131230991;
    public static final int notification_bg_low = 2131230992;
    public static final int notification_bg_low_normal = 2131230993;
    public static final int notification_bg_low_pressed = 2131230994;
    public static final int notification_bg_normal = 2131230995;
    public static final int notification_bg_normal_pressed = 2131230996;
    public static final int notification_icon_background = 2131230997;
    public static final int notification_template_icon_bg = 2131230998;
    public static final int notification_template_icon_low_bg = 2131230999;
    public static final int notification_tile_bg = 2131231000;
    public static final int notify_panel_notification_icon_bg = 2131231001;
    public static final int tooltip_frame_dark = 2131231005;
    public static final int tooltip_frame_light = 2131231006;

    // Assigned at class load, so these are not compile-time constants.
    static {
      // These values fill the run between exo_controls_fullscreen_exit (2131230851) and
      // exo_controls_repeat_all (2131230856), so 2131230852 through 2131230855 stay in the same
      // order as the declarations.
      exo_controls_next = 2131230852;
      exo_controls_pause = 2131230853;
      exo_controls_play = 2131230854;
      exo_controls_previous = 2131230855;
      // Each blank final must be assigned exactly once in this block. Leaving one out, or
      // assigning it twice, is a compile error.
      ic_notification = 2131230907;
      ic_outline_album_grey = 2131230909;
    }
  }

  /**
   * String ids. They follow the same rules as the drawable ids: the values must match the resource
   * table, and the constant fields are inlined into the classes that read them.
   */
  public static final class string {

    /**
     * This run climbs by one from 2131755008 to 2131755046. After it the values jump to
     * 2131755057.
     */
    public static final int abc_action_bar_home_description = 2131755008;
    public static final int abc_action_bar_up_description = 2131755009;
    public static final int abc_action_menu_overflow_description = 2131755010;
    public static final int abc_action_mode_done = 2131755011;
    public static final int abc_activity_chooser_view_see_all = 2131755012;
    public static final int abc_activitychooserview_choose_application = 2131755013;
    public static final int abc_capital_off = 2131755014;
    public static final int abc_capital_on = 2131755015;
    public static final int abc_font_family_body_1_material = 2131755016;
    public static final int abc_font_family_body_2_material = 2131755017;
    public static final int abc_font_family_button_material = 2131755018;
    public static final int abc_font_family_caption_material = 2131755019;
    public static final int abc_font_family_display_1_material = 2131755020;
    public static final int abc_font_family_display_2_material = 2131755021;
    public static final int abc_font_family_display_3_material = 2131755022;
    public static final int abc_font_family_display_4_material = 2131755023;
    public static final int abc_font_family_headline_material = 2131755024;
    public static final int abc_font_family_menu_material = 2131755025;
    public static final int abc_font_family_subhead_material = 2131755026;
    public static final int abc_font_family_title_material = 2131755027;
    public static final int abc_menu_alt_shortcut_label = 2131755028;
    public static final int abc_menu_ctrl_shortcut_label = 2131755029;
    public static final int abc_menu_delete_shortcut_label = 2131755030;
    public static final int abc_menu_enter_shortcut_label = 2131755031;
    public static final int abc_menu_function_shortcut_label = 2131755032;
    public static final int abc_menu_meta_shortcut_label = 2131755033;
    public static final int abc_menu_shift_shortcut_label = 2131755034;
    public static final int abc_menu_space_shortcut_label = 2131755035;
    public static final int abc_menu_sym_shortcut_label = 2131755036;
    public static final int abc_prepend_shortcut_label = 2131755037;
    public static final int abc_search_hint = 2131755038;
    public static final int abc_searchview_description_clear = 2131755039;
    public static final int abc_searchview_description_query = 2131755040;
    public static final int abc_searchview_description_search = 2131755041;
    public static final int abc_searchview_description_submit = 2131755042;
    public static final int abc_searchview_description_voice = 2131755043;
    public static final int abc_shareactionprovider_share_with = 2131755044;
    public static final int abc_shareactionprovider_share_with_application = 2131755045;
    public static final int abc_toolbar_collapse_description = 2131755046;
    public static final int allowed_caller_log = 2131755057;
    /**
     * Assigned in the static block, so callers always read the field at run time rather than an
     * inlined value.
     */
    public static final int error_media_not_found;
    /**
     * error_message is 2131755108, right after error_media_not_found at 2131755107, which is
     * assigned in the block below. The two must stay distinct.
     */
    public static final int error_message = 2131755108;
    public static final int exo_controls_fastforward_description = 2131755110;
    public static final int exo_controls_fullscreen_description = 2131755111;
    public static final int exo_controls_next_description = 2131755112;
    public static final int exo_controls_pause_description = 2131755113;
    public static final int exo_controls_play_description = 2131755114;
    public static final int exo_controls_previous_description = 2131755115;
    public static final int exo_controls_repeat_all_description = 2131755116;
    public static final int exo_controls_repeat_off_description = 2131755117;
    public static final int exo_controls_repeat_one_description = 2131755118;
    public static final int exo_controls_rewind_description = 2131755119;
    public static final int exo_controls_shuffle_description = 2131755120;
    public static final int exo_controls_stop_description = 2131755121;
    public static final int exo_controls_vr_description = 2131755122;
    public static final int exo_download_completed = 2131755123;
    public static final int exo_download_description = 2131755124;
    public static final int exo_download_downloading = 2131755125;
    public static final int exo_download_failed = 2131755126;
    public static final int exo_download_notification_channel_name = 2131755127;
    public static final int exo_download_removing = 2131755128;
    public static final int exo_item_list = 2131755129;
    public static final int exo_media_action_repeat_all_description = 2131755130;
    public static final int exo_media_action_repeat_off_description = 2131755131;
    public static final int exo_media_action_repeat_one_description = 2131755132;
    public static final int exo_track_bitrate = 2131755133;
    public static final int exo_track_mono = 2131755134;
    public static final int exo_track_resolution = 2131755135;
    public static final int exo_track_role_alternate = 2131755136;
    public static final int exo_track_role_closed_captions = 2131755137;
    public static final int exo_track_role_commentary = 2131755138;
    public static final int exo_track_role_supplementary = 2131755139;
    public static final int exo_track_selection_auto = 2131755140;
    public static final int exo_track_selection_none = 2131755141;
    public static final int exo_track_selection_title_audio = 2131755142;
    public static final int exo_track_selection_title_text = 2131755143;
    public static final int exo_track_selection_title_video = 2131755144;
    public static final int exo_track_stereo = 2131755145;
    public static final int exo_track_surround = 2131755146;
    public static final int exo_track_surround_5_point_1 = 2131755147;
    public static final int exo_track_surround_7_point_1 = 2131755148;
    public static final int exo_track_unknown = 2131755149;
    /**
     * The six notification ids below are set in the static block to consecutive values, 2131755251
     * through 2131755256. Because they are not constants, they cannot appear as switch case
     * labels.
     */
    public static final int notification_channel;
    public static final int notification_channel_description;
    public static final int notification_pause;
    public static final int notification_play;
    public static final int notification_skip_to_next;
    public static final int notification_skip_to_previous;
    public static final int search_menu_title = 2131755291;
    /**
     * Both sleep timer ids are set in the static block. The cancel message comes before the start
     * message numerically, 2131755304 against 2131755308, even though the names sort the other
     * way.
     */
    public static final int sleep_timer_cancel_message;
    public static final int sleep_timer_start_message;
    /**
     * status_bar_notification_info_overflow is 2131755315, above both sleep timer ids, so this
     * field is not the end of the block in value order.
     */
    public static final int status_bar_notification_info_overflow = 2131755315;

    // Assigned at class load, so these are not compile-time constants.
    static {
      // Runs once, when this class is first loaded. Until then no code can observe these fields, so
      // callers never see them hold zero.
      error_media_not_found = 2131755107;
      notification_channel = 2131755251;
      notification_channel_description = 2131755252;
      notification_pause = 2131755253;
      notification_play = 2131755254;
      notification_skip_to_next = 2131755255;
      notification_skip_to_previous = 2131755256;
      // Every blank final declared above needs one assignment here, the same rule as in the
      // drawable block. Adding a blank field without a matching line stops compilation.
      sleep_timer_cancel_message = 2131755304;
      sleep_timer_start_message = 2131755308;
    }
  }
}
