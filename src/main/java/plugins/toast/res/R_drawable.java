package plugins.toast.res;

/**
 * Fixed drawable resource IDs. Each value must match the ID in the app's generated resource table,
 * or a lookup loads the wrong drawable or fails.
 */
public final class R_drawable {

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
