/*
 * Runs a set of menu scenes picked by the static scene byte. setScreen fills the shared item list,
 * the wrapped text lines, the pause flag and the soft keys for a scene. handleKey moves the
 * selection or hands soft keys to handleSelect and handleBack, which act on itemIds[selected] and
 * may switch scene again. paint draws either the animated main-menu popup or a framed list. On the
 * main menu, lastSelected lags behind selected while update shrinks the popup, and navigation is
 * ignored until the two match. Starting play takes two ticks: handleSelect makes timer negative,
 * paintMainMenu draws the loading label and makes it positive, and update then calls handleSelect
 * again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * Owning screen; the menu calls its state, message, level and countdown methods.
     */
    public GameScreen game;
    /**
     * Current scene, 0 to 8; every switch in this class branches on it.
     */
    public static byte scene;
    /**
     * Number of valid entries at the front of itemIds; the selection wraps within 0 to itemCount -
     * 1.
     */
    public static byte itemCount;
    /**
     * Text ids of the visible items, also used as action codes by handleSelect; entries past
     * itemCount keep stale values.
     */
    public static int[] itemIds;
    public static byte selected;
    /**
     * Item whose label the main-menu popup shows; paintList sets it equal to selected on every
     * frame, so only the main menu lets the two differ.
     */
    public static byte lastSelected;
    /**
     * Wrapped text drawn above the items; null means no text block.
     */
    public static String[] lines;
    public static int lineWidth;
    /**
     * Animated width of the main-menu popup; update grows or shrinks it, and paintMainMenu caps it
     * at the label's box width.
     */
    public static int popupWidth;
    /**
     * Zero when idle; negative while a start waits for the loading label to be drawn; positive
     * when update should run the pending selection.
     */
    public static int timer;
    /**
     * Set once the arrow animations are loaded, so later visits to scene 0 skip the reload.
     */
    public boolean loaded;
    /**
     * Set by choices that resume or restart play; nothing in this class clears it.
     */
    public boolean dirty;

    public MenuScreen(GameScreen game) {
        this.game = game;
    }

    /**
     * Switches to newScene and rebuilds its items, text, pause state and soft keys; item 0 ends up
     * selected because start resets the selection.
     */
    public final void setScreen(byte newScene) {

        timer = 0;
        scene = newScene;
        // start sets paused to false, so it must run before the switch; several cases then set
        // paused back to true.
        start();

        // Allocated once with 15 slots, which is more than the largest item count used here (6).
        if (itemIds == null) {
            itemIds = new int[15];
        }

        switch (scene) {
            case 0:

                if (!loaded) {
                    Engine.loadAnimations("/strel.anm2");
                    // Gives animations "1" to "4" the current game time as their start;
                    // paintMainMenu draws these four names as the popup arrows.
                    for (int i = 1; i < 5; i++) {
                        Engine.setAnimationStart("" + i, "/strel.anm2", GameScreen.gameTime);
                    }

                    loaded = true;
                }

                // Every list ends with 131 to 135. Past level 0, item 151 is added in front, so
                // six items. In handleSelect, 151 starts play directly; 131 first sets levelIndex
                // to 0 and then falls into the same path.
                if (GameScreen.levelIndex == 0) {
                    itemCount = 5;
                    itemIds[0] = 131;
                    itemIds[1] = 132;
                    itemIds[2] = 133;
                    itemIds[3] = 134;
                    itemIds[4] = 135;
                } else {
                    itemCount = 6;
                    itemIds[0] = 151;
                    itemIds[1] = 131;
                    itemIds[2] = 132;
                    itemIds[3] = 133;
                    itemIds[4] = 134;
                    itemIds[5] = 135;
                }
                GameScreen.setSoftKeys(2, 1);
                break;
            case 1:
            case 2:
            case 3:
                GameScreen.paused = true;
                // The box spans the full screen, and text wraps to nine tenths of it; a 176 pixel
                // screen wraps at 176 - 17 = 159 pixels.
                lineWidth = GameScreen.screenWidth;

                // Each of the three yes/no scenes shows a different prompt, texts 149, 150 and
                // 124.
                if (scene == 2) {
                    lines = Engine.wrapText(Engine.text(149), (byte) 0, GameScreen.screenWidth - (GameScreen.screenWidth / 10));
                } else if (scene == 1) {
                    lines = Engine.wrapText(Engine.text(150), (byte) 0, GameScreen.screenWidth - (GameScreen.screenWidth / 10));
                } else if (scene == 3) {
                    lines = Engine.wrapText(Engine.text(124), (byte) 0, GameScreen.screenWidth - (GameScreen.screenWidth / 10));
                }

                itemCount = 2;
                // Scene 1 lists 139 first and scenes 2 and 3 list 138 first. Since selection
                // starts at item 0, this order decides the preselected answer.
                itemIds[0] = (scene == 1 ? 139 : 138);
                itemIds[1] = (scene == 1 ? 138 : 139);
                GameScreen.setSoftKeys(2, 0);
                break;
            case 4:
                GameScreen.paused = true;
                lineWidth = GameScreen.screenWidth;
                lines = null;

                // Modes 11 and 13 leave out item 153, so their pause menu has five items instead
                // of six.
                if (GameScreen.gameMode == 11 || GameScreen.gameMode == 13) {
                    itemCount = 5;
                    itemIds[0] = 151;
                    itemIds[1] = 152;
                    itemIds[2] = 154;
                    itemIds[3] = 155;
                    itemIds[4] = 135;
                } else {
                    itemCount = 6;
                    itemIds[0] = 151;
                    itemIds[1] = 152;
                    itemIds[2] = 153;
                    itemIds[3] = 154;
                    itemIds[4] = 155;
                    itemIds[5] = 135;
                }

                GameScreen.setSoftKeys(2, 5);
                break;
            case 5:
                GameScreen.paused = true;
                lineWidth = GameScreen.screenWidth;
                // Scene 5 offers only item 152, which restarts the level or mode, and item 136,
                // which calls setState(1).
                lines = Engine.wrapText(Engine.text(165), (byte) 0, GameScreen.screenWidth - (GameScreen.screenWidth / 10));
                itemCount = 2;
                itemIds[0] = 152;
                itemIds[1] = 136;
                GameScreen.setSoftKeys(2, 0);
                break;
            case 6:
            case 8:

                lineWidth = GameScreen.screenWidth;
                String str;
                // Scene 6 shows three lines from the MIDlet's vendor, name and version attributes.
                // Scene 8 has no text of its own; its content is the message that handleSelect
                // shows before switching here.
                if (scene == 6) {
                    str = game.midlet.getAppProperty("MIDlet-Vendor") + '\n'
                            + game.midlet.getAppProperty("MIDlet-Name") + '\n'
                            + game.midlet.getAppProperty("MIDlet-Version");
                } else {
                    str = "";
                }

                lines = Engine.wrapText(str, (byte) 0, GameScreen.screenWidth - (GameScreen.screenWidth / 10));
                // No items, so these scenes only take back and, in scene 8, scroll keys.
                itemCount = 0;
                GameScreen.setSoftKeys(0, 5);
                break;
            case 7:
                // From the pause menu the game stays paused behind the options.
                GameScreen.paused = Volkodav.state != 1;
                itemCount = 2;
                // Options list: 158 toggles vibration and 157 toggles sound; paintList adds an on
                // or off suffix to each.
                itemIds[0] = 158;
                itemIds[1] = 157;
                GameScreen.setSoftKeys(2, 5);
                break;
        }

        // popupWidth restarts at zero, so the main-menu popup grows open again from nothing.
        popupWidth = 0;
    }

    /**
     * Shared reset run at the start of every setScreen: clears the text and selection, unpauses
     * and clears gameDrawn; each scene then sets its own values.
     */
    public final void start() {
        lines = null;
        selected = 0;
        lastSelected = 0;
        GameScreen.paused = false;
        GameScreen.gameDrawn = false;
    }

    /* per-tick update: runs a pending selection or animates the popup width */
    public final void update() {

        // minWidth is twice frame 13's width plus 2; a width of 10 gives 22.
        int minWidth = Engine.frames[GameScreen.uiSprites][13].width * 2 + 2;

        // A positive timer means paintMainMenu has already drawn the loading label, so the pending
        // choice runs now and the popup does not animate on this tick.
        if (timer > 0) {
            handleSelect();
            return;
        }

        // Once the selection has settled, the popup widens by 8 per tick; paintMainMenu caps it at
        // the label width, so with a cap of 68 a width of 64 steps to 72 and is cut back to 68.
        if (lastSelected == selected) {
            if (popupWidth < GameScreen.screenWidth) {
                popupWidth += 8;
            }
        } else {
            // After a selection change the popup narrows by 16 per tick. With minWidth 22 and a
            // start of 68, it goes 52, 36, then 20, which is pinned to 22. That same tick sets
            // lastSelected, so the new label appears and growth resumes.
            if (popupWidth > Engine.frames[GameScreen.uiSprites][13].width) {
                popupWidth -= 16;
            }

            if (popupWidth <= minWidth) {
                popupWidth = minWidth;
                lastSelected = selected;
            }
        }
    }

    /**
     * Runs the action for itemIds[selected] in the current scene. It is called by soft key -6 and
     * by update when timer is positive; several actions call setScreen, which resets timer to
     * zero.
     */
    private void handleSelect() {

        // While a start waits for its loading label, further presses do nothing until
        // paintMainMenu makes timer positive.
        if (timer < 0) {
            return;
        }

        switch (scene) {
            case 8:
                break;
            case 7:
                // The options entries change a setting and stay in scene 7; paintList reads
                // vibrateMode and SoundPlayer.isEnabled to redraw the on and off suffixes.
                if (itemIds[selected] == 158) {
                    Volkodav.vibrateMode = (Volkodav.vibrateMode == Volkodav.VIBRATE_ON) ? Volkodav.VIBRATE_OFF : Volkodav.VIBRATE_ON;
                    break;
                } else if (itemIds[selected] == 157) {
                    SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
                    if (!SoundPlayer.isEnabled()) {
                        // Turning sound off also stops any playing sound; turning it on does not
                        // start one.
                        SoundPlayer.stop();
                    }
                    break;
                }
                break;
            case 0:
                switch (itemIds[selected]) {
                    // No break here: 131 sets levelIndex to 0 and then runs 151's two-step start.
                    case 131:
                        GameScreen.levelIndex = 0;
                    case 151:
                        // The first press sets timer to -131; paintMainMenu then draws the
                        // loading label and flips it to 131, so the next tick comes back here and
                        // really changes screen.
                        if (timer == 0) {
                            timer = -131;
                        } else {
                            game.loadingShown = true;
                            game.setState((byte) 2);
                            game.update();
                        }
                        // Runs on the first press and again on the second pass, so music stops as
                        // soon as the start is chosen.
                        SoundPlayer.stop();
                        break;
                    case 132:
                        // Item 132 shows four texts as one message and then opens scene 8, which
                        // paints it and lets keys 2 and 8 scroll it.
                        game.showMessage(Engine.text(162) + '\n'
                                + Engine.text(166) + '\n'
                                + Engine.text(167) + '\n'
                                + Engine.text(168));
                        setScreen((byte) 8);
                        break;
                    case 133:
                        setScreen((byte) 7);
                        break;
                    case 134:
                        setScreen((byte) 6);
                        break;
                    case 135:
                        // Item 135 acts like the back key, which on the main menu opens scene 1.
                        handleBack();
                        break;
                }
                break;
            case 1:
                // Item 139 returns to the main menu; the other item (138) clears Volkodav.ready.
                if (itemIds[selected] == 139) {
                    setScreen((byte) 0);
                } else {
                    Volkodav.ready = false;
                }
                break;
            case 2:
                // Sound ends up enabled only if 138 was chosen, and play does nothing while sound
                // is disabled, so sound 0 starts only on that answer.
                SoundPlayer.setEnabled(itemIds[selected] == 138);
                SoundPlayer.play(0);
                setScreen((byte) 0);
                break;
            case 3:
                // Either answer sets dirty. Item 138 sets hintId to 3; the other item turns hints
                // off.
                if (itemIds[selected] == 138) {
                    GameScreen.hintId = 3;
                } else {
                    game.hintsEnabled = false;
                    dirty = true;
                }
                dirty = true;
                break;
            case 4:
                switch (itemIds[selected]) {
                    case 135:
                        // Item 135 in the pause menu calls setState(1) instead of resuming.
                        game.setState((byte) 1);
                        break;
                    case 151:
                        // Item 151 only sets dirty and changes no game state.
                        dirty = true;
                        break;
                    case 152:
                        // Mode 13 starts the duel again and reshows the pending text, mode 11
                        // restarts the level with a countdown whose length depends on whether
                        // levelIndex is below 5, other modes restart the level given by levelIndex.
                        if (GameScreen.gameMode == 13) {
                            GameScreen.resetDuel();
                            game.startDuel(GameScreen.duelIndex);
                            game.showMessage(GameScreen.pendingText);
                        } else if (GameScreen.gameMode == 11) {
                            game.resetMiniGame();
                            if (GameScreen.levelIndex < 5) {
                                game.startCountdown((byte) 1, (byte) 4, (byte) 4, 60000);
                            } else {
                                game.startCountdown((byte) 1, (byte) 6, (byte) 4, 200000);
                            } 
                        } else {
                            game.loadLevel(GameScreen.levelIndex, false);
                        }
                        dirty = true;
                        break;
                    case 153:
                        // A level past the end of levelHintIds, or with an entry of -1, has no
                        // hint: the item then closes the menu as Continue does.
                        if (GameScreen.levelIndex < GameScreen.levelHintIds.length
                                && GameScreen.levelHintIds[GameScreen.levelIndex] != -1) {
                            game.showMessage(Engine.text(GameScreen.levelHintIds[GameScreen.levelIndex]));
                        }
                        dirty = true;
                        break;
                    case 154:
                        // The help text depends on the mode: text 163 for mode 11, 164 for mode
                        // 13, otherwise the same four-text message as the main menu's 132.
                        if (GameScreen.gameMode == 11) {
                            game.showMessage(Engine.text(163));
                        } else if (GameScreen.gameMode == 13) {
                            game.showMessage(Engine.text(164));
                        } else {
                            game.showMessage(Engine.text(162) + '\n'
                                    + Engine.text(166) + '\n'
                                    + Engine.text(167) + '\n'
                                    + Engine.text(168));
                        }
                        dirty = true;
                        break;
                    case 155:
                        // Opens options; back from scene 7 returns here while Volkodav.state is
                        // not 1.
                        setScreen((byte) 7);
                        break;
                }
                break;
            case 5:
                // Same restart logic as the pause menu's item 152; item 136 calls setState(1).
                if (itemIds[selected] == 152) {
                    if (GameScreen.gameMode == 13) {
                        GameScreen.resetDuel();
                        game.startDuel(GameScreen.duelIndex);
                        game.showMessage(GameScreen.pendingText);
                    } else if (GameScreen.gameMode == 11) {
                        game.resetMiniGame();
                        if (GameScreen.levelIndex < 5) {
                            game.startCountdown((byte) 1, (byte) 4, (byte) 4, 60000);
                        } else {
                            game.startCountdown((byte) 1, (byte) 6, (byte) 4, 200000);
                        }
                    } else {
                        game.loadLevel(GameScreen.levelIndex, false);
                    }
                    dirty = true;
                } else if (itemIds[selected] == 136) {
                    game.setState((byte) 1);
                }
                break;
        }
    }

    /**
     * Back key. Scene 0 goes to the exit prompt (scene 1). Scenes 1, 6 and 8 return to the main
     * menu, and 8 closes its message first. The pause menu only sets dirty. Options return to the
     * pause menu or the main menu by Volkodav.state. Scenes 2, 3 and 5 have no back action.
     */
    private void handleBack() {
        switch (scene) {
            case 0:
                setScreen((byte) 1);
                break;
            case 1:
            case 8:
            case 6:
                if (scene == 8) {
                    game.closeMessage();
                }
                setScreen((byte) 0);
                break;
            case 4:
                dirty = true;
                break;
            case 7:
                if (Volkodav.state != 1) {
                    setScreen((byte) 4);
                } else {
                    setScreen((byte) 0);
                }
                break;
        }
    }

    /* soft keys select or go back, other keys move the selection or scroll */
    public final void handleKey(int ev) {

        // Soft keys are checked before the settle test, so select and back work even while the
        // popup animates.
        if (ev == -6) {
            handleSelect();
            return;
        } else if (ev == -7) {
            handleBack();
            return;
        }

        // Movement keys count only when the selection has settled; on the main menu this blocks
        // new moves until the popup finishes shrinking.
        if (lastSelected == selected) {
            switch (scene) {
                case 8:
                    if (ev == Canvas.KEY_NUM2) {
                        // scrollLine never goes below zero, so the first message line stays
                        // reachable.
                        if (game.scrollLine > 0) {
                            game.scrollLine--;
                            game.messageDirty = true;
                        }
                    } else if (ev == Canvas.KEY_NUM8) {
                        // Scrolling down stops once the last visibleLines lines are visible.
                        if (game.scrollLine < game.messageLines.length - game.visibleLines) {
                            game.scrollLine++;
                            game.messageDirty = true;
                        }
                    }
                    break;
                case 0:
                    // The main menu moves with keys 4 and 6; the list scenes use 2 and 8.
                    if (ev == Canvas.KEY_NUM4) {
                        selected--;
                    }

                    if (ev == Canvas.KEY_NUM6) {
                        selected++;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    if (ev == Canvas.KEY_NUM2) {
                        selected--;
                    }

                    if (ev == Canvas.KEY_NUM8) {
                        selected++;
                    }
                    break;


            }



            // Wraps the selection: with five items, -1 becomes 4 and 5 becomes 0.
            if (selected < 0) {
                selected = (byte) (itemCount - 1);
            }

            if (selected > itemCount - 1) {
                selected = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        switch (scene) {
            case 0:
                paintMainMenu(g);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                paintList(g);
                break;
            case 8:
                // Scene 8 draws nothing until the message image exists; once it does, the list
                // background, the message and soft keys 0 and 5 are redrawn every frame.
                if (GameScreen.messageImage != null) {
                    paintList(g);
                    game.paintMessage(g);
                    GameScreen.setSoftKeys(0, 5);
                }
                break;
        }
    }

    private void paintList(Graphics g) {

        int height = 0, ypos, width, xpos, tempWidth;
        // Drawing is limited to the top viewHeight rows of the screen.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);

        // Scene 2 gets a plain black background; the other list scenes draw the logo behind the
        // box, if it is loaded.
        if (scene == 2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            if (game.logoImage != null) {
                g.drawImage(game.logoImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
        }

        if (lines != null) {
            // fontHeights[0] serves as the line height; the box holds the text lines, the items, a
            // frame 27 border above and below and 4 pixels of padding.
            height = Engine.fontHeights[0] * lines.length;
        }

        // Worked example: font height 12, frame 27 height 6, two text lines and three items give
        // 24 + (4 + 6) * 2 + 4 + 36 = 84 pixels, centred vertically in viewHeight.
        height += (4 + Engine.frames[GameScreen.uiSprites][27].height) * 2 + 4;
        height += Engine.fontHeights[0] * itemCount;
        width = lineWidth;
        // lineWidth equals screenWidth in every scene, so xpos works out to 0 and only ypos
        // centres the box.
        xpos = (GameScreen.screenWidth - width) >> 1;
        ypos = (GameScreen.viewHeight - height) >> 1;
        g.setColor(0x000000);
        g.fillRect(xpos, ypos, width, height);
        GameScreen.drawFrame(g, xpos, ypos, width, height, true);
        ypos += 4 + Engine.frames[GameScreen.uiSprites][27].height;

        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                tempWidth = Engine.stringWidth(lines[i], (byte) 0);
                // Each line is centred on centerX by its own width.
                Engine.drawString(g, GameScreen.centerX - tempWidth / 2, ypos, lines[i], 0);
                ypos += Engine.fontHeights[0];
            }
        }

        // Four pixels of space between the text block and the first item.
        ypos += 4;
        String str;

        for (int i = 0; i < itemCount; i++) {
            str = Engine.text(itemIds[i]);

            if (scene == 7) {
                if (itemIds[i] == 158) {
                    // Options items get " " plus text 160 when the setting is on, or 161 when it
                    // is off.
                    str += " " + Engine.text((Volkodav.vibrateMode == Volkodav.VIBRATE_ON) ? 160 : 161);
                } else if (itemIds[i] == 157) {
                    str += " " + Engine.text((SoundPlayer.isEnabled()) ? 160 : 161);
                }
            }

            tempWidth = Engine.stringWidth(str, (byte) 0);

            if (i == selected) {
                g.setColor(0x2900B9);
                // The highlight bar is inset on each side by frame 13's width plus 4, so it stays
                // inside the drawn border.
                g.fillRect(xpos + Engine.frames[GameScreen.uiSprites][13].width + 4, ypos, width - 2 * (Engine.frames[GameScreen.uiSprites][13].width + 4), Engine.fontHeights[0]);
            }

            Engine.drawString(g, GameScreen.centerX - tempWidth / 2, ypos, str, 0);
            ypos += Engine.fontHeights[0];
        }

        // Keeps lastSelected equal to selected, so list scenes never block navigation the way the
        // main menu does.
        lastSelected = selected;
    }

    /**
     * Draws the logo, a one-line popup with animated arrows showing lastSelected's label, and,
     * while a start is pending, the loading screen.
     */
    private void paintMainMenu(Graphics g) {

        byte animFrame;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);

        int textPadding = 1, arrowGap = 4;

        // Screens taller than 170 pixels get more padding inside the box and a wider gap before
        // the arrows.
        if (GameScreen.screenHeight > 170) {
            textPadding = 4;
            arrowGap = 8;
        }

        // Worked example: font height 12, padding 4 and frame 27 height 6 give 12 + (4 + 6) * 2 =
        // 32.
        int boxHeight = Engine.fontHeights[0] + (textPadding + Engine.frames[GameScreen.uiSprites][27].height) * 2;
        int boxInset = Engine.frames[GameScreen.uiSprites][13].width;

        // The cover image is loaded on first use; paintList draws the same image.
        if (game.logoImage == null) {
            game.logoImage = Engine.loadImage("cover");
        }

        g.drawImage(game.logoImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);

        int popupY, boxY;
        // Uses lastSelected, not selected, so the old label stays visible while the popup shrinks.
        int textWidth = Engine.stringWidth(Engine.text(itemIds[lastSelected]), (byte) 0);
        // The popup fits the label plus arrowGap and frame 13 on each side; a 40 pixel label with
        // arrowGap 4 and frame width 10 gives 68.
        int maxBoxWidth = textWidth + 2 * (arrowGap + Engine.frames[GameScreen.uiSprites][13].width);

        if (popupWidth > maxBoxWidth) {
            popupWidth = maxBoxWidth;
        }

        // The popup sits two box heights above the bottom of the screen.
        boxY = GameScreen.screenHeight - 2 * boxHeight;
        popupY = boxY;


        int popupHeight = boxHeight;
        int popupX = GameScreen.centerX - popupWidth / 2;

        g.setColor(0);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);
        g.fillRect(popupX, popupY, popupWidth, popupHeight);
        GameScreen.drawFrame(g, popupX, popupY, popupWidth, popupHeight, true);

        // A fully open popup uses animations "2" and "1" for its arrows; while resizing it uses
        // "4" and "3".
        animFrame = (byte) ((popupWidth == maxBoxWidth) ? 1 : 3);
        Engine.drawAnimation(g, "" + (animFrame + 1), "/strel.anm2", popupX - Engine.frames[GameScreen.uiSprites][80].width - arrowGap, popupY + popupHeight / 2, GameScreen.gameTime, -1, true, false);
        Engine.drawAnimation(g, "" + animFrame, "/strel.anm2", popupX + popupWidth + Engine.frames[GameScreen.uiSprites][80].width + arrowGap, popupY + popupHeight / 2, GameScreen.gameTime, -1, true, false);

        popupY += boxInset + textPadding;

        // While the popup is narrower than full size, the label is clipped to its inner area, so
        // the text appears as the box widens.
        if (popupWidth < maxBoxWidth) {
            g.setClip(popupX + boxInset, boxY, popupWidth - 2 * boxInset, popupHeight);
        }

        Engine.drawString(g, GameScreen.centerX - textWidth / 2, popupY, Engine.text(itemIds[lastSelected]), 0);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);

        // A pending start draws the loading screen once, then turns the timer positive so
        // update runs the selection on the next tick.
        if (timer < 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.viewHeight);
            GameScreen.drawLabel(g, Engine.text(148), GameScreen.centerY);
            timer = Math.abs(timer);
            GameScreen.setSoftKeys(0, 0);
        }
    }
}
