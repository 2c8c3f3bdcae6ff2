package dorvaTor;

public final class BattleScreen extends GameBase {
    public int screenWidth2;
    public int viewHeight;

    private int focusX;

    // Portrait sprite pool
    private Sprite[] icons = new Sprite[40];

    // Auxiliary panels / popups
    private Widget[] choiceBoxes;
    private Widget itemPicker;
    private Widget listBox;
    private Widget listPrompt;
    private byte listMode;

    // Labels of the two toggle states
    private String[] buttonLabels = {GameBase.getString(25), GameBase.getString(26)};

    /**
     * Loads a portrait sprite for the given creature ID. The whole pool is
     * cleared first, so only one portrait is held at a time.
     *
     * @param id creature ID
     * @return the loaded Sprite, or null if loading failed
     */
    public final Sprite loadPortrait(int id) {
        if (icons == null) {
            icons = new Sprite[40];
        }

        for (int i = 0; i < 40; i++) {
            icons[i] = null;
        }
        System.gc();

        if (id < 0 || id >= icons.length) {
            return null;
        }

        try {
            if (icons[id] == null) {
                String name = "portraits_" + (id < 10 ? "0" + id : String.valueOf(id));
                icons[id] = Sprite.tryLoad(name);
            }
            return icons[id];
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds the settings panel with one on/off toggle per row as a chained screen. */
    private Widget buildSettingsPanel(GameBase scrBattle, byte mode) {
        Widget panel = new Widget((byte) 15, 15, 15);
        panel.maxHeight = screenHeight;

        Widget titleBar = new Widget((byte) 10, 0, 15);
        Widget.fillColor = MainCanvas.colorSlateBlue;
        Widget.shadowColor = MainCanvas.colorForest;
        titleBar.setTitled(null, GameBase.getString(32), screenWidth2, -1);
        panel.addChild(titleBar, 0, 0, 20);

        int y = titleBar.height;
        String[] menuItems = MainCanvas.menuItems;
        int rowHeight = (screenHeight - y) / menuItems.length;

        Widget[] rowLabels = new Widget[menuItems.length];
        choiceBoxes = new Widget[menuItems.length];

        for (int i = 0; i < menuItems.length; i++) {
            int attrs = 8;
            if (i != 0) {
                attrs = 9;
            }
            if (i != 2) {
                attrs |= 2;
            }

            rowLabels[i] = new Widget((byte) 10, attrs, 15);
            if (screenWidth2 <= 128) {
                // Small screen: strip the two-character prefix from the label
                rowLabels[i].setTitled(null, menuItems[i].substring(2), focusX, rowHeight);
            } else {
                rowLabels[i].setTitled(null, menuItems[i], focusX, rowHeight);
            }
            panel.addChild(rowLabels[i], 0, y, 20);

            Widget.shadowColor = Widget.fillColor = MainCanvas.colorBorder;
            int toggleAttrs = 4;
            if (i != 0) {
                toggleAttrs = 5;
            }
            if (i != 2) {
                toggleAttrs |= 2;
            }

            choiceBoxes[i] = new Widget((byte) 14, toggleAttrs, 15);
            choiceBoxes[i].setTextPanel(buttonLabels, focusX, rowLabels[i].height);
            choiceBoxes[i].cursor = MainCanvas.musicFlags[i] ? 0 : 1;

            Widget.shadowColor = Widget.fillColor = MainCanvas.colorBorder;
            panel.addChild(choiceBoxes[i], centerX, y, 20);

            y += rowLabels[i].height;
        }

        panel.selectedChild = 2;
        panel.setParent(scrBattle);
        GameBase.canvas.showScreen(panel);
        return panel;
    }

    /**
     * Builds a paged item popup (skill picker or creature switch) as a chained
     * screen.
     */
    private void buildPagedPopup(String itemLabel, String promptText, byte mode, Widget returnScreen) {
        listMode = mode;

        itemPicker = new Widget((byte) 15, 15, 15);
        itemPicker.maxHeight = screenHeight;

        int pageCount = 1;
        if (listMode == 1) {
            pageCount = 8;
        } else if (listMode == 4) {
            pageCount = Creature.queue.size();
        }

        String[] pageLabels = new String[pageCount];
        for (int i = 1; i <= pageCount; i++) {
            pageLabels[i - 1] = itemLabel + " " + i + "/" + pageCount;
        }

        listBox = new Widget((byte) 14, 12, 15);
        listBox.setTextPanel(pageLabels, screenWidth2, -1);

        Widget.fillColor   = MainCanvas.colorIndigo;
        Widget.shadowColor = MainCanvas.colorOchre;
        listPrompt = new Widget((byte) 10, 12, 15);
        byte alignment = 3;
        if (listMode == 4) {
            listPrompt.labelX = 1;
            alignment = 2;
        }
        listPrompt.setLabeled(null, null, promptText, screenWidth2, screenHeight - listBox.height, alignment);

        Widget.shadowColor = Widget.fillColor = MainCanvas.colorBorder;

        int assembleY = 0;
        itemPicker.addChild(listBox, focusX, assembleY, 17);
        assembleY += listBox.height;
        itemPicker.addChild(listPrompt, focusX, assembleY, 17);

        itemPicker.setParent(returnScreen);
        itemPicker.locked = true;
        GameBase.canvas.showScreen(itemPicker);
    }

    /**
     * Builds a detail panel as a chained screen.
     *
     * @param title   ignored
     * @param content detail text
     * @param returnScreen widget to return to
     * @param owner   parent screen of the panel
     * @return the new detail panel
     */
    private Widget buildDetailPanel(String title, String content, Widget returnScreen, GameBase owner) {
        Widget detailPanel = createMessageWidget(null, content, viewHeight, -1);
        detailPanel.setSoftKey((byte) 0, true);
        detailPanel.setParent(owner);
        Widget.fillColor = MainCanvas.colorCyanDeep;
        detailPanel.backMenu = returnScreen;
        GameBase.canvas.showScreen(detailPanel);
        return detailPanel;
    }
}
