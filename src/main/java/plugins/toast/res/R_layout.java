package plugins.toast.res;

/**
 * Fixed layout resource IDs. They must stay equal to the IDs in the app's generated resource
 * table.
 */
public final class R_layout {

  public static final int custom_dialog = 2131361824;

  public static final int notification_action = 2131361825;

  public static final int notification_action_tombstone = 2131361826;

  public static final int notification_template_custom_big = 2131361827;

  public static final int notification_template_icon_group = 2131361828;

  public static final int notification_template_part_chronometer = 2131361829;

  public static final int notification_template_part_time = 2131361830;

  public static final int toast_custom = 2131361835;
}
