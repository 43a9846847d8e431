package com.lorlanex.aiteacher;

public final class BoardSettingsDialogFragment {

    private BoardSettingsDialogFragment() {
    }

    /**
     * One choice of a settings dropdown: the id sent to the server and the label shown.
     */
    public static final class SelectionOption {
        public final String id;
        public final String label;

        public SelectionOption(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
}
