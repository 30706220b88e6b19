/*
 * Runs the game's menus from static state. loadLanguage reads one language's menu strings from
 * /m.txt into texts and each group's entry count into menuItemCounts. update turns the key in
 * MainCanvas.pendingKey into moves of cursor and state, and paint draws the current group from
 * those same fields. state picks the group and cursor the entry in it, while active switches paint
 * between the menu and a small in-game overlay. Language changes and a records reset are only
 * flagged when chosen and are carried out at the start of the next update call. paint indexes
 * texts by the counts, so loadLanguage has to have run first.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu {

    /**
     * Entry count of each menu group, indexed by state. loadLanguage fills it from the "~"
     * separators. paint uses it to find where a group's texts begin, and both paint and update use
     * it to wrap the cursor.
     */
    public static int[] menuItemCounts = new int[9];
    /**
     * Menu group on show, 0 to 8. Choosing entry 1 of group 4 sets -1, for which paint draws
     * nothing.
     */
    public static byte state = 0;
    /**
     * Index of the selected entry within the current group; paint builds the visible rows around
     * it.
     */
    public static int cursor = 0;
    /**
     * True while the menu is shown. update clears it when play starts or resumes, and paint then
     * draws the overlay instead.
     */
    public static boolean active = true;
    /**
     * Loaded language, 0 to 5; it selects which lines of /m.txt are kept.
     */
    public static int language = 0;
    /**
     * Set when entry 5 of group 2 is chosen, together with starting that entry's dialog.
     */
    public static boolean pendingReset = false;
    /**
     * Queued action, 0 for none. 1 loads the language at cursor and opens group 1, 2 and 4 step
     * the language down or up, and 3 and 5 wrap it to 5 or 0.
     */
    public static int pendingAction = 0;
    /**
     * Menu strings of the loaded language, stored group after group in file order without the "~"
     * lines. At most 39 are read, and slots past the last one read keep older values.
     */
    public static String[] texts = new String[39];

    /**
     * Rereads /m.txt, keeps the lines for language i, splits them into groups at each "~" line and
     * refills texts and menuItemCounts. Any exception is printed and leaves whatever was stored up
     * to that point.
     */
    public static void loadLanguage(int i) {
        // update() passes language to GameAssets.loadLocale right after this call, so language is
        // set first and changes even when loading fails.
        language = i;

        InputStreamReader reader = null;
        try {
            InputStream stream = HappyFeet.instance.getClass().getResourceAsStream("/m.txt");
            reader = new InputStreamReader(stream);
            byte textCount = 0;
            byte groupIndex = 0;

            byte lastGroupEnd = 0;
            // The read in the loop condition drops one character before each line. With \r\n
            // endings that is the \n left by the inner loop, and before the first line it is the
            // file's first character.
            for (int lineNum = 0; reader.read() != -1 && textCount < texts.length; ++lineNum) {
                String line = "";

                int ch;
                // A line ends at \n, \r or the end of the stream, and the terminator is not kept.
                while (((ch = reader.read()) != -1) && (char) ch != '\n' && (char) ch != '\r') {
                    line = line + (char) ch;
                }

                // Lines 0–5 are always kept, then the five lines 6+5i to 10+5i for language i, then
                // everything from line 36+36i on. For i = 1 that is lines 0–5, 11–15 and 72
                // onward.
                if (lineNum < 6 || lineNum >= 6 + i * 5 && lineNum < 11 + i * 5 || lineNum >= 36 + i * 36) {
                    // a "~" line closes a menu group
                    if (line.toString().equals("~")) {
                        // The closed group holds the texts stored since the previous "~". For
                        // example, separators after the 11th and 13th kept texts give groups of 11
                        // and 2.
                        menuItemCounts[groupIndex] = textCount - lastGroupEnd;
                        ++groupIndex;
                        lastGroupEnd = textCount;
                    } else {
                        texts[textCount] = line;
                        ++textCount;
                    }
                }
            }

            // Groups 6 and 8 always have two entries whatever the file says, and language 5 replaces
            // the whole table with fixed counts.
            menuItemCounts[6] = 2;
            menuItemCounts[8] = 2;
            if (i == 5) {
                menuItemCounts[0] = 11;
                menuItemCounts[1] = 2;
                menuItemCounts[2] = 8;
                menuItemCounts[3] = 3;
                menuItemCounts[4] = 2;
                menuItemCounts[5] = 5;
                menuItemCounts[6] = 2;
                menuItemCounts[7] = 4;
                menuItemCounts[8] = 2;
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the reader closes the resource stream too, on both paths.
        try {
            // If the resource is missing, the reader is never created, and the exception from
            // closing it is swallowed here.
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Draws either the overlay, when the menu is inactive, or the current group: frame or arrows,
     * a highlight bar, up to three entry rows, an optional dialog question and corner icons. Each
     * sprite is cut from a sheet by clipping a small box and drawing the whole sheet shifted so
     * the wanted region lands in it.
     */
    public static void paint(Graphics g) {
        // Added to the x position of the option value text below; it stays 0 for every other
        // value.
        int panelYShift = 0;
        // Vertical offset for the bar and rows: 25 for groups 5 and 6 on screens at least 208
        // high, 0 for them on smaller screens, and 15 for all other groups.
        int cursorYShift = 0;

        if (!active) {
            // No overlay is drawn on screens 4, 6 and 10.
            if (GameEngine.state == 6 || GameEngine.state == 4) {
                return;
            }

            if (GameEngine.state == 10) {
                return;
            }

            // The overlay shows when the screen is not 8, Transition.phase is 0 and the sheet is
            // loaded. On screen 2 it also needs lives left.
            if (GameEngine.state != 8 && (GameEngine.state != 2 || GameEngine.state == 2 && GameState.getLives() > 0) && Transition.phase == 0
                    && GameAssets.images[3] != null) {

                // A 10×5 box 3 pixels in from the bottom-right corner. The sheet is shifted by 20
                // and 19 so that its region starting at (20, 19) appears there.
                g.setClip(MainCanvas.screenWidth - 3 - 10, MainCanvas.screenHeight - 3 - 5, 10, 5);
                ImageLoader.drawImage(g, GameAssets.images[3], MainCanvas.screenWidth - 3 - 10
                            - 20, MainCanvas.screenHeight - 3 - 5
                            - 19, 0);
            }
        } else {
            if (state == -1) {
                return;
            }

            if (state == 5 || state == 6) {
                GameEngine.drawBorder(g, 17, MainCanvas.screenHeight, 56);
                if (MainCanvas.screenHeight >= 208) {
                    cursorYShift = 25;
                }
            } else {
                cursorYShift = 15;
                // The up and down arrows are 9×8 cuts from sheet columns 103 and 112.
                g.setClip(LayoutConstants.menuArrowUpX, LayoutConstants.menuArrowUpY, 9, 8);
                ImageLoader.drawImage(g, GameAssets.images[3], LayoutConstants.menuArrowUpX - 103, LayoutConstants.menuArrowUpY - 0, 0);
                g.setClip(LayoutConstants.menuArrowDownX, LayoutConstants.menuArrowDownY, 9, 8);
                ImageLoader.drawImage(g, GameAssets.images[3], LayoutConstants.menuArrowDownX - 112, LayoutConstants.menuArrowDownY - 0, 0);
            }

            g.setColor(3264761);
            int cursorExtraShift = 0;
            // Dialog groups 1, 4, 6 and 8 sit 10 pixels lower.
            if (state == 1 || state == 4 || state == 6 || state == 8) {
                cursorExtraShift = 10;
            }

            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            // In dialog groups, and in group 5 on screen 5, the list starts at the top and the bar
            // moves 20 pixels per cursor step. Elsewhere the selected entry is always in the
            // middle row, so the bar stays at height−80. With height 208 in group 2 the bar is at
            // 208−80+15 = 143, and the middle row's text at 208−99+20+15 = 144.
            if (state == 1 || state == 4 || state == 6 || state == 8 || state == 5 && GameEngine.state == 5) {
                g.fillRect(18, MainCanvas.screenHeight - 100 + 20 * cursor + cursorYShift + cursorExtraShift, MainCanvas.screenWidth - 19 - 18, 12);
                g.setColor(9033215);
                g.drawRect(18, MainCanvas.screenHeight - 100 + 20 * cursor + cursorYShift + cursorExtraShift, MainCanvas.screenWidth - 19 - 18, 12);

                // End caps are 19×14 cuts of image 23 at sheet (64, 23) on the left and (116, 23)
                // on the right.
                g.setClip(5, MainCanvas.screenHeight - 100 + 20 * cursor + cursorYShift + cursorExtraShift - 1, 19, 14);
                ImageLoader.drawImage(g, GameAssets.images[23], -59, MainCanvas.screenHeight - 100 + 20 * cursor + cursorYShift + cursorExtraShift - 1 - 23, 0);
                g.setClip(MainCanvas.screenWidth - 19 - 5, MainCanvas.screenHeight - 100 + 20 * cursor + cursorYShift + cursorExtraShift - 1, 19, 14);
                ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.screenWidth - 19 - 5 - 19 - 97, MainCanvas.screenHeight
                            - 100 + 20 * cursor + cursorYShift + cursorExtraShift - 1 - 23, 0);
            } else {
                g.fillRect(18, MainCanvas.screenHeight - 80 + cursorYShift + cursorExtraShift, MainCanvas.screenWidth - 19 - 18, 12);
                g.setColor(9033215);
                g.drawRect(18, MainCanvas.screenHeight - 80 + cursorYShift + cursorExtraShift, MainCanvas.screenWidth - 19 - 18, 12);

                g.setClip(5, MainCanvas.screenHeight - 80 + cursorYShift + cursorExtraShift - 1, 19, 14);
                ImageLoader.drawImage(g, GameAssets.images[23], -59, MainCanvas.screenHeight - 80 + cursorYShift + cursorExtraShift - 1 - 23, 0);
                g.setClip(MainCanvas.screenWidth - 19 - 5, MainCanvas.screenHeight - 80 + cursorYShift + cursorExtraShift - 1, 19, 14);
                ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.screenWidth - 19 - 5 - 19 - 97, MainCanvas.screenHeight
                            - 80 + cursorYShift + cursorExtraShift - 1 - 23, 0);
            }

            g.setColor(16777215);
            // stateOffset sums the counts of all earlier groups, giving the index of the current
            // group's first text. With the language-5 table, state 2 starts at 11 + 2 = 13.
            int stateOffset = 0;

            int row;
            for (row = state - 1; row >= 0; --row) {
                stateOffset += menuItemCounts[row];
            }

            int item;
            // The loop starts one entry before cursor, so the rows show previous, current and
            // next. Trace for group 2 with count c and cursor 0: item −1 wraps to c−1 in row 0. As
            // the last entry it resets to −1, and the increment gives 0 in row 1 and 1 in row 2.
            // Reaching row 3 sets item to 100, which ends the loop.
            for (row = 0, item = cursor - 1; item < menuItemCounts[state]; ++item) {
                if (item == -1 && row > 0 && (state == 5 || state == 2)) {
                    item = 0;
                }

                // Dialog groups and screen 5 don't wrap, so a list at entry 0 starts with it.
                // Elsewhere −1 becomes the last entry, or 5 in group 0, whose list is cut to six
                // entries.
                if (item == -1 && (state == 1 || state == 4 || state == 6 || state == 8 || GameEngine.state == 5)) {
                    item = 0;
                } else if (item == -1) {
                    item = menuItemCounts[state] - 1;
                    if (state == 0) {
                        item = 5;
                    }

                    if (row > 0 && (state == 5 || state == 2)) {
                        item = 0;
                    }
                }

                // On screen 5, group 5 always starts its list with entry 0.
                if (row == 0 && GameEngine.state == 5 && state == 5) {
                    item = 0;
                }

                // Entry 1 of group 5 is never drawn. On screen 5 its row shows entry 3, and
                // elsewhere entry 2.
                if (state == 5 && (GameEngine.state == 5 && item == 1 || GameEngine.state != 5 && item == 1)) {
                    if (GameEngine.state == 5) {
                        item += 2;
                    } else {
                        ++item;
                    }
                }

                if (state == 5 && item == 2 && cursor == 3) {
                    item = 3;
                }

                // In English mode, entry 2 of menu 2 is skipped
                if (HappyFeet.englishLocale && state == 2 && item == 2) {
                    ++item;
                    // With cursor at 3 the three rows show entries 1, 3 and 4, so the skipped
                    // entry stays hidden.
                    if (cursor == 3) {
                        item = row == 0 ? 1 : (row == 1 ? 3 : 4);
                    }
                }

                // The option row (state 2 entry 1, state 5 entry 3) shows the value text texts[11
                // + volume] instead of the entry. It is centred on the combined length of the
                // entry and texts[6 + volume]. The value "Ton: An" is moved 17 pixels right,
                // because panelYShift is added to x.
                if (state == 2 && item == 1 || state == 5 && (GameEngine.state == 5 && item == 3 || GameEngine.state != 5 && item == 3)) {
                    if (texts[11 + GameEngine.volume].equals("Ton: An")) {
                        panelYShift = 17;
                    }

                    GameEngine.drawText(texts[11 + GameEngine.volume], panelYShift / 1 + MainCanvas.halfWidth - (texts[stateOffset + item]
                                        + texts[6 + GameEngine.volume]).length() * 7 / 2, MainCanvas.screenHeight - 99 + 20 * row
                                        + cursorYShift + cursorExtraShift, 0, 21, g);
                } else {
                    // Centring assumes 7 pixels per character: x = halfWidth − length·7/2. With
                    // halfWidth 88 and a 10-character entry, x = 88 − 35 = 53.
                    GameEngine.drawText(texts[stateOffset + item], MainCanvas.halfWidth - texts[stateOffset + item].length() * 7 / 2, MainCanvas.screenHeight - 99
                                        + 20 * row + cursorYShift + cursorExtraShift, 0, 21, g);
                }

                String questionText;
                int questionBottomMargin;
                // Dialogs draw their question, with "?" appended, one row above the list. The
                // index is counts 0–1 plus 7 for state 4, counts 0–4 plus 4 for state 6, and a
                // fixed 19 for state 8. With the language-5 table that gives 20 and 30.
                if (state == 4 || state == 6 || state == 8) {
                    questionBottomMargin = 0;
                    if (state == 4) {
                        for (int countIndex = 1; countIndex >= 0; --countIndex) {
                            questionBottomMargin += menuItemCounts[countIndex];
                        }

                        questionBottomMargin += 7;
                    }

                    if (state == 6) {
                        for (int countIndex = 4; countIndex >= 0; --countIndex) {
                            questionBottomMargin += menuItemCounts[countIndex];
                        }

                        questionBottomMargin += 4;
                    }

                    if (state == 8) {
                        questionBottomMargin = 19;
                    }

                    questionText = texts[questionBottomMargin] + "?";
                    // The question is centred on its text without the "?", at height−114 plus the
                    // shifts, which is 15 pixels above row 0.
                    GameEngine.drawText(questionText, MainCanvas.halfWidth - texts[questionBottomMargin].length() * 7 / 2, MainCanvas.screenHeight - 99
                                    + 5 - 20 + cursorYShift + cursorExtraShift, 0, 21, g);
                }

                // Group 0 ends its list at entry 5. Resetting to −1 makes the next pass continue
                // at 0.
                if (state == 0 && item == 5) {
                    item = -1;
                }

                ++row;
                // Ordinary lists stop after three rows and dialogs after two. Item 100 exceeds any
                // count and ends the loop. Otherwise the last entry wraps to −1 so the increment
                // continues at 0.
                if (row == 3 || row == 2 && (state == 1 || state == 4 || state == 6 || state == 8)) {
                    item = 100;
                } else if (item == menuItemCounts[state] - 1 && state != 0) {
                    item = -1;
                }
            }

            // While newRecord is set or an action is queued, a 19×19 cut of image 23 from column
            // 102 replaces the usual corner icons. Groups 0 and 1 show only the sound icon.
            if (GameState.newRecord) {
                g.setClip(MainCanvas.screenWidth - 19 - 1, MainCanvas.screenHeight - 19 - 1, 19, 19);
                ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.screenWidth - 19 - 1 - 102, MainCanvas.screenHeight - 19 - 1 - 0, 0);
            } else if (pendingAction == 0) {
                paintSoundIcon(g);
                if (state != 0 && state != 1) {
                    paintHelpIcon(g);
                }
            } else if (pendingAction > 0) {
                g.setClip(MainCanvas.screenWidth - 19 - 1, MainCanvas.screenHeight - 19 - 1, 19, 19);
                ImageLoader.drawImage(g, GameAssets.images[23], MainCanvas.screenWidth - 19 - 1 - 102, MainCanvas.screenHeight - 19 - 1 - 0, 0);
            }
        }
    }

    /**
     * Draws the top-left 20×20 region of image 3, three pixels in from the bottom-left corner.
     * Nothing is drawn until the image is loaded.
     */
    public static void paintSoundIcon(Graphics g) {
        if (GameAssets.images[3] == null) {
            return;
        }

        g.setClip(3, MainCanvas.screenHeight - 3 - 20, 20, 20);
        ImageLoader.drawImage(g, GameAssets.images[3], 3, MainCanvas.screenHeight - 3 - 20 - 0, 0);
    }

    /**
     * Draws the 19×19 region of image 3 starting at column 20, three pixels in from the
     * bottom-right corner. It is skipped while the image is missing.
     */
    public static void paintHelpIcon(Graphics g) {
        if (GameAssets.images[3] == null) {
            return;
        }

        g.setClip(MainCanvas.screenWidth - 3 - 19, MainCanvas.screenHeight - 3 - 19, 19, 19);
        ImageLoader.drawImage(g, GameAssets.images[3], MainCanvas.screenWidth - 3 - 19 - 20, MainCanvas.screenHeight - 3 - 19 - 0, 0);
    }

    /**
     * Handles one frame of menu input. It first carries out a records reset or a queued action
     * left by an earlier call. It then reads MainCanvas.pendingKey once and tests it against each
     * key in turn. Select and -1001 pass through both the option block and the selection block,
     * and the selection switch has no case for the option rows.
     */
    public static void update() {
        int key;
        byte nextState;

        // newRecord is set by choosing entry 1 of group 8. The next call zeroes the totals and the
        // four best-value arrays, saves them, and returns to group 2 at entry 0.
        if (GameState.newRecord) {
            GameState.currentLevel = 0;
            GameState.totalPoints = 0;
            GameState.totalScore = 0;
            GameState.totalCount = 0;
            GameState.totalRounds = 0;
            GameState.totalTime = 0L;

            for (int i = 0; i < GameState.bestCounts.length; ++i) {
                GameState.bestCounts[i] = 0;
                GameState.bestScores[i] = 0;
                GameState.bestTimes[i] = 0;
                GameState.bestRounds[i] = 0;
            }

            GameState.saveRecords();
            GameState.newRecord = false;
            state = 2;
            cursor = 0;
        }

        // In English mode group 0 takes no input. Each call queues action 1, which loads the
        // language at cursor and moves on to group 1.
        if (HappyFeet.englishLocale && state == 0) {
            pendingAction = 1;
        }

        // Queued actions run one call after they are set, and meanwhile paint shows the image-23
        // icon. loadLanguage sets language before loadLocale reads it, so actions 2 and 4 pass the
        // new language to both. Languages cycle through 0–5: left from 0 (action 3) goes to 5, and
        // right from 5 (action 5) goes to 0.
        if (pendingAction > 0) {
            if (pendingAction == 1) {
                loadLanguage(cursor);
                GameAssets.loadLocale(cursor);
                state = 1;
                cursor = 0;
            }

            if (pendingAction == 2) {
                loadLanguage(language - 1);
                GameAssets.loadLocale(language);
            }
            if (pendingAction == 3) {
                loadLanguage(5);
                GameAssets.loadLocale(5);
            }
            if (pendingAction == 4) {
                loadLanguage(language + 1);
                GameAssets.loadLocale(language);
            }
            if (pendingAction == 5) {
                loadLanguage(0);
                GameAssets.loadLocale(0);
            }

            // The action is cleared before any key is read, so each queued action runs once.
            pendingAction = 0;
            MainCanvas.sendFireKey();
        }

        // In group 2, any value other than -1000 refreshes the music before the key is handled.
        if ((key = MainCanvas.pendingKey) != -1000) {
            if (state == 2) {
                GameEngine.updateMusic();
            }
        }

        // Key -1002 steps back: between groups 2 and 4, from 6 to 5 and from 8 to 2, and in group
        // 5 it resumes play through confirmSelection. Other groups ignore it apart from
        // sendFireKey.
        if (key == -1002) {
            switch (state) {
                case 2:
                    nextState = 4;
                    state = nextState;
                    cursor = 0;
                    break;
                case 4:
                    nextState = 2;
                    state = nextState;
                    cursor = 0;
                    break;
                case 5:
                    confirmSelection();
                    cursor = 0;
                    break;
                case 6:
                    nextState = 5;
                    state = nextState;
                    cursor = 0;
                    break;
                case 8:
                    nextState = 2;
                    state = nextState;
                    cursor = 0;
            }

            MainCanvas.sendFireKey();
        }
        // 50 is Canvas.KEY_NUM2 (up). Wrapping from the top goes to the last reachable entry:
        // count−3 in state 5 on screen 5, count−2 elsewhere in state 5, and 5 in state 0. With the
        // language-5 table, state 5 has 5 entries, so that gives 2 or 3.
        if (key == Canvas.KEY_NUM2) {
            --cursor;
            if (cursor < 0) {
                cursor = menuItemCounts[state] - 1;
                if (state == 5 && GameEngine.state == 5) {
                    cursor = menuItemCounts[state] - 3;
                }

                if (state == 5 && GameEngine.state != 5) {
                    cursor = menuItemCounts[state] - 2;
                }

                if (state == 0) {
                    cursor = 5;
                }
            }

            // In English mode, the cursor skips entry 2 of menu 2
            if (HappyFeet.englishLocale && state == 2 && cursor == 2) {
                cursor = 1;
            }

            MainCanvas.sendFireKey();
        }

        // Down wraps to 0 past the last reachable entry, with the same limits as up. With the
        // language-5 table, group 5 cycles 0–2 on screen 5 and 0–3 elsewhere.
        if (key == Canvas.KEY_NUM8) {
            ++cursor;
            if (cursor > menuItemCounts[state] - 1) {
                cursor = 0;
            }

            if (state == 5 && GameEngine.state == 5 && cursor > menuItemCounts[state] - 3) {
                cursor = 0;
            }

            if (state == 5 && GameEngine.state != 5 && cursor > menuItemCounts[state] - 2) {
                cursor = 0;
            }

            if (state == 0 && cursor > 5) {
                cursor = 0;
            }

            // In English mode, the cursor skips entry 2 of menu 2
            if (HappyFeet.englishLocale && state == 2 && cursor == 2) {
                cursor = 3;
            }

            MainCanvas.sendFireKey();
        }

        // 52 is KEY_NUM4 (left). On the option row (state 2 entry 1; state 5 entry 1 on screen 5,
        // entry 2 elsewhere) it flips the option between 0 and 1. On state 2 entry 2 it queues the
        // previous language.
        if (key == Canvas.KEY_NUM4) {
            if (state == 2 && cursor == 1 || state == 5 && (GameEngine.state == 5 && cursor == 1 || GameEngine.state != 5 && cursor == 2)) {
                if (GameEngine.volume > 0) {
                    GameEngine.setVolume(GameEngine.volume - 1);
                } else {
                    GameEngine.setVolume(1);
                }

                // Only group 2 refreshes the music here; in group 5 confirmSelection refreshes it
                // when play resumes.
                if (state == 2) {
                    GameEngine.updateMusic();
                }
            }

            if (state == 2 && cursor == 2 && !HappyFeet.englishLocale) {
                pendingAction = language > 0 ? 2 : 3;
            }

            MainCanvas.sendFireKey();
        }

        // 54 is Canvas.KEY_NUM6 (right) and 53 is KEY_NUM5 (select). They, and -1001, flip the
        // option, with any result above 1 clamped back to 0, so volume stays 0 or 1. On state
        // 2 entry 2 they queue the next language, so select there also advances the language.
        if (key == Canvas.KEY_NUM6 || key == -1001 || key == Canvas.KEY_NUM5) {
            if (state == 2 && cursor == 1 || state == 5 && (GameEngine.state == 5 && cursor == 1 || GameEngine.state != 5 && cursor == 2)) {
                // Traced: 0 becomes 1, and 1 becomes 2 and is then set to 0.
                if (GameEngine.volume < 4) {
                    GameEngine.setVolume(GameEngine.volume + 1);
                    if (GameEngine.volume > 1) {
                        GameEngine.setVolume(0);
                    }
                } else {
                    GameEngine.setVolume(0);
                }

                if (state == 2) {
                    GameEngine.updateMusic();
                }

                MainCanvas.sendFireKey();
            }

            if (state == 2 && cursor == 2 && !HappyFeet.englishLocale) {
                pendingAction = language < 5 ? 4 : 5;
                MainCanvas.sendFireKey();
            }
        }

        // Select runs the chosen entry. Breaking out of menuSelect skips the cursor reset at its
        // end, while a plain break reaches it.
        if (key == Canvas.KEY_NUM5 || key == -1001) {
            int i;

            // Some choices leave the block without resetting the cursor
            menuSelect:
            {
                switch (state) {
                    case 0:
                        // The language choice is queued rather than made here, so it runs on the
                        // next call and the corner icon shows meanwhile.
                        pendingAction = 1;
                        break menuSelect;
                    case 1:
                        switch (cursor) {
                            // Entry 0 sets the option to 0. Entry 1 sets it to 1 and starts the
                            // music, falling back to 0 if that throws. Both go on to group 2.
                            case 0:
                                GameEngine.setVolume(0);
                                break;
                            case 1:
                                try {
                                    GameEngine.setVolume(1);
                                    GameEngine.updateMusic();
                                } catch (Exception e) {
                                    GameEngine.setVolume(0);
                                }
                        }

                        state = 2;
                        break;
                    case 2:
                        switch (cursor) {
                            case 0:
                                byte sceneId;
                                // Levels 0 and 1 load image 34, set mapRowOffset to 50 and start
                                // the intro script before opening screen 4. Later levels open
                                // screen 5 directly.
                                if (GameState.currentLevel <= 1) {
                                    GameAssets.mapRowOffset = 50;
                                    GameAssets.loadImage(34);
                                    GameScript.startScript(GameAssets.introScript);
                                    sceneId = 4;
                                } else {
                                    sceneId = 5;
                                }

                                GameEngine.changeState(sceneId, true);
                                active = false;
                                GameEngine.transitioning = false;
                                break;
                            case 1:
                            case 2:
                            default:
                                break menuSelect;
                            // Entries 3–5 reset the text wrap state (wrapEnd, wrapMarks, wrapDone) before
                            // starting a transition with their locale string, and entry 5 also
                            // sets pendingReset.
                            case 3:
                                GameEngine.wrapEnd = 0;
                                // resultCode takes the just-zeroed wrapEnd, so both end up 0.
                                GameScript.resultCode = GameEngine.wrapEnd;

                                for (i = 0; i < GameEngine.wrapMarks.length; ++i) {
                                    GameEngine.wrapMarks[i] = 0;
                                }

                                GameEngine.wrapDone = 0;
                                // The dialog is placed at screen height minus 48.
                                Dialog.start(GameAssets.localeStrings[44], 12, 12, MainCanvas.screenHeight - 72 + 24, 1);
                                break;
                            case 4:
                                GameEngine.wrapEnd = 0;
                                GameScript.resultCode = GameEngine.wrapEnd;

                                for (i = 0; i < GameEngine.wrapMarks.length; ++i) {
                                    GameEngine.wrapMarks[i] = 0;
                                }

                                GameEngine.wrapDone = 0;
                                Dialog.start(GameAssets.localeStrings[259], 12, 12, MainCanvas.screenHeight - 72 + 24, 1);
                                break;
                            case 5:
                                GameEngine.wrapEnd = 0;
                                GameScript.resultCode = GameEngine.wrapEnd;

                                for (i = 0; i < GameEngine.wrapMarks.length; ++i) {
                                    GameEngine.wrapMarks[i] = 0;
                                }

                                pendingReset = true;
                                GameEngine.wrapDone = 0;
                                Dialog.start(GameAssets.localeStrings[258], 12, 12, MainCanvas.screenHeight - 72 + 24, 1);
                                break;
                            // Entry 6 opens the group 8 dialog and entry 7 the group 4 dialog,
                            // both at entry 0.
                            case 6:
                                nextState = 8;
                                state = nextState;
                                break;
                            case 7:
                                nextState = 4;
                                state = nextState;
                        }

                        cursor = 0;
                        break;
                    case 3:
                    case 7:
                    default:
                        break menuSelect;
                    case 4:
                        switch (cursor) {
                            case 0:
                                state = 2;
                                cursor = 0;
                                break;
                            case 1:
                                // The cursor is left unchanged here, and paint shows nothing for
                                // state −1.
                                state = -1;
                        }
                        break menuSelect;
                    case 5:
                        // On screen 5, entry 0 resumes, 1 is the option row and 2 opens group 6.
                        // Elsewhere 0 resumes, 1 calls openHelp, 2 is the option row and 3 opens
                        // group 6.
                        if (GameEngine.state == 5) {
                            switch (cursor) {
                                case 0:
                                    confirmSelection();
                                    break;
                                case 2:
                                    openCredits();
                            }

                            break menuSelect;
                        }

                        switch (cursor) {
                            case 0:
                                confirmSelection();
                                break;
                            case 1:
                                openHelp();
                                break;
                            case 3:
                                openCredits();
                        }

                        break menuSelect;
                    case 6:
                        // Entry 0 returns to group 5. Entry 1 closes the menu, switches to screen
                        // 7 and leaves group 2 set for when the menu next shows.
                        switch (cursor) {
                            case 0:
                                state = 5;
                                break;
                            case 1:
                                active = false;
                                state = 2;
                                GameEngine.transitioning = false;
                                cursor = 0;
                                GameEngine.changeState((byte) 7, true);
                        }
                        break;
                    case 8:
                        switch (cursor) {
                            case 0:
                                state = 2;
                                cursor = 0;
                                break;
                            case 1:
                                // Only the flag is set here; the clearing happens at the start of
                                // the next update.
                                GameState.newRecord = true;
                        }
                        break menuSelect;
                }

                cursor = 0;
            }
            MainCanvas.sendFireKey();
        }
    }

    /**
     * Resumes the active game screen and leaves menu mode. The GameState timer resumes on every
     * screen but 5, and clearing active switches paint to the in-game overlay.
     */
    private static void confirmSelection() {
        // Called for group 5 entry 0 and for key -1002 in group 5.
        GameEngine.updateMusic();
        // Screen 2 resumes DanceGame and screen 3 the KeyRound timer; on screen 5 nothing is
        // resumed.
        if (GameEngine.state == 2) {
            DanceGame.resume();
        }

        if (GameEngine.state == 3) {
            KeyRound.resumeTimer();
        }

        if (GameEngine.state != 5) {
            GameState.resumeTimer();
        }

        cursor = 0;
        active = false;
        GameEngine.transitioning = false;
    }

    /**
     * Resets the round, then enters screen 5 with the menu closed and cursor at 0.
     */
    private static void openHelp() {
        cursor = 0;
        GameState.resetRound();
        GameEngine.changeState((byte) 5, true);
        active = false;
        GameEngine.transitioning = false;
    }

    /**
     * Switches to the two-entry group 6 dialog, whose entry 1 leaves the menu for screen 7.
     */
    private static void openCredits() {
        state = 6;
        cursor = 0;
    }

    /**
     * The title menu uses the language-0 groups.
     */
    public static final void loadTitleScreen() {
        // GameAssets.loadLocale is not called, so the locale strings stay as already loaded.
        loadLanguage(0);
    }
}
