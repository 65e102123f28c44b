/*
 * Maps action names to constants; fromString matches case-insensitively and falls back to NONE for
 * null or unknown text, so callers never receive null.
 */
package gr.dorbeno.sfa.ui.detailsview.itemwidgets.actions;

public enum ActionType{
    NONE(""),
    PLACE("place"),
    TELEPHONE("telephone");
    private String text;
    ActionType(String text) {
        this.text = text;
    }
    public String getText() {
        return this.text;
    }
    public static ActionType fromString(String text) {
        if (text != null) {
            for (ActionType type : ActionType.values()) {
                if (text.equalsIgnoreCase(type.text)) {
                    return type;
                }
            }
        }
        return NONE;
    }
}
