package plugins.toast.res;

/**
 * Resource IDs of the toast plugin.
 */
public final class R {

  /**
   * Fixed drawable resource IDs. Each value must match the ID in the app's generated resource
   * table, or a lookup loads the wrong drawable or fails.
   */
  public static final class drawable {

    public static final int corner = 2131099742;

    public static final int notification_action_background = 2131099746;

    public static final int notification_bg = 2131099747;

    public static final int notification_bg_low = 2131099748;

    public static final int notification_bg_low_normal = 2131099749;

    public static final int notification_bg_low_pressed = 2131099750;

    public static final int notification_bg_normal = 2131099751;

    public static final int notification_bg_normal_pressed = 2131099752;

    public static final int notification_icon_background = 2131099753;

    public static final int notification_template_icon_bg = 2131099754;

    public static final int notification_template_icon_low_bg = 2131099755;

    public static final int notification_tile_bg = 2131099756;

    public static final int notify_panel_notification_icon_bg = 2131099757;

    public static final int toast_bg = 2131099759;
  }

  /**
   * Fixed layout resource IDs. They must stay equal to the IDs in the app's generated resource
   * table.
   */
  public static final class layout {

    public static final int custom_dialog = 2131361824;

    public static final int notification_action = 2131361825;

    public static final int notification_action_tombstone = 2131361826;

    public static final int notification_template_custom_big = 2131361827;

    public static final int notification_template_icon_group = 2131361828;

    public static final int notification_template_part_chronometer = 2131361829;

    public static final int notification_template_part_time = 2131361830;

    public static final int toast_custom = 2131361835;
  }
}
