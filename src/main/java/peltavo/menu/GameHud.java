package peltavo.menu;

import com.badlogic.gdx.math.Vector2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{

    /* The in-run HUD: a status bar in the strip below the play area with
       the health hearts, key count, saved patients and held item, the
       pause button, popup bubbles and cutscene captions. Coordinates are
       in the original 240x320 game pixels; the wide layout draws the
       counters in the screen corners instead (renderWide). */

    // LightBridge sprite ids
    private static final int HEART = 76; // health
    private static final int KEY = 77; // key count
    private static final int PATIENT = 93; // saved-patient count

    // Geometry on the original 240x320 screen
    private static final int MAX_HEARTS = 8; // hearts drawn as row; more -> numeric
    private static final int HEART_STEP = 11; // horizontal step between hearts
    private static final int ITEM_BOX = 19; // item box side
    private static final int LINE_STEP = 14; // text line height
    private static final int W = Graphics.CLASSIC_WIDTH, H = Graphics.CLASSIC_HEIGHT;

    // Key code dispatched by the pause button
    private static final int PAUSE_KEY = -6;

    /* Extra margin around the pause button that still counts as a tap on
       it. */
    private static final int PAUSE_REACH = 10;

    /* Last pause button position set by render() or renderWide(), so
       onPause() can hit-test it in the same space. */
    private static int pauseX, pauseY;

    private static final int ABILITIES_TEXT = 22; // text id of the abilities note
    private static final int HINT_DELAY = 30; // frames before the hint shows

    /* The level the hint was last shown for, and the frames waited so
       far. */
    private static Object hintedLevel;
    private static int hintFrames;

    private GameHud()
    {
    }

    /** Draws the level HUD and runs the first level's hint; during a
        cutscene draws its caption instead. */
    public static void renderLevel(Graphics g)
    {
        // Leaving the level resets the hint counter below.
        if(GameBridge.inLevel())
        {
            render(g, true);
            startHint();
        }
        else
        {
            hintFrames = 0;
            if(GameBridge.inCutscene()) renderCaption(g);
        }
    }

    /* In the first level, once per level instance and after HINT_DELAY
       frames, shows the controls for the current input method followed
       by the last line of the abilities text. */
    private static void startHint()
    {
        final Object current = LightBridge.currentLevel();
        if(LightBridge.levelIndex() == 0 &&
            current != hintedLevel)
        {
            // The delay needs HINT_DELAY consecutive frames in the first level; any frame outside
            // it resets the count.
            if(++hintFrames < HINT_DELAY) return;
            // The level object is kept, not the index, so a new instance of the first level shows
            // the hint again.
            hintedLevel = current;
            hintFrames = 0;
            String abilities =
                GameBridge.text(ABILITIES_TEXT).trim();
            // only the last line of the text
            abilities = abilities.substring(abilities.lastIndexOf('\n') + 1).trim();
            // Desktop key names are listed in the order up, left, down, right (keys 0, 2, 1, 3).
            // Touch screens outside the wide layout get null, so only the abilities line is shown.
            final String controls =
                GameInput.gamepad ? "Move: stick or D-pad. Interact: A. " +
                    "Pause: Start." :
                MenuOverlay.isDesktop() ?
                    "Move: " + GameInput.keyName(GameInput.UP) +
                        " " + GameInput.keyName(GameInput.LEFT) +
                        " " + GameInput.keyName(GameInput.DOWN) +
                        " " + GameInput.keyName(GameInput.RIGHT) +
                        ". Interact: " + GameInput.keyName(GameInput.PRIMARY) +
                        ". Pause: Esc." :
                Graphics.wide() ? "Drag on the left to move." +
                    " Tap on the right to pick up or put down a light." :
                    null;
            LightBridge.showMessage(controls == null ? abilities :
                controls + "\n\n" + abilities);
            return;
        }
        hintFrames = 0;
    }

    /** A cutscene's caption in the strip below the picture: an optional
        bold speaker line (a first line ending in ':'), then the text
        wrapped to 224 pixels. */
    private static void renderCaption(final Graphics g)
    {
        final int captionTop = GameBridge.captionTop();
        // A caption top outside 1..319 draws nothing, not even the black strip.
        if(captionTop <= 0 || captionTop >= H) return;
        g.setClip(0, 0, W, H);
        g.setColor(0x000000);
        g.fillRect(0, captionTop, W, H - captionTop);
        String cap = GameBridge.caption();
        // The strip is blacked out even when there is no caption text.
        if(cap == null || cap.trim().isEmpty()) return;
        g.setColor(0x4A0000);
        g.fillRect(8, captionTop, 224, 1);
        final Font bold = MenuTheme.bold();
        final Font normal = MenuTheme.plain();
        int y = captionTop + 8;
        final int nl = cap.indexOf('\n');
        // nl > 0 rules out an empty first line. Example: "Nurse:\nHello" gives the heading "NURSE"
        // and the body "Hello".
        if(nl > 0 && cap.substring(0, nl).trim().endsWith(":"))
        {
            final String headline = cap.substring(0, nl).trim();
            g.setFont(bold);
            g.setColor(0x963C3C);
            g.drawString(headline.substring(0, headline.length()-1)
                .trim().toUpperCase(), W/2, y, Graphics.TOP |
                Graphics.HCENTER);
            y += LINE_STEP+1;
            cap = cap.substring(nl+1);
        }
        g.setFont(normal);
        g.setColor(0xBEBEBE);
        for(String line : MenuOverlay.wrapText(normal,
            cap.replace('\n', ' ').trim(), 224))
        {
            g.drawString(line, W/2, y, Graphics.TOP | Graphics.HCENTER);
            y += LINE_STEP;
        }
    }

    /** Draw the status bar and, outside the wide layout, the open popup
        above it. */
    public static void renderBox(Graphics g)
    {
        render(g, false);
        // In the wide layout the popup is drawn by renderWide() instead.
        if(!corners) renderPopup(g, LightBridge.playHeight() - 8);
    }

    /** Hit-test a screen point against the pause button, in the space the
        button was last drawn in. */
    static boolean onPause(final float screenX, final float screenY)
    {
        // corners is the layout of the last render(), so the point is converted into the same
        // space the button was drawn in.
        final Vector2 point = corners ? Graphics.toWide((int)screenX,
            (int)screenY) : Graphics.toVirtual((int)screenX, (int)screenY);
        // There is no right bound, since the button sits at the right edge. Without corners the
        // lower bound is the bottom of the screen: x >= 201 and y >= pauseY - 10.
        return point.x >= pauseX-PAUSE_REACH &&
            point.y >= pauseY-PAUSE_REACH && point.y <
            (corners ? pauseY+ITEM_BOX+PAUSE_REACH : H);
    }

    /** Handle a tap at screen coordinates: during a popup, dialogue or
        cutscene it confirms with the interact key; in a level a tap on the
        pause button presses the pause key. Returns whether the tap was
        consumed. */
    public static boolean tap(int screenX, int screenY)
    {
        /* The tap that skipped the cutscene must not also confirm. */
        if(GameControls.justSkipped()) return true;
        if(GameBridge.inPopup() || GameBridge.inDialog() || GameBridge.inCutscene())
        {
            // Press and release in one call give a single interact.
            GameInput.press(GameInput.PRIMARY);
            GameInput.release(GameInput.PRIMARY);
            return true;
        }
        if(!GameBridge.inLevel()) return false;
        if(onPause(screenX, screenY))
        {
            Canvas.dispatchKeyPressed(PAUSE_KEY);
            return true;
        }
        return false;
    }

    private static void render(Graphics g, boolean drawPause)
    {
        final int[] hud = LightBridge.hud();
        final int hudTop = LightBridge.playHeight();

        // This is set before any early return, so onPause() and renderBox() always see the layout
        // of this frame.
        corners = Graphics.wide();
        /* The wide layout only blacks out the area below the play field;
           renderWide() draws the counters in the corners. */
        if(corners)
        {
            g.setClip(0, 0, Graphics.VIRTUAL_WIDTH, Graphics.VIRTUAL_HEIGHT);
            g.setColor(0x000000);
            g.fillRect(0, hudTop, Graphics.VIRTUAL_WIDTH,
                Graphics.VIRTUAL_HEIGHT - hudTop);
            return;
        }
        // With no HUD data or a play height outside 1..319 nothing is drawn, and pauseX/pauseY
        // keep their last values.
        if(hud == null || hudTop <= 0 || hudTop >= H) return;
        g.setClip(0, 0, W, H);

        g.setColor(0x0A0A0A);
        g.fillRect(0, hudTop, W, H - hudTop);
        g.setColor(0x4A0000);
        g.fillRect(0, hudTop, W, 1); // top line

        final int x0 = 0;
        // Example: a play height of 280 puts the stat row at 285, the divider at 305 and the item
        // box at 309.
        final int statY = hudTop + 5; // stat row
        final int itemY = hudTop + 25; // divider; the item box sits below it
        final int statRight = W - 12; // right-aligned counters line up here

        stats(g, hud, x0+12, statY, statRight);

        // Divider between the stat row and the item row
        g.setColor(0x282828);
        g.fillRect(x0+8, itemY, W-16, 1);

        item(g, hud, x0+10, itemY+4);

        /* The pause button at the right end of the item row. */
        pauseX = W-10-ITEM_BOX;
        pauseY = itemY+4;

        if(drawPause) pauseButton(g);
    }

    /* Whether the last render() used the wide layout. */
    private static boolean corners;
    private static final int CORNER = 14;
    private static final int BACK_PAD = 4;
    private static final float BACK_DIM = 0.55f;
    public static void renderWide(final Graphics g, final boolean dialog)
    {
        final int[] hud = LightBridge.hud();
        if(hud == null) return;
        final int panelW = Graphics.wideWidth();
        g.setClip(0, 0, panelW, H);
        /* the corners stay clear of the safe-area insets */
        final int x0 = CORNER + Graphics.wideInsetLeft();
        final int x1 = panelW - CORNER - Graphics.wideInsetRight();
        pauseX = x1-ITEM_BOX;
        pauseY = 12;
        final int statTop = 14;

        // With a dialog the pause button is not drawn, so the counters run out to the right
        // margin.
        final int statsRight = dialog ? x1 : pauseX-10;
        /* the item row sits at the top on touch devices, at the bottom
           otherwise */
        final int itemY = GameControls.touchDevice() ? 38 : 287;

        /* Dimmed backings behind the hearts, the counters and the item
           label, padded by BACK_PAD. */
        final Font bold = MenuTheme.bold();
        // These widths repeat the layout in stats(): 11 px per heart, or 13 px plus the count
        // text. Example: 5 hearts take 55 px. Spacing changed in stats() must change here too.
        final int heartW = hud[1] <= MAX_HEARTS ? hud[1]*HEART_STEP :
            13 + bold.stringWidth(hud[0]+"/"+hud[1]);
        // This mirrors the right-aligned run in stats(): the hud[3]/hud[4] text, 16 px, then the
        // hud[2] text with 10 + 18 px around it.
        final int statsW = bold.stringWidth(hud[3]+"/"+hud[4]) +
            16 + (10 + bold.stringWidth(String.valueOf(hud[2]))+18);
        Graphics.dim(x0-BACK_PAD, statTop-BACK_PAD, heartW+2*BACK_PAD,
            16+2*BACK_PAD, BACK_DIM);
        Graphics.dim(statsRight-statsW-BACK_PAD, statTop-BACK_PAD,
            statsW+2*BACK_PAD, 16+2*BACK_PAD, BACK_DIM);
        if(hud[5] >= 0)
            Graphics.dim(x0+ITEM_BOX, itemY,
                8+MenuTheme.plain().stringWidth(GameBridge.text(hud[5]))+BACK_PAD, ITEM_BOX, BACK_DIM);

        stats(g, hud, x0, statTop, statsRight);
        item(g, hud, x0, itemY);

        if(dialog)
        {
            /* the 240-pixel popup is centered over the scene */
            Graphics.wideOrigin(Graphics.sceneX() + (Graphics.sceneWidth()-W)/2,
                Graphics.sceneY());
            renderPopup(g, Graphics.sceneHeight()-8);
        }
        else pauseButton(g);

    }

    /* The stat row: hearts (or a heart and a count) on the left, the
       saved patients and the key count right-aligned at x1. */
    private static void stats(Graphics g, int[] hud, int x0, int y, int x1)
    {
        final Font bold = MenuTheme.bold();
        // This centers the text in the 16 px row, nudged down 3 px.
        final int textY = y+(16-bold.getHeight())/2+3;
        final int anchor = Graphics.TOP|Graphics.LEFT;

        int x = x0;
        g.setFont(bold);
        if(hud[1] <= MAX_HEARTS)
        {
            for(int i = 0; i < hud[1]; i++)
            {
                // Hearts with an index below hud[0] are drawn full; the rest up to hud[1] are
                // dimmed.
                sprite(g, HEART, x+i*HEART_STEP, y+1, i < hud[0]);
            }
        }
        else
        {
            sprite(g, HEART, x, y+1, true);
            g.setColor(0xBEBEBE);
            g.drawString(hud[0]+"/"+hud[1], x+13, textY, anchor);
        }

        // Counters right-aligned: patients, then keys.
        x = x1;
        final String patientCount = hud[3]+"/"+hud[4];
        x -= bold.stringWidth(patientCount);
        g.setColor(0xBEBEBE);
        g.drawString(patientCount, x, textY, anchor);
        x -= 16;
        sprite(g, PATIENT, x, y+1, true);
        final String keyCount = String.valueOf(hud[2]);
        x -= 10+bold.stringWidth(keyCount);
        g.setColor(0xBEBEBE);
        g.drawString(keyCount, x, textY, anchor);
        sprite(g, KEY, x-18, y+4, true);
    }

    private static void item(Graphics g, int[] hud, int x, int y)
    {
        final Font mt = MenuTheme.plain();
        g.setColor(0x141414);
        g.fillRect(x, y, ITEM_BOX, ITEM_BOX);
        g.setColor(hud[6] >= 0 ? 0xAA1E1E : 0x282828);
        g.fillRect(x, y, ITEM_BOX, 1);
        // m[2] and m[3] are the region's width and height, as drawRegion uses them. The sprite is
        // centered below the box's 1 px top line.
        final short[] m = hud[6] >= 0 ? LightBridge.spriteAttr(hud[6]) : null;
        if(m != null)
            sprite(g, hud[6], x+(ITEM_BOX-m[2])/2,
                y+1+(ITEM_BOX-m[3])/2, true);

        // A negative hud[5] means no label; otherwise it is a text id.
        if(hud[5] >= 0)
        {
            g.setFont(mt);
            g.setColor(0x8C8C8C);
            g.drawString(GameBridge.text(hud[5]), x+ITEM_BOX+8,
                y+(ITEM_BOX-mt.getHeight())/2+3,
                Graphics.TOP|Graphics.LEFT);
        }
    }

    private static void pauseButton(final Graphics g)
    {
        g.setColor(0x141414);
        g.fillRect(pauseX, pauseY, ITEM_BOX, ITEM_BOX);
        g.setColor(0xBEBEBE);
        g.fillRect(pauseX+6, pauseY+5, 2, 9);
        g.fillRect(pauseX+ITEM_BOX-8, pauseY+5, 2, 9);
    }

    private static void renderPopup(Graphics g, int bottom)
    {
        final String[] msgStr = GameBridge.popupLines();
        final int portrait = GameBridge.popupPortrait();
        final short[] pm = portrait >= 0 ? LightBridge.spriteAttr(portrait) : null;
        final Font mb = MenuTheme.bold();
        final Font mt = MenuTheme.plain();
        final int tl = Graphics.LEFT|Graphics.TOP;

        /* With a portrait, a first line ending in ':' names the speaker
           and is drawn as a bold heading. */
        String header = null;
        int i = 0;
        // The heading needs a portrait and at least one more line, so a popup is never left with
        // only a heading.
        if(pm != null && msgStr.length > 1 && msgStr[0].trim().endsWith(":"))
        {
            header = msgStr[0].trim();
            header = header.substring(0, header.length()-1).trim().toUpperCase();
            i = 1;
        }
        /* Lines are joined with spaces; blank lines start a new paragraph. */
        final StringBuilder flat = new StringBuilder();
        boolean blank = false;
        for(; i < msgStr.length; i++)
        {
            final String s = msgStr[i].trim();
            // A paragraph break is recorded only after some text. Leading blank lines are dropped,
            // and several blank lines make one break.
            if(s.isEmpty()) { blank = flat.length() > 0; continue; }
            if(flat.length() > 0) flat.append(blank ? "\n\n" : " ");
            blank = false;
            flat.append(s);
        }

        final int boxX = 8, boxW = W-2*boxX, pad = 10;
        /* The box ends at bottom, but never above y = 4. */
        final int tx = pm != null ?
            boxX+8+pm[2]+10 : boxX+12;
        final String[] text = MenuOverlay.wrapText(
            mt, flat.toString(), boxX+boxW-pad-tx);
        final int textH = (header != null ? LINE_STEP : 0) +
            text.length*LINE_STEP;
        // The taller of the text and the portrait, plus 9 px above and 9 below. Example: three
        // lines with no heading or portrait give 42 + 18 = 60.
        final int h = Math.max(textH, pm != null ? pm[3] : 0)+18;
        final int boxY = Math.max(4, bottom-h);

        final int tailRight = boxX+boxW-12, tailHalf = 4;

        g.setClip(0, 0, W, H);
        g.setColor(0x141414);
        g.fillRect(boxX, boxY, boxW, h);
        g.setColor(0xAA1E1E);
        g.fillRect(boxX, boxY, boxW, 1);

        if(pm != null) sprite(g, portrait, boxX+8, boxY+9, true);
        // Text shorter than the portrait is centered beside it.
        int ty = boxY+9+(pm != null ? Math.max(0, (pm[3]-textH)/2) : 0);

        if(header != null)
        {
            g.setFont(mb);
            g.setColor(0x963C3C);
            g.drawString(header, tx, ty, tl);
            ty += LINE_STEP;
        }
        g.setFont(mt);
        g.setColor(0xBEBEBE);
        for(String s : text)
        {
            g.drawString(s, tx, ty, tl);
            ty += LINE_STEP;
        }

        /* A small downward triangle in the bottom-right corner. */
        g.setColor(0xAA1E1E);
        for(int r = 0; r < tailHalf; r++)
        {
            // Rows 8, 6, 4 and 2 px wide, each centered at tailRight, form the point.
            g.fillRect(tailRight-tailHalf+r, boxY+h-10+r, (tailHalf-r)*2, 1);
        }
    }

    /* Draw a sprite's region of its sheet at (x, y); dimmed sprites pass
       256 as the transform. Nothing is drawn if the sprite is missing. */
    private static void sprite(Graphics g, int idx, int x, int y, boolean full)
    {
        final short[] m = LightBridge.spriteAttr(idx);
        final Object src = LightBridge.spriteImage(idx);
        // A missing sprite or a source that is not an Image draws nothing.
        if(m == null || !(src instanceof Image)) return;
        g.drawRegion((Image)src, m[0], m[1], m[2], m[3], full ? 0 : Graphics.DIMMED, x, y, Graphics.TOP|Graphics.LEFT);
    }
}
