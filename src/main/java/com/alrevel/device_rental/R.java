package com.alrevel.device_rental;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent=0x7f060019;
        public static int background=0x7f06001e;
        public static int destructive=0x7f06002d;
        public static int foreground=0x7f06003b;
        public static int ic_launcher_background=0x7f060040;
        public static int primary=0x7f060050;
        public static int secondary=0x7f06005b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background=0x7f0800ae;
        public static int ic_launcher_foreground=0x7f0800af;
        public static int ic_lock=0x7f0800b2;
        public static int insert_coin=0x7f0800b0;
        public static int jds_logo=0x7f0800b1;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_round=0x7f0e0001;
    }

    public static final class raw {
        private raw() {}

        public static int insert_coin_h=0x7f100000;
        public static int insert_coin_v=0x7f100001;
    }

    public static final class string {
        private string() {}

        public static int access_denied=0x7f11001b;
        public static int account=0x7f11001c;
        public static int account_management=0x7f11001d;
        public static int actions=0x7f11001e;
        public static int activate=0x7f11001f;
        public static int activate_license=0x7f110020;
        public static int activate_license_instruction=0x7f110021;
        public static int add=0x7f110022;
        public static int admin=0x7f110023;
        public static int admin_auth=0x7f110024;
        public static int admin_panel=0x7f110025;
        public static int advanced_system=0x7f110026;
        public static int android_version=0x7f110027;
        public static int android_version_val=0x7f110028;
        public static int apk_downloaded_confirmation=0x7f11002c;
        public static int app_categories=0x7f11002d;
        public static int app_management=0x7f11002e;
        public static int app_name=0x7f11002f;
        public static int app_update_title=0x7f110030;
        public static int app_version=0x7f110031;
        public static int apps_text_color=0x7f110032;
        public static int assign_pinned_apps=0x7f110033;
        public static int auto_redirect_home=0x7f110034;
        public static int auto_redirect_home_desc=0x7f110035;
        public static int back=0x7f110036;
        public static int basic_mode=0x7f110037;
        public static int basic_mode_desc=0x7f110038;
        public static int battery_opt_ignored=0x7f110039;
        public static int battery_opt_restricted=0x7f11003a;
        public static int battery_optimization=0x7f11003b;
        public static int block_settings=0x7f11003c;
        public static int block_settings_desc=0x7f11003d;
        public static int build_version=0x7f11003e;
        public static int cancel=0x7f110046;
        public static int category_all=0x7f110047;
        public static int centralized_mode=0x7f110048;
        public static int centralized_mode_desc=0x7f110049;
        public static int change_admin_password=0x7f11004a;
        public static int change_default_launcher=0x7f11004b;
        public static int charge_protection=0x7f11004c;
        public static int charge_protection_mode=0x7f11004d;
        public static int charge_protection_mode_desc=0x7f11004e;
        public static int charging=0x7f11004f;
        public static int clear_remaining_time=0x7f110050;
        public static int close=0x7f110051;
        public static int coin_timer_settings=0x7f110054;
        public static int coin_wait_time=0x7f110055;
        public static int coins_inserted=0x7f110056;
        public static int coinslot_busy=0x7f110057;
        public static int coinslot_busy_desc=0x7f110058;
        public static int configure_rates=0x7f110059;
        public static int connected=0x7f11005a;
        public static int core_controls=0x7f11005b;
        public static int create_logout=0x7f11005c;
        public static int dashboard=0x7f11005d;
        public static int deep_freeze_desc=0x7f11005e;
        public static int delete=0x7f110061;
        public static int delete_account_confirm=0x7f110062;
        public static int delete_account_title=0x7f110063;
        public static int delete_category=0x7f110064;
        public static int delete_category_confirm=0x7f110065;
        public static int deselect_all=0x7f110066;
        public static int device_id=0x7f110067;
        public static int device_information=0x7f110068;
        public static int device_name=0x7f110069;
        public static int device_settings=0x7f11006a;
        public static int disconnected=0x7f11006b;
        public static int double_tap_to_wake=0x7f11006c;
        public static int double_tap_to_wake_desc=0x7f11006d;
        public static int download_update=0x7f11006e;
        public static int drag_handle=0x7f11006f;
        public static int edit=0x7f110071;
        public static int edit_account=0x7f110072;
        public static int enable_deep_freeze=0x7f110073;
        public static int esp_ip_address=0x7f110074;
        public static int esp_ip_charge=0x7f110075;
        public static int esp_status=0x7f110076;
        public static int fix_now=0x7f1100ab;
        public static int floating_timer=0x7f1100ac;
        public static int force_reconnect=0x7f1100ad;
        public static int forgot_password_recovery=0x7f1100ae;
        public static int hardware_esp_settings=0x7f1100af;
        public static int home=0x7f1100b0;
        public static int home_wallpaper=0x7f1100b1;
        public static int horizontal=0x7f1100b2;
        public static int insert_coin=0x7f1100b5;
        public static int insert_coin_overlay=0x7f1100b6;
        public static int invalid_device_id=0x7f1100b7;
        public static int later=0x7f1100b8;
        public static int license_activated=0x7f1100b9;
        public static int license_key=0x7f1100ba;
        public static int license_not_activated=0x7f1100bb;
        public static int lock_to_network=0x7f1100bc;
        public static int lock_to_network_desc=0x7f1100bd;
        public static int lock_volume_label=0x7f1100be;
        public static int locked=0x7f1100bf;
        public static int login=0x7f1100c0;
        public static int logout=0x7f1100c1;
        public static int logout_confirm=0x7f1100c2;
        public static int manage_categories=0x7f1100fc;
        public static int manage_deep_freeze_apps=0x7f1100fd;
        public static int manage_pinned_apps=0x7f1100fe;
        public static int max_battery_label=0x7f1100ff;
        public static int min_battery_label=0x7f110100;
        public static int min_wait_time_error=0x7f110101;
        public static int model=0x7f110102;
        public static int mqtt_config_centralized=0x7f110103;
        public static int mqtt_esp_config=0x7f110104;
        public static int new_category=0x7f110106;
        public static int new_password=0x7f110107;
        public static int no_pinned_apps=0x7f110108;
        public static int ok=0x7f11010a;
        public static int on_battery=0x7f11010b;
        public static int operation_mode=0x7f11010c;
        public static int operation_modes=0x7f11010d;
        public static int overall_statistics=0x7f11010e;
        public static int password=0x7f11010f;
        public static int power_status=0x7f110110;
        public static int processing=0x7f110111;
        public static int rate_10_coins=0x7f110114;
        public static int rate_1_coin=0x7f110115;
        public static int rate_20_coins=0x7f110116;
        public static int rate_5_coins=0x7f110117;
        public static int reboot=0x7f110118;
        public static int reboot_confirm=0x7f110119;
        public static int reboot_device=0x7f11011a;
        public static int recovery_access=0x7f11011b;
        public static int recovery_instruction=0x7f11011c;
        public static int remove_device_admin=0x7f11011d;
        public static int reorder_categories_hint=0x7f11011e;
        public static int reset_statistics=0x7f11011f;
        public static int reset_time=0x7f110120;
        public static int revenue_tracking=0x7f110121;
        public static int save=0x7f110122;
        public static int save_time_instruction=0x7f110123;
        public static int save_time_logout=0x7f110124;
        public static int search_device=0x7f110125;
        public static int seconds=0x7f110127;
        public static int security_restrictions=0x7f110128;
        public static int select_all=0x7f110129;
        public static int select_mode=0x7f11012a;
        public static int settings_blocked_desc=0x7f11012c;
        public static int tab_accounts=0x7f110134;
        public static int tab_apps=0x7f110135;
        public static int tab_charge=0x7f110136;
        public static int tab_esp32=0x7f110137;
        public static int tab_general=0x7f110138;
        public static int tab_modes=0x7f110139;
        public static int tab_rates=0x7f11013a;
        public static int tab_revenue=0x7f11013b;
        public static int tab_system=0x7f11013c;
        public static int tab_ui=0x7f11013d;
        public static int tab_updates=0x7f11013e;
        public static int this_month=0x7f110140;
        public static int this_week=0x7f110141;
        public static int time=0x7f110142;
        public static int time_minutes=0x7f110143;
        public static int time_rates_minutes=0x7f110144;
        public static int time_to_add=0x7f110145;
        public static int timer_size_label=0x7f110146;
        public static int toast_creating_account=0x7f110147;
        public static int toast_device_admin_removed=0x7f110148;
        public static int toast_disable_block_settings=0x7f110149;
        public static int toast_empty_credentials=0x7f11014a;
        public static int toast_enter_credentials=0x7f11014b;
        public static int toast_invalid_credentials=0x7f11014c;
        public static int toast_logout_before_delete=0x7f11014d;
        public static int toast_logout_before_edit=0x7f11014e;
        public static int toast_reconnecting_mqtt=0x7f11014f;
        public static int toast_username_exists=0x7f110150;
        public static int today=0x7f110151;
        public static int total_revenue=0x7f110154;
        public static int ui_customization=0x7f110155;
        public static int unknown=0x7f110156;
        public static int update=0x7f110157;
        public static int update_available=0x7f110158;
        public static int update_available_desc=0x7f110159;
        public static int update_now=0x7f11015a;
        public static int upload=0x7f11015b;
        public static int username=0x7f11015c;
        public static int validate_login=0x7f11015d;
        public static int vertical=0x7f11015e;
        public static int wait_time_settings=0x7f11015f;
        public static int waiting_for_coins=0x7f110160;
    }

    public static final class style {
        private style() {}

        public static int Theme_JDSCLient=0x7f120133;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules=0x7f140000;
        public static int data_extraction_rules=0x7f140001;
        public static int device_admin_receiver=0x7f140002;
        public static int file_paths=0x7f140003;
    }
}
